package com.meldelia.tls;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.meldelia.tls.detailcomponents.CameraComponent;
import com.meldelia.tls.detailcomponents.MailComponent;
import com.meldelia.tls.utill.RessourceHelper;

/**
 * An activity representing a list of Jobs. This activity has different
 * presentations for handset and tablet-size devices. On handsets, the activity
 * presents a list of items, which when touched, lead to a
 * {@link JobDetailActivity} representing item details. On tablets, the
 * activity presents the list of items and item details side-by-side using two
 * vertical panes.
 */
@SuppressLint("InflateParams")
public class JobListActivity extends FragmentActivity implements JobListFragment.Callbacks{

    /**
     * Static reference to the latest created activity, used by unselectItem(); it is never
     * cleared.
     */
    private static JobListActivity instance = null;

    /**
     * Last detail fragment shown in two-pane mode; unselectItem() removes this one.
     */
    private static JobDetailFragment fragment;

    private SharedPreferences preferences;

    private RessourceHelper resHelper;

    private boolean initialized = false;

    /**
     * Static so other classes can read the pane mode; set only in onResume from the orientation.
     */
    public static boolean mTwoPane;

    private GestureDetector swipeDetector = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_job_list);

        instance = this;
        // resHelper must exist before displayAlert, which reads its strings.
        resHelper = new RessourceHelper(instance);
    }

    /**
     * Displays an alert popup window.
     * If the user says yes, the app will close itself
     */
    private void displayAlert(){
        new AlertDialog.Builder(this)
                .setMessage("\n"+resHelper.get(R.string.terminate_app)+"\n")
                .setPositiveButton(resHelper.get(android.R.string.yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(resHelper.get(android.R.string.no), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly; it asks first and finish() runs only on Yes.
        displayAlert();
    }

    @SuppressLint("InflateParams")
    @Override
    protected void onResume() {
        super.onResume();

        // Layout is inflated once per activity instance; without this flag every resume would add
        // another pane into jobListView.
        if(!initialized){
            LinearLayout mainView = (LinearLayout) findViewById(R.id.jobListView);
            if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE){
                LinearLayout twopane = (LinearLayout)getLayoutInflater().inflate(R.layout.two_pane, null);
                mainView.addView(twopane);

                mTwoPane = true;
                preferences = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = preferences.edit();
                // The pane mode is also stored under "orientation" in default preferences for
                // readers outside this activity.
                editor.putBoolean("orientation", mTwoPane);
                editor.apply();

                // In two-pane mode, list items should be given the
                // 'activated' state when touched.
                ((JobListFragment) getSupportFragmentManager().findFragmentById(R.id.item_list_two)).setActivateOnItemClick(true);
            }else{
                LinearLayout onepane = (LinearLayout)getLayoutInflater().inflate(R.layout.one_pane, null);
                mainView.addView(onepane);
                mTwoPane = false;
                preferences = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("orientation", mTwoPane);
                editor.apply();
            }
            initialized = true;
        }
    }

    public void startCameraFragment(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        CameraComponent fragment = new CameraComponent();
        fragmentTransaction.replace(R.id.camera_fragment_holder, fragment, "fragmentContainer");
        fragmentTransaction.commit();
    }

    public void startMailFragment(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        MailComponent fragment = new MailComponent();
        fragmentTransaction.replace(R.id.mail_holder, fragment, "MailfragmentContainer");
        fragmentTransaction.commit();
    }

	/**
	 * Callback method from {@link JobListFragment.Callbacks} indicating
	 * that the item with the given ID was selected.
	 */
	@Override
	public void onItemSelected(String id) {
		// Two-pane shows details beside the list; one-pane starts JobDetailActivity with the id
		// under JobDetailFragment.ARG_ITEM_ID.
		if (mTwoPane) {
			// In two-pane mode, show the detail view in this activity by
			// adding or replacing the detail fragment using a
			// fragment transaction.
            fragment = new JobDetailFragment();
			Bundle arguments = new Bundle();
			arguments.putString(JobDetailFragment.ARG_ITEM_ID, id);
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.item_detail_container, fragment).commit();

		} else {
			// In single-pane mode, simply start the detail activity
			// for the selected item ID.
			Intent detailIntent = new Intent(this, JobDetailActivity.class);
			detailIntent.putExtra(JobDetailFragment.ARG_ITEM_ID, id);
			startActivity(detailIntent);

		}
	}

    /**
     * Only acts in two-pane mode and after an activity has been created.
     */
    public static void unselectItem(){
        if(instance!=null && mTwoPane){
            instance.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    public void setSwipeDetector(GestureDetector swipeDetector){
        this.swipeDetector = swipeDetector;
    }

    @Override public boolean onTouchEvent(MotionEvent event){
        return swipeDetector!=null?swipeDetector.onTouchEvent(event):super.onTouchEvent(event);
    }
}
