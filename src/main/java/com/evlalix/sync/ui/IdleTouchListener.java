package com.evlalix.sync.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener installed on the password field after it was cleared;
 * it does not consume any touch event.
 */
class IdleTouchListener implements View.OnTouchListener {
	/**
	 * Kept only as a back reference; onTouch does not use it.
	 */
	final PasswordFocusListener owner;

	IdleTouchListener(PasswordFocusListener owner) {
		this.owner = owner;
	}

	@Override
	public boolean onTouch(View v, MotionEvent evt) {
		// empty
		return false;
	}
}
