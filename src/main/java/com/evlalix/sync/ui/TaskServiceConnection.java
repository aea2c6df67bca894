/*
 * Connects TaskTab to FileService. On connect it takes the service from the local binder, sends
 * progress to the tab's handler, fills both lists with the service's current items, and shows
 * either the mode text or the pause tip. bound becomes true only after this setup, and a
 * disconnect clears both bound and the service.
 */
package com.evlalix.sync.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.evlalix.sync.service.FileService;

class TaskServiceConnection implements ServiceConnection {

	final TaskTab tab;
	
	TaskServiceConnection(TaskTab tab) {
		this.tab = tab;
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		FileService.LocalBinder binder = (FileService.LocalBinder)service;
		tab.fileService = binder.getService();
		tab.fileService.setCallbackHandler(tab.progressHandler);
		
		tab.loadItems(tab.fileService.getUploadItems(), tab.fileService.getDownloadItems());
		tab.updateButtons();

		if (tab.fileService.isActive()) {
			tab.updateModeText();
		} else {
			tab.showPauseTip();
		}

		tab.bound = true;
		Log.d(TaskTab.TAG, "TaskTab onServiceConnected");
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		tab.bound = false;
		tab.fileService = null;
	}

}
