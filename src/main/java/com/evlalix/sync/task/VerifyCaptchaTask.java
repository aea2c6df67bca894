/*
 * Checks a captcha answer. buildCheckCaptchaUrl builds the request from apiPath and the first two
 * strings of data, execute calls verifyCaptcha, and failures fall back to code 10032 like the
 * other captcha tasks.
 */
package com.evlalix.sync.task;

import android.os.Handler;

import org.apache.http.client.methods.HttpRequestBase;

class VerifyCaptchaTask extends BaseTask {

	public VerifyCaptchaTask(String jobName, Handler resultHandler, String apiPath, Object data) {
		super(jobName, resultHandler, apiPath, data);
		// data must be a String[] of at least two elements.
		final String[] params = (String[]) data;
		//the URL is the apiPath
		request = (HttpRequestBase) jobManager.buildCheckCaptchaUrl(apiPath, params[0], params[1]);
		checkHandler = false;
	}
	
	@Override
	protected void onError(JobException cause) {
		handleError(cause, 10032);
	}
	
	@Override
	public void execute() throws Exception {
		jobManager.verifyCaptcha(request, jobName);
		// 88006 is reported with no result object whenever verifyCaptcha returns normally.
		complete(88006, null);
	}
}
