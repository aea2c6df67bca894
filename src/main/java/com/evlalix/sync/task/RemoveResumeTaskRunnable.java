/*
 * Runs a DeletePartialTask's execute directly on the calling thread, then aborts and removes the
 * url's request in the shared registry whatever the outcome.
 */
package com.evlalix.sync.task;

import com.evlalix.sync.util.ValueUtils.SafeLog;

class RemoveResumeTaskRunnable implements Runnable {
    final DataManager inSDK;
    final DeletePartialTask task;
    final String url;
    
    RemoveResumeTaskRunnable(DataManager sdk, DeletePartialTask deleteTask,
    		String uri) {
	inSDK = sdk;
	task = deleteTask;
	url = uri;
    }

	@Override
	public void run() {
		try {
			task.execute();
		} catch (Exception e) {
			e.printStackTrace();
			SafeLog.warn(DataManager.TAG, "in removeResumeUploadTask error");
		} finally {
			DataManager.netManager.getRequestRegistry().abortRequest(url);
			DataManager.netManager.getRequestRegistry().removeRequest(url);
		}
		
	}
}
