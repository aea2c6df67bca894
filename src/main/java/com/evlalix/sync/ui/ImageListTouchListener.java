package com.evlalix.sync.ui;

import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;

// On the first touch, clears the password field and switches it to masked input
class ImageListTouchListener implements View.OnTouchListener {
	ImageListTouchListener(final ImageList imageList) {
		owner = imageList;
	}

	final ImageList owner;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		owner.passwordInput.setText("");
		owner.passwordInput.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// Swapping in a listener that does nothing makes the clear-and-mask happen on the first
		// touch only.
		owner.passwordInput.setOnTouchListener(new NoOpTouchListener(this));

		// The touch is not consumed, so the field still takes focus.
		return false;
	}

}
