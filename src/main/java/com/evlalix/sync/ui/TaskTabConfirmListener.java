/*
 * Clears TaskTab items of the type last stored in clearType; if no pick was made, the field's
 * earlier value is used.
 */
package com.evlalix.sync.ui;

import android.content.DialogInterface;

class TaskTabConfirmListener implements DialogInterface.OnClickListener {

	final TaskTab tab;

	TaskTabConfirmListener(TaskTab tab) {
		this.tab = tab;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		tab.clearItems(tab.clearType);
	}
}
