package com.evlalix.sync.ui;

import android.content.DialogInterface;

// Start the upload process.
class MainUploadListener implements DialogInterface.OnClickListener {
	MainUploadListener(final Main main) {
		owner = main;
	}

	final Main owner;

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.uploadRequest = Main.syncManager.resumeUpload(owner.resumeTask, null);
		// A null request from resumeUpload means nothing starts and dialog 9 is not shown.
		if (owner.uploadRequest != null) {
			owner.currentAction = Main.ActionType.Action_Upload;
			owner.uploadPath = owner.resumeTask.remotePath;
			owner.showDialog(9);
		}
	}
}
