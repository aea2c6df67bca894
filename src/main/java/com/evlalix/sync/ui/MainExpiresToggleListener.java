/*
 * Enables Main's date picker while the control is checked and disables it otherwise.
 */
package com.evlalix.sync.ui;

import android.widget.CompoundButton;

class MainExpiresToggleListener implements
		android.widget.CompoundButton.OnCheckedChangeListener {
	final Main main;

	MainExpiresToggleListener(Main main) {
		this.main = main;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		main.datePicker.setEnabled(isChecked);

	}

}
