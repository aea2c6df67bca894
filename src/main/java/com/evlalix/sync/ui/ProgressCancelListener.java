/*
 * Cancel listener shared by the account-creation screens. The owner's runtime type picks the
 * reaction, so any Activity other than CreateAccount is simply finished.
 */
package com.evlalix.sync.ui;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Cancelling the progress dialog: CreateAccount cancels its sign-up request, CreateAccount_Web
 * closes.
 */
class ProgressCancelListener implements DialogInterface.OnCancelListener {

	final Activity owner;

	ProgressCancelListener(Activity a) {
		owner = a;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (owner instanceof CreateAccount)
			((CreateAccount) owner).dataStore.cancelPendingRequest();
		else
			owner.finish();
	}
}
