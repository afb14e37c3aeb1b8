package com.meldelia.tls;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Shows a time picker starting at the current time, in 24-hour form when the device uses it, and
 * hands the picked time to the callback.
 */
public class TimePickerDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

	/**
	 * The picked time goes to requestTimeSet, so the receiver can still ask for confirmation
	 * before using it.
	 */
	public interface TimePickerDialogCallback {
		void requestTimeSet(int hourOfDay, int minute);
	}

	private TimePickerDialogCallback callback;

	public void setCallback(TimePickerDialogCallback callback) {
		this.callback = callback;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar now = Calendar.getInstance();
		return new TimePickerDialog(getActivity(), this,
				now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
				DateFormat.is24HourFormat(getActivity()));
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// A fragment recreated by the system has no callback, and the time is then dropped.
		if (callback != null) {
			callback.requestTimeSet(hourOfDay, minute);
		}
	}
}
