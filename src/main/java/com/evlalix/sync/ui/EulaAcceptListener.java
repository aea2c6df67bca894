/*
 * Positive button of Welcome's agreement dialog. It stores the acceptance, runs
 * Welcome.prepareLogin and starts Login, in that order. Welcome is not finished here.
 */
package com.evlalix.sync.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.evlalix.sync.util.PrefsStore;

/**
 * Accepting the agreement stores it, prepares the sign-in and opens Login over Welcome.
 */
class EulaAcceptListener implements DialogInterface.OnClickListener {

	final Welcome welcome;

	EulaAcceptListener(Welcome w) {
		welcome = w;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		PrefsStore.setEulaAccepted(true);
		welcome.prepareLogin();
		welcome.startActivity(new Intent(welcome.getApplicationContext(), Login.class));
	}
}
