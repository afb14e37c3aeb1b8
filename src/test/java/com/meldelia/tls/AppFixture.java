package com.meldelia.tls;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meldelia.tls.contentprovider.TLSContentProvider;
import com.meldelia.tls.data.UserDataHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * Brings the app to a screen the way a user gets there: a stored login (as LoginActivity stores
 * it), the job list fetched from the stand-in server, a tapped row.
 */
public final class AppFixture {

    private AppFixture() {
    }

    /** Stores what LoginActivity stores after a login: jens drives truck 101, mette truck 102. */
    public static void logIn(String user) throws Exception {
        StandInServer.start();
        boolean jens = user.equals("jens");
        SharedPreferences.Editor prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(MainActivity.PREFERENCES, 0).edit();
        prefs.putString(MainActivity.PREFERENCES_USERNAME, user);
        prefs.putString(MainActivity.PREFERENCES_PASSWORD, jens ? "lastbil1" : "lastbil2");
        prefs.putString(MainActivity.PREFERENCES_TRUCK_ID, jens ? "101" : "102");
        prefs.putString(MainActivity.PREFERENCES_USERFULLNAME, jens ? "Jens Kristensen" : "Mette Søgaard");
        prefs.putString(MainActivity.PREFERENCES_USER_ID, jens ? "501" : "502");
        prefs.commit();
        forgetFileProviderRoots();
    }

    /** Loads the master data as MainActivity's Stamdata button does and waits until its dialog closes. */
    public static void loadMasterData() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.btnStamdata).performClick();
        android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        StandInServer.await(() -> !progress.isShowing());
    }

    /** Opens the job list as the Job list button does and waits for the server's jobs. */
    public static JobListActivity openJobList() throws Exception {
        AppHelper.getInstance().lastTimeRESTCalled = -1;
        JobListFragment.adapter = null; // an earlier test's adapter would end the wait before the new list loads
        JobListActivity list = Robolectric.setupActivity(JobListActivity.class);
        StandInServer.await(() -> JobListFragment.adapter != null && JobListFragment.adapter.getCount() > 0);
        return list;
    }

    /** Opens the job list on the jobs already on the phone, as within an hour of the last fetch. */
    public static JobListActivity openLocalList() throws Exception {
        AppHelper.getInstance().lastTimeRESTCalled = System.currentTimeMillis();
        JobListActivity list = Robolectric.setupActivity(JobListActivity.class);
        StandInServer.await(() -> JobListFragment.adapter.getCount() > 0);
        return list;
    }

    /** Taps the row of the job in the list and opens the detail screen that the tap starts. */
    public static JobDetailActivity openJob(JobListActivity list, int jobId) throws Exception {
        tapJob(list, jobId);
        Intent detail = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(JobDetailActivity.class, detail).setup().get();
    }

    /** Taps the row of the job in the list (the header row comes first). */
    public static void tapJob(JobListActivity list, int jobId) {
        ListView listView = JobListFragment.getLoadedInstance().getListView();
        for (int i = 0; i < JobListFragment.adapter.getCount(); i++) {
            Cursor row = (Cursor) JobListFragment.adapter.getItem(i);
            if (row.getInt(row.getColumnIndexOrThrow("job_id")) == jobId) {
                listView.performItemClick(null, i + 1, JobListFragment.adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("job " + jobId + " is not in the list");
    }

    /** The detail fragment shown by a detail activity or the list's detail pane. */
    public static JobDetailFragment detailFragment(android.support.v4.app.FragmentActivity activity) {
        return (JobDetailFragment) activity.getSupportFragmentManager().findFragmentById(
                activity instanceof JobDetailActivity ? R.id.job_detail_container : R.id.item_detail_container);
    }

    /** Runs what is waiting on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view and runs what the click posted. */
    public static void tap(View view) {
        view.performClick();
        idle();
    }

    /** Opens a tab of the detail screen by its button. */
    public static void tab(JobDetailActivity detail, int button) {
        tap(detail.findViewById(button));
    }

    /** The rows of the detail screen's current tab. */
    public static ViewGroup rows(JobDetailActivity detail) {
        return (ViewGroup) detail.findViewById(R.id.detailView);
    }

    /** A child of a row of the detail screen's current tab. */
    public static View cell(JobDetailActivity detail, int row, int child) {
        return ((ViewGroup) rows(detail).getChildAt(row)).getChildAt(child);
    }

    /** The text a TextView shows. */
    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The first view of the type (with the text, if given) on the detail's current tab. */
    public static <T extends View> T field(JobDetailActivity detail, Class<T> type, String text) {
        T found = find(detailFragment(detail).detailView, type, text);
        if (found == null) {
            throw new AssertionError("no " + type.getSimpleName() + " " + text + " on the tab");
        }
        return found;
    }

    /** Taps the time field, sets the picker that opens and presses its OK button. */
    public static void pickTime(View time, int hour, int minute) {
        tap(time);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Types the receiver's name, draws a stroke if asked and presses save on the signature tab. */
    public static void sign(JobDetailActivity detail, String name, boolean draw) {
        tab(detail, R.id.btnSignature); // lays the tab out, so the surface has its own size
        ViewGroup tab = detailFragment(detail).detailView;
        field(detail, EditText.class, null).setText(name);
        if (draw) {
            View pad = null; // the drawing surface: the tab's one child that is no layout and no text
            for (int i = 0; i < tab.getChildCount(); i++) {
                View child = tab.getChildAt(i);
                pad = child instanceof ViewGroup || child instanceof TextView ? pad : child;
            }
            long t = SystemClock.uptimeMillis();
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 90, 60, 0));
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 160, 30, 0));
        }
        tap(field(detail, Button.class, detail.getString(R.string.signature_save)));
    }

    /** Answers the alert that is showing with the button, and returns the alert. */
    public static AlertDialog answer(int button) {
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        ask.getButton(button).performClick();
        idle();
        return ask;
    }

    /** Opens the ready tab and presses its ready button. */
    public static void pressReady(JobDetailActivity detail) {
        tab(detail, R.id.btnReady);
        tap(field(detail, Button.class, detail.getString(R.string.jobready_readybtn)));
    }

    /** Presses Finish and confirms the dialog it opens. */
    public static void finish(JobDetailActivity detail) {
        detail.findViewById(R.id.btnFinish).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Marks the job ready as the ready button does: ready = 1 on its user job row. */
    public static void markReady(int jobId) {
        markReady(jobId, new ContentValues());
    }

    /** Marks the job ready with the given fields: ready = 1 (and the fields) on its user job row. */
    public static void markReady(int jobId, ContentValues values) {
        values.put("ready", 1);
        UserDataHelper.updateOrCreateUserJob(RuntimeEnvironment.getApplication(), "" + jobId, values);
    }

    /** A column of the job's user job row, or null when the job has no row. */
    public static String userJob(int jobId, String column) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                TLSContentProvider.CONTENT_URI_USERJOB, new String[] {column}, "job_id = ?",
                new String[] {"" + jobId}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The file's text as UTF-8. */
    public static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * FileProvider keeps the folders it first resolved in a static map, while Robolectric gives
     * each test a new external storage folder.
     */
    private static void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
