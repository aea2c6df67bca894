/*
 * Removes a share in two steps: a HEAD on linkUri confirms the item exists, then a POST to the
 * task's url returns a JSON status/code body that is mapped to error codes. The POST replaces the
 * HEAD as the request registered for jobName. Success reports code 34 with no result object, and
 * JobExceptions fall back to 35.
 */
package com.evlalix.sync.task;

import android.os.Handler;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;

import com.evlalix.sync.api.HumyoApi.ApiResponse;
import com.evlalix.sync.api.JsonParser;
import com.evlalix.sync.api.JsonParser.PostApiResponse;
import com.evlalix.sync.util.ValueUtils.SafeLog;

class UnshareTask extends BaseTask {
	private boolean isFolder = false;

	public UnshareTask(String jobName, Handler resultListener, String serviceUri, String linkUri, boolean isFolder, Object data) {
		super(jobName, resultListener, serviceUri, data);
		request = new HttpHead(linkUri);
		this.isFolder = isFolder;
	}
	
	@Override
	protected void onError(JobException cause) {
		handleError(cause, 35);
	}

	@Override
	public void execute() throws Exception {
		final int statusCode = jobManager.headFile(null, (HttpHead) request, jobName).getStatusCode();
		if (statusCode == HttpStatus.SC_NOT_FOUND) {
			// isFolder picks the 404 code: 10027 for a folder, 10026 otherwise.
			if (isFolder) {
				throw new JobException(10027);
			}
			else {
				throw new JobException(10026);
			}
		}
		if (statusCode != HttpStatus.SC_OK) {
			throw new JobException(35);
		}

		// url is the serviceUri from the constructor, used directly as the POST target with no
		// baseUrl prefix.
		request = new HttpPost(url);
		jobState.updateRequest(jobName, request);
		
		// A 404 here gives 39, the same code as an ENTITY_NOT_FOUND body, so the handler sees both
		// cases alike.
		ApiResponse response = jobManager.postApi((HttpPost) request, jobName, true);
		if (response.statusCode == HttpStatus.SC_NOT_FOUND) {
			throw new JobException(39);
		}
		if (response.statusCode != HttpStatus.SC_OK) {
			throw new JobException(35);
		}
		
		PostApiResponse ret = JsonParser.parseCodeStatusWithDefaults(response.content);
		// PERMISSION_DENIED gives 51, ENTITY_NOT_FOUND gives 39, and any other error code is
		// logged and gives 35.
		if (ret.getStatus().equalsIgnoreCase("Error")) {
			String errorCode = ret.getCode();
			if (errorCode.equalsIgnoreCase("PERMISSION_DENIED")) {
				throw new JobException(51);
			}
			else if (errorCode.equalsIgnoreCase("ENTITY_NOT_FOUND")) {
				throw new JobException(39);
			}
			SafeLog.debug("SafeSync.RunTasks", "unshare return error: " + ret);
			
			throw new JobException(35);
		}
		
		complete(34, null);
	}

}
