package com.evlalix.sync.task;

import android.os.Handler;

import com.evlalix.sync.api.JsonParser;
import com.evlalix.sync.api.HumyoApi;
import com.evlalix.sync.util.PrefsStore;
import com.evlalix.sync.util.ValueUtils.SafeLog;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;

/**
 * The Class GetUserInfoTask.
 */
class GetUserInfoTask extends BaseTask {

	/**
	 * Instantiates a new gets the user info task.
	 * 
	 * @param jobName the job name
	 * @param handler the handler
	 * @param url the url
	 * @param extra the extra
	 */
	public GetUserInfoTask(String jobName, Handler handler, String url,
			Object extra) {
		super(jobName, handler, url, extra);
		checkHandler = false;
		request = new HttpGet(url);
	}

	/**
	 * On error.
	 * 
	 * @param e the e
	 */
	@Override
	protected void onError(JobException e) {
		handleError(e, 69);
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

		// A 404 maps to 10018, the same code GetServerVersionTask uses; other failures map to 69.
		if (httpCode == 404) {
			throw new JobException(10018);
		} else if (httpCode != 200) {
			throw new JobException(69);
		}

		JsonParser.UserInfo userInfo = JsonParser.parseUserInfo(apiResponse.content);

		// All four preferences are saved before completion, so a listener for event 68 sees them.
		PrefsStore.setHostUrl(userInfo.getHttpHost());
		PrefsStore.setHomeName(userInfo.getUri());
		PrefsStore.setSpaceUsage(userInfo.getSpaceUsage());
		PrefsStore.setSpaceQuota(userInfo.getSpaceQuota());
		SafeLog.debug("SafeSync.RunTasks", "get user infomation success");
		complete(68, userInfo.getHttpHost().replace(
				"https://", ""));
	}
}
