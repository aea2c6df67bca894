/*
 * Signs in with an authenticating POST and stores the session token it gets back in settings.
 */
package com.evlalix.sync.task;

import android.os.Handler;

import com.evlalix.sync.util.ValueUtils;

import org.apache.http.client.methods.HttpRequestBase;

class SessionTokenTask extends BaseTask {

	public SessionTokenTask(String jobName, Handler handler, String url,
			Object extra) {
		super(jobName, handler, url, extra);
		// extra must be a String[] with at least three entries, passed in order to buildAuthPost;
		// anything else fails here with a cast or index exception.
		String[] param = (String[]) extra;
		request = (HttpRequestBase) jobManager.buildAuthPost(url, param[0], param[1], param[2]);
		checkHandler = false;
	}

	@Override
	protected void onError(JobException exception) {
		handleError(exception, 10032);
	}

	@Override
	public void execute() throws Exception {
		String sessionToken = jobManager.signIn(request, jobName);
		// the token itself is kept out of the log
		ValueUtils.SafeLog.debug("xxxxxxxxxxxxxxxxxxxxxxxxxxkim print sessionToken=",
				sessionToken == null ? "null" : "***");

		// Whatever signIn returns is saved, including null, before completion code 2 is sent.
		settings.saveSessionToken(sessionToken);
		// pass nothing
		complete(2, null);
	}
}
