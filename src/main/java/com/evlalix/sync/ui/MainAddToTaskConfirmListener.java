package com.evlalix.sync.ui;

import android.content.DialogInterface;
import android.widget.Toast;

import com.evlalix.sync.R;

class MainAddToTaskConfirmListener implements DialogInterface.OnClickListener {
	final Main mainActivity;

	MainAddToTaskConfirmListener(Main main) {
		mainActivity = main;
	}

	/**
	 * Same action as MainAddToTaskListener: hands the selection to Main.queueUploads, then shows a
	 * short toast.
	 */
	public void onClick(DialogInterface dialog, int which) {
		Main.queueUploads(mainActivity, mainActivity.selectedItems);
		Toast.makeText(mainActivity,
				mainActivity.getString(R.string.add_to_task),
				Toast.LENGTH_SHORT).show();
	}
}
