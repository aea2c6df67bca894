package com.evlalix.sync.ui;

import android.view.View;

class SDFileListDialogClickListener implements View.OnClickListener {
	final SDLocalFileList fileList;

	SDFileListDialogClickListener(SDLocalFileList pList) {
		fileList = pList;
	}

	/**
	 * Shows this activity's managed dialog with id 1.
	 */
	public void onClick(View v) {
		fileList.showDialog(1);
	}
}
