/*
 * Robolectric tests for MainActivity, the launcher: without a login it starts LoginActivity and
 * finishes, and with one it sets its title and deletes user-job rows created before today. Helpers
 * read the next started activity's class name, read one provider column ordered by _id, and insert
 * user-job rows with a given created_time. The Stamdata button's master-data fetch is checked by
 * the order of GET lines that StandInServer writes to server.log after the test's start offset,
 * and by the rows stored in the provider. Failed fetches must close the progress dialog and show
 * the server error toast; log out clears the stored login and the jobs and returns to
 * LoginActivity.
 */
package com.meldelia.tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.meldelia.tls.contentprovider.TLSContentProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, master data and log out: the launcher and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static String nextScreen(MainActivity main) {
        Intent next = shadowOf(main).getNextStartedActivity();
        // A null intent means MainActivity started nothing, so this returns null instead of a
        // class name.
        return next == null ? null : next.getComponent().getClassName();
    }

    private List<String> column(Uri uri, String column) {
        List<String> values = new ArrayList<>();
        // Sorting by _id gives insertion order, and index 0 is the only column in the projection.
        try (Cursor c = resolver.query(uri, new String[] {column}, null, null, "_id")) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    private void addUserJob(int jobId, Calendar created) {
        ContentValues row = new ContentValues();
        row.put("job_id", jobId);
        row.put("created_time", created.getTimeInMillis());
        resolver.insert(TLSContentProvider.CONTENT_URI_USERJOB, row);
    }

    @Test
    public void startOpensLoginOrShowsTheUserAndDropsYesterdaysUserRows() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), nextScreen(main));
        assertTrue(main.isFinishing());

        AppFixture.logIn("jens");
        // Worked case: row 1 is created at today 00:00:00.000 and is kept, row 2 one minute
        // earlier at yesterday 23:59 is deleted, and row 3 created now is kept, giving ["1", "3"].
        Calendar early = Calendar.getInstance(); // today 00:00:00.000, a row of today
        early.set(Calendar.HOUR_OF_DAY, 0);
        early.set(Calendar.MINUTE, 0);
        early.set(Calendar.SECOND, 0);
        early.set(Calendar.MILLISECOND, 0);
        addUserJob(1, early);
        early.add(Calendar.MINUTE, -1); // yesterday 23:59
        addUserJob(2, early);
        addUserJob(3, Calendar.getInstance());

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        // The title is "V", the version name, a space, the app name, " - " and the user's full
        // name.
        assertEquals("V" + version + " " + main.getString(R.string.app_name) + " - Jens Kristensen",
                main.getTitle().toString());
        assertNull(nextScreen(main));
        assertEquals(Arrays.asList("1", "3"), column(TLSContentProvider.CONTENT_URI_USERJOB, "job_id"));
    }

    @Test
    public void stamdataFetchesTheMasterDataOneCallAfterTheOther() throws Exception {
        AppFixture.logIn("jens");
        // The log length taken before the activity starts is the offset, so only requests made
        // during this test are matched.
        File log = new File(StandInServer.start(), "server.log");
        int logged = (int) log.length();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.btnStamdata).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        StandInServer.await(() -> !progress.isShowing());

        byte[] all = Files.readAllBytes(log.toPath());
        // Only bytes after the offset are decoded; the group captures each endpoint, so the list
        // holds the four calls in the order they reached the log.
        Matcher asked = Pattern.compile("GET /api/(installs|states|notes|products)").matcher(
                new String(all, logged, all.length - logged, StandardCharsets.UTF_8));
        List<String> calls = new ArrayList<>();
        while (asked.find()) {
            calls.add(asked.group(1));
        }
        assertEquals(Arrays.asList("installs", "states", "notes", "products"), calls);
        assertEquals(Arrays.asList("Standard opstilling", "Opbæring ad trappe", "Udskiftning med retur"),
                column(TLSContentProvider.CONTENT_URI_INSTALL, "name"));
        assertEquals(Arrays.asList("Kunde ikke hjemme", "Mangler dele", "Udsat af kunde"),
                column(TLSContentProvider.CONTENT_URI_STATE, "state"));
        assertEquals(Arrays.asList("1", "2", "3"), column(TLSContentProvider.CONTENT_URI_NOTE, "note_id"));
        assertEquals(Arrays.asList("Kopimaskine", "Printer", "Skanner"),
                column(TLSContentProvider.CONTENT_URI_PRODUCT, "name"));
        // Items per product: three for product 1, two each for products 2 and 3.
        assertEquals(Arrays.asList("1", "1", "1", "2", "2", "3", "3"),
                column(TLSContentProvider.CONTENT_URI_PRODUCTITEM, "product_id"));
    }

    @Test
    public void stamdataThatFailsClosesItsDialogAndSaysSo() throws Exception {
        AppFixture.logIn("jens");
        // commit writes synchronously, so the new activity reads the changed password and the
        // server answers 401.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFERENCES, 0).edit()
                .putString(MainActivity.PREFERENCES_PASSWORD, "gammel").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.btnStamdata).performClick(); // the stand-in answers 401
        Dialog progress = ShadowDialog.getLatestDialog();
        StandInServer.await(() -> !progress.isShowing());
        assertEquals(main.getString(R.string.error_server), ShadowToast.getTextOfLatestToast());

        // A reply of 200 whose body is no JSON, such as a proxy's page.
        ShadowToast.reset();
        main.findViewById(R.id.btnStamdata).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        // The result is fed directly, without the server: status 200 with a non-JSON body must end
        // the same way as the 401, with the dialog closed and the error toast.
        main.onRESTResult(200, "<html>Service Unavailable</html>");
        assertFalse(again.isShowing());
        assertEquals(main.getString(R.string.error_server), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logOutForgetsTheTruckAndTheJobsAndOpensLogin() throws Exception {
        AppFixture.logIn("jens");
        ContentValues job = new ContentValues();
        job.put("job_id", 1001);
        job.put("time", 0L);
        // One job row is inserted so the test can show that log out deletes the jobs table.
        resolver.insert(TLSContentProvider.CONTENT_URI_JOB, job);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.btnLogOut).performClick();

        SharedPreferences prefs = main.getSharedPreferences(MainActivity.PREFERENCES, 0);
        assertNull(prefs.getString(MainActivity.PREFERENCES_TRUCK_ID, null));
        assertNull(prefs.getString(MainActivity.PREFERENCES_PASSWORD, null));
        assertTrue(column(TLSContentProvider.CONTENT_URI_JOB, "job_id").isEmpty());
        assertEquals(LoginActivity.class.getName(), nextScreen(main));
        assertTrue(main.isFinishing());
    }
}
