/*
 * Runnable that executes the DeleteCommand removing a partly uploaded remote file, and logs any
 * exception under UploadCommand's tag instead of propagating it.
 */
package com.evlalix.sync.transfer;

import android.util.Log;

class UploadCancelTask implements Runnable {

	final UploadCommand uploader;
	final DeleteCommand cancelCommand;

	UploadCancelTask(UploadCommand uploader, DeleteCommand cancelCommand) {
		this.uploader = uploader;
		this.cancelCommand = cancelCommand;

	}

	@Override
	public void run() {
		try {
			cancelCommand.execute();
		} catch (Exception e) {
			Log.d(UploadCommand.TAG, "Upload doCancelJob() Error = " + e.toString());
		}
	}
}
