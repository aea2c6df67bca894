/*
 * Keeps five strings and a POST to jobUrl until execute passes them in order to
 * jobManager.registerWithAccount. A JobException falls back to code 10032.
 */
package com.evlalix.sync.task;

import android.os.Handler;

import org.apache.http.client.methods.HttpPost;

class SixParamRequestTask extends BaseTask {

	/**
	 * Set once in the constructor and read by execute in field order. p1 to p5 must therefore
	 * arrive in the order registerWithAccount expects.
	 */
	private String para1 = null;
	private String para2 = null;
	private String para3 = null;
	private String para4 = null;
	private String para5 = null;

	public SixParamRequestTask(String jobName, Handler handler, String p1, String p2, String p3,
			String p4, String p5, String jobUrl, Object extra) {
		super(jobName, handler, jobUrl, extra);
		request = new HttpPost(jobUrl);
		para1 = p1;
		para2 = p2;
		para3 = p3;
		para4 = p4;
		para5 = p5;
		checkHandler = false;
	}

	@Override
	protected void onError(JobException e) {
		handleError(e, 10032);
	}

	@Override
	public void execute() throws Exception {
		// Registers the device with an existing account: account id, auth key, device id, locale
		// and model, in that order. The reply is delivered as event 64.
		Object result = jobManager.registerWithAccount((HttpPost) request, para1, para2, para3, para4, para5, jobName);
		complete(64, result);
	}
}
