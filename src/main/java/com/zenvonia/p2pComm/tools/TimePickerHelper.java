/*
 * Passes its arguments straight to TimePickerDialog, so the listener receives the chosen hour
 * (0..23) and minute when the user confirms.
 */
package com.zenvonia.p2pComm.tools;

import android.app.TimePickerDialog;
import android.content.Context;

/**
 * The time dialog of the alarm schedule.
 */
public class TimePickerHelper extends TimePickerDialog {
	public TimePickerHelper(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24Hour) {
		super(context, listener, hourOfDay, minute, is24Hour);
	}
}
