package com.meldelia.tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldelia.tls.contentprovider.TLSContentProvider;
import com.meldelia.tls.data.UserDataHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 and 9: the properties tab and the ready tab with its ready button's checks. */
@RunWith(RobolectricTestRunner.class)
public class ReadyTabTest {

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
        Spinner type = (Spinner) cell(0, 1);
        assertEquals("Kopimaskine", type.getItemAtPosition(1));
        type.setSelection(1);
        idle();
        assertEquals(4, rows().getChildCount());
        assertEquals("Papirskuffer", text(cell(3, 0)));
        shadowOf(detail).setCurrentFocus(cell(1, 1));
        ((EditText) cell(1, 1)).setText("120");
        assertEquals("11=120", productItems());

        type.setSelection(2);
        idle();
        assertEquals(3, rows().getChildCount());
        assertEquals("Toner", text(cell(2, 0)));
        assertEquals("", productItems());
        assertEquals("2", userJob("producttype", 1003));
    }

    @Test
    public void readyTabSavesStateAndNoteAndMarksACompleteJobReady() throws Exception {
        open(1003, R.id.btnReady);
        assertEquals("0 klarmeldte job", text(detail.findViewById(R.id.readyCount)));
        Spinner state = (Spinner) cell(0, 1);
        assertEquals("Mangler dele", state.getItemAtPosition(2));
        state.setSelection(2);
        idle();
        assertEquals("2", userJob("state", 1003));
        EditText note = (EditText) rows().getChildAt(2);
        note.setText("Bagdør. ");
        ((Spinner) cell(1, 1)).setSelection(1);
        idle();
        assertEquals("Bagdør. Maskinen er båret op ad trappe. ", note.getText().toString());
        assertEquals(note.getText().toString(), userJob("note", 1003));

        rows().getChildAt(3).performClick();
        assertEquals(MISSING + "Ankomst, Afgang", ShadowToast.getTextOfLatestToast());
        assertEquals("0", userJob("ready", 1003));

        tab(R.id.btnInfo);
        pickTime(cell(0, 2), 10, 0);
        pickTime(cell(1, 2), 10, 30);
        tab(R.id.btnReady);
        View ready = rows().getChildAt(3);
        ready.performClick();
        assertEquals("1", userJob("ready", 1003));
        assertTrue(JobListFragment.jobIsReady(1003));
        assertEquals("1 klarmeldte job", text(detail.findViewById(R.id.readyCount)));
        assertFalse(ready.isEnabled());
    }

    /** Issue 8 item 3: with job 12 ready, job 1 is still open to be marked ready. */
    @Test
    public void readyButtonIsOffOnlyForTheReadyJob() throws Exception {
        ContentValues ready = new ContentValues();
        ready.put("ready", 1);
        UserDataHelper.updateOrCreateUserJob(RuntimeEnvironment.getApplication(), "12", ready);
        open(1, R.id.btnReady);
        assertTrue(rows().getChildAt(3).isEnabled());
        open(12, R.id.btnReady);
        assertFalse(rows().getChildAt(3).isEnabled());
    }

    /** validateReadyData: every missing field is named; "0" counts as missing for times, weight and colli. */
    @Test
    public void readyButtonNamesEachMissingField() throws Exception {
        JobListActivity list = AppFixture.openJobList();
        ContentValues none = new ContentValues();
        none.put("productserial", "");
        none.put("productmodel", "");
        list.getContentResolver().update(TLSContentProvider.CONTENT_URI_JOB, none, "job_id = ?", new String[] {"1004"});
        ContentValues zero = new ContentValues();
        for (String column : new String[] {"arrive", "depart", "productweight", "colli"}) {
            zero.put(column, "0");
        }
        UserDataHelper.updateOrCreateUserJob(list, "1004", zero);
        detail = AppFixture.openJob(list, 1004);
        tab(R.id.btnReady);
        rows().getChildAt(3).performClick();
        assertEquals(MISSING + "Serienr., Model, Ankomst, Afgang, Vægt, Kolli", ShadowToast.getTextOfLatestToast());
        assertFalse(JobListFragment.jobIsReady(1004));
    }

    private void open(int jobId, int tab) throws Exception {
        detail = AppFixture.openJob(AppFixture.openJobList(), jobId);
        tab(tab);
    }

    private void tab(int id) {
        detail.findViewById(id).performClick();
        idle();
    }

    private ViewGroup rows() {
        return (ViewGroup) detail.findViewById(R.id.detailView);
    }

    private View cell(int row, int child) {
        return ((ViewGroup) rows().getChildAt(row)).getChildAt(child);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private void pickTime(View time, int hour, int minute) {
        time.performClick();
        idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String userJob(String column, int jobId) {
        try (Cursor c = detail.getContentResolver().query(TLSContentProvider.CONTENT_URI_USERJOB,
                new String[] {column}, "job_id = ?", new String[] {"" + jobId}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The job's saved item values as "itemId=value" (the item id is kept in the ready column). */
    private String productItems() {
        StringBuilder items = new StringBuilder();
        try (Cursor c = detail.getContentResolver().query(TLSContentProvider.CONTENT_URI_USERPRODUCTITEM,
                new String[] {"ready", "arrive"}, "job_id = ?", new String[] {"1003"}, null)) {
            while (c.moveToNext()) {
                items.append(c.getString(0)).append('=').append(c.getString(1));
            }
        }
        return items.toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
