package com.jalledex.app.widgets;

import java.util.Calendar;
import java.util.Date;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TextView;

/**
 * Picks the expiration date of a new message. It holds a date (today, moved by addDays); show() opens a
 * DatePickerDialog on it, and the date picked is kept and written into the target TextView.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	private static final String DATE_FORMAT = "EEE, d MMM yyyy";

	private final Calendar mCalendar = Calendar.getInstance();
	private TextView mTarget;

	public DatePickerFragment() {
	}

	public void addDays(int days) {
		mCalendar.add(Calendar.DAY_OF_YEAR, days);
	}

	public Date getDate() {
		return mCalendar.getTime();
	}

	/**
	 * Shows the picker on the given date, or on the held one when it is null, and writes the date picked
	 * into target.
	 */
	public void show(FragmentManager manager, String tag, TextView target, Date date) {
		if (isAdded()) {
			return;
		}
		mTarget = target;
		if (date != null) {
			mCalendar.setTime(date);
		}
		show(manager, tag);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new DatePickerDialog(getActivity(), this, mCalendar.get(Calendar.YEAR),
				mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		mCalendar.set(year, monthOfYear, dayOfMonth);
		if (mTarget != null) {
			mTarget.setText(DateFormat.format(DATE_FORMAT, mCalendar.getTime()));
		}
	}
}
