/*
 * Builds and runs the job-info section of a job detail screen. It adds rows for arrival and
 * departure times, model, serial, colli, step count, weight, worker count and installation type.
 * Each edit is written at once to the job's user record through UserDataHelper. Once
 * JobListFragment.jobIsReady reports the job ready, the edit is instead held in requestedChange
 * and the base class's confirmation alert is raised. changesAccepted then writes the pending
 * value, and changesRejected reloads every field. build must run before any other method, because
 * it creates the views that getUserData, resetJobData and timeSet write into.
 */
package com.meldelia.tls.detailcomponents;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.meldelia.tls.JobDetailFragment;
import com.meldelia.tls.JobListFragment;
import com.meldelia.tls.R;
import com.meldelia.tls.TimePickerDialogFragment;
import com.meldelia.tls.contentprovider.TLSContentProvider;
import com.meldelia.tls.data.UserDataHelper;
import com.meldelia.tls.utill.RessourceHelper;
import com.meldelia.tls.utill.SPHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

/**
 * Acts as its own time-picker callback and spinner listener, so the dialog results and spinner
 * selections it opens come back into this same instance.
 */
public class InfoDetailComponent extends DetailComponent implements
		TimePickerDialogFragment.TimePickerDialogCallback,
		AdapterView.OnItemSelectedListener {
	private TextView twArrive;
	private TextView twDeparture;
	private Button btnArrive;
	private Button btnDepature;
	private EditText etModel;
	private EditText etSerial;
	private EditText etColi;
	private EditText etStep;
	private EditText etWeight;
	private EditText etMen;
	private Spinner spinInstall;
	private String[] spinInstallData;
	private String[] spinInstallIds;

	/**
	 * Decides whether timeSet fills the arrival or the departure field; the four time entry points
	 * set it before starting the picker or calling requestTimeSet.
	 */
	private boolean arriveCalled = true;
	private RessourceHelper rh;
	/**
	 * Starts false so that alerts stay suppressed while build and getUserData fill the fields. The
	 * spinner's first onItemSelected call turns it on without saving anything.
	 */
	private boolean fieldsInitialized = false;
	/**
	 * Holds the time the user asked for while a TIME change waits for confirmation;
	 * changesAccepted hands it to timeSet.
	 */
	private int hourOfDay;
	private int minute;
	/**
	 * Holds the install id picked while an INSTALL change waits for confirmation; null when the
	 * empty first entry is chosen.
	 */
	private String installId;

	/**
	 * Seeds a chain of view ids that links each numeric or text field to the next for focus-down.
	 * Traced from 9999001: model points to 9999001, serial is 9999001 and points to 9999002, colli
	 * 9999002 points to 9999003, step 9999003 points to 9999004, weight 9999004 points to 9999005,
	 * and men is 9999005 with no next.
	 */
	private int focusIdCnt = 9999001;

	/**
	 * Names the single edit that is awaiting confirmation; it is reset to NONE after either accept
	 * or reject.
	 */
	private RequestedChange requestedChange = RequestedChange.NONE;

	public InfoDetailComponent(JobDetailFragment callback, Context context,
			LinearLayout detailView, JobData jobData) {
		super(callback, context, detailView, jobData);
		rh = new RessourceHelper(context);
	}

	/**
	 * Stamps the current device time through requestTimeSet, so a ready job still asks for
	 * confirmation first.
	 */
	private void setArrival() {
		arriveCalled = true;

		Calendar now = new GregorianCalendar();
		requestTimeSet(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
	}

	/**
	 * Opens the time picker for arrival; the flag is set before showing the picker so the picker's
	 * result lands in the arrival field.
	 */
	private void selectArrival() {
		arriveCalled = true;

		TimePickerDialogFragment newFragment = new TimePickerDialogFragment();
		newFragment.setCallback(this);
		newFragment
				.show(((FragmentActivity) context).getSupportFragmentManager(),
						"timePicker");
	}

	private void setDeparture() {
		arriveCalled = false;

		Calendar now = new GregorianCalendar();
		requestTimeSet(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
	}

	private void selectDeparture() {
		arriveCalled = false;

		TimePickerDialogFragment newFragment = new TimePickerDialogFragment();
		newFragment.setCallback(this);
		newFragment
				.show(((FragmentActivity) context).getSupportFragmentManager(),
						"timePicker");
	}

	/**
	 * Uses the drawable as the view background rather than as its image, so the icon is drawn at
	 * the view's wrapped size.
	 */
	private ImageView buildIcon(int icon) {
		ImageView image = new ImageView(context);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		image.setLayoutParams(lp);
		image.setBackgroundResource(icon);

		return image;
	}

	/**
	 * Appends the rows to detailView in display order, then loads any saved user values over the
	 * defaults. The same llp object is reused for every row, so a margin change affects them all.
	 */
	public void build() {
		// arrival time
		LinearLayout kvp = new LinearLayout(context);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		llp.setMargins(0, 8, 16, 0);
		kvp.setLayoutParams(llp);
		kvp.setOrientation(LinearLayout.HORIZONTAL);
		kvp.addView(buildIcon(R.drawable.clock));
		kvp.addView(buildKey(R.string.jobinfo_timearrived));
		twArrive = new TextView(context);
		// Tapping the time text opens the picker, while the button beside it takes the current
		// time.
		twArrive.setTextAppearance(context, R.style.DetailValue);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		twArrive.setLayoutParams(lp);
		twArrive.setWidth(200);
		twArrive.setText("00:00");
		twArrive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectArrival();
			}
		});
		kvp.addView(twArrive);

		// set arrival time button
		btnArrive = new Button(context);
		lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		btnArrive.setLayoutParams(lp);
		btnArrive.setBackgroundResource(R.color.button_color_light);
		btnArrive.setText(R.string.jobinfo_btn_settime);
		btnArrive.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		btnArrive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setArrival();
			}
		});
		kvp.addView(btnArrive);
		detailView.addView(kvp);

		// departure time
		kvp = new LinearLayout(context);
		kvp.setLayoutParams(llp);
		kvp.setOrientation(LinearLayout.HORIZONTAL);
		kvp.addView(buildIcon(R.drawable.white_space));
		kvp.addView(buildKey(R.string.jobinfo_timedeparted));
		twDeparture = new TextView(context);
		twDeparture.setTextAppearance(context, R.style.DetailValue);
		lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		twDeparture.setLayoutParams(lp);
		twDeparture.setWidth(200);
		twDeparture.setText("00:00");
		twDeparture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectDeparture();
			}
		});
		kvp.addView(twDeparture);

		// set departure time button
		btnDepature = new Button(context);
		lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		btnDepature.setLayoutParams(lp);
		btnDepature.setBackgroundResource(R.color.button_color_light);
		btnDepature.setText(R.string.jobinfo_btn_settime);
		btnDepature.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		btnDepature.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDeparture();
			}
		});
		kvp.addView(btnDepature);
		detailView.addView(kvp);

		// product model number
		kvp = new LinearLayout(context);
		kvp.setLayoutParams(llp);
		kvp.setOrientation(LinearLayout.HORIZONTAL);
		kvp.addView(buildIcon(R.drawable.model));
		kvp.addView(buildKey(R.string.jobinfo_model));
		etModel = new EditText(context);
		// The model field only starts the focus chain and gets no id of its own.
		etModel.setNextFocusDownId(focusIdCnt);
		focusIdCnt++;
		lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		etModel.setLayoutParams(lp);
		etModel.setSingleLine(true);
		etModel.setBackgroundResource(R.drawable.custom_edittext);
		etModel.setSelectAllOnFocus(true);
		etModel.setTextAppearance(context, R.style.TLSEditText);
		// The initial text is set before the watcher is attached, so it is not saved back. The
		// later values from getUserData are set after the watcher is attached.
		etModel.setText(jobData.productModel);
		etModel.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				// For a ready job the database write waits for confirmation. The value still goes
				// to preferences right away in both branches.
				if (JobListFragment.jobIsReady(jobData.jobId)) {
					requestedChange = RequestedChange.MODEL;
					displayChangesAlert();
					saveText(etModel, "model_number_sp");
				} else {
					ContentValues values = new ContentValues();
					values.put("productmodel",
							etModel.getText().toString());
					UserDataHelper.updateOrCreateUserJob(context, ""
							+ jobData.jobId, values);
					saveText(etModel, "model_number_sp");
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});
		kvp.addView(etModel);
		detailView.addView(kvp);

		// product serial number
		kvp = new LinearLayout(context);
		kvp.setLayoutParams(llp);
		kvp.setOrientation(LinearLayout.HORIZONTAL);
		kvp.addView(buildIcon(R.drawable.white_space));
		kvp.addView(buildKey(R.string.jobinfo_serial));
		etSerial = new EditText(context);
		etSerial.setSelectAllOnFocus(true);
		// Takes the id the previous field pointed to, because the counter has already moved past
		// it.
		etSerial.setId(focusIdCnt - 1);
		etSerial.setNextFocusDownId(focusIdCnt);
		focusIdCnt++;
		lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		etSerial.setLayoutParams(lp);
		etSerial.setSingleLine(true);
		etSerial.setBackgroundResource(R.drawable.custom_edittext);
		etSerial.setText(jobData.productSerial);
		etSerial.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				if (JobListFragment.jobIsReady(jobData.jobId)) {
					requestedChange = RequestedChange.SERIAL;
					displayChangesAlert();
					saveText(etSerial, "serial_sp");
				} else {
					ContentValues values = new ContentValues();
					values.put("productserial",
							etSerial.getText().toString());
					UserDataHelper.updateOrCreateUserJob(context, ""
							+ jobData.jobId, values);
					saveText(etSerial, "serial_sp");
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		kvp.addView(etSerial);
		detailView.addView(kvp);

		// colli - step count
		kvp = new LinearLayout(context);
		kvp.setLayoutParams(llp);
		kvp.setOrientation(LinearLayout.HORIZONTAL);
		kvp.addView(buildIcon(R.drawable.info));
		kvp.addView(buildKey(R.string.jobinfo_colli));
		etColi = new EditText(context);
		etColi.setId(focusIdCnt - 1);
		etColi.setNextFocusDownId(focusIdCnt);
		focusIdCnt++;
		// The colli, step, weight and worker fields share one row each in pairs, with fixed
		// 160-pixel widths.
		lp = new ViewGroup.LayoutParams(160, ViewGroup.LayoutParams.WRAP_CONTENT);
		etColi.setLayoutParams(lp);
		etColi.setSingleLine(true);
		etColi.setBackgroundResource(R.drawable.custom_edittext);
		etColi.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Both the colli and men fields start from the job's stored numbers, but step starts empty
		// until getUserData fills it.
		etColi.setText(jobData.colli + "");
		etColi.setSelectAllOnFocus(true);
		etColi.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				// Colli, step, weight and workers have no preference copy; for a ready job nothing
				// is written until changesAccepted.
				if (JobListFragment.jobIsReady(jobData.jobId)) {
					requestedChange = RequestedChange.COLLI;
					displayChangesAlert();
				} else {
					ContentValues values = new ContentValues();
					values.put("colli", etColi.getText()
							.toString());
					UserDataHelper.updateOrCreateUserJob(context, ""
							+ jobData.jobId, values);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});
		kvp.addView(etColi);
		// The extra arguments size the second label in the row; the overload is defined on the
		// base class.
		kvp.addView(buildKey(R.string.jobinfo_step, 20, 200));
		etStep = new EditText(context);
		etStep.setId(focusIdCnt - 1);
		etStep.setNextFocusDownId(focusIdCnt);
		focusIdCnt++;
		lp = new ViewGroup.LayoutParams(160, ViewGroup.LayoutParams.WRAP_CONTENT);
		etStep.setLayoutParams(lp);
		etStep.setSingleLine(true);
		etStep.setBackgroundResource(R.drawable.custom_edittext);
		etStep.setInputType(InputType.TYPE_CLASS_NUMBER);
		etStep.setSelectAllOnFocus(true);
		etStep.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (JobListFragment.jobIsReady(jobData.jobId)) {
					requestedChange = RequestedChange.STEP;
					displayChangesAlert();
				} else {
					ContentValues values = new ContentValues();
					values.put("stepcount", etStep.getText()
							.toString());
					UserDataHelper.updateOrCreateUserJob(context, ""
							+ jobData.jobId, values);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});
		kvp.addView(etStep);
		detailView.addView(kvp);

		// weight - workers
		kvp = new LinearLayout(context);
		kvp.setLayoutParams(llp);
		kvp.setOrientation(LinearLayout.HORIZONTAL);
		kvp.addView(buildIcon(R.drawable.white_space));
		kvp.addView(buildKey(R.string.jobinfo_weight));
		etWeight = new EditText(context);
		etWeight.setId(focusIdCnt - 1);
		etWeight.setNextFocusDownId(focusIdCnt);
		focusIdCnt++;
		lp = new ViewGroup.LayoutParams(160, ViewGroup.LayoutParams.WRAP_CONTENT);
		etWeight.setLayoutParams(lp);
		etWeight.setSingleLine(true);
		etWeight.setBackgroundResource(R.drawable.custom_edittext);
		// Weight allows a decimal part, while colli, step and men accept whole numbers only.
		etWeight.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		etWeight.setSelectAllOnFocus(true);
		etWeight.setText(jobData.productWeight + "");
		etWeight.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				if (JobListFragment.jobIsReady(jobData.jobId)) {
					requestedChange = RequestedChange.WEIGHT;
					displayChangesAlert();
				} else {
					ContentValues values = new ContentValues();
					values.put("productweight",
							etWeight.getText().toString());
					UserDataHelper.updateOrCreateUserJob(context, ""
							+ jobData.jobId, values);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});
		kvp.addView(etWeight);
		kvp.addView(buildKey(R.string.jobinfo_men, 20, 200));
		etMen = new EditText(context);
		// The last field in the chain gets an id but no next-focus target.
		etMen.setId(focusIdCnt - 1);
		lp = new ViewGroup.LayoutParams(160, ViewGroup.LayoutParams.WRAP_CONTENT);
		etMen.setLayoutParams(lp);
		etMen.setSingleLine(true);
		etMen.setBackgroundResource(R.drawable.custom_edittext);
		etMen.setInputType(InputType.TYPE_CLASS_NUMBER);
		etMen.setSelectAllOnFocus(true);
		etMen.setText(jobData.workerCount + "");
		etMen.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				if (JobListFragment.jobIsReady(jobData.jobId)) {
					requestedChange = RequestedChange.WORKERS;
					displayChangesAlert();
				} else {
					ContentValues values = new ContentValues();
					values.put("workercount", etMen.getText()
							.toString());
					UserDataHelper.updateOrCreateUserJob(context, ""
							+ jobData.jobId, values);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});
		kvp.addView(etMen);
		detailView.addView(kvp);

		// Installation type
		kvp = new LinearLayout(context);
		kvp.setLayoutParams(llp);
		kvp.setOrientation(LinearLayout.HORIZONTAL);
		kvp.addView(buildIcon(R.drawable.white_space));
		kvp.addView(buildKey(R.string.jobinfo_install));
		spinInstall = new Spinner(context);
		lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		spinInstall.setLayoutParams(lp);
		// Fills spinInstallData and spinInstallIds before the adapter is built, because the
		// adapter wraps spinInstallData.
		getInstallList();
		ArrayAdapter<String> installAdapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, spinInstallData);
		installAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinInstall.setAdapter(installAdapter);
		// Registering the listener leads to one initial onItemSelected call, which only sets
		// fieldsInitialized.
		spinInstall.setOnItemSelectedListener(this);
		kvp.addView(spinInstall);
		detailView.addView(kvp);

		// Runs last so saved user values override the job defaults already placed in the views.
		getUserData();
	}

	/**
	 * Builds two arrays with matching indexes: spinner position i shows spinInstallData[i] and
	 * stands for spinInstallIds[i]. Position 0 is the empty choice with a null id, so three
	 * install rows give arrays of length 4. If the query returns no cursor, both arrays stay
	 * empty.
	 */
	private void getInstallList() {
		spinInstallData = new String[0];
		spinInstallIds = new String[0];

		String[] projection = { "_id", "install_id", "name" };
		Cursor cursor = context.getContentResolver().query(
				TLSContentProvider.CONTENT_URI_INSTALL, projection, null, null,
				null);

		if (cursor != null) {
			// first entry is the empty selection
			spinInstallData = new String[cursor.getCount() + 1];
			spinInstallData[0] = "";

			spinInstallIds = new String[cursor.getCount() + 1];
			spinInstallIds[0] = null;

			int cnt = 1;
			while (cursor.moveToNext()) {
				String instId = cursor.getString(cursor
						.getColumnIndexOrThrow("install_id"));
				String instName = cursor.getString(cursor
						.getColumnIndexOrThrow("name"));
				spinInstallData[cnt] = instName;
				spinInstallIds[cnt] = instId;
				cnt++;
			}
			cursor.close();
		}
	}

	/**
	 * Stores the field text under the preference key made from the saved "jobId" preference plus
	 * the given suffix. For example, "42" with "model_number_sp" gives "42model_number_sp". This
	 * uses the preference value, not jobData.jobId.
	 */
	private void saveText(EditText editText, String key) {
		SPHelper sph = new SPHelper(context);
		String jobIdPref = sph.loadText("jobId");
		String saveId = jobIdPref + key;
		String res = editText.getText().toString();
		sph.saveText(saveId, res);
	}

	/**
	 * Restores each field to the job defaults before getUserData lays saved user values on top, so
	 * a rejected edit disappears. Times go back to "00:00", step to empty and the spinner to the
	 * empty entry.
	 */
	private void resetJobData() {
		twArrive.setText("00:00");
		twDeparture.setText("00:00");
		etModel.setText(jobData.productModel);
		etSerial.setText(jobData.productSerial);
		etColi.setText("" + jobData.colli);
		etStep.setText("");
		etWeight.setText(jobData.productWeight);
		etMen.setText("" + jobData.workerCount);
		spinInstall.setSelection(0);
	}

	/**
	 * Reads the user record for this job and overwrites a field only when the stored value is
	 * usable. Text must be non-empty, and colli and workers must be above 0, so a missing row
	 * keeps the defaults. Step is always written.
	 */
	private void getUserData() {
		String[] projection = { "_id", "arrive", "depart", "productmodel",
				"productserial", "colli", "stepcount", "productweight",
				"workercount", "installtype" };
		String selection = "job_id = ?";
		String[] selectionArgs = { jobData.jobId + "" };
		Cursor cursor = context.getContentResolver().query(
				TLSContentProvider.CONTENT_URI_USERJOB, projection, selection,
				selectionArgs, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();

			String arriveStr = cursor.getString(cursor
					.getColumnIndexOrThrow("arrive"));
			if (arriveStr != null && arriveStr.length() > 0)
				twArrive.setText(arriveStr);

			String departStr = cursor.getString(cursor
					.getColumnIndexOrThrow("depart"));
			if (departStr != null && departStr.length() > 0)
				twDeparture.setText(departStr);

			String modelStr = cursor.getString(cursor
					.getColumnIndexOrThrow("productmodel"));
			if (modelStr != null && modelStr.length() > 0)
				etModel.setText(modelStr);

			String serialStr = cursor.getString(cursor
					.getColumnIndexOrThrow("productserial"));
			if (serialStr != null && serialStr.length() > 0)
				etSerial.setText(serialStr);

			int colliInt = cursor.getInt(cursor
					.getColumnIndexOrThrow("colli"));
			if (colliInt > 0)
				etColi.setText("" + colliInt);

			int stepInt = cursor.getInt(cursor
					.getColumnIndexOrThrow("stepcount"));
			etStep.setText("" + stepInt);

			String weightStr = cursor.getString(cursor
					.getColumnIndexOrThrow("productweight"));
			if (weightStr != null && weightStr.length() > 0)
				etWeight.setText(weightStr);

			int workerInt = cursor.getInt(cursor
					.getColumnIndexOrThrow("workercount"));
			if (workerInt > 0)
				etMen.setText("" + workerInt);

			String installStr = cursor.getString(cursor
					.getColumnIndexOrThrow("installtype"));
			if (installStr != null && installStr.length() > 0) {
				// Starts at 1 to skip the null id of the empty entry; the match ignores case and
				// selects the spinner position of the stored install id.
				for (int i = 1; i < spinInstallIds.length; i++) {
					String installId = spinInstallIds[i];
					if (installId.equalsIgnoreCase(installStr))
						spinInstall.setSelection(i);
				}
			}
		}
		if (cursor != null)
			cursor.close();
	}

	/**
	 * Pads the hour and minute to two digits each, so (7, 5) gives "07:05" and (14, 30) gives
	 * "14:30". timeSet parses this format back by splitting on the colon.
	 */
	private String timeToStr(int hour, int min) {
		StringBuilder sb = new StringBuilder();
		if (hour < 10)
			sb.append("0");
		sb.append(hour);
		sb.append(":");
		if (min < 10)
			sb.append("0");
		sb.append(min);

		return sb.toString();
	}

	/**
	 * A ready job needs confirmation, so the time is buffered and an alert is raised; otherwise it
	 * goes straight to timeSet. In both cases arriveCalled must already point at the right field.
	 */
	public void requestTimeSet(int hourOfDay, int minute) {
		if (JobListFragment.jobIsReady(jobData.jobId)) {
			this.hourOfDay = hourOfDay;
			this.minute = minute;

			requestedChange = RequestedChange.TIME;
			displayChangesAlert();
		} else
			timeSet(hourOfDay, minute);
	}

	@Override
	void changesAccepted() {
		// Calls the base handling first, then performs the one write that requestedChange names.
		// The field text is read now, so it is the text showing when the user accepts.
		super.changesAccepted();

		switch (requestedChange) {
		case TIME:
			// Uses the buffered time, and arriveCalled is still the value set when the time was
			// requested.
			timeSet(hourOfDay, minute);
			break;
		case MODEL:
			ContentValues values = new ContentValues();
			values.put("productmodel", etModel.getText()
					.toString());
			UserDataHelper.updateOrCreateUserJob(context, "" + jobData.jobId,
					values);
			break;
		case SERIAL:
			values = new ContentValues();
			values.put("productserial", etSerial.getText()
					.toString());
			UserDataHelper.updateOrCreateUserJob(context, "" + jobData.jobId,
					values);
			break;
		case COLLI:
			values = new ContentValues();
			values.put("colli", etColi.getText().toString());
			UserDataHelper.updateOrCreateUserJob(context, "" + jobData.jobId,
					values);
			break;
		case STEP:
			values = new ContentValues();
			values.put("stepcount", etStep.getText()
					.toString());
			UserDataHelper.updateOrCreateUserJob(context, "" + jobData.jobId,
					values);
			break;
		case WEIGHT:
			values = new ContentValues();
			values.put("productweight", etWeight.getText()
					.toString());
			UserDataHelper.updateOrCreateUserJob(context, "" + jobData.jobId,
					values);
			break;
		case WORKERS:
			values = new ContentValues();
			values.put("workercount", etMen.getText()
					.toString());
			UserDataHelper.updateOrCreateUserJob(context, "" + jobData.jobId,
					values);
			break;
		case INSTALL:
			values = new ContentValues();
			// Writes the buffered id, not the spinner's current position.
			values.put("installtype", installId);
			UserDataHelper.updateOrCreateUserJob(context, "" + jobData.jobId,
					values);
			break;
		default:
			break;
		}
		requestedChange = RequestedChange.NONE;
	}

	@Override
	void changesRejected() {
		// Suppresses alerts while the reset and reload rewrite the fields and fire their watchers.
		fieldsInitialized = false;

		RequestedChange origRequestedChange = requestedChange;
		resetJobData();
		getUserData();
		// After an install rejection the spinner reset produces another onItemSelected call. That
		// call finds the flag false, so it re-enables alerts without saving. Other rejections turn
		// the flag back on here.
		if (origRequestedChange != RequestedChange.INSTALL)
			fieldsInitialized = true;
		requestedChange = RequestedChange.NONE;
	}

	/**
	 * Limits alerts to changes made after the fields finished loading; watcher events from loading
	 * are dropped here.
	 */
	void displayChangesAlert() {
		if (fieldsInitialized)
			super.displayChangesAlert();
	}

	/**
	 * Writes the arrival, or the departure after checking it against the shown arrival. An arrival
	 * of "00:00" counts as not set. The departure must be strictly later on the same day: with
	 * arrival 08:30, 08:30 is refused and 08:31 is accepted. Each refusal shows a toast and writes
	 * nothing.
	 */
	public void timeSet(int hourOfDay, int minute) {
		ContentValues values = new ContentValues();

		boolean allOk = false;
		if (arriveCalled) {
			twArrive.setText(timeToStr(hourOfDay, minute));
			values.put("arrive",
					timeToStr(hourOfDay, minute));
			allOk = true;
		} else {
			String arrivalTime = twArrive.getText().toString();
			if (arrivalTime != null && arrivalTime.length() > 0) {
				// Expects the "HH:MM" form that timeToStr and the "00:00" default produce.
				StringTokenizer st = new StringTokenizer(arrivalTime, ":");
				int h = Integer.valueOf(st.nextToken());
				int m = Integer.valueOf(st.nextToken());

				if (h == 0 && m == 0) {
					Toast.makeText(context,
							rh.get(R.string.jobinfo_error_timearrival),
							Toast.LENGTH_LONG).show();
				} else if (hourOfDay > h || (hourOfDay == h && minute > m)) {
					twDeparture.setText(timeToStr(hourOfDay, minute));
					values.put("depart",
							timeToStr(hourOfDay, minute));
					allOk = true;
				} else {
					Toast.makeText(context,
							rh.get(R.string.jobindo_error_timearrival_later),
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(context,
						rh.get(R.string.jobinfo_error_timearrival),
						Toast.LENGTH_LONG).show();
			}
		}

		// Writes only after a valid change, through the grouped update that also takes the job's
		// time and postal code.
		if (allOk)
			UserDataHelper.updateOrCreateGrupedUserJobs(context, ""
					+ jobData.jobId, jobData.time.getTime(),
					jobData.postalCode, values);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View item, int pos,
			long id) {
		// Ignores the first selection event, which the spinner sends for its initial position, and
		// turns alerts on instead.
		if (fieldsInitialized) {
			if (JobListFragment.jobIsReady(jobData.jobId)) {
				// Position 0 maps to a null id, so picking the empty entry stores or buffers null.
				installId = spinInstallIds[pos];
				requestedChange = RequestedChange.INSTALL;
				displayChangesAlert();
			} else {
				ContentValues values = new ContentValues();
				values.put("installtype", spinInstallIds[pos]);
				UserDataHelper.updateOrCreateUserJob(context, "" + jobData.jobId, values);
			}
		} else
			fieldsInitialized = true;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Tells changesAccepted which buffered edit to write; NONE means there is nothing pending.
	 */
	private static enum RequestedChange {
		NONE, TIME, MODEL, SERIAL, COLLI, STEP, WEIGHT, WORKERS, INSTALL
	}
}
