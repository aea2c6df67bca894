/*
 * Fetches a new session token by sending the account's login name, password and realm to the base
 * URL plus the session token path. It stores the "sessiontoken" field of the JSON reply in the
 * account. A null body or unparsable JSON becomes an IOException, so Command's handleFailure
 * either retries or fails it. Command excludes this class from the 401 refresh path, so a failing
 * session request never starts another one.
 */
package com.evlalix.sync.transfer;

import android.os.Build;
import android.util.Log;

import com.evlalix.sync.api.ApiConstants;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command for getting session token from remote server.
 */

public class SessionCommand extends Command {

	private static final String TAG = "k";
	private String sessionUrl;

	public SessionCommand(ServerAccount account, CommandCallback callback) {
		super(account, callback);
		this.sessionUrl = account.baseUrl + ApiConstants.sessionTokenPath;
	}

	public void doWork() throws Exception {
		if (sessionUrl != null) {
			// Alternating keys and values passed to HttpHelper.createRequest.
			final String[] params = { "service",
					ApiConstants.clientName, "loginName",
					account.loginName, ApiConstants.passwordPara,
					account.password, "realm", account.realm };

			request = HttpHelper.createRequest(sessionUrl, params);
			request.addHeader("User-Agent", "SafeSync Android/"
					+ Build.VERSION.RELEASE);
			Log.d(TAG, "Session command run");
			HttpResponse response = HttpHelper.execute(account.getHttpClient(),
					request);
			String responsestr = HttpHelper.readResponse(response);
			response.getEntity().consumeContent();

			if (responsestr == null) {
				throw new IOException("Response's entity is null.");
			} else {
				// Convert response string into Json object and parse content.
				try {
					// the reply holds the session token, which is kept out of the log
					Log.d(TAG, "Session token received");
					JSONObject tokenjson = new JSONObject(responsestr);
					// getString throws JSONException if the key is missing, which is converted
					// below into an IOException.
					account.sessionToken = tokenjson.getString("sessiontoken");
				} catch (JSONException e) {
					throw new IOException("Parse JSON error.");
				}
			}
		}
	}
}
