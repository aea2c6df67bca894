/*
 * Dialog button listener whose click does nothing, so the dialog's own dismissal is the only
 * effect.
 */
package com.evlalix.sync.ui;

import android.content.DialogInterface;

class CreateAccountNoOpListener implements DialogInterface.OnClickListener {

	final CreateAccount account;

	CreateAccountNoOpListener(CreateAccount a) {
		account = a;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Do nothing
	}
}
