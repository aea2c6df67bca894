/*
 * Stores the index picked in a choice dialog as TaskTab.clearType, which the confirm listener
 * later passes to clearItems.
 */
package com.evlalix.sync.ui;

import android.content.DialogInterface;

class TaskTabChoiceListener implements DialogInterface.OnClickListener {

	final TaskTab tab;

	TaskTabChoiceListener(TaskTab tab) {
		this.tab = tab;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		tab.clearType = which;
	}
}
