/*
 * Checks how TLSContentProvider matches URIs and limits selections on the job table, and how
 * TLSJobTableDataHelper.insertData stores the server's JSON. rows renders each job row as five
 * space-joined columns in _id order. insertJob adds a row and returns the URI of that single row.
 * assertRefused expects IllegalArgumentException for a URI the provider does not match.
 */
package com.meldelia.tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.meldelia.tls.contentprovider.TLSContentProvider;
import com.meldelia.tls.data.TLSJobTableDataHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the jobs: TLSContentProvider's URIs and the job table filled from the server's JSON. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Cursor.getString gives null for a SQL NULL, and the concatenation renders it as "null", as
     * in "2 CD 0 null 0" where the date was never set.
     */
    private List<String> rows(Uri uri, String selection) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = resolver.query(uri, new String[] {"job_id", "jk", "time", "date", "timeexact"},
                selection, null, "_id")) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3)
                        + " " + c.getString(4));
            }
        }
        return rows;
    }

    private Uri insertJob(int jobId, String jk) {
        ContentValues job = new ContentValues();
        job.put("job_id", jobId);
        job.put("jk", jk);
        job.put("time", 0L);
        // The inserted URI's last segment is the new row id. Appending it to the collection URI
        // gives the URI that updates and deletes that row alone.
        return Uri.withAppendedPath(TLSContentProvider.CONTENT_URI_JOB,
                resolver.insert(TLSContentProvider.CONTENT_URI_JOB, job).getLastPathSegment());
    }

    private static void assertRefused(Runnable call) {
        try {
            call.run();
            // fail throws AssertionError, which the catch below does not take, so an accepted URI
            // fails the test.
            fail("an unknown URI was accepted");
        } catch (IllegalArgumentException expected) {
            // the provider names the URI it does not know
        }
    }

    @Test
    public void providerServesCollectionAndSingleRowUris() {
        Uri first = insertJob(1, "AB");
        Uri second = insertJob(2, "CD");
        insertJob(3, "EF");

        assertEquals(Arrays.asList("2 CD 0 null 0"), rows(second, null));
        // A selection on a single-row URI is combined with the row id: "jk = 'AB'" matches row 1,
        // not row 2, so nothing comes back.
        assertEquals(Arrays.asList(), rows(second, "jk = 'AB'"));
        ContentValues moved = new ContentValues();
        moved.put("jk", "XY");
        assertEquals(1, resolver.update(first, moved, null, null));
        // A row URI whose selection names another row updates nothing.
        assertEquals(0, resolver.update(first, moved, "job_id = 2", null));
        // An OR in the selection stays inside the row of the URI.
        assertEquals(0, resolver.update(first, moved, "job_id = 2 OR job_id = 3", null));
        // The OR would match rows 1 and 3, but neither is row 2, so nothing is deleted.
        assertEquals(0, resolver.delete(second, "jk = 'AB' OR jk = 'EF'", null));
        assertEquals(1, resolver.delete(second, "jk = 'CD'", null));
        // Row 2 is gone, and row 1 carries XY from the update through its own URI.
        assertEquals(Arrays.asList("1 XY 0 null 0", "3 EF 0 null 0"), rows(TLSContentProvider.CONTENT_URI_JOB, null));
        // Without a selection, the collection URI reaches every remaining row, here two.
        assertEquals(2, resolver.update(TLSContentProvider.CONTENT_URI_JOB, moved, null, null));
        assertEquals(2, resolver.delete(TLSContentProvider.CONTENT_URI_JOB, null, null));

        for (Uri table : new Uri[] {TLSContentProvider.CONTENT_URI_INSTALL, TLSContentProvider.CONTENT_URI_STATE,
                TLSContentProvider.CONTENT_URI_NOTE, TLSContentProvider.CONTENT_URI_PRODUCT,
                TLSContentProvider.CONTENT_URI_PRODUCTITEM, TLSContentProvider.CONTENT_URI_USERJOB,
                TLSContentProvider.CONTENT_URI_USERPRODUCTITEM}) {
            // query must accept both the collection URI and its "/1" row form for each other
            // table; the cursors are closed at once.
            resolver.query(table, null, null, null, null).close();
            resolver.query(Uri.withAppendedPath(table, "1"), null, null, null, null).close();
        }
        Uri unknown = Uri.parse("content://com.meldelia.tls.data.contentprovider/truck");
        assertRefused(() -> resolver.query(unknown, null, null, null, null));
        // insert on a single-row URI is refused; insertJob shows the collection form is accepted.
        assertRefused(() -> resolver.insert(first, moved));
        assertRefused(() -> resolver.update(unknown, moved, null, null));
        assertRefused(() -> resolver.delete(unknown, null, null));
    }

    private static JSONObject serverJob(int jobId, String timeDisposed) throws JSONException {
        // Numbers and the boolean are set here, and every text field named in the loop gets "RF".
        JSONObject job = new JSONObject().put("JobId", jobId).put("TimeDisposed", timeDisposed)
                .put("IsExact", true).put("ProductColli", 1).put("WorkerCount", 1);
        for (String key : ("JobShortcut CustomerZipCode CustomerTown JobName CustomerName CustomerAddress "
                + "ContactName ContactTelephone InstallType JobStatus ProductModel ProductSerialNumber ProductType "
                + "ProductWeight MachineUIN CommentsTLS").split(" ")) {
            job.put(key, "RF");
        }
        return job;
    }

    @Test
    public void insertDataReadsTheServerDateAndReplacesTheJobs() throws Exception {
        Calendar disposed = Calendar.getInstance();
        // clear drops seconds and milliseconds, so millis is an exact minute in the default zone.
        disposed.clear();
        disposed.set(2024, Calendar.MARCH, 5, 23, 59);
        long millis = disposed.getTimeInMillis();
        // The first call stores jobs 7 and 8, both with time 0.
        TLSJobTableDataHelper.insertData(RuntimeEnvironment.getApplication(), new JSONArray()
                .put(serverJob(7, "/Date(0)/")).put(serverJob(8, "/Date(0)/")));

        TLSJobTableDataHelper.insertData(RuntimeEnvironment.getApplication(),
                new JSONArray().put(serverJob(9, "/Date(" + millis + ")/")));

        // Only job 9 remains, so insertData replaces the table instead of adding to it. Its time
        // column holds the parsed milliseconds, date holds that moment as day-month-year in the
        // default zone, and IsExact true is stored as 1.
        assertEquals(Arrays.asList("9 RF " + millis + " 05-03-2024 1"), rows(TLSContentProvider.CONTENT_URI_JOB, null));
    }
}
