/*
 * Negative button of Welcome's agreement dialog. It only writes false through PrefsStore and
 * starts nothing.
 */
package com.evlalix.sync.ui;

import android.content.DialogInterface;

import com.evlalix.sync.util.PrefsStore;

/**
 * Declining stores the refusal; Welcome stays.
 */
class EulaDeclineListener implements DialogInterface.OnClickListener {

	final Welcome welcome;

	EulaDeclineListener(Welcome w) {
		welcome = w;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		PrefsStore.setEulaAccepted(false);
	}
}
