/*
 * Checks the rules behind finishing a job: which ready jobs form one chain, which fields must be
 * filled before a send, what the sent XML holds, and what stays on the phone after a refusal. Jobs
 * enter through TLSJobTableDataHelper.insertData in the shape job() builds. The values the job
 * screens would store come from complete() and values() through UserDataHelper. AppFixture.finish
 * is then called on an open JobDetailActivity. Sent XML is read back from StandInServer's
 * directory, and its times are compared to the minute with today(), both in the default zone that
 * two tests change. tearDown restores that zone and sets lastTimeRESTCalled back to -1, since both
 * are static state that would otherwise carry into the next test.
 */
package com.meldelia.tls;

import static com.meldelia.tls.AppFixture.finish;
import static com.meldelia.tls.AppFixture.openLocalList;
import static com.meldelia.tls.AppFixture.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.meldelia.tls.contentprovider.TLSContentProvider;
import com.meldelia.tls.data.TLSJobTableDataHelper;
import com.meldelia.tls.data.UserDataHelper;

import java.io.File;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules finishing rests on: the 15-minute chain, validateSendData, generateXML, a refused send. */
@RunWith(RobolectricTestRunner.class)
public class FinishRulesTest {

    /**
     * One minute in milliseconds; the chain test spaces its jobs in multiples of it.
     */
    private static final long MIN = 60 * 1000;
    private final Context app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        AppHelper.getInstance().lastTimeRESTCalled = -1;
        TimeZone.setDefault(zone);
    }

    @Test
    public void readyJobsChainWithinFifteenMinutesOnThePostalCode() throws Exception {
        // A fixed base instant keeps the spacing exact. Jobs 31 to 37 share postal code 9000,
        // while 38 is 5 minutes from 33 but in 9001.
        long t = 1700000000000L;
        TLSJobTableDataHelper.insertData(app, new JSONArray()
                .put(job(31, "9000", t - 30 * MIN)).put(job(32, "9000", t - 10 * MIN))
                .put(job(33, "9000", t)).put(job(34, "9000", t + 15 * MIN)).put(job(35, "9000", t + 28 * MIN))
                .put(job(36, "9000", t + 36 * MIN)).put(job(37, "9000", t + 44 * MIN))
                .put(job(38, "9001", t + 5 * MIN)));
        // Traced from 33 at t: 34 at +15 joins, so a gap of exactly 15 minutes counts. 35 at +28,
        // 13 after 34, joins; 37 at +44 is 16 after 35 and stays out. Going back, 32 at -10 joins,
        // but 31 is 20 before 32, and 38 has another postal code. The expected list holds the
        // later jobs first, then the earlier one.
        for (int ready : new int[] {31, 32, 33, 34, 35, 37, 38}) {
            UserDataHelper.updateOrCreateUserJob(app, "" + ready, values("ready", 1));
        }
        openLocalList();

        // 36 is not ready, so it neither joins nor bridges 35 (+28) and 37 (+44).
        assertEquals(Arrays.asList(33, 34, 35, 32), UserDataHelper.getGrupedReadyUserJobs(app, "33", t, "9000"));
    }

    @Test
    public void finishNamesEachMissingFieldAndKeepsTheXmlOfARefusedSend() throws Exception {
        AppFixture.logIn("mette");
        // Contact name, model and serial are empty in the server data, and the user job has only
        // ready set.
        TLSJobTableDataHelper.insertData(app, new JSONArray().put(job(9999, "2100", System.currentTimeMillis())
                .put("ContactName", "").put("ProductModel", "").put("ProductSerialNumber", "")));
        UserDataHelper.updateOrCreateUserJob(app, "9999", values("ready", 1));
        JobDetailActivity detail = AppFixture.openJob(openLocalList(), 9999);

        finish(detail);
        // The toast is the error prefix and then the missing fields joined by ", " in this fixed
        // order; the empty contact name is not among them.
        assertEquals(app.getString(R.string.error_not_all_fields_filled) + String.join(", ",
                app.getString(R.string.signature_name), "Underskrift", app.getString(R.string.jobinfo_serial),
                app.getString(R.string.jobinfo_model), app.getString(R.string.jobinfo_timearrived),
                app.getString(R.string.jobinfo_timedeparted)), ShadowToast.getTextOfLatestToast());

        // The stand-in answers 404 "Unknown job 9999" to a complete job it does not know; the
        // device's external storage is mounted (Robolectric's default is removed).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // complete supplies every field the first attempt named, so this send reaches the server.
        UserDataHelper.updateOrCreateUserJob(app, "9999", complete("Ukendt"));
        finish(detail);
        // The toast only follows the server's answer, so the test waits for it instead of reading
        // it at once.
        StandInServer.await(() -> app.getString(R.string.error_job_not_send).equals(ShadowToast.getTextOfLatestToast()));

        assertKeptAfterRefusal(detail, "Unknown job 9999");

        // A changed password: the stand-in answers 401 with no body, which the log names.
        ShadowToast.reset();
        // commit writes synchronously, so the next send already reads this password.
        app.getSharedPreferences(MainActivity.PREFERENCES, 0).edit()
                .putString(MainActivity.PREFERENCES_PASSWORD, "gammel").commit();
        finish(detail);
        StandInServer.await(() -> app.getString(R.string.error_job_not_send).equals(ShadowToast.getTextOfLatestToast()));
        assertKeptAfterRefusal(detail, "HTTP 401");
    }

    /** The job stays on the phone, with a .log naming the refusal and a .xml of the job; both are then removed. */
    private void assertKeptAfterRefusal(JobDetailActivity detail, String refusal) throws Exception {
        // Leading digits are stripped from each name so the check does not depend on the number a
        // file was saved under. Each file is then deleted, so the second refusal starts from an
        // empty folder.
        List<String> kept = new ArrayList<>();
        for (File file : app.getExternalFilesDir(null).listFiles()) {
            kept.add(file.getName().replaceAll("^\\d+", "") + ":" + read(file).contains(
                    file.getName().endsWith(".xml") ? "<jobID>9999</jobID>" : refusal));
            file.delete();
        }
        // The set must hold exactly these two entries, so a file of another kind, or a file
        // lacking its text, fails.
        assertEquals(new HashSet<>(Arrays.asList(".log:true", ".xml:true")), new HashSet<>(kept));
        // After a refusal the screen stays open and the job table still holds its single row.
        assertFalse(detail.isFinishing());
        try (Cursor c = app.getContentResolver().query(TLSContentProvider.CONTENT_URI_JOB, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    /** 3001 is known to the stand-in but on a truck no user drives; 9998 after it in the chain lacks its fields. */
    @Test
    public void chainStopsAtALaterJobWithMissingFieldsAndClosesItsDialog() throws Exception {
        File store = StandInServer.start();
        AppFixture.logIn("mette");
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Auckland")); // 11 hours or more east of UTC
        long t = System.currentTimeMillis();
        // 9998 is 5 minutes after 3001 under the same postal code, so both fall into one chain.
        TLSJobTableDataHelper.insertData(app, new JSONArray().put(job(3001, "9100", t)).put(job(9998, "9100", t + 5 * MIN)));
        ContentValues done = complete("Kim Berg");
        done.put("ready", 1);
        UserDataHelper.updateOrCreateUserJob(app, "3001", done);
        // 9998 is ready but has none of the fields complete() sets.
        UserDataHelper.updateOrCreateUserJob(app, "9998", values("ready", 1));
        JobDetailActivity detail = AppFixture.openJob(openLocalList(), 3001);

        finish(detail);
        // The latest dialog right after finish is the progress dialog, and the test waits until it
        // closes.
        Dialog progress = ShadowDialog.getLatestDialog();
        StandInServer.await(() -> !progress.isShowing());

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.error_not_all_fields_filled)));
        assertFalse(detail.isFinishing());
        // 3001 was sent before the chain stopped at 9998. Its 08:00 and 08:20 come back as today's
        // times in the Auckland zone.
        String xml = read(new File(store, "sent/3001.xml"));
        assertEquals(today(8, 0), minute(xml, "arrivalTime"));
        assertEquals(today(8, 20), minute(xml, "departureTime"));
    }

    /** Mette's 2002 (2300) is alone in its chain; no other test needs it. */
    @Test
    public void xmlWrapsMarkupInCdataFillsTenPropertySlotsAndKeepsTheTimes() throws Exception {
        File store = StandInServer.start();
        AppFixture.logIn("mette");
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York")); // west of UTC
        // The receiver holds &, < and >, so it has to reach the XML inside CDATA.
        ContentValues done = complete("Krogh & Søn <A/S>");
        done.put("arrive", "00:10"); // hour 0: an hour back is 23:10 of the day before
        done.put("depart", "00:20");
        done.put("ready", 1);
        UserDataHelper.updateOrCreateUserJob(app, "2002", done);
        // Product items 11 and 12: "3" stays plain, while "A&B" needs CDATA.
        UserDataHelper.updateOrCreateUserProductItem(app, "2002", "11", values("arrive", "3"));
        UserDataHelper.updateOrCreateUserProductItem(app, "2002", "12", values("arrive", "A&B"));
        JobDetailActivity detail = AppFixture.openJob(AppFixture.openJobList(), 2002);

        finish(detail);
        // The test waits until the screen is finishing before the sent file is read.
        StandInServer.await(detail::isFinishing);

        String xml = read(new File(store, "sent/2002.xml"));
        assertTrue(xml.contains("<recieverName><![CDATA[Krogh & Søn <A/S>]]></recieverName>"));
        assertTrue(xml.contains("<machineModel>LJ-400</machineModel>"));
        // Slots 1 and 2 are compared as a set, so their order is not checked; slots 3 to 10 each
        // hold property 0 with an empty value.
        assertEquals(new HashSet<>(Arrays.asList("11=3", "12=<![CDATA[A&B]]>")),
                new HashSet<>(Arrays.asList(slot(xml, 1), slot(xml, 2))));
        for (int i = 3; i <= 10; i++) {
            assertEquals("0=", slot(xml, i));
        }
        assertEquals(today(0, 10), minute(xml, "arrivalTime"));
        assertEquals(today(0, 20), minute(xml, "departureTime"));
    }

    /** Today at the time in the default zone, in milliseconds. */
    private static long today(int hour, int minute) {
        // Calendar.getInstance uses the current default zone, so the times follow whatever zone
        // the test set.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, minute);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    /** The moment that an XML time element names (an ISO time with five fraction digits), to the minute. */
    private static long minute(String xml, String element) {
        Matcher m = Pattern.compile("<" + element + ">(.*?)</" + element + ">").matcher(xml);
        assertTrue(element, m.find());
        // The format check requires exactly five fraction digits and an explicit offset, which
        // OffsetDateTime.parse alone would not enforce.
        assertTrue(m.group(1), m.group(1).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{5}[+-]\\d\\d:\\d\\d"));
        long t = OffsetDateTime.parse(m.group(1)).toInstant().toEpochMilli();
        // Truncates to the whole minute, for example 120345 ms gives 120000; this holds for
        // instants after the epoch.
        return t - t % 60000;
    }

    /** A job as the server's job list gives it (fields as in stubs/tls-data/jobs.json). */
    private static JSONObject job(int id, String postalCode, long time) throws Exception {
        // org.json accepts unquoted keys and single-quoted strings. JobId, CustomerZipCode and
        // TimeDisposed are set per job, the last in the /Date(millis)/ form that insertData reads.
        return new JSONObject("{JobShortcut:'MJ', IsExact:false, CustomerTown:'By', JobName:'Ny printer',"
                + " CustomerName:'Kunde', CustomerAddress:'Vej 1', ContactName:'Kontakt', ContactTelephone:'1',"
                + " InstallType:'1', JobStatus:'1', ProductColli:1, ProductModel:'LJ-400', ProductSerialNumber:'SN1',"
                + " ProductType:'2', ProductWeight:'22', WorkerCount:1, MachineUIN:'UIN', CommentsTLS:''}")
                .put("JobId", id).put("CustomerZipCode", postalCode).put("TimeDisposed", "/Date(" + time + ")/");
    }

    /** What the info and signature tabs store for a job that is ready to send. */
    private static ContentValues complete(String receiver) {
        ContentValues v = values("receivername", receiver);
        v.put("signaturestring", "iVBORw0KGgo=");
        v.put("productmodel", "LJ-400");
        v.put("productserial", "SN9");
        v.put("arrive", "08:00");
        v.put("depart", "08:20");
        return v;
    }

    /**
     * Every value is stored as its toString, so ready 1 goes in as "1".
     */
    private static ContentValues values(String key, Object value) {
        ContentValues v = new ContentValues();
        v.put(key, value.toString());
        return v;
    }

    private static String slot(String xml, int i) {
        // Matches a name element directly followed by its Value element; the lazy groups keep each
        // match inside one slot.
        Matcher m = Pattern.compile("<property" + i + ">(.*?)</property" + i + "><property" + i + "Value>(.*?)</property"
                + i + "Value>").matcher(xml);
        assertTrue("property" + i, m.find());
        return m.group(1) + "=" + m.group(2);
    }
}
