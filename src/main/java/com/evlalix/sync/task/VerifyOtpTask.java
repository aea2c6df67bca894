/*
 * Submits the one-time password for sign-in. buildOtpLoginUrl builds the request from apiPath and
 * four strings, sendOtpCheck sends it, and a normal return means event 81, while errors keep their
 * own codes.
 */
package com.evlalix.sync.task;

import android.os.Handler;

import org.apache.http.client.methods.HttpRequestBase;

class VerifyOtpTask extends BaseTask {
	public VerifyOtpTask(String jobName, Handler resultHandler, String apiPath, Object data) {
		super(jobName, resultHandler, apiPath, data);
		// data must be a String[] of at least four elements, all passed to buildOtpLoginUrl.
		final String[] params = (String[]) data;
		//the URL is the apiPath
		request = (HttpRequestBase) jobManager.buildOtpLoginUrl(apiPath, params[0], params[1], params[2], params[3]);
		checkHandler = false;
	}
	
	@Override
	protected void onError(JobException cause) {
		// The cause's own code is the fallback, so only code 52 goes unreported.
		handleError(cause, cause.getCode());
	}
	
	@Override
	public void execute() throws Exception {
		jobManager.sendOtpCheck(request, jobName);
		complete(81, null);
	}
}
