package com.evlalix.sync.ui;

import android.view.KeyEvent;
import android.view.View;

// Handles the click like a press of the Back key
class SDLocalFileBackListener implements View.OnClickListener {
	SDLocalFileBackListener(final SDLocalFileList sdLocalFileList) {
		owner = sdLocalFileList;
	}

	final SDLocalFileList owner;

	@Override
	public void onClick(View v) {
		// A null KeyEvent is passed, so the owner's onKeyDown must not read the event for the back
		// key.
		owner.onKeyDown(KeyEvent.KEYCODE_BACK, null);
	}

}
