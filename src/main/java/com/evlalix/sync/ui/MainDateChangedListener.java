/*
 * Date-change callback for Main whose body is empty, so changing the picker's date does nothing
 * here.
 */
package com.evlalix.sync.ui;

import android.widget.DatePicker;

class MainDateChangedListener implements DatePicker.OnDateChangedListener {
	final Main mainActivity;

	MainDateChangedListener(Main main) {
		mainActivity = main;
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {

	}

}
