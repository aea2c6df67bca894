package com.evlalix.sync.task;

import android.os.Handler;

import com.evlalix.sync.api.FileHeaders;
import com.evlalix.sync.util.ValueUtils.SafeLog;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpHead;

/**
 * The Class DeletePartialTask.
 */
class DeletePartialTask extends BaseTask {

	/**
	 * Instantiates a new delete partial task.
	 * 
	 * @param jobName the job name
	 * @param handler the handler
	 * @param url the url
	 * @param extra the extra
	 */
	public DeletePartialTask(String jobName, Handler handler, String url,
			Object extra) {
		// Issues a HEAD first and switches to a DELETE only when the headers call for it.
		super(jobName, handler, url, extra);
		request = new HttpHead(url);
	}

	/**
	 * On error.
	 * 
	 * @param e the e
	 */
	@Override
	protected void onError(JobException e) {
	}

	/**
	 * Execute.
	 */
	@Override
	public void execute() throws Exception {
		boolean needDel = false;
		FileHeaders result = jobManager
				.headFile(null, (HttpHead) request, jobName);
		int status = result.getStatusCode();
		// A missing file ends the job with code 10010 instead of completing it.
		if (404 == status) {
			// file doesn't exist now
			throw new JobException(10010);
		} else if (200 == status) {
			// Deletion happens only on a 200 whose date isEpochDate accepts; any other status
			// completes without deleting.
			if (DataManager.isEpochDate(result)) {
				needDel = true;
			}
		}
		SafeLog.debug("SafeSync.RunTasks", "deletePartial " + needDel);
		if (needDel) {
			// The DELETE is registered under jobName so the job state tracks the live request
			// rather than the finished HEAD.
			request = new HttpDelete(url);
			jobState.updateRequest(jobName, request);
			jobManager.deleteFile((HttpDelete) request, jobName);
		}
		complete(22, null);
	}
}
