/*
 * Sends a GET through getHostForUser and completes with event 1 and the returned string;
 * checkHandler is cleared and failures go to handleError with 10032.
 */
package com.evlalix.sync.task;

import android.os.Handler;

import org.apache.http.client.methods.HttpGet;

class GetTask extends BaseTask {

	public GetTask(String jobName, Handler handler, String url, Object extra) {
		super(jobName, handler, url, extra);
		request = new HttpGet(url);
		checkHandler = false;
	}

	@Override
	protected void onError(JobException e) {
		handleError(e, 10032);
	}

	@Override
	public void execute() throws Exception {
		String key = jobManager.getHostForUser((HttpGet) request, jobName);
		complete(1, key);
	}
}
