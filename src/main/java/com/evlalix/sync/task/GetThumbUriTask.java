package com.evlalix.sync.task;

import android.os.Handler;

import com.evlalix.sync.api.FileEntry;
import com.evlalix.sync.api.JsonParser;
import com.evlalix.sync.api.HumyoApi;
import com.evlalix.sync.util.ValueUtils.SafeLog;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;

/**
 * The Class GetThumbUriTask.
 */
class GetThumbUriTask extends BaseTask {

	/** The thumb info. */
	FileEntry thumbInfo = null;

	/**
	 * Instantiates a new gets the image thumb uri task.
	 * 
	 * @param jobName the job name
	 * @param handler the handler
	 * @param jobURL the job url
	 * @param jobExtra the job extra
	 */
	public GetThumbUriTask(String jobName, Handler handler, String jobURL,
			Object jobExtra) {
		super(jobName, handler, jobURL, jobExtra);
		SafeLog.debug("SafeSync.RunTasks", "GetImageThumbUri jobURL: " + jobURL);
		request = new HttpGet(jobURL);
		// extra must be a FileEntry or the cast throws; a null extra fails later at the label
		// assignment.
		thumbInfo = (FileEntry) jobExtra;

	}

	/**
	 * On error.
	 * 
	 * @param e the e
	 */
	@Override
	protected void onError(JobException e) {
		handleError(e, 130);
	}

	/**
	 * Execute.
	 * 
	 * @throws JobException the job exception
	 * @throws JSONException the jSON exception
	 */
	@Override
	public void execute() throws Exception {
		// Any status other than 200, 404 included, ends with code 130.
		HumyoApi.ApiResponse apiResponse = jobManager.postApi(request, jobName, true);
		int httpCode = apiResponse.statusCode;
		if (httpCode != 200) {
			throw new JobException(130);
		}
		String label = JsonParser.getFolderUri(apiResponse.content);
		SafeLog.debug("SafeSync.RunTasks", "get thumb uri success = " + label);

		// The caller's entry is changed in place and marked dirty, and that same object is
		// delivered with event 129.
		thumbInfo.label = label;
		thumbInfo.dirty = true;
		complete(129, thumbInfo);
	}
}
