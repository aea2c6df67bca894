/*
 * A dialog button listener whose click does nothing, so pressing that button only lets the dialog
 * close.
 */
package com.evlalix.sync.ui;

import android.content.DialogInterface;

class EmptyDialogListener implements android.content.DialogInterface.OnClickListener {

	final Main activity;

	EmptyDialogListener(Main activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {}
}
