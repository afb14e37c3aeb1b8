/*
 * Shows the jobs currently marked ready as a table. build asks the loaded JobListFragment to
 * refresh its ready ids, turns JobListFragment.getReadyJobs() into rows, and binds them with a
 * SimpleAdapter into a fixed-height ListView under a header.
 */
package com.meldelia.tls.detailcomponents;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.meldelia.tls.JobDetailFragment;
import com.meldelia.tls.JobListFragment;
import com.meldelia.tls.R;
import com.meldelia.tls.rest.CallbackActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReadyListDetailComponent extends DetailComponent implements CallbackActivity {
	
	public ReadyListDetailComponent(JobDetailFragment callback, Context context, LinearLayout detailView, JobData jobData) {
		super(callback, context, detailView, jobData);
	}
	
	/**
	 * Each job becomes one map whose keys match the from array in build; numeric fields are turned
	 * into text by concatenating them with "".
	 */
	private List<Map<String, String>> buildListViewData(List<JobData> input) {
		List<Map<String, String>> data = new ArrayList<Map<String,String>>();
		Map<String, String> row;
		for (JobData job : input) {
			row = new HashMap<String, String>();
			row.put("jobId", "" + job.jobId);
			row.put("jk", job.jk);
			row.put("model", job.productModel);
			row.put("serial", job.productSerial);
			row.put("colli", "" + job.colli);
			data.add(row);
		}
		return data;
	}

	@Override
	public void build() {
		
		// The height is fixed at 700 pixels, and the same parameters are reused for the list.
		LayoutParams llp = new LayoutParams(LayoutParams.MATCH_PARENT, 700);
		llp.setMargins(0, 8, 8, 0);
		LinearLayout tableLayout = new LinearLayout(context);
		tableLayout.setLayoutParams(llp);
		tableLayout.setOrientation(LinearLayout.VERTICAL);
		
		ListView lv1 = new ListView(context);
		lv1.setLayoutParams(llp);
		View header = ((Activity)context).getLayoutInflater().inflate(R.layout.rowheader_ready, null);
		// The header is added as not selectable, so taps on it are ignored.
		lv1.addHeaderView(header, null, false);
		
		// Entries pair by position: jobId fills cellJobId, jk fills cellJK, and so on through
		// colli.
		String[] from = {"jobId", "jk", "model", "serial", "colli"};
		int to[] = {R.id.cellJobId, R.id.cellJK, R.id.cellModel, R.id.cellSerial, R.id.cellColli};
		
		// When no list fragment is loaded, the refresh is skipped and getReadyJobs is read as it
		// is.
		if (JobListFragment.getLoadedInstance() != null) {
			JobListFragment.getLoadedInstance().initReadyJobIds();
		}
		
		SimpleAdapter adapter = new SimpleAdapter(context, buildListViewData(JobListFragment.getReadyJobs()), R.layout.rowlayout_ready, from, to);
		
		lv1.setAdapter(adapter);
		detailView.addView(lv1);
	}

	@Override
	public void onRESTResult(int code, String result) {
		
	}

}
