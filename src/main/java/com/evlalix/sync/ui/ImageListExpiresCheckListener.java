/*
 * Keeps ImageList's expiry picker in step with its checkbox. expiresPicker is read at each change,
 * so it must exist before the box toggles.
 */
package com.evlalix.sync.ui;

import android.widget.CompoundButton;

class ImageListExpiresCheckListener implements CompoundButton.OnCheckedChangeListener {
	ImageListExpiresCheckListener(final ImageList imageList) {
		owner = imageList;
	}

	final ImageList owner;

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// The expiry picker can be used only while its checkbox is checked.
		owner.expiresPicker.setEnabled(isChecked);
	}
}
