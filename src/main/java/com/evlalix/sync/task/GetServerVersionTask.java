/*
 * Queries the server version with a GET, parses the body as a folder listing and records in
 * PrefsStore whether the server reports a positive version. execute ends without calling complete,
 * so success sends no completion event from this method. A 404 fails with 10018 and any other
 * non-200 status with 67, while onError passes 4 to handleError.
 */
package com.evlalix.sync.task;

import android.os.Handler;

import com.evlalix.sync.api.JsonParser;
import com.evlalix.sync.api.HumyoFile;
import com.evlalix.sync.api.HumyoApi;
import com.evlalix.sync.util.PrefsStore;
import com.evlalix.sync.util.ValueUtils.SafeLog;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;

class GetServerVersionTask extends BaseTask {

	@Override
	protected void onError(JobException e) {
		handleError(e, 4);
	}

	public GetServerVersionTask(String jobName, Handler handler, String url,
			Object extra) {
		super(jobName, handler, url, extra);
		request = new HttpGet(url);
	}

	@Override
	public void execute() throws Exception {
		HumyoApi.ApiResponse apiResponse = jobManager.postApi(
				(HttpGet) request, jobName, true);
		int httpCode = apiResponse.statusCode;
		if (httpCode == 404) {
			throw new JobException(10018);
		} else if (httpCode != 200) {
			throw new JobException(67);
		}
		HumyoFile remoteDateSet = JsonParser
				.parseFolderListing(apiResponse.content);
		// A version above 0 turns the server-support flag on; 0 or below turns it off.
		if ((remoteDateSet.getVersion() > 0)) {
			PrefsStore.setSevSupport(true);
		} else {
			PrefsStore.setSevSupport(false);
		}
		SafeLog.debug("SafeSync.RunTasks", "getServerVesion= " + remoteDateSet.getVersion());
	}
}
