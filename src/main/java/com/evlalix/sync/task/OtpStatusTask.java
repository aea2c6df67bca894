/*
 * Checks the state of a one-time-password sign-in. The request comes from buildSignInUrl with the
 * first three strings of extra, and the code that checkOtpStatus returns becomes the completion
 * event, so the receiver tells the outcomes apart by message code.
 */
package com.evlalix.sync.task;

import android.os.Handler;

import org.apache.http.client.methods.HttpRequestBase;

class OtpStatusTask extends BaseTask {

	public OtpStatusTask(String jobName, Handler handler, String url, Object extra) {
		super(jobName, handler, url, extra);
		// extra must be a String array with at least three elements, otherwise the cast or the
		// indexing throws.
		String[] strs = (String[]) extra;
		request = (HttpRequestBase) jobManager.buildSignInUrl(url, strs[0], strs[1], strs[2]);
		checkHandler = false;
	}

	@Override
	protected void onError(JobException e) {
		// Errors are passed on under their own code, not a fixed one.
		handleError(e, e.getCode());
	}

	@Override
	public void execute() throws Exception {
		int code = jobManager.checkOtpStatus(request, jobName);
		// The completion event is whatever code checkOtpStatus returns.
		complete(code, null);
	}
	
}
