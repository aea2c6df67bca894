/*
 * Dialog button listener whose click does nothing; clearType and the items stay as they were.
 */
package com.evlalix.sync.ui;

import android.content.DialogInterface;

class TaskTabNoOpListener implements DialogInterface.OnClickListener {

	final TaskTab tab;

	TaskTabNoOpListener(TaskTab tab) {
		this.tab = tab;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Do nothing
	}
}
