/*
 * POSTs three string parameters to the job url through getLicense and delivers whatever object it
 * returns with event 66; checkHandler is switched off and errors go to handleError with 10032.
 */
package com.evlalix.sync.task;

import android.os.Handler;

import org.apache.http.client.methods.HttpPost;

class PostFormExtendedTask extends BaseTask {

	private String para1 = null;
	private String para2 = null;
	private String para3 = null;

	public PostFormExtendedTask(String jobName, Handler handler, String p1,
			String p2, String p3, String jobUrl, Object extra) {
		super(jobName, handler, jobUrl, extra);
		request = new HttpPost(jobUrl);
		para1 = p1;
		para2 = p2;
		para3 = p3;
		checkHandler = false;
	}

	@Override
	protected void onError(JobException e) {
		handleError(e, 10032);
	}

	@Override
	public void execute() throws Exception {
		Object result = jobManager.getLicense((HttpPost)request, para1, para2, para3, jobName);
		complete(66, result);
	}
}
