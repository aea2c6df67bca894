/*
 * On a touch of Main's password field, empties it, switches it to masked text input and installs
 * an IdleTouchListener so later touches keep what is typed.
 */
package com.evlalix.sync.ui;

import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

class PasswordFocusListener implements OnTouchListener {
	final Main main;

	PasswordFocusListener(Main main) {
		this.main = main;
	}

	@Override
	public boolean onTouch(View v, MotionEvent evt) {
		main.passwordInput.setText("");
		final int inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD
				| InputType.TYPE_CLASS_TEXT;
		main.passwordInput.setInputType(inputType);
		main.passwordInput.setOnTouchListener(new IdleTouchListener(this));
		return false;
	}
}
