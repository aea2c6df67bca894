/*
 * The constructor builds the captcha-id request from apiPath. execute only sends it, and onError
 * routes any JobException to handleError with fallback code 10032.
 */
package com.evlalix.sync.task;

import android.os.Handler;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Fetches a captcha id and reports it as the result object with code 88004.
 */
class CaptchaIdTask extends BaseTask {

	public CaptchaIdTask(String jobName, Handler handler, String apiPath) {
		super(jobName, handler, apiPath, null);
		// jobManager is used right after super, so the base constructor must already have set it.
		request = (HttpRequestBase) jobManager.buildCaptchaIdUrl(apiPath);
		// With checkHandler off, results reach the given handler even if it is not
		// DataManager.resultHandler.
		checkHandler = false;
	}

	@Override
	protected void onError(JobException cause) {
		handleError(cause, 10032);
	}
	
	@Override
	public void execute() throws Exception {
		complete(88004, jobManager.requestCaptchaId(request, jobName));
	}
}
