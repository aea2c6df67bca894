/*
 * Holds an ImageList for a DatePicker's date-change callback, whose body takes no action.
 */
package com.evlalix.sync.ui;

import android.widget.DatePicker;

class ImageListDateChangedListener implements DatePicker.OnDateChangedListener {
	final ImageList imageList;

	ImageListDateChangedListener(ImageList list) {
		imageList = list;
	}

	public void onDateChanged(DatePicker view, int y, int m, int d) {

	}
}
