/*
 * Refresh handler for SDLocalFileList: re-reads currentDir with listFiles, hands the entries to
 * showFiles, tells the adapter the data changed so the list redraws, then shows a brief hint.
 */
package com.evlalix.sync.ui;

import android.view.View;
import android.widget.Toast;

import com.evlalix.sync.R;

class SDFileListRefreshClickListener implements View.OnClickListener {
	final SDLocalFileList fileList;

	SDFileListRefreshClickListener(SDLocalFileList pList) {
		fileList = pList;
	}

	public void onClick(View v) {
		fileList.showFiles(fileList.currentDir.listFiles());
		fileList.adapter.notifyDataSetChanged();
		fileList.showMessage(R.string.freshbutton_showhint, Toast.LENGTH_SHORT);
	}
}
