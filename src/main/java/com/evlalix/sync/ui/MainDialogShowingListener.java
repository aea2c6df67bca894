/*
 * On a dialog button click, sets the boolean field "mShowing" declared by the dialog's superclass
 * to true through reflection; any failure, such as that field not existing, is ignored.
 */
package com.evlalix.sync.ui;

import android.content.DialogInterface;

import java.lang.reflect.Field;

class MainDialogShowingListener implements DialogInterface.OnClickListener {
	final Main mainActivity;

	MainDialogShowingListener(Main main) {
		mainActivity = main;
	}

	public void onClick(DialogInterface dialog, int which) {
		Field field;
		try {
			Class<?> dialogClass = dialog.getClass();
			Class<?> superclass = dialogClass.getSuperclass();
			field = superclass.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, Boolean.valueOf(true));
		} catch (Exception e) {
		}
	}
}
