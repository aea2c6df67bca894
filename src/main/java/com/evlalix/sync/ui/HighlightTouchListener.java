/*
 * Gives targetView a press highlight: ACTION_DOWN paints it with
 * FileListAdapter.defaultGreenColor, and ACTION_UP or ACTION_CANCEL resets it to white.
 */
package com.evlalix.sync.ui;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

/**
 * This class is used to highlight the display when touched.
 *
 */
class HighlightTouchListener implements OnTouchListener {
	final Object adapter;
	final View targetView;
	
	HighlightTouchListener(Object adapter, View targetView) {
		this.adapter = adapter;
		this.targetView = targetView;
	}

	@Override
	public boolean onTouch(View v, MotionEvent evt) {
		// Other actions, such as moves, keep whatever color is already set.
		switch (evt.getAction()) {
		case MotionEvent.ACTION_DOWN:
			targetView.setBackgroundColor(FileListAdapter.defaultGreenColor);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			targetView.setBackgroundColor(Color.WHITE);
			break;
		}
		// Returning false leaves the event unconsumed, so the touched view still runs its own
		// touch and click handling.
		return false;
	}
}
