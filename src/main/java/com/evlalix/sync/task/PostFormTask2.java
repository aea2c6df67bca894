/*
 * POSTs two string parameters to the job url through getAuthKey and completes with event 62 and
 * its result; checkHandler is off and failures reach handleError with 10032.
 */
package com.evlalix.sync.task;

import android.os.Handler;

import org.apache.http.client.methods.HttpPost;

class PostFormTask2 extends BaseTask {

	private String para1 = null;
	private String para2 = null;

	public PostFormTask2(String jobName, Handler handler, String p1, String p2,
			String jobUrl, Object extra) {
		super(jobName, handler, jobUrl, extra);
		request = new HttpPost(jobUrl);
		para1 = p1;
		para2 = p2;
		checkHandler = false;
	}

	@Override
	protected void onError(JobException e) {
		handleError(e, 10032);
	}

	@Override
	public void execute() throws Exception {
		Object result = jobManager.getAuthKey((HttpPost)request, para1, para2, jobName);
		complete(62, result);
	}
}
