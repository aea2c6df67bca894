/*
 * Binds a view click to an SDLocalFileList, asking it through showDialog for the dialog with id
 * DIALOG_CREATE_FOLDER.
 */
package com.evlalix.sync.ui;

import android.view.View;

class SDFileListDialogClickListener implements View.OnClickListener {
	final SDLocalFileList fileList;

	SDFileListDialogClickListener(SDLocalFileList pList) {
		fileList = pList;
	}

	/**
	 * Shows this activity's managed create-folder dialog.
	 */
	public void onClick(View v) {
		fileList.showDialog(SDLocalFileList.DIALOG_CREATE_FOLDER);
	}
}
