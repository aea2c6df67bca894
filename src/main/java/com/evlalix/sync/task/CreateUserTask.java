/*
 * Signs up a new account. The constructor prepares a POST to url and keeps the UserRequest with
 * the account's details. execute passes both to jobManager.createUser, and the outcome arrives
 * either as event 47 or, on a JobException, through handleError with 49.
 */
package com.evlalix.sync.task;

import android.os.Handler;

import com.evlalix.sync.api.UserRequest;

import org.apache.http.client.methods.HttpPost;

/**
 * The Class CreateUserTask.
 */
class CreateUserTask extends BaseTask {

	/** The listener. */
	private UserRequest listener = null;

	/**
	 * Instantiates a new create user task.
	 * 
	 * @param jobName the job name
	 * @param handler the handler
	 * @param url the url
	 * @param listener the listener
	 * @param extra the extra
	 */
	public CreateUserTask(String jobName, Handler handler, String url,
			UserRequest listener, Object extra) {
		// The request is built before execute runs, and execute casts it back to HttpPost, so it
		// must stay a POST.
		super(jobName, handler, url, extra);
		request = new HttpPost(url);
		// listener is the UserRequest with the new account's fields; execute passes it to
		// createUser unchanged.
		this.listener = listener;
		checkHandler = false;
	}

	/**
	 * On error.
	 * 
	 * @param e the e
	 */
	@Override
	protected void onError(JobException e) {
		// Failures are reported under code 49, separate from the success code 47 used in execute.
		handleError(e, 49);
	}

	/**
	 * Execute.
	 */
	@Override
	public void execute() throws Exception {
		Object result = null;
		result = jobManager.createUser((HttpPost) request, listener, jobName);
		// Whatever createUser returns is passed on unchanged as the payload of event 47.
		complete(47, result);
	}

}
