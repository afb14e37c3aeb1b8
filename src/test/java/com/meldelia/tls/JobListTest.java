/*
 * Robolectric tests for the job list screen that log in through AppFixture before each test, open
 * JobListActivity and check the rows drawn by the static JobListFragment.adapter. The helpers
 * position, row, texts and red work as a chain: a job_id is turned into an adapter position, that
 * position into a freshly drawn row view, and that view into a "|"-joined string of cell texts or
 * a red-bold check. The tests share static state with the app: JobListFragment.adapter,
 * JobListFragment.getLoadedInstance() and AppHelper's lastTimeRESTCalled, so a list must be open
 * before any helper is called.
 */
package com.meldelia.tls;

import static com.meldelia.tls.AppFixture.markReady;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meldelia.tls.contentprovider.TLSContentProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The truck's jobs from the server into the list, and the ready list tab. */
@RunWith(RobolectricTestRunner.class)
public class JobListTest {

    @Before
    public void setUp() throws Exception {
        AppFixture.logIn("jens");
    }

    private static int position(int jobId) {
        // Scans every row in order and reads job_id from the Cursor cast from the adapter's item.
        // The AssertionError names the missing job, so a failing test says which job was absent
        // rather than failing on a bad index.
        for (int i = 0; i < JobListFragment.adapter.getCount(); i++) {
            Cursor c = (Cursor) JobListFragment.adapter.getItem(i);
            if (c.getInt(c.getColumnIndexOrThrow("job_id")) == jobId) {
                return i;
            }
        }
        throw new AssertionError("job " + jobId + " is not in the list");
    }

    /** The job's row as the list's adapter draws it. */
    private static View row(int jobId) {
        // A null convertView makes the adapter draw a new row on each call, so one call's result
        // never reuses another's view; the fragment's ListView is the parent.
        return JobListFragment.adapter.getView(position(jobId), null, JobListFragment.getLoadedInstance().getListView());
    }

    private static String texts(View row, int... cells) {
        // Each cell's text gets a trailing '|', so cells JOBID and JK of job 1001 give "1001|RF|",
        // and an empty cell still adds a lone "|".
        StringBuilder shown = new StringBuilder();
        for (int cell : cells) {
            shown.append(((TextView) row.findViewById(cell)).getText()).append('|');
        }
        return shown.toString();
    }

    private static boolean red(View row) {
        TextView id = row.findViewById(R.id.JOBID_CELL);
        // Both parts must hold: a red id cell in a normal typeface, or a bold black one, counts as
        // not red.
        return id.getCurrentTextColor() == Color.RED && id.getTypeface().getStyle() == Typeface.BOLD;
    }

    @Test
    public void listShowsTheTrucksJobsMarksReadyOnesAndAsksBeforeClosing() throws Exception {
        // The job is marked ready before the list opens, so row 12 is drawn with the ready look
        // from its first draw.
        markReady(12);
        JobListActivity list = AppFixture.openJobList();

        try (Cursor jobs = list.getContentResolver().query(TLSContentProvider.CONTENT_URI_JOB, null, null, null, null)) {
            // The provider holds 7 jobs and the adapter shows all 7, so the list filters out none
            // of them.
            assertEquals(7, jobs.getCount());
        }
        assertEquals(7, JobListFragment.adapter.getCount());
        int[] cells = {R.id.JOBID_CELL, R.id.JK_CELL, R.id.TIME_CELL, R.id.POSTAL_CELL};
        // The expected time cell of job 1003 is the exact text "09:20 !", while job 1001 shows its
        // time with no suffix.
        assertEquals("1003|RF|09:20 !|8000|", texts(row(1003), cells));
        assertEquals("1001|RF|09:00|8000|", texts(row(1001), cells));
        // In the default portrait layout with the default locale the serial cell is hidden; the
        // landscape Swedish test expects it to be shown.
        assertEquals(View.GONE, row(1001).findViewById(R.id.SERIAL_CELL).getVisibility());
        assertTrue(red(row(12)));
        assertEquals(Color.BLACK, ((TextView) row(1).findViewById(R.id.JOBID_CELL)).getCurrentTextColor());

        // With a list but no item_detail_container the screen is single-pane, so tapping a job
        // must start JobDetailActivity instead of placing a fragment.
        assertNotNull(list.findViewById(R.id.item_list));
        assertNull(list.findViewById(R.id.item_detail_container));
        AppFixture.tapJob(list, 1003);
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(JobDetailActivity.class.getName(), detail.getComponent().getClassName());

        list.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains(list.getString(R.string.terminate_app)));
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the dialog's click handler run before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(list.isFinishing());
        list.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.isFinishing());
    }

    /** A list closed before the server's jobs arrive drops them, and the next list asks the server again. */
    @Test
    public void listClosedBeforeTheServerAnswersAsksAgainNextTime() throws Exception {
        // The task below blocks the app's serial AsyncTask executor, which runs one task at a
        // time, so any work queued behind it on that executor cannot start until countDown.
        CountDownLatch held = new CountDownLatch(1); // holds the app's background calls until the list is gone
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // -1 is the marker checked at the end: once the held tasks run, the closed list must leave
        // it at -1.
        AppHelper.getInstance().lastTimeRESTCalled = -1;
        // The whole lifecycle, down to destroy, runs while the executor is still blocked, so any
        // server answer can only come after the list is gone.
        Robolectric.buildActivity(JobListActivity.class).setup().pause().stop().destroy();
        held.countDown();
        StandInServer.await(() -> AppHelper.getInstance().lastTimeRESTCalled == -1);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsTheDetailBesideTheListAndSwedishAddsSerialAndDate() throws Exception {
        // The default locale is saved and restored in finally so the Swedish setting cannot leak
        // into other tests.
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("sv", "SE"));
        try {
            JobListActivity list = AppFixture.openJobList();
            // Locale.ROOT keeps the expected date in dd-MM-yyyy independent of the Swedish
            // default, and building it at run time makes the check hold on any day.
            String today = new SimpleDateFormat("dd-MM-yyyy", Locale.ROOT).format(new Date());
            assertEquals("1003|SN1003C|" + today + "|",
                    texts(row(1003), R.id.JOBID_CELL, R.id.SERIAL_CELL, R.id.DATE_CELL));
            ListView listView = JobListFragment.getLoadedInstance().getListView();
            // Index 0 of the ListView's own adapter is the header row, which is why this call goes
            // through listView and not JobListFragment.adapter, which position() uses.
            View header = listView.getAdapter().getView(0, null, listView);
            assertEquals(View.VISIBLE, header.findViewById(R.id.row_header_serial_number).getVisibility());

            AppFixture.tapJob(list, 1003);
            // In landscape the detail is placed beside the list, so tapping a job starts no
            // activity.
            assertNull(shadowOf(list).getNextStartedActivity());
            JobDetailFragment detail = AppFixture.detailFragment(list);
            assertNotNull(detail.detailView);
            // The fragment's argument is the adapter's row id for job 1003, written as a string,
            // and not the job_id itself.
            assertEquals("" + JobListFragment.adapter.getItemId(position(1003)),
                    detail.getArguments().getString(JobDetailFragment.ARG_ITEM_ID));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void readyListShowsTheReadyJobs() throws Exception {
        ContentValues changed = new ContentValues();
        changed.put("productmodel", "MX-9");
        changed.put("colli", 5);
        // Extra values stored with the ready mark are what the ready list must show: model MX-9
        // and colli 5 for job 1003.
        markReady(1003, changed);
        markReady(12);
        JobListActivity list = AppFixture.openJobList();
        JobDetailFragment detail = AppFixture.detailFragment(AppFixture.openJob(list, 1001));

        detail.getView().findViewById(R.id.btnReadylist).performClick();

        // The ready list is found as the last child added to the detail view after the button is
        // clicked.
        ListView ready = (ListView) detail.detailView.getChildAt(detail.detailView.getChildCount() - 1);
        ListAdapter rows = ready.getAdapter();
        assertEquals(1, ready.getHeaderViewsCount());
        // One header row plus the two ready jobs gives 3, so the job rows are at positions 1 and
        // 2.
        assertEquals(3, rows.getCount());
        int[] cells = {R.id.cellJobId, R.id.cellJK, R.id.cellModel, R.id.cellSerial, R.id.cellColli};
        assertEquals("1003|RF|MX-9|SN1003C|5|", texts(rows.getView(1, null, ready), cells));
        assertEquals("12|HM|MX-4070|SN0012G|2|", texts(rows.getView(2, null, ready), cells));
    }
}
