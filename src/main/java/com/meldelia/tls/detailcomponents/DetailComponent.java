/*
 * Base for job detail sections: each gets the hosting JobDetailFragment, a context, the
 * LinearLayout to fill and the job's JobData, and overrides build and onResume, which do nothing
 * here. Subclasses use the helpers to make styled labels and edit fields. displayChangesAlert asks
 * for confirmation, and a Yes removes the job from the ready list and has the fragment refresh its
 * ready count.
 */
package com.meldelia.tls.detailcomponents;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldelia.tls.JobDetailFragment;
import com.meldelia.tls.JobListFragment;
import com.meldelia.tls.R;

// any detail component needs to fulfill this API
// It will be called and information will be presented to the user

public class DetailComponent {
    public DetailComponent(JobDetailFragment c, Context ctx, LinearLayout dv, JobData jd) {
        callback = c;
        context = ctx;
        detailView = dv;
        jobData = jd;
    }

    /**
     * Fragment told to refresh its ready count once changes are accepted.
     */
    JobDetailFragment callback;
    Context context;
    LinearLayout detailView; // Linear layout to place views in
    JobData jobData;

    public void build() {}
    public void onResume() {}

    /**
     * Label from a string resource; lm is a left margin in pixels with -1 meaning none, and width
     * is in pixels.
     */
    TextView buildKey(int key, int lm, int width) {
        TextView tw = new TextView(context);
        tw.setTextAppearance(context, R.style.DetailHeader);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        if (lm != -1) {
            llp.setMargins(lm, 0, 0, 0);
        }
        tw.setLayoutParams(llp);
        tw.setWidth(width);
        tw.setText(key);
        return tw;
    }

    /**
     * Resource labels default to a 50 pixel margin and 200 width, while string labels below get no
     * margin and 130 width.
     */
    TextView buildKey(int key) {
        return buildKey(key, 50, 200);
    }

    /**
     * Same as the resource version, but with literal text.
     */
    TextView buildKey(String key, int lm, int width) {
        TextView tw = new TextView(context);
        tw.setTextAppearance(context, R.style.DetailHeader);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        if (lm != -1) {
            llp.setMargins(lm, 0, 0, 0);
        }
        tw.setLayoutParams(llp);
        tw.setWidth(width);
        tw.setText(key);
        return tw;
    }

    TextView buildKey(String key) {
        return buildKey(key, -1, 130);
    }

    /**
     * Full-width field with a 16 pixel top margin; null text leaves the field empty.
     */
    EditText buildEdit(String text) {
        EditText edit = new EditText(context);
        edit.setBackgroundResource(R.drawable.custom_edittext);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.setMargins(0, 16, 0, 0);
        edit.setLayoutParams(llp);
        if (text != null) {
            edit.setText(text);
        }
        return edit;
    }

    /**
     * Runs on the alert's Yes: drops this job from the ready list by its id, then asks the
     * fragment to update its ready count.
     */
    void changesAccepted() {
        JobListFragment.removeReadyJob(context, jobData.jobId);
        callback.updateReadyCount();
    }

    /**
     * Nothing happens on No; a subclass can override this.
     */
    void changesRejected() {
    }

    /**
     * Both buttons close the dialog and call back into this object, so subclasses react by
     * overriding changesAccepted or changesRejected.
     */
    void displayChangesAlert() {
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.changes_alert_title)
                .setMessage(R.string.changes_alert_msg)
                .setPositiveButton(R.string.changes_alert_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        changesAccepted();
                    }
                })
                .setNegativeButton(R.string.changes_alert_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        changesRejected();
                    }
                })
                .show();
    }
}
