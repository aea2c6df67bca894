/*
 * Downloads the captcha picture. The constructor builds the request from path and the first
 * element of data, execute fetches a Bitmap and reports code 88005, and failures fall back to
 * 10032 like the other captcha tasks.
 */
package com.evlalix.sync.task;

import android.graphics.Bitmap;
import android.os.Handler;

import org.apache.http.client.methods.HttpRequestBase;

class CaptchaImageTask extends BaseTask {

	public CaptchaImageTask(String jobName, Handler resultHandler, String path, Object data) {
		super(jobName, resultHandler, path, data);
		// data must be a String[] with at least one element. Otherwise the constructor throws,
		// outside run()'s error handling.
		final String[] params = (String[]) data;
		//the URL is the apiPath
		request = (HttpRequestBase) jobManager.buildCaptchaImageUrl(path, params[0]);
		checkHandler = false;
	}

	@Override
	protected void onError(JobException cause) {
		handleError(cause, 10032);
	}
	
	@Override
	public void execute() throws Exception {
		Bitmap image = jobManager.requestCaptchaImage(request, jobName);
		// The captcha Bitmap is the result object.
		complete(88005, image);
	}
}
