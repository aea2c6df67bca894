/*
 * Home button handler for SDLocalFileList: showRootFolder moves the listing to the root folder,
 * then showMessage gives the home-button hint briefly.
 */
package com.evlalix.sync.ui;

import android.view.View;
import android.widget.Toast;

import com.evlalix.sync.R;

class SDFileListHomeClickListener implements View.OnClickListener {
	final SDLocalFileList fileList;

	SDFileListHomeClickListener(SDLocalFileList pList) {
		fileList = pList;
	}

	public void onClick(View v) {
		fileList.showRootFolder();
		fileList.showMessage(R.string.homebutton_showhint, Toast.LENGTH_SHORT);
	}
}
