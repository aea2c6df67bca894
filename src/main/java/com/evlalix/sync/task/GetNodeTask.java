package com.evlalix.sync.task;

import android.os.Handler;

import com.evlalix.sync.api.JsonParser;
import com.evlalix.sync.api.HumyoFile;
import com.evlalix.sync.api.HumyoApi;
import com.evlalix.sync.util.ValueUtils.SafeLog;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;

/**
 * The Class GetNodeTask.
 */
class GetNodeTask extends BaseTask {

	/** The next event. */
	private int nextEvent;

	/**
	 * Instantiates a new gets the node task.
	 * 
	 * @param jobName the job name
	 * @param handler the handler
	 * @param url the url
	 * @param extra the extra
	 * @param nexts the nexts
	 */
	public GetNodeTask(String jobName, Handler handler, String url,
			Object extra, int nexts) {
		super(jobName, handler, url, extra);
		request = new HttpGet(url);
		// The success event is chosen by the caller, so one task serves several follow-up steps.
		nextEvent = nexts;
	}

	/**
	 * On error.
	 * 
	 * @param e the e
	 */
	@Override
	protected void onError(JobException e) {
		// Errors use code 4, which execute also throws for non-404 failures.
		handleError(e, 4);
	}

	/**
	 * Execute.
	 * 
	 * @throws JobException the job exception
	 * @throws JSONException the jSON exception
	 */
	@Override
	public void execute() throws Exception {
		HumyoApi.ApiResponse apiResponse = jobManager.postApi(
				(HttpGet) request, jobName, true);
		int httpCode = apiResponse.statusCode;
		SafeLog.debug("SafeSync.RunTasks", "GetNodeTask status: " + httpCode);
		// A 404 maps to 10031, the same code FilesRootTask uses.
		if (httpCode == 404) {
			throw new JobException(10031);
		} else if (httpCode != 200) {
			throw new JobException(4);
		}
		HumyoFile remoteDateSet = JsonParser
				.parseFolderListing(apiResponse.content);
		SafeLog.debug("SafeSync.RunTasks", "Get node succeed");
		complete(nextEvent, remoteDateSet);
	}
}
