/*
 * Robolectric tests for the detail screen's properties and ready tabs, with a logged-in user and
 * master data loaded before each test. open() opens the job list, then a job's detail, and
 * switches to a tab, keeping the detail in a field for AppFixture's cell, rows, text and userJob
 * helpers. The tests choose spinner values, idle the looper so the selection listeners run, and
 * then read what was stored in the user-job and user-product-item rows. The ready button either
 * marks a complete job ready and then turns itself off, or shows a toast starting with MISSING
 * that names each missing field.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.meldelia.tls.contentprovider.TLSContentProvider;
import com.meldelia.tls.data.UserDataHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The properties tab and the ready tab with its ready button's checks. */
@RunWith(RobolectricTestRunner.class)
public class ReadyTabTest {

    /**
     * The toast's prefix; the missing field labels follow, joined by ", ".
     */
    private static final String MISSING = "Følgende felter mangler: ";
    private JobDetailActivity detail;

    @Before
    public void setUp() throws Exception {
        AppFixture.logIn("jens");
        AppFixture.loadMasterData();
    }

    @Test
    public void propertiesTabSavesItemValuesAndANewTypeDropsThem() throws Exception {
        open(1003, R.id.btnDetail);
        // Row 0, column 1 of the tab's table holds the product type spinner; its item at position
        // 1 is "Kopimaskine".
        Spinner type = (Spinner) cell(detail, 0, 1);
        assertEquals("Kopimaskine", type.getItemAtPosition(1));
        type.setSelection(1);
        // Idling runs the spinner's selection listener, which rebuilds the item rows.
        idle();
        assertEquals(4, rows(detail).getChildCount());
        assertEquals("Papirskuffer", text(cell(detail, 3, 0)));
        // Focus is set before the text changes, the same order a user typing into the cell would
        // produce.
        shadowOf(detail).setCurrentFocus(cell(detail, 1, 1));
        ((EditText) cell(detail, 1, 1)).setText("120");
        // Item 11 is saved with value 120, written by productItems as "11=120".
        assertEquals("11=120", productItems());

        // Choosing another type shows a different set of rows, deletes the saved item values so
        // productItems returns "", and stores the type as "2".
        type.setSelection(2);
        idle();
        assertEquals(3, rows(detail).getChildCount());
        assertEquals("Toner", text(cell(detail, 2, 0)));
        assertEquals("", productItems());
        assertEquals("2", userJob(1003, "producttype"));
    }

    @Test
    public void readyTabSavesStateAndNoteAndMarksACompleteJobReady() throws Exception {
        open(1003, R.id.btnReady);
        // No job is ready yet, so the count shows 0.
        assertEquals("0 klarmeldte job", text(detail.findViewById(R.id.readyCount)));
        Spinner state = (Spinner) cell(detail, 0, 1);
        assertEquals("Mangler dele", state.getItemAtPosition(2));
        state.setSelection(2);
        idle();
        assertEquals("2", userJob(1003, "state"));
        // Row 2 of the ready tab is the note field and row 3 is the ready button.
        EditText note = (EditText) rows(detail).getChildAt(2);
        note.setText("Bagdør. ");
        ((Spinner) cell(detail, 1, 1)).setSelection(1);
        idle();
        // Picking standard note 1 appends its text after the text already typed: "Bagdør. "
        // followed by "Maskinen er båret op ad trappe. ".
        assertEquals("Bagdør. Maskinen er båret op ad trappe. ", note.getText().toString());
        assertEquals(note.getText().toString(), userJob(1003, "note"));

        rows(detail).getChildAt(3).performClick();
        // Only arrival and departure are missing here, so the toast names just those two and ready
        // stays "0".
        assertEquals(MISSING + "Ankomst, Afgang", ShadowToast.getTextOfLatestToast());
        assertEquals("0", userJob(1003, "ready"));

        tab(detail, R.id.btnInfo);
        // Arrival and departure are set in column 2 of Info tab rows 0 and 1.
        pickTime(cell(detail, 0, 2), 10, 0);
        pickTime(cell(detail, 1, 2), 10, 30);
        tab(detail, R.id.btnReady);
        View ready = rows(detail).getChildAt(3);
        ready.performClick();
        assertEquals("1", userJob(1003, "ready"));
        assertTrue(JobListFragment.jobIsReady(1003));
        assertEquals("1 klarmeldte job", text(detail.findViewById(R.id.readyCount)));
        // After marking ready the count rises to 1 and the button is disabled.
        assertFalse(ready.isEnabled());
    }

    /** On a ready job a note change asks first: a rejected one is not stored, an accepted one is what a later rejection restores. */
    @Test
    public void noteChangeOnAReadyJobAsksFirst() throws Exception {
        ContentValues times = new ContentValues();
        times.put("arrive", "10:00");
        times.put("depart", "10:30");
        // Stored times make the job complete, so it is ready before the tab opens.
        markReady(1003, times);
        open(1003, R.id.btnReady);
        EditText note = (EditText) rows(detail).getChildAt(2);

        ((Spinner) cell(detail, 1, 1)).setSelection(1); // a standard note
        idle();
        // Rejecting the question leaves the note empty and stores no note at all, so the stored
        // value is null.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("", note.getText().toString());
        assertNull(userJob(1003, "note"));

        note.setText("Bagdør.");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Bagdør.", userJob(1003, "note"));
        rows(detail).getChildAt(3).performClick(); // ready once more
        // The job is confirmed ready again before the next edit is rejected.
        assertTrue(JobListFragment.jobIsReady(1003));
        note.setText("Bagdør. Port 4");
        answer(AlertDialog.BUTTON_NEGATIVE);
        // A rejection restores the last accepted text, "Bagdør.", not an empty note.
        assertEquals("Bagdør.", note.getText().toString());
        assertEquals("Bagdør.", userJob(1003, "note"));
    }

    /** With job 12 ready, job 1 is still open to be marked ready. */
    @Test
    public void readyButtonIsOffOnlyForTheReadyJob() throws Exception {
        markReady(12);
        open(1, R.id.btnReady);
        assertTrue(rows(detail).getChildAt(3).isEnabled());
        open(12, R.id.btnReady);
        assertFalse(rows(detail).getChildAt(3).isEnabled());
    }

    /** validateReadyData: every missing field is named; "0" counts as missing for times, weight and colli. */
    @Test
    public void readyButtonNamesEachMissingField() throws Exception {
        JobListActivity list = AppFixture.openJobList();
        ContentValues none = new ContentValues();
        none.put("productserial", "");
        none.put("productmodel", "");
        // Serial and model are blanked in the job row itself, while the zeros below go into the
        // user-job row.
        list.getContentResolver().update(TLSContentProvider.CONTENT_URI_JOB, none, "job_id = ?", new String[] {"1004"});
        ContentValues zero = new ContentValues();
        for (String column : new String[] {"arrive", "depart", "productweight", "colli"}) {
            zero.put(column, "0");
        }
        UserDataHelper.updateOrCreateUserJob(list, "1004", zero);
        detail = AppFixture.openJob(list, 1004);
        tab(detail, R.id.btnReady);
        rows(detail).getChildAt(3).performClick();
        // Every missing field is named, in this order: serial, model, arrival, departure, weight,
        // colli.
        assertEquals(MISSING + "Serienr., Model, Ankomst, Afgang, Vægt, Kolli", ShadowToast.getTextOfLatestToast());
        assertFalse(JobListFragment.jobIsReady(1004));
    }

    private void open(int jobId, int tab) throws Exception {
        detail = AppFixture.openJob(AppFixture.openJobList(), jobId);
        tab(detail, tab);
    }

    /** The job's saved item values as "itemId=value" (the item id is kept in the ready column). */
    private String productItems() {
        StringBuilder items = new StringBuilder();
        // The ready and arrive columns hold the item id and its value; rows are joined with no
        // separator, and no rows give "".
        try (Cursor c = detail.getContentResolver().query(TLSContentProvider.CONTENT_URI_USERPRODUCTITEM,
                new String[] {"ready", "arrive"}, "job_id = ?", new String[] {"1003"}, null)) {
            while (c.moveToNext()) {
                items.append(c.getString(0)).append('=').append(c.getString(1));
            }
        }
        return items.toString();
    }
}
