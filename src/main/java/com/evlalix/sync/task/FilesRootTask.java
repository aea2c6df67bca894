/*
 * Fetches a root folder listing with a GET through postApi, parses the body into a HumyoFile and
 * completes with event 1002. A 404 fails with 10031 and any other non-200 status with 136, the
 * same code onError passes to handleError.
 */
package com.evlalix.sync.task;

import android.os.Handler;

import com.evlalix.sync.api.JsonParser;
import com.evlalix.sync.api.HumyoFile;
import com.evlalix.sync.api.HumyoApi;
import com.evlalix.sync.util.ValueUtils.SafeLog;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;

class FilesRootTask extends BaseTask {

	@Override
	protected void onError(JobException e) {
		handleError(e, 136);
	}

	public FilesRootTask(String jobName, Handler handler, String url,
			Object extra) {
		super(jobName, handler, url, extra);
		request = new HttpGet(url);
	}

	@Override
	public void execute() throws Exception {
		HumyoApi.ApiResponse apiResponse = jobManager.postApi(
				(HttpGet) request, jobName, true);
		int httpCode = apiResponse.statusCode;
		SafeLog.debug("SafeSync.RunTasks", "FilesrootTask =" + httpCode);
		if (httpCode == 404) {
			throw new JobException(10031);
		} else if (httpCode != 200) {
			throw new JobException(136);
		}
		HumyoFile remoteDateSet = JsonParser
				.parseFolderListing(apiResponse.content);
		SafeLog.debug("SafeSync.RunTasks", "FilesrootTask success");

		complete(1002, remoteDateSet);
	}
}
