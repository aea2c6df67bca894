/*
 * Touch listener that does nothing and returns false, leaving each touch to the view's normal
 * handling.
 */
package com.evlalix.sync.ui;

import android.view.MotionEvent;
import android.view.View;

class NoOpTouchListener implements View.OnTouchListener {
	NoOpTouchListener(final ImageListTouchListener imageListTouchListener) {
		owner = imageListTouchListener;
	}

	final ImageListTouchListener owner;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

}
