/*
 * Opens job screens through AppFixture and checks the job tab: its rows, map link, swipe to the
 * next view and Up navigation. It then checks what the info tab's time pickers, text fields and
 * spinner store. In the job tab checks, child 1 of a row read with cell is the label and child 2
 * the value. The detail field holds the screen under test, and userJob reads back what each change
 * stored. ShadowUp replaces a hidden platform call so that the Up target can be observed.
 */
package com.meldelia.tls;

import static com.meldelia.tls.AppFixture.answer;
import static com.meldelia.tls.AppFixture.cell;
import static com.meldelia.tls.AppFixture.idle;
import static com.meldelia.tls.AppFixture.markReady;
import static com.meldelia.tls.AppFixture.pickTime;
import static com.meldelia.tls.AppFixture.rows;
import static com.meldelia.tls.AppFixture.tab;
import static com.meldelia.tls.AppFixture.text;
import static com.meldelia.tls.AppFixture.userJob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;

import com.meldelia.tls.data.TLSJobTableDataHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The job tab of the picked job and the info tab's fields. */
@RunWith(RobolectricTestRunner.class)
public class JobDetailTabsTest {

    private JobDetailActivity detail;

    @Before
    public void setUp() throws Exception {
        AppFixture.logIn("jens");
    }

    @Test
    @Config(shadows = ShadowUp.class)
    public void jobTabShowsThePickedJobAndMovesOn() throws Exception {
        markReady(1001);
        markReady(1002);
        detail = AppFixture.openJob(AppFixture.openJobList(), 1003);
        // The two jobs marked ready before opening give this count.
        assertEquals("2 klarmeldte job", text(detail.findViewById(R.id.readyCount)));
        assertEquals(0, AppHelper.getInstance().currentDetailView);
        // Each expected row is its label and value joined by a space; the address value spans two
        // lines.
        String[] rows = {"Job nr. 1003", "Type Udskiftning af kopimaskine", "Navn Advokathuset",
                "Adresse Store Torv 3\n8000 Aarhus C", "Kontakt Karen Holm", "Telefon 86 12 34 03",
                "Note Gammel maskine tages retur"};
        assertEquals(rows.length, rows(detail).getChildCount());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], text(cell(detail, i, 1)) + " " + text(cell(detail, i, 2)));
        }

        cell(detail, 3, 2).performClick();
        Intent map = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The geo query carries the address exactly as shown, newline included.
        assertEquals("geo:0,0?q=Store Torv 3\n8000 Aarhus C", map.getData().toString());

        long t = SystemClock.uptimeMillis();
        // Four events at y 300, with x falling from 400 to 100 in steps of 100 and 10 ms apart:
        // down, two moves, up. After idle, this leftward swipe of 300 pixels has moved to view
        // index 1.
        for (int i = 0; i <= 3; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            detail.onTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, 400 - 100 * i, 300, 0));
        }
        idle();
        assertEquals(1, AppHelper.getInstance().currentDetailView);
        assertEquals("Ankomst", text(cell(detail, 0, 1)));

        // The home item leads to navigateUpTo, and ShadowUp.up keeps the intent it was given.
        assertTrue(detail.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(JobListActivity.class.getName(), ShadowUp.up.getComponent().getClassName());
    }

    /** The sample job of TLSJobTableDataHelper.insertTestdata has no note: its job tab leaves the note out. */
    @Test
    public void jobTabOfAJobWithoutANoteLeavesTheNoteOut() throws Exception {
        TLSJobTableDataHelper.insertTestdata(RuntimeEnvironment.getApplication());
        detail = AppFixture.openJob(AppFixture.openLocalList(), 1001);
        // Six rows instead of seven. The phone stays at index 5 because the note was the last row.
        assertEquals(6, rows(detail).getChildCount());
        assertEquals("Telefon 555555", text(cell(detail, 5, 1)) + " " + text(cell(detail, 5, 2)));
    }

    /** Robolectric's system side does nothing for Up; this records where the activity navigates up to. */
    @Implements(className = "android.app.ActivityClient", isInAndroidSdk = false)
    public static class ShadowUp {
        /**
         * ActivityClient is a hidden class, hence isInAndroidSdk false. This static field keeps
         * the last Up intent across calls.
         */
        static Intent up;

        @Implementation
        protected static boolean navigateUpTo(IBinder token, Intent upIntent, String type, int code, Intent data) {
            up = upIntent;
            return true;
        }
    }

    @Test
    public void infoTabSavesEachField() throws Exception {
        AppFixture.loadMasterData();
        openInfo(1003);
        pickTime(cell(detail, 0, 2), 10, 0);
        // A departure one minute before the arrival is refused: the toast shows, the field goes
        // back to 00:00 and nothing is stored.
        pickTime(cell(detail, 1, 2), 9, 59);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.jobindo_error_timearrival_later),
                ShadowToast.getTextOfLatestToast());
        assertEquals("00:00", text(cell(detail, 1, 2)));
        assertNull(userJob(1003, "depart"));
        // 10:30 is after 10:00, so both times are stored.
        pickTime(cell(detail, 1, 2), 10, 30);
        assertEquals("10:00 10:30", userJob(1003, "arrive") + " " + userJob(1003, "depart"));

        // The time is read before and after the tap so that a minute rolling over during the click
        // still passes.
        String before = new SimpleDateFormat("HH:mm").format(new Date());
        cell(detail, 0, 3).performClick();
        String now = text(cell(detail, 0, 2));
        assertTrue(now.equals(before) || now.equals(new SimpleDateFormat("HH:mm").format(new Date())));
        assertEquals(now, userJob(1003, "arrive"));

        edit(2, 2, "MX-9000");
        edit(3, 2, "SN-NEW");
        // Rows 4 and 5 each carry two fields, at children 2 and 4.
        edit(4, 2, "4");
        edit(4, 4, "12");
        edit(5, 2, "170");
        edit(5, 4, "3");
        ((Spinner) cell(detail, 6, 2)).setSelection(2);
        idle();
        // The spinner at position 2 is stored as "2" under installtype.
        String[] columns = {"productmodel", "productserial", "colli", "stepcount", "productweight", "workercount", "installtype"};
        String[] values = {"MX-9000", "SN-NEW", "4", "12", "170", "3", "2"};
        for (int i = 0; i < columns.length; i++) {
            assertEquals(columns[i], values[i], userJob(1003, columns[i]));
        }
        // Model and serial also go to the default shared preferences, under keys prefixed with the
        // job id.
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(detail);
        assertEquals("MX-9000", prefs.getString("1003model_number_sp", null));
        assertEquals("SN-NEW", prefs.getString("1003serial_sp", null));
    }

    @Test
    public void infoChangeOnAReadyJobAsksFirst() throws Exception {
        markReady(1003);
        openInfo(1003);
        pickTime(cell(detail, 0, 2), 10, 0);
        // Declining the question puts the field back to 00:00 and stores nothing.
        AlertDialog ask = answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("00:00", text(cell(detail, 0, 2)));
        assertNull(userJob(1003, "arrive"));

        edit(3, 2, "SN-NEW");
        // Each change opens a new dialog. Declining this one restores the old serial, and the job
        // stays ready.
        assertNotSame(ask, answer(AlertDialog.BUTTON_NEGATIVE));
        assertEquals("SN1003C", text(cell(detail, 3, 2)));
        assertTrue(JobListFragment.jobIsReady(1003));

        edit(2, 2, "MX-9000");
        // Accepting stores the change and clears the ready mark, which is stored as "0".
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("MX-9000", userJob(1003, "productmodel"));
        assertFalse(JobListFragment.jobIsReady(1003));
        assertEquals("0", userJob(1003, "ready"));
    }

    private void openInfo(int jobId) throws Exception {
        detail = AppFixture.openJob(AppFixture.openJobList(), jobId);
        tab(detail, R.id.btnInfo);
    }

    /**
     * idle runs the main-thread work the text change posted before the next check.
     */
    private void edit(int row, int child, String value) {
        ((EditText) cell(detail, row, child)).setText(value);
        idle();
    }
}
