/*
 * POSTs to the given path and turns the HTTP status and the JSON status/code body into a result. A
 * 404 gives 10014, any other non-200 gives 25, and a body whose status is "Error" is mapped by its
 * code. A successful body reports code 135 with no result object.
 */
package com.evlalix.sync.task;

import android.os.Handler;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;

import com.evlalix.sync.api.HumyoApi.ApiResponse;
import com.evlalix.sync.api.JsonParser;
import com.evlalix.sync.api.JsonParser.PostApiResponse;
import com.evlalix.sync.util.ValueUtils.SafeLog;

class RecycleBinEmptyTask extends BaseTask {

	public RecycleBinEmptyTask(String jobName, Handler handler, String path, Object data) {
		super(jobName, handler, path, data);
		request = new HttpPost(path);
	}
	
	@Override
	protected void onError(JobException cause) {
		// 25 is reported when the JobException's code is 53 or 54.
		handleError(cause, 25);
	}
	
	@Override
	public void execute() throws Exception {
		ApiResponse response = jobManager.postApi((HttpPost) request, jobName, true);
		final int statusCode = response.statusCode;
		if (statusCode == HttpStatus.SC_NOT_FOUND) {
			throw new JobException(10014);
		}
		if (statusCode != HttpStatus.SC_OK) {
			throw new JobException(25);
		}
		
		SafeLog.debug("SafeSync.RunTasks", "  " + response.content);
		
		PostApiResponse ret = JsonParser.parseCodeStatusWithDefaults(response.content);
		// Codes are compared ignoring case: NAME_TAKEN gives 10013, NOT_FOUND gives 10014 (the
		// same as HTTP 404), PERMISSION_DENIED gives 51, and any other error code gives 136 rather
		// than the 25 used for HTTP failures.
		if (ret.getStatus().equalsIgnoreCase("Error")) {
			String errorCode = ret.getCode();
			if (errorCode.equalsIgnoreCase("NAME_TAKEN")) {
				throw new JobException(10013);
			}
			else if (errorCode.equalsIgnoreCase("NOT_FOUND")) {
				throw new JobException(10014);
			}
			else if (errorCode.equalsIgnoreCase("PERMISSION_DENIED")) {
				throw new JobException(51);
			}
			
			SafeLog.debug("SafeSync.RunTasks", "RecyclebinEmtpyTask return error: " + ret);
			throw new JobException(136);
		}
		
		complete(135, null);
	}
}
