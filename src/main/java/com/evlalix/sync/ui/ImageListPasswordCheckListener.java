/*
 * Enables ImageList.passwordInput to match its checkbox. The field is read at each change, so it
 * must be set before the box toggles.
 */
package com.evlalix.sync.ui;

import android.widget.CompoundButton;

class ImageListPasswordCheckListener implements CompoundButton.OnCheckedChangeListener {
	final ImageList imageList;

	ImageListPasswordCheckListener(ImageList list) {
		imageList = list;
	}

	/**
	 * The password field can be edited only while the box is checked.
	 */
	public void onCheckedChanged(CompoundButton button, boolean flag) {
		imageList.passwordInput.setEnabled(flag);
	}
}
