/*
 * Shows job-table rows as a list through a CursorLoader and a JobAdapter, and keeps static lists
 * of jobs marked ready that other classes change through static methods. Each of those changes
 * restarts loader 0 so the list queries again. On creation the ready list is rebuilt from user-job
 * rows with ready = 1, merged with their job-table rows. When the view is built, it either asks
 * TLSRESTService for a fresh job list or fills the list at once from the database; the REST reply
 * is stored and then the list is filled. The static helpers that restart the loader work through
 * frag, which is set only in onViewCreated.
 */
package com.meldelia.tls;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.meldelia.tls.adapter.JobAdapter;
import com.meldelia.tls.contentprovider.TLSContentProvider;
import com.meldelia.tls.data.TLSJobTableDataHelper;
import com.meldelia.tls.data.UserDataHelper;
import com.meldelia.tls.detailcomponents.JobData;
import com.meldelia.tls.rest.CallbackActivity;
import com.meldelia.tls.rest.TLSRESTService;
import com.meldelia.tls.utill.LanguageChecker;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A list fragment representing a list of Jobs. This fragment
 * also supports tablet devices by allowing list items to be given an
 * 'activated' state upon selection. This helps indicate which item is
 * currently being viewed in a {@link JobDetailFragment}.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class JobListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, CallbackActivity {

    /**
     * Set in onCreate; both fillData and onCreateLoader use it to add the serial and date columns,
     * so the two must agree.
     */
    private boolean mIsSwedishLanguageEnabled;

    /**
     * Replaced on every fillData; the loader callbacks swap cursors into whichever adapter is
     * current.
     */
    public static SimpleCursorAdapter adapter;

    /**
     * The latest instance whose view was created; static methods restart its loader 0, so they
     * depend on onViewCreated having run.
     */
    private static JobListFragment frag;

    /**
     * Static, so it outlives fragment recreation; addReadyJob keeps at most one entry per jobId.
     */
    private static List<JobData> readyJobs = new ArrayList<>();
    /**
     * addReadyCamera keeps at most one entry per isCamera value.
     */
    private static List<JobData> readyCamera = new ArrayList<>();

    /**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position. Only used on tablets.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * The current activated item position. Only used on tablets.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		void onItemSelected(String id);
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(String id) {
		}
	};

    /**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public JobListFragment() {}


    /**
     * The cursor starts as null and is filled in by onLoadFinished. Extra names in from (_ID and
     * timeexact) have no view id in to, so only the first to.length columns are shown.
     */
    private void fillData() {

        // Fields from the database (projection)
        // Must include the _id column for the adapter to work
        String[] from;
        int[] to;
        // Fields on the UI to which we map

        if(mIsSwedishLanguageEnabled){
            from = new String[] { "job_id", "jk", "time", "postal_code", "productserial", "date", BaseColumns._ID, "timeexact"};
            to = new int[] { R.id.JOBID_CELL, R.id.JK_CELL, R.id.TIME_CELL, R.id.POSTAL_CELL, R.id.SERIAL_CELL, R.id.DATE_CELL};
        }else{
            from = new String[] { "job_id", "jk", "time", "postal_code", BaseColumns._ID, "timeexact"};
            to = new int[] { R.id.JOBID_CELL, R.id.JK_CELL, R.id.TIME_CELL, R.id.POSTAL_CELL};
        }

        // Loader id 0 is the same id used by the restartLoader calls and by destroyLoader in
        // onDestroy.
        getLoaderManager().initLoader(0, null, this);
        adapter = new JobAdapter(
                getActivity(), R.layout.rowlayout, null, from, to, 0);

        setListAdapter(adapter);
    }

    /**
     * Returns data from the first job row whose job_id matches, or null if there is no row or the
     * cursor is null. It does not set jobId; the caller does.
     */
    private JobData getTLSJobData(String id){
        JobData retVal = null;

        String [] projection = {
                BaseColumns._ID,
                "job_id",
                "jk",
                "productmodel",
                "productserial",
                "colli"
        };
        String selection = "job_id = ?";
        String[] selectionArgs = {id};

        Cursor c = getActivity().getContentResolver().query(TLSContentProvider.CONTENT_URI_JOB, projection, selection, selectionArgs, null);
        if(c!=null){
            if(c.getCount() > 0){
                c.moveToFirst();

                retVal = new JobData();
                retVal.jk = c.getString(c.getColumnIndexOrThrow("jk"));
                retVal.productModel = c.getString(c.getColumnIndexOrThrow("productmodel"));
                retVal.productSerial = c.getString(c.getColumnIndexOrThrow("productserial"));
                retVal.colli = c.getInt(c.getColumnIndexOrThrow("colli"));

            }
            c.close();
        }
        return retVal;
    }

    public static JobListFragment getLoadedInstance(){
        return frag;
    }

    /**
     * Clears the list first, so repeated calls do not duplicate entries. Each user-job row is
     * joined to its job-table row.
     */
    public void initReadyJobIds(){
        readyJobs.clear();
        /*
         * Query userjobtable and get job ids where 'ready' = 1
         */
        String [] projection = {
                BaseColumns._ID,
                "job_id",
                "ready",
                "productmodel",
                "productserial",
                "colli"
        };
        String selection = "ready = ?";
        String[] selectionArgs = {"1"};

        Cursor c = getActivity().getContentResolver().query(TLSContentProvider.CONTENT_URI_USERJOB, projection, selection, selectionArgs, null);
        if(c!=null){
            if(c.getCount() > 0){
                while (c.moveToNext()) {
                    int jobId = c.getInt(c.getColumnIndexOrThrow("job_id"));
                    int colli = c.getInt(c.getColumnIndexOrThrow("colli"));
                    String model = c.getString(c.getColumnIndexOrThrow("productmodel"));
                    String serial = c.getString(c.getColumnIndexOrThrow("productserial"));

                    // The int id becomes the string selection argument, for example 42 becomes
                    // "42".
                    JobData job = getTLSJobData(""+jobId);
                    // User-job rows with no matching job row are skipped.
                    if(job!=null){

                        job.jobId = jobId;
                        // User-job values override job-table values only when they are set; for
                        // example, a colli of 0 keeps the job table's colli.
                        if(colli>0)
                            job.colli = colli;
                        if(model!=null && model.length()>0)
                            job.productModel = model;
                        if(serial!=null && serial.length()>0)
                            job.productSerial = serial;

                        readyJobs.add(job);
                    }
                }
            }
            c.close();
        }
    }

    public static int getReadyJobCount(){
        return readyJobs.size();
    }

    /**
     * Adds the job only when no entry has the same isCamera value, then requeries the list. A
     * duplicate is ignored without a reload.
     */
    public static void addReadyCamera(JobData job){
        boolean allOK = true;
        for(JobData cJob:readyCamera){
            if(cJob.isCamera == job.isCamera){
                allOK = false;
            }

        }
        if(allOK){
            readyCamera.add(job);
            frag.getLoaderManager().restartLoader(0, null, frag);
        }
    }

    /**
     * A jobId already in the list is ignored and the loader is not restarted.
     */
    public static void addReadyJob(JobData jobData){
        boolean allOk = true;
        for(JobData job:readyJobs){
            if(job.jobId == jobData.jobId){
                allOk = false;
            }
        }
        if(allOk){
            readyJobs.add(jobData);
            frag.getLoaderManager().restartLoader(0, null, frag);
        }
    }

    public static boolean jobIsReady(int id){

        boolean isReady = false;
        for(JobData job:getReadyJobs()){
            if(job.jobId == id){
                isReady = true;
                break;
            }
        }

        return isReady;
    }

    /**
     * Removes the first matching job and stores ready = 0 through UserDataHelper, so
     * initReadyJobIds will not load it again, then requeries. The break right after remove keeps
     * the for-each loop from stepping on the changed list. An unknown id does nothing.
     */
    public static void removeReadyJob(Context ctx, int id){
        for(JobData job: readyJobs){
            if(job.jobId == id){
                readyJobs.remove(job);
                ContentValues values = new ContentValues();
                values.put("ready", 0);
                UserDataHelper.updateOrCreateUserJob(ctx, ""+id, values);
                frag.getLoaderManager().restartLoader(0, null, frag);
                break;
            }
        }
    }

    public static List<JobData> getReadyJobs(){
        return readyJobs;
    }

    /**
     * Like removeReadyJob but leaves the stored ready flag unchanged, so the next initReadyJobIds
     * can bring the job back.
     */
    public static void removeJob(int id){

        for(JobData job : readyJobs){
            if(job.jobId == id){
                readyJobs.remove(job);
                frag.getLoaderManager().restartLoader(0, null, frag);
                break;
            }
        }
    }

    /**
     * Builds a quoted, comma-separated list in parentheses of the isCamera values, for example 3
     * and 7 give ('3','7'); an empty list gives ().
     */
    public static String getCameraReadyIds(){
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        boolean first = true;
        for(JobData job:readyCamera){
            if(!first)
                sb.append(",");
            else
                first = false;
            sb.append("'");
            sb.append(job.isCamera);
            sb.append("'");
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Same format over the jobIds: ready jobs 12 and 40 give ('12','40').
     */
    public static String getReadyJobIds(){
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        boolean first = true;
        for(JobData job:readyJobs){
            if(!first)
                sb.append(",");
            else
                first = false;
            sb.append("'");
            sb.append(job.jobId);
            sb.append("'");
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * The projection must contain every name in fillData's from array, because the adapter looks
     * those columns up in this cursor; _ID is needed by the cursor adapter.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        String [] projection;

        if(mIsSwedishLanguageEnabled)
            projection = new String[]{BaseColumns._ID, "job_id", "jk", "time", "postal_code", "productserial", "date", "timeexact"};
        else
            projection = new String[]{BaseColumns._ID, "job_id", "jk", "time", "postal_code", "timeexact"};
        // No selection and no sort order, so every job row is loaded in the provider's default
        // order.
        return new CursorLoader(getActivity(),
                TLSContentProvider.CONTENT_URI_JOB, projection, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // The loader owns the cursor and closes it itself, so the old cursor returned by
        // swapCursor is not closed here.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // data is not available anymore, delete reference
        adapter.swapCursor(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once per creation, so a language change takes effect only when the fragment is
        // created again.
        mIsSwedishLanguageEnabled = LanguageChecker.isSwedishEnabled();

        // Runs before the view exists; getActivity is already attached at this point.
        initReadyJobIds();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        getLoaderManager().destroyLoader(0);
        super.onDestroy();
    }

    @SuppressLint("InflateParams")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        frag = this;

        View header = getActivity().getLayoutInflater().inflate(R.layout.rowheader, null);
        // The header is not selectable and takes position 0. Its item id is -1, which
        // onListItemClick filters out.
        getListView().addHeaderView(header, null, false);
        if(mIsSwedishLanguageEnabled){
            TextView serialNrTvHeader = (TextView) header.findViewById(R.id.row_header_serial_number);
            TextView dateTvHeader = (TextView) header.findViewById(R.id.row_header_date);

            serialNrTvHeader.setVisibility(View.VISIBLE);
            dateTvHeader.setVisibility(View.VISIBLE);
        }


        /**
         * Not initializing list if the REST service was called
         */
        boolean restServiceWasCalled = false;
        long now = (new Date()).getTime();
        // 1000 * 60 * 60 = 3,600,000 ms.
        long timeBetweenRESTCalls = 1000 * 60 * 60; // fetch new job list from server every 60 minutes

        AppHelper appHelper = AppHelper.getInstance();

        // The first fetch needs the device to be online; after that, a fetch happens whenever more
        // than an hour has passed, without checking isOnline. For example, with lastTimeRESTCalled
        // at 1,000,000, the next fetch happens once now exceeds 4,600,000.
        if ((TLSRESTService.getInstance().isOnline(getActivity()) && appHelper.lastTimeRESTCalled == -1) || (appHelper.lastTimeRESTCalled != -1 && appHelper.lastTimeRESTCalled + timeBetweenRESTCalls < now)) {
            // The time is stamped before the credentials are checked, so missing credentials still
            // put off the next attempt by an hour.
            appHelper.lastTimeRESTCalled = now;

            SharedPreferences preferences = getActivity().getSharedPreferences(MainActivity.PREFERENCES, Context.MODE_PRIVATE);
            String username = preferences.getString(MainActivity.PREFERENCES_USERNAME, null);
            String password = preferences.getString(MainActivity.PREFERENCES_PASSWORD, null);
            String truckId = preferences.getString(MainActivity.PREFERENCES_TRUCK_ID, null);
            if (username != null && password != null && truckId != null) {
                restServiceWasCalled = true;
                // Registering this fragment routes the reply to onRESTResult.
                TLSRESTService.getInstance().setCallbackActivity(this);
                TLSRESTService.getInstance().callREST_getJobList(getActivity(), username, password, truckId);
            }
        }

        if ((savedInstanceState != null)
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {

            setActivatedPosition(savedInstanceState
                    .getInt(STATE_ACTIVATED_POSITION));
        }

        // When a fetch is under way, fillData waits for onRESTResult, so the list has no adapter
        // until the reply arrives.
        if(!restServiceWasCalled) {
            fillData();
        }
    }

    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
        // -1 is the header's id, so header clicks are ignored.
        if(id!=-1) {
            super.onListItemClick(listView, view, position, id);
            // The row's _ID is passed as a string; JobListActivity forwards it under ARG_ITEM_ID.
            mCallbacks.onItemSelected(""+id);

            adapter.getItem((int) id);
        }
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key is saved only when a row is activated, which matches the containsKey check in
		// onViewCreated.
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}


	/**
	 * JobListActivity calls this in two-pane mode; single choice keeps the selected row checked.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		getListView().setChoiceMode(
				activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
						: ListView.CHOICE_MODE_NONE);
	}

	/**
	 * INVALID_POSITION unchecks the previously activated row instead of checking a new one.
	 */
	private void setActivatedPosition(int position) {
		if (position == ListView.INVALID_POSITION) {
			getListView().setItemChecked(mActivatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}

    @Override
    public void onRESTResult(int code, String resultString) {
        // The fragment has left its activity: the reply is dropped and the next list fetches again.
        if (getActivity() == null) {
            AppHelper.getInstance().lastTimeRESTCalled = -1;
            return;
        }
        // Only HTTP 200 with a body stores new jobs; any other code still falls through and shows
        // the rows already stored.
        if(code == HttpURLConnection.HTTP_OK && resultString != null){

            JSONArray jsonArr;
            try {
                jsonArr = new JSONArray(resultString);

                TLSJobTableDataHelper.insertData(getActivity(), jsonArr);
            } catch (JSONException e) {
                // On a parse error the list is still filled from the existing rows.
                e.printStackTrace();
            }
        }
        // The REST path skipped fillData in onViewCreated, so the ready list is reloaded and the
        // list is filled here.
        initReadyJobIds();
        fillData();
    }
}
