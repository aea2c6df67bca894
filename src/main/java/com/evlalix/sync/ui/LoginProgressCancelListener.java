/*
 * Cancel listener for Login's progress dialog. It goes through the static Main.syncManager, so
 * every pending request is cancelled, not only the sign-in.
 */
package com.evlalix.sync.ui;

import android.content.DialogInterface;

/**
 * Cancelling the progress dialog cancels the sign-in requests still running.
 */
class LoginProgressCancelListener implements DialogInterface.OnCancelListener {

	final Login login;

	LoginProgressCancelListener(Login l) {
		login = l;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		Main.syncManager.cancelAllRequests();
	}
}
