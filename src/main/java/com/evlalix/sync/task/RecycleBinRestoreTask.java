/*
 * Sends the restore POST through jobManager.postApi and turns every failure into a JobException
 * whose code tells why, so onError is the single exit for errors. The HTTP status is checked
 * before the body is parsed. The parsed status and code then pick 10013, 10014, 51 or the general
 * 136.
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

/**
 * Restores from the recycle bin with a POST to path. It reports 134 only for HTTP 200 with a body
 * status other than "Error".
 */
class RecycleBinRestoreTask extends BaseTask {

	public RecycleBinRestoreTask(String jobName, Handler handler, String path, Object data) {
		super(jobName, handler, path, data);
		request = new HttpPost(path);
	}
	
	@Override
	protected void onError(JobException cause) {
		handleError(cause, 136);
	}
	
	@Override
	public void execute() throws Exception {
		// The reply carries the HTTP status in statusCode and the body text in content, and both
		// are read below.
		ApiResponse response = jobManager.postApi((HttpPost) request, jobName, true);
		final int statusCode = response.statusCode;
		// A 404 reply and a NOT_FOUND body code both map to 10014.
		if (statusCode == HttpStatus.SC_NOT_FOUND) {
			throw new JobException(10014);
		}
		if (statusCode != HttpStatus.SC_OK) {
			throw new JobException(136);
		}
		
		final String json = response.content;
		SafeLog.debug("SafeSync.RunTasks", "  " + json);
		
		// getStatus and getCode are called on the result without null checks, so
		// parseCodeStatusWithDefaults must return non-null values.
		PostApiResponse ret = JsonParser.parseCodeStatusWithDefaults(json);
		// Status and code are compared ignoring case. Codes other than the three listed fall
		// through to 136.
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
			
			SafeLog.debug("SafeSync.RunTasks", "RecyclebinDeleteTask return error: " + ret);
			throw new JobException(136);
		}
		
		// Reached for any status other than "Error", ignoring case, so a missing or unknown status
		// in a 200 reply counts as success.
		complete(134, null);
	}
}
