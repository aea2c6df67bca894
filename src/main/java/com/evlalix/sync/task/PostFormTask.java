/*
 * Sends one POST through HumyoApi.setLicense with four strings from the constructor and reports
 * whatever it returns with code 60; JobExceptions fall back to 10032.
 */
package com.evlalix.sync.task;

import android.os.Handler;

import org.apache.http.client.methods.HttpPost;

class PostFormTask extends BaseTask {
	private String folderName = null;
	private String parentId = null;
	private String sourceId = null;
	private String targetId = null;
	
	public PostFormTask(String jobName, Handler handler, String folderId, String accountId, 
			String method, String apiPath, String apiVer, Object data) {
		// apiVer serves both as the task's url and as the POST target.
		super(jobName, handler, apiVer, data);
		request = new HttpPost(apiVer);
		folderName = folderId;
		parentId = accountId;
		sourceId = method;
		targetId = apiPath;
		// With the check off, the result goes to the given handler even if it is not
		// DataManager.resultHandler.
		checkHandler = false;
	}

	@Override
	protected void onError(JobException cause) {
		handleError(cause, 10032);
	}
	
	@Override
	public void execute() throws Exception {
		Object contentStr = jobManager.setLicense((HttpPost) request, folderName, parentId, sourceId, targetId, jobName);
		complete(60, contentStr);
	}
}
