/*
 * Asks the server to send a one-time password. buildAccountCheckUrl builds the request from
 * apiPath and three strings, execute calls sendOtp, and a normal return is reported as event 80
 * with no result object.
 */
package com.evlalix.sync.task;

import android.os.Handler;

import org.apache.http.client.methods.HttpRequestBase;

class SendOtpTask extends BaseTask {

	public SendOtpTask(String jobName, Handler resultHandler, String apiPath, Object data) {
		super(jobName, resultHandler, apiPath, data);
		// data must be a String[] of at least three elements.
		final String[] params = (String[]) data;
		//the URL is the apiPath
		request = (HttpRequestBase) jobManager.buildAccountCheckUrl(apiPath, params[0], params[1], params[2]);
		checkHandler = false;
	}
	
	@Override
	protected void onError(JobException cause) {
		// The cause's own code is passed as the fallback, so 53 and 54 are reported as themselves.
		// Only 52 stays silent.
		handleError(cause, cause.getCode());

	}

	@Override
	public void execute() throws Exception {
		jobManager.sendOtp(request, jobName);
		complete(80, null);
	}
}
