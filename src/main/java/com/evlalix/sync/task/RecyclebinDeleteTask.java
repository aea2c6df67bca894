/*
 * Sends a POST that deletes from the recycle bin and reports success with code 133. It checks the
 * HTTP status first and then the JSON status, so a 200 reply can still fail. Error mapping matches
 * folder creation except for its own general failure code, 136.
 */
package com.evlalix.sync.task;

import android.os.Handler;

import com.evlalix.sync.api.HumyoApi.ApiResponse;
import com.evlalix.sync.api.JsonParser;
import com.evlalix.sync.api.JsonParser.PostApiResponse;
import com.evlalix.sync.util.ValueUtils;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;

class RecyclebinDeleteTask extends BaseTask {

	public RecyclebinDeleteTask(String jobName, Handler handler, String url, Object extra) {
		super(jobName, handler, url, extra);
		request = new HttpPost(url);
	}

	@Override
	protected void onError(JobException exception) {
		handleError(exception, 136);
	}

	@Override
	public void execute() throws Exception {
		ApiResponse response = jobManager.postApi((HttpPost) request,jobName,true);
		int code = response.statusCode;

		// An HTTP 404 and a NOT_FOUND body both yield 10014.
		if (code == 404) {
			throw new JobException(10014);
		} else if (code != 200) {
			throw new JobException(136);
		}

		ValueUtils.SafeLog.debug("SafeSync.RunTasks", "  " + response.content);

		// check status and error
		PostApiResponse res = JsonParser.parseCodeStatusWithDefaults(response.content);

		if (res.getStatus().equalsIgnoreCase("Error")) {
			String errorCode = res.getCode();
			// NAME_TAKEN, NOT_FOUND and PERMISSION_DENIED get their own codes; any other error
			// code is logged and falls back to 136.
			if (errorCode.equalsIgnoreCase("NAME_TAKEN")) {
				throw new JobException(10013);
			} else if (errorCode.equalsIgnoreCase("NOT_FOUND")) {
				throw new JobException(10014);
			} else if (errorCode.equalsIgnoreCase("PERMISSION_DENIED")) {
				throw new JobException(51);
			} else {
				ValueUtils.SafeLog.debug("SafeSync.RunTasks", "RecyclebinDeleteTask return error: " + res);
				throw new JobException(136);
			}
		}

		complete(133, null);
	}
}
