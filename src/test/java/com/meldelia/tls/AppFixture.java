package com.meldelia.tls;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.content.FileProvider;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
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
                shadowOf(android.os.Looper.getMainLooper()).idle();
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
