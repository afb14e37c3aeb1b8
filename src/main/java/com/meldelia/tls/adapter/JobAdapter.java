/*
 * Binds job rows from a cursor into list cells. SimpleCursorAdapter fills the mapped columns
 * first, and this class then overwrites the time text and the styling. bindView stores the row
 * view in mView, rewrites the time cell as HH:mm, and then styles six cells through setStrikeout,
 * configureTextViews and configureTextView. All three of those read mView, so it has to be set
 * first. A job whose id is listed as ready is drawn in bold red, and the Swedish setting enlarges
 * the text and shows the serial and date cells.
 */
package com.meldelia.tls.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.meldelia.tls.JobListFragment;
import com.meldelia.tls.R;
import com.meldelia.tls.utill.LanguageChecker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class JobAdapter extends SimpleCursorAdapter {

    /**
     * Read once when the adapter is constructed, so a language change made later does not reach an
     * existing adapter.
     */
    private boolean mIsSwedishEnabled = LanguageChecker.isSwedishEnabled();
    private View mView;
    /**
     * Formats with the device's default locale and time zone, so the same stored time can show
     * differently on another device.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());

    public JobAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }


    private void configureTextView(int textViewID, boolean strikeout) {
        TextView tvCell = (TextView) mView.findViewById(textViewID);
        if (mIsSwedishEnabled) {
            // The size is set only in Swedish mode; otherwise the cell keeps whatever size it
            // already has.
            tvCell.setTextSize(16);
        }
        if (strikeout) {
            tvCell.setTextColor(Color.RED);
            tvCell.setTypeface(null, Typeface.BOLD);
        } else {
            tvCell.setTextColor(Color.BLACK);
            tvCell.setTypeface(null, Typeface.NORMAL);
        }
        // Only the serial and date cells change visibility; the other four cells keep theirs.
        if (textViewID == R.id.SERIAL_CELL || textViewID == R.id.DATE_CELL) {
            if (mIsSwedishEnabled) {
                tvCell.setVisibility(View.VISIBLE);
            } else {
                tvCell.setVisibility(View.GONE);
            }
        }
    }

    private void configureTextViews(boolean strikeout) {
        ArrayList<Integer> idList = new ArrayList<Integer>();
        idList.add(R.id.JOBID_CELL);
        idList.add( R.id.JK_CELL);
        idList.add( R.id.TIME_CELL);
        idList.add( R.id.POSTAL_CELL);
        idList.add( R.id.SERIAL_CELL);
        idList.add( R.id.DATE_CELL);

        for(int x = 0; x < idList.size(); x++){
            configureTextView(idList.get(x), strikeout);
        }
    }

    private void setStrikeout(String cellText) {

        // The id is wrapped in quotes before the search, so id 1 does not match inside '12'.
        String readyJobs = JobListFragment.getReadyJobIds();

        // Tests whether the quoted id, e.g. '12', is in the ready-jobs list. A match draws every
        // cell in bold red.
        if (readyJobs.contains("'" + cellText + "'")) {
            configureTextViews(true);
        } else {
            configureTextViews(false);
        }
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {

        mView = v;
        // The superclass fills the cells first, so the edits below replace its values.
        super.bindView(mView, context, cursor);

        int index = cursor.getColumnIndex("time");
        // The time column is read as milliseconds for Date.
        long time = cursor.getLong(index);

        index = cursor.getColumnIndex("timeexact");
        int timeexact = cursor.getInt(index);

        TextView tvLabel = (TextView) mView.findViewById(R.id.TIME_CELL);
        Date resultdate = new Date(time);
        String mDateTime = sdf.format(resultdate);
        // Example: with timeexact 1 and a time that formats as 08:30, the cell reads "08:30 !";
        // with any other value it reads "08:30".
        tvLabel.setText(mDateTime + (timeexact == 1 ? " !" : ""));

        index = cursor.getColumnIndex("job_id");
        int job_id = cursor.getInt(index);

        setStrikeout(job_id + "");
    }
}
