/*
 * Lets the dialog close after this click by writing true into the private mShowing flag of the
 * dialog's superclass through reflection; any failure is silently ignored.
 */
package com.evlalix.sync.ui;

import android.content.DialogInterface;

import java.lang.reflect.Field;

class ImageListShowingClickListener implements DialogInterface.OnClickListener {
	final ImageList imageList;
	
	ImageListShowingClickListener(final ImageList imageList) {
		this.imageList = imageList;
	}
	
	@Override
	public void onClick(
			DialogInterface dialog,
			int which)
	{
		try {
			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, true);
		}
		catch (Exception e) {}
	}

}
