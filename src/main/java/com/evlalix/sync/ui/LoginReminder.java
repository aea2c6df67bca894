/*
 * Shows a long toast from any activity. The string resource passes through
 * ProductConfig.applyProductName first.
 */
package com.evlalix.sync.ui;

import android.app.Activity;
import android.widget.Toast;

import com.evlalix.sync.util.ProductConfig;

class LoginReminder {

	/**
	 * Reminds the user to sign in again with the given message.
	 */
	static void show(Activity activity, int msgRes) {
		Toast.makeText(activity, ProductConfig.applyProductName(activity.getString(msgRes)),
				Toast.LENGTH_LONG).show();
	}
}
