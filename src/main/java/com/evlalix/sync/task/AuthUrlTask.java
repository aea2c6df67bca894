/*
 * Produces an authenticated link for a resource by chaining four requests under one job name. The
 * chain is a HEAD on the given link URI, a sign-in POST that yields a cookie, a GET on baseUrl
 * plus the task's url whose JSON body supplies a media data URI, and a HEAD on that URI. Each
 * stage replaces the request field and registers it under jobName, so a cancel or timeout aborts
 * whichever request is current. On success the cookie is appended as an _auth query parameter and
 * reported with code 41.
 */
package com.evlalix.sync.task;

import android.os.Handler;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;

import com.evlalix.sync.api.ApiConstants;
import com.evlalix.sync.api.HumyoApi;
import com.evlalix.sync.api.HumyoApi.ApiResponse;
import com.evlalix.sync.api.JsonParser;
import com.evlalix.sync.util.PrefsStore;
import com.evlalix.sync.util.ValueUtils.SafeLog;

class AuthUrlTask extends BaseTask {

	public AuthUrlTask(String jobName, Handler resultHandler, String clientUrl, String linkUri, Object data) {
		super(jobName, resultHandler, clientUrl, data);
		request = new HttpHead(linkUri);
	}
	
	@Override
	protected void onError(JobException cause) {
		// 10033 is only the fallback: handleError uses the exception's own code unless that code
		// is 53 or 54.
		handleError(cause, 10033);
	}
	
	@Override
	public void execute() throws Exception {
		// First HEAD: 404 maps to 10007, and any other non-200 maps to 10033.
		final int statusCode = jobManager.headFile(null, (HttpHead) request, jobName).getStatusCode();
		if (statusCode == HttpStatus.SC_NOT_FOUND) {
			throw new JobException(10007);
		}
		if (statusCode != HttpStatus.SC_OK) {
			throw new JobException(10033);
		}
		
		// authenticate
		request = (HttpRequestBase) HumyoApi.getInstance().buildAuthPost(ApiConstants.baseUrl + ApiConstants.sessionTokenPath, PrefsStore.getAccount(), 
				PrefsStore.getPassword(), ApiConstants.clientName);
		jobState.updateRequest(jobName, request);
		final String cookie = jobManager.signIn(request, jobName);

		// this.url is the clientUrl given to the constructor, so it must be a path relative to
		// baseUrl.
		final String formatUrl = String.format("%s%s", ApiConstants.baseUrl, this.url);
		SafeLog.debug("SafeSync.RunTasks", "get formatURL: " + formatUrl);
		
		request = new HttpGet(formatUrl);
		jobState.updateRequest(jobName, request);
		
		ApiResponse response = jobManager.postApi((HttpGet) request, jobName, true);
		if (response.statusCode == HttpStatus.SC_NOT_FOUND) {
			throw new JobException(10033);
		}
		if (response.statusCode != HttpStatus.SC_OK) {
			throw new JobException(10033);
		}

		//get link uri from response body
		final String linkUri = JsonParser.getMediaDataUri(response.content);
		if (linkUri == null) {
			throw new JobException(10033);
		}
		
		request = new HttpHead(linkUri);
		jobState.updateRequest(jobName, request);
		
		final int headStatus = jobManager.headFile(null, (HttpHead) request, jobName).getStatusCode();
		// 406 and 415 are tested before the generic non-200 check so they keep their own codes
		// instead of becoming 10033.
		if (headStatus == HttpStatus.SC_NOT_ACCEPTABLE) {
			throw new JobException(10406);
		}
		if (headStatus == HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE) {
			throw new JobException(10415);
		}
		if (headStatus != HttpStatus.SC_OK) {
			throw new JobException(10033);
		}
		
		// The separator keeps any existing query: "a?x=1" becomes "a?x=1&_auth=C", while "a"
		// becomes "a?_auth=C".
		final String authUrl = linkUri.contains("?") ?
				linkUri + "&_auth=" + cookie :
				linkUri + "?_auth=" + cookie;
        complete(41, authUrl);
	}

}
