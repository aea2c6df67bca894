/*
 * Creates a share link in three requests. A HEAD on linkUri confirms the resource exists, a POST
 * to baseUrl plus url with action=Create&entity=link creates the link, and a GET of the returned
 * link entity asks only for the shareLinkUri column. Every response goes through checkStatus, and
 * each new request is registered under jobName so cancellation aborts the current one. The POST is
 * retried once on a protocol, SSL or socket-timeout failure, and the final shareLinkUri is
 * reported with code 32.
 */
package com.evlalix.sync.task;

import android.net.Uri;
import android.os.Handler;

import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

import com.evlalix.sync.api.ApiConstants;
import com.evlalix.sync.api.HumyoApi.ApiResponse;
import com.evlalix.sync.api.JsonParser;
import com.evlalix.sync.api.JsonParser.ShareUriResponse;
import com.evlalix.sync.util.ValueUtils.SafeLog;

class ShareLinkTask extends BaseTask {

	/**
	 * The constructor overwrites these defaults. A null password or expires omits that parameter,
	 * while an empty string still adds it with no value.
	 */
	private String password = "";
	private String expires = "";
	private boolean isFolder = false;
	
	public ShareLinkTask(String jobName, Handler resultListener, String serviceUri, String linkUri, String password, String expires, boolean isFolder, Object data) {
		super(jobName, resultListener, serviceUri, data);
		this.password = password;
		this.expires = expires;
		request = new HttpHead(linkUri);
		this.isFolder = isFolder;
	}

	private void checkStatus(int statusCode) throws JobException {
		// Applied to all three responses. 404 gives 10025 for a folder, else 10024.
		// Any other non-200 gives 33.
		if (statusCode == HttpStatus.SC_NOT_FOUND) {
			if (isFolder) {
				throw new JobException(10025);
			}
			else {
				throw new JobException(10024);
			}
		}
		if (statusCode != HttpStatus.SC_OK) {
			throw new JobException(33);
		}
	}
	
	@Override
	protected void onError(JobException cause) {
		handleError(cause, 33);
	}

	@Override
	public void execute() throws Exception {
		String msg;
		final String TAG = "SafeSync.RunTasks"; 
		checkStatus(jobManager.headFile(null, (HttpHead) request, jobName).getStatusCode());
		
		// msg is the log text for the SSL and timeout retries; the protocol-error branch replaces
		// it, and it later holds the finished link.
		msg = "SSLException! Try to get the sharable link again manually.";
		StringBuilder uri = new StringBuilder(100);
		uri.append(String.format(ApiConstants.baseUrl + "%s?action=Create&entity=link", url));
		if (password != null) {
			// Uri.encode escapes the password, but expires is appended exactly as given.
			uri.append(String.format("&password=%s", Uri.encode(password)));
		}
		if (expires != null) {
			uri.append(String.format("&expires=%s", expires));
		}
		SafeLog.debug(TAG, "Get sharable link: " + uri.toString());
		
		request = new HttpPost(uri.toString());
		jobState.updateRequest(jobName, request);
		
		ApiResponse response;
		// Only one retry is made, with the same request object; an exception from the retry call
		// is not caught here and reaches run().
		try {
			response = jobManager.postApi((HttpPost) request, jobName, true);
		}
		catch (ClientProtocolException e) {
			e.printStackTrace();
			msg = "ClientProtocolException! Try to get the sharable link again manually.";
			SafeLog.debug(TAG, msg);
			response = jobManager.postApi((HttpPost) request, jobName, true);
		}
		catch (SSLException e) {
			e.printStackTrace();
			SafeLog.debug(TAG, msg);
			response = jobManager.postApi((HttpPost) request, jobName, true);
		}
		catch (SocketTimeoutException e) {
			e.printStackTrace();
			SafeLog.debug(TAG, msg);
			response = jobManager.postApi((HttpPost) request, jobName, true);
		}
		
		checkStatus(response.statusCode);
		//get the link uri of the resource
		ShareUriResponse ret = JsonParser.parseShareUriResponse(response.content);
		// VERIFICATION_REQUIRED gives 37, PERMISSION_DENIED gives 51, and any other error code
		// gives 33.
		if (ret.getStatus().equalsIgnoreCase("Error")) {
			String errorCode = ret.getCode();
			SafeLog.info(TAG, "share link error code: " + errorCode);
			if (errorCode.equalsIgnoreCase("VERIFICATION_REQUIRED")) {
				throw new JobException(37);
			}
			else if (errorCode.equalsIgnoreCase("PERMISSION_DENIED")) {
				throw new JobException(51);
			}
			throw new JobException(33);
		}
		String linkUri = ret.getShareLink();
		if (linkUri == null) {
			throw new JobException(33);
		}
		
		// Every "/api/v1" is removed and the prefix is re-added after baseUrl, e.g.
		// "/api/v1/links/7" becomes baseUrl + "/api/v1/links/7?columns=shareLinkUri".
		linkUri = linkUri.replace("/api/v1", "");
		//get the sharable link of the resource
		request = new HttpGet(String.format("%s/api/v1%s?columns=shareLinkUri", 
												  ApiConstants.baseUrl, linkUri));
		jobState.updateRequest(jobName, request);
		response = jobManager.postApi((HttpGet) request, jobName, true);
		checkStatus(response.statusCode);
		
		// JSONObject.getString throws JSONException when the key is absent, which run() reports as
		// 18.
		JSONObject jObj = new JSONObject(response.content);
		linkUri = jObj.getString("shareLinkUri");
		if (linkUri == null) {
			throw new JobException(33);
		}
		msg = linkUri;
		complete(32, msg);
	}
	
}
