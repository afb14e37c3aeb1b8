package com.meldelia.tls;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.meldelia.tls.detailcomponents.CameraComponent;
import com.meldelia.tls.detailcomponents.MailComponent;

/**
 * An activity representing a single Job detail screen. This
 * activity is only used on handset devices. On tablet-size devices,
 * item details are presented side-by-side with a list of items
 * in a {@link JobListActivity}.
 * <p>
 * This activity is mostly just a 'shell' activity containing nothing
 * more than a {@link JobDetailFragment}.
 */
public class JobDetailActivity extends FragmentActivity{

    /**
     * Set by child views through setSwipeDetector; while null, touches go to the default handler.
     */
    private GestureDetector swipeDetector = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_job_detail);
        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // savedInstanceState is non-null when there is fragment state
		// savedInstanceState. In this case, we're probably orientation
		// changing, and don't need to add a fragment (it's probably already
		// there).
		if (savedInstanceState == null) {
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			Bundle arguments = new Bundle();
			// Forwards the list's selected id unchanged; the fragment reads it under the same
			// JobDetailFragment.ARG_ITEM_ID key.
			arguments.putString(JobDetailFragment.ARG_ITEM_ID, getIntent()
                    .getStringExtra(JobDetailFragment.ARG_ITEM_ID));
			JobDetailFragment fragment = new JobDetailFragment();
			fragment.setArguments(arguments);
			// Only on first creation; after recreation the fragment manager restores the fragment,
			// so adding again would stack a duplicate.
			getSupportFragmentManager().beginTransaction().add(R.id.job_detail_container, fragment).commit();

		}
	}

    @Override
    protected void onResume() {
        super.onResume();

        // Important hack! When for instance going from portrait to landscape
        // and hitting the back button, the handset still creates a detail view instead
        // of returning to the start actvity. That's why we are calling finish(); here...
        if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE){
            // In landscape the list activity shows details in its own pane, so this screen closes
            // instead of duplicating it.
            finish();
        }
    }

    /**
     * Replacing under a fixed tag keeps at most one camera component in the holder.
     */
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// This ID represents the Home or Up button. In the case of this
			// activity, the Up button is shown. Use NavUtils to allow users
			// to navigate up one level in the application structure.
            Intent i = new Intent(this, JobListActivity.class);
			NavUtils.navigateUpTo(this, i);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}




    public void setSwipeDetector(GestureDetector swipeDetector){
        this.swipeDetector = swipeDetector;
    }

    @Override public boolean onTouchEvent(MotionEvent event){
        // A set detector consumes every touch; super is never called in that case.
        return swipeDetector!=null?swipeDetector.onTouchEvent(event):super.onTouchEvent(event);
    }
}
