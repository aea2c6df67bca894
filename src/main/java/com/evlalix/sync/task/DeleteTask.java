package com.evlalix.sync.task;

import android.os.Handler;

import org.apache.http.client.methods.HttpDelete;

/**
 * The Class DeleteTask.
 */
class DeleteTask extends BaseTask {

	/**
	 * Instantiates a new delete task.
	 * 
	 * @param jobName the job name
	 * @param handler the handler
	 * @param url the url
	 * @param extra the extra
	 */
	public DeleteTask(String jobName, Handler handler, String url, Object extra) {
		super(jobName, handler, url, extra);
		request = new HttpDelete(url);
	}

	/**
	 * On error.
	 * 
	 * @param e the e
	 */
	@Override
	protected void onError(JobException e) {
		// Failures are reported under code 23; success uses 22.
		handleError(e, 23);
	}

	/**
	 * Execute.
	 */
	@Override
	public void execute() throws Exception {
		// deleteFile's return value is not used; completion always carries a null payload.
		jobManager.deleteFile((HttpDelete) request, jobName);
		complete(22, null);
	}
}
