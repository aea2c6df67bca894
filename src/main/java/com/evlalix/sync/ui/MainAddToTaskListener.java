package com.evlalix.sync.ui;

import android.content.DialogInterface;
import android.widget.Toast;

import com.evlalix.sync.R;

class MainAddToTaskListener implements DialogInterface.OnClickListener {
	final Main mainActivity;

	MainAddToTaskListener(Main main) {
		mainActivity = main;
	}

	/**
	 * Passes the activity's current selection to Main.queueUploads, then confirms with a short
	 * toast.
	 */
	public void onClick(DialogInterface dialog, int which) {
		Main.queueUploads(mainActivity, mainActivity.selectedItems);
		Toast.makeText(mainActivity,
				mainActivity.getString(R.string.add_to_task),
				Toast.LENGTH_SHORT).show();
	}
}
