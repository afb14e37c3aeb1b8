/*
 * Records a per-job yes or no choice from a radio group in default shared preferences and restores
 * it when the fragment's activity is created. Every key includes the jobId read from those same
 * preferences, so each job keeps its own choice. Choosing an option stores its checked state and a
 * mail_attach marker, then removes both keys for the other option, so at most one choice stays
 * stored.
 */
package com.meldelia.tls.detailcomponents;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.meldelia.tls.R;

public class MailComponent extends Fragment {

	private RadioGroup radio_mail_group;
	private RadioButton radio_mail_yes;
	private RadioButton radio_mail_no;
	private Button radio_mail_send_mail;

	/**
	 * Set in onActivityCreated before any load; getJobId reads through it, so the load helpers
	 * fail if it is still unset.
	 */
	private SharedPreferences preferences;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.mail_component_fragment, container, false);
		radio_mail_group = (RadioGroup) view.findViewById(R.id.radio_mail_group);
		radio_mail_yes = (RadioButton) view.findViewById(R.id.radio_mail_yes);
		radio_mail_no = (RadioButton) view.findViewById(R.id.radio_mail_no);
		radio_mail_send_mail = (Button) view.findViewById(R.id.radio_mail_send_mail);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// Restored before the change listener is attached, so setting these does not write back to
		// preferences.
		radio_mail_yes.setChecked(loadRadioState("yes"));
		radio_mail_no.setChecked(loadRadioState("no"));
		
		radio_mail_send_mail.setVisibility(View.GONE);

		// Greyed and not clickable until one option has been chosen.
		if (!radio_mail_yes.isChecked() && !radio_mail_no.isChecked()) {
			radio_mail_send_mail.setTextColor(Color.GRAY);
			radio_mail_send_mail.setClickable(false);
		} else {
			radio_mail_send_mail.setTextColor(Color.BLACK);
			radio_mail_send_mail.setClickable(true);
		}

		radio_mail_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				
				switch (checkedId) {
				case R.id.radio_mail_yes:
					// The new choice is written before the other option's keys are removed.
					saveValue("yes");
					 saveRadioState(true, "yes");
					 removeRadioState("no");
					
					 Toast.makeText(getActivity(), loadSavedValue("yes"), Toast.LENGTH_SHORT).show();
					break;

				case R.id.radio_mail_no:
					saveValue("no");
					saveRadioState(true, "no");
					removeRadioState("yes");
					 
					Toast.makeText(getActivity(), loadSavedValue("no"), Toast.LENGTH_SHORT).show();
					break;
			
				default:
					break;
				}

			}
		});

	}

	private void saveRadioState(boolean state, String type) {
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = preferences.edit();
		// Example: jobId "42" and type "yes" give "mail_radio_state_42_yes".
		String key = "mail_radio_state_" + getJobId() + "_" + type;
		editor.putBoolean(key, state);
		// commit writes synchronously, so a later load sees the new value.
		editor.commit();

	}

	private void saveValue(String value) {
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = preferences.edit();
		// Only the key's presence marks the choice; the stored value is empty.
		String key = "mail_attach" + "_" + getJobId() + "_" + value;
		editor.putString(key, "");
		editor.commit();
		Log.d("result save", key);
		
	}
	
	private void removeRadioState(String value) {
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = preferences.edit();
		
		String key = "mail_attach" + "_" + getJobId() + "_" + value;
		editor.remove(key);
		// clear the stored checked state too, so only one choice is restored
		editor.remove("mail_radio_state_" + getJobId() + "_" + value);
		editor.commit();
		
	}

	private String getJobId() {
		// Without a stored jobId every job shares the same key set, such as
		// "mail_radio_state__yes".
		return preferences.getString("jobId", "");
	}

	private boolean loadRadioState(String type) {
		String key = "mail_radio_state_" + getJobId() + "_" + type;
		// False when never saved, so a new job starts with neither option checked.
		return preferences.getBoolean(key, false);
	}

	private String loadSavedValue(String type) {

		String key = "mail_attach" + "_" + getJobId() + "_" + type;
		String value = preferences.getString(key, "");
		Log.d("result LoadSharedValue", value);
		Log.d("result id", getJobId());

		return value;
	}

}
