/*
 * Builds the ready-report section of a job detail view: a state spinner filled from the state
 * table, a spinner of standard note texts that appends to a free-text note, and a button that
 * marks the job ready. While the job is not in JobListFragment's ready set, edits go straight to
 * its user-job row through UserDataHelper. Once it is ready, a state or note edit is recorded as a
 * pending RequestedChange and raised through displayChangesAlert, and changesAccepted or
 * changesRejected then saves or reverts it. The fieldsInitialized flag keeps changes made by the
 * code itself from being treated as user edits.
 */
package com.meldelia.tls.detailcomponents;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.Toast;

import com.meldelia.tls.JobDetailFragment;
import com.meldelia.tls.JobListFragment;
import com.meldelia.tls.MainActivity;
import com.meldelia.tls.R;
import com.meldelia.tls.contentprovider.TLSContentProvider;
import com.meldelia.tls.data.UserDataHelper;
import com.meldelia.tls.rest.CallbackActivity;
import com.meldelia.tls.rest.TLSRESTService;
import com.meldelia.tls.utill.HandleBackButton;
import com.meldelia.tls.utill.RessourceHelper;

import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ReadyDetailComponent extends DetailComponent implements AdapterView.OnItemSelectedListener,CallbackActivity {
	
	private EditText etNote;
	private Spinner spinNote;
	private Spinner spinState;
	private Button readyButton;
	/**
	 * spinStateData and spinStateIds are parallel arrays: index 0 holds a fixed label with a null
	 * id, and index n holds the nth row of the state table.
	 */
	private String[] spinStateData;
	private String[] spinStateIds;
	/**
	 * spinNoteData and spinNoteStd are parallel arrays: index 0 is a blank label with null text,
	 * and index n holds the nth note row's description and standard text.
	 */
	private String[] spinNoteData;
	private String[] spinNoteStd;
	/**
	 * Stays false until the state spinner's first callback, and is cleared again while
	 * changesRejected restores a value; while it is false, state picks are not saved and
	 * displayChangesAlert stays silent.
	 */
	private boolean fieldsInitialized = false;
	/**
	 * spinPos is the last accepted state position, while requestedSpinPos is the position just
	 * picked, which may still await confirmation.
	 */
	private int spinPos = 0;
	private int requestedSpinPos = 0;
	/**
	 * Holds the state id picked on a ready job until changesAccepted writes it.
	 */
	private String stateId;
	/**
	 * Last saved note text, which changesRejected puts back into etNote.
	 */
	private String noteText = "";
	private HandleBackButton back = new HandleBackButton(context);
	int keyCode = KeyEvent.KEYCODE_BACK;
	private ProgressDialog dialog;
	private enum RequestedChange {NONE, STATE, NOTE};
	private RequestedChange requestedChange = RequestedChange.NONE;
	private RessourceHelper rh;
	
	public ReadyDetailComponent(JobDetailFragment callback, Context context, LinearLayout detailView, JobData jobData) {
		super(callback, context, detailView, jobData);
		rh = new RessourceHelper(context);
	}

	@Override
	public void build() {
		LayoutParams llp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		llp.setMargins(0, 8, 26, 0);
		
		LinearLayout kvp = new LinearLayout(context);
		kvp.setLayoutParams(llp);
		kvp.setOrientation(LinearLayout.HORIZONTAL);
		
		kvp.addView(buildKey(R.string.jobready_state, 20, 300));
		
		spinState = new Spinner(context);
		spinState.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// getStates returns the index of the job's stored state, or 0 if there is none, so a
		// rejection before any accepted change restores the stored state.
		int stateSelectIdx = getStates();
		this.spinPos = stateSelectIdx;
		ArrayAdapter<String> stateAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, spinStateData);
		stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinState.setAdapter(stateAdapter);
		spinState.setOnItemSelectedListener(this);
		// The spinner reports this initial selection to onItemSelected; because fieldsInitialized
		// is still false, that first call only sets the flag.
		spinState.setSelection(stateSelectIdx);
		kvp.addView(spinState);
		
		detailView.addView(kvp);
		
		LinearLayout kvp1 = new LinearLayout(context);
		kvp1.setLayoutParams(llp);
		kvp1.setOrientation(LinearLayout.HORIZONTAL);
		
		kvp1.addView(buildKey(R.string.jobready_note, 20, 300));
		
		spinNote = new Spinner(context);
		spinNote.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		getNoteValues();
		ArrayAdapter<String> noteAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, spinNoteData);
		noteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinNote.setAdapter(noteAdapter);
		spinNote.setOnItemSelectedListener(this);
		kvp1.addView(spinNote);
		
		detailView.addView(kvp1);

		LayoutParams llp1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		llp1.setMargins(16, 16, 26, 0);
		
		etNote = new EditText(context);
		etNote.setLayoutParams(llp1);
		back.onBackPressed(keyCode, etNote);
		etNote.setLines(5);
		etNote.setBackgroundResource(R.drawable.custom_edittext);
		etNote.setGravity(android.view.Gravity.TOP | android.view.Gravity.LEFT);
		// OR-ing the flag keeps the field's current input type and only turns off suggestions.
		etNote.setInputType(etNote.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// This also fires for setText calls made by this class. When build loads the stored note,
		// fieldsInitialized is still false, so on a ready job no alert is shown.
		etNote.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {

            	if (JobListFragment.jobIsReady(jobData.jobId)) {
            		requestedChange = RequestedChange.NOTE;
            		displayChangesAlert();
            	} else {
        			ContentValues values = new ContentValues();
        			values.put("note", etNote.getText().toString());
        			saveNotePreference(""+jobData.jobId, etNote.getText().toString());
        			UserDataHelper.updateOrCreateUserJob(context, ""+jobData.jobId, values);
        			noteText = etNote.getText().toString();
            	}
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			});
		
        // Only the first matching user-job row is read; if there is no row, the note field stays
        // empty.
        final String []projection = new String[] {"_id", "job_id", "note"};
        String selection = "job_id = ?";
		String[] selectionArgs = {""+jobData.jobId};
		Cursor cursor = context.getContentResolver().query(TLSContentProvider.CONTENT_URI_USERJOB, projection, selection, selectionArgs,null);
        if(cursor!=null ){
        	if (cursor.getCount()>0) {
        		if(cursor.moveToFirst()){
        			etNote.setText(cursor.getString(cursor.getColumnIndexOrThrow("note")));
        			noteText = cursor.getString(cursor.getColumnIndexOrThrow("note"));
	        	}
        	}
        cursor.close();
        }
        
		detailView.addView(etNote);

		LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llp2.setMargins(0, 26, 26, 0);
		llp2.gravity = Gravity.RIGHT;
		
		
		readyButton = new Button(context);
		readyButton.setLayoutParams(llp2);
		readyButton.setBackgroundResource(R.color.button_color_light);
		readyButton.setText(R.string.jobready_readybtn);
		// The ready-id list is matched against the id in single quotes, e.g. '42' for job 42, so a
		// job already marked ready starts with the button disabled.
		if (JobListFragment.getReadyJobIds().contains("'"+jobData.jobId+"'")) {
			readyButton.setEnabled(false);
		} else {
			readyButton.setEnabled(true);
		}
			
		readyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The job is marked only if the fragment validates it. The button is then disabled
				// so it cannot be pressed twice, and changesAccepted enables it again after a
				// confirmed edit.
				if (callback.validateCurrentJob()) {
					ContentValues values = new ContentValues();
					values.put("ready",1);
					UserDataHelper.updateOrCreateUserJob(context, ""+jobData.jobId, values);
					JobListFragment.addReadyJob(jobData);
					callback.updateReadyCount();
					v.setEnabled(false);
				}
			}});
		
		// Stores the note under the job id even when it was not changed.
		saveNotePreference(""+jobData.jobId, etNote.getText().toString());
		detailView.addView(readyButton);
	}
	
	/**
	 * Reads the job's stored state id, then builds the state arrays behind the fixed entry. For
	 * example, with stored id "b" and state rows A and B, the arrays are [fixed, A, B] and the
	 * match (ignoring case) returns 2. If nothing matches, it returns 0.
	 */
	private int getStates() {
		int selectIdx = 0;
        final String []projection1 = new String[] {"_id", "job_id", "state"};
        String state = null;
        String selection = "job_id = ?";
        String[] selectionArgs = {""+jobData.jobId};
        Cursor cursor = context.getContentResolver().query(TLSContentProvider.CONTENT_URI_USERJOB, projection1, selection, selectionArgs, null);
        if(cursor!=null ){
        	if (cursor.getCount()>0) {
        		if(cursor.moveToFirst()){
        			state = cursor.getString(cursor.getColumnIndexOrThrow("state"));
        		}
        	}
        	cursor.close();
        }
    		
        // Empty arrays stand in if the state query returns null, so the adapter still gets an
        // array.
        spinStateData = new String[0];
        spinStateIds = new String[0];
        final String []projection = new String[] {"_id", "state_id", "state"};
        cursor = context.getContentResolver().query(TLSContentProvider.CONTENT_URI_STATE, projection, null, null, null);
        if(cursor!=null ){
        	String id,name;
        	int cnt = 1;
        	spinStateData = new String[cursor.getCount() + 1];
        	spinStateIds = new String[cursor.getCount() + 1];
        	spinStateData[0] = "Udført";
        	spinStateIds[0] = null;
        	while(cursor.moveToNext()){
        		id = cursor.getString(cursor.getColumnIndexOrThrow("state_id"));
        		name = cursor.getString(cursor.getColumnIndexOrThrow("state"));
        		spinStateData[cnt] = name;
        		spinStateIds[cnt] = id;
        		if (state != null && state.equalsIgnoreCase(id)) { selectIdx = cnt; }
        		cnt++;
        	}
        	cursor.close();
        }
        return selectIdx;
	}
	
	/**
	 * The blank entry at index 0 lets the note spinner rest on nothing, and onItemSelected ignores
	 * position 0.
	 */
	private void getNoteValues() {
        spinNoteData = new String[0];
        spinNoteStd = new String[0];
        final String []projection = new String[] {"_id", "description", "std_text"};
        Cursor cursor = context.getContentResolver().query(TLSContentProvider.CONTENT_URI_NOTE, projection, null, null, null);
        if(cursor!=null ){
        	String noteDesc,noteStdTxt;
        	int cnt = 1;
        	spinNoteData = new String[cursor.getCount() + 1];
        	spinNoteStd = new String[cursor.getCount() + 1];
        	spinNoteData[0] = "";
        	spinNoteStd[0] = null;
        	while(cursor.moveToNext()){
        		noteDesc = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        		noteStdTxt = cursor.getString(cursor.getColumnIndexOrThrow("std_text"));
        		spinNoteData[cnt] = noteDesc;
        		spinNoteStd[cnt] = noteStdTxt;
        		cnt++;
        	}
        	cursor.close();
        }
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View item, int pos, long id) {
		if (parent == spinState) {
			if (fieldsInitialized) {
				requestedSpinPos = pos;
				if (JobListFragment.jobIsReady(jobData.jobId)) {
					stateId = spinStateIds[pos];
					requestedChange = RequestedChange.STATE;
					displayChangesAlert();
				} else {
					ContentValues values = new ContentValues();
					values.put("state", spinStateIds[pos]);
					UserDataHelper.updateOrCreateUserJob(context, ""+jobData.jobId, values);
					saveStatePreference(pos);
				}
			} else {
				fieldsInitialized = true;
				saveStatePreference(pos);
			}
			saveStatePreference(pos);
		} else if (parent == spinNote && pos > 0) {
			// For example, note "abc" plus standard text "def" gives "abcdef"; setText also runs
			// the text watcher.
			String txt = etNote.getText() + spinNoteStd[pos];
			etNote.setText(txt);
			
			// On a ready job the text watcher has asked first, and changesAccepted saves the note.
			if (!JobListFragment.jobIsReady(jobData.jobId)) {
				ContentValues values = new ContentValues();
				values.put("note", txt);
				UserDataHelper.updateOrCreateUserJob(context, ""+jobData.jobId, values);
			}
			// Resetting to 0 lets the same entry be picked again, and the callback this reset
			// causes is skipped by the pos > 0 check.
			spinNote.setSelection(0);
		}
	}
	
	/**
	 * Saves the state's display label, not its id, under the key "readyType" in the default
	 * preferences.
	 */
	private void saveStatePreference(int pos){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
			editor.putString("readyType",spinStateData[pos]);
			Log.d("spinStateData",spinStateData[pos]);
			editor.apply();
	}
	/**
	 * The key is the job id as a string, so each job keeps its own note.
	 */
	private void saveNotePreference(String jobId, String typeNote){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(jobId,typeNote);
		editor.apply();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	@Override
	void changesAccepted() {
		super.changesAccepted();
		if (!readyButton.isEnabled()) {
			readyButton.setEnabled(true);
		}
		spinPos = requestedSpinPos;
		ContentValues values;
		switch (requestedChange) {
		case STATE:
			values = new ContentValues();
			values.put("state", stateId);
			UserDataHelper.updateOrCreateUserJob(context, ""+jobData.jobId, values);
      		break;
		case NOTE:	
			values = new ContentValues();
			values.put("note", etNote.getText().toString());
			UserDataHelper.updateOrCreateUserJob(context, ""+jobData.jobId, values);
			noteText = etNote.getText().toString();
			break;
		}
		requestedChange = RequestedChange.NONE;
	}
	
	@Override
	void changesRejected() {
		// The flag is cleared so restoring a value does not raise the alert again. For a state
		// change, setSelection's callback sets the flag back. For a note change, setText runs the
		// watcher while the flag is false, and the flag is set back right after.
		fieldsInitialized = false;
		requestedSpinPos = spinPos;
		// Copied first because the text watcher, run by setText, can overwrite requestedChange.
		RequestedChange origRequestedChange = requestedChange;
		if (origRequestedChange == RequestedChange.STATE) {
			spinState.setSelection(spinPos);
		} else {
			etNote.setText(noteText);
		}
		if (origRequestedChange != RequestedChange.STATE) {
			fieldsInitialized = true;
		}
		requestedChange = RequestedChange.NONE;
    }
    
	@Override
	void displayChangesAlert() {
		// Asking only after initialization keeps changes made by build and changesRejected silent.
		if (fieldsInitialized) {
			super.displayChangesAlert();
		}
	}
	
	/**
	 * Sends only when online and when both username and password are stored, and otherwise does
	 * nothing if credentials are missing. A progress dialog is shown unless one is already
	 * showing, and registering this object routes the reply to onRESTResult.
	 */
	private void sendReadyStatus() {
		if (TLSRESTService.getInstance().isOnline(context)) {
			String XML_DATA = generateXML();
			SharedPreferences preferences = context.getSharedPreferences(MainActivity.PREFERENCES,Context.MODE_PRIVATE);
			String username = preferences.getString(MainActivity.PREFERENCES_USERNAME, null);
			String password = preferences.getString(MainActivity.PREFERENCES_PASSWORD, null);
			if (username!=null && password!=null) {
				if (dialog == null || !dialog.isShowing()) {
					dialog = ProgressDialog.show(context, "", rh.get(R.string.sending_job_ready), true);
				}
				TLSRESTService.getInstance().setCallbackActivity(this);
				TLSRESTService.getInstance().callREST_sendData(context, username, password, XML_DATA);
			}
		} else {
			Toast.makeText(context, rh.get(R.string.error_internet_job_not_send), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Builds a one-record document with the job id, the current local time, the stored user id and
	 * a fixed ready value. The timestamp is formatted with milliseconds and a zone offset, then
	 * passed through addZeroesToMillisColonToTimeZone.
	 */
	private String generateXML() {
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SZ", Locale.getDefault());
		SharedPreferences preferences = context.getSharedPreferences(MainActivity.PREFERENCES,Context.MODE_PRIVATE);
		String userId = preferences.getString(MainActivity.PREFERENCES_USER_ID, null);
		return
				  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+"<DataSet1 xmlns=\"http://www.tempuri.org/DataSet1.xsd\">"
					+"<terminalReturnData>"
		    			+"<jobID>"+jobData.jobId+"</jobID>"
		    			+"<createdLocal>"+JobDetailFragment.addZeroesToMillisColonToTimeZone(sdf.format(new Date()))+"</createdLocal>"
		    			+"<createdBy>"+userId+"</createdBy>"
		    			+"<ready>Klarmeldt</ready>"
		    		+"</terminalReturnData>"
		    	+"</DataSet1>";
	}

	@Override
	public void onRESTResult(int code, String result) {
		// The dialog is dismissed whatever the reply; a failure also shows a toast.
		if (code == HttpURLConnection.HTTP_OK && result != null) {
			if (dialog != null) {
				dialog.dismiss();
			}
		} else {
			Toast.makeText(context, rh.get(R.string.error_job_ready_not_sent), Toast.LENGTH_LONG).show();
			Log.e(getClass().getName(), "Send FEJL = " + result);
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}

}
