/*
 * Enables Main's password input while the control is checked and disables it otherwise.
 */
package com.evlalix.sync.ui;

import android.widget.CompoundButton;

class MainPasswordToggleListener implements
		android.widget.CompoundButton.OnCheckedChangeListener {
	final Main main;

	MainPasswordToggleListener(Main main) {
		this.main = main;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		main.passwordInput.setEnabled(isChecked);

	}

}
