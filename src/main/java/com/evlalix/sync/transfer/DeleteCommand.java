/*
 * Deletes a server resource by POSTing to its URL with a Delete action parameter. A missing
 * response body becomes an IOException, so Command's retry logic handles it.
 */
package com.evlalix.sync.transfer;

import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

/**
 * Command for delete some file on the server.
 */

public class DeleteCommand extends Command {

	private static final String TAG = "d";
	private final String url;

	public DeleteCommand(ServerAccount account, CommandCallback callback, String url) {
		super(account, callback);
		this.url = url;
	}

	@Override
	protected void doWork() throws Exception {
		// The action is appended with '?', so the url is expected to carry no query of its own.
		String path = url+"?action=Delete";
		request = new HttpPost(path);
		HttpResponse response = HttpHelper.execute(account.getHttpClient(),
				request);
		String responsestr = HttpHelper.readResponse(response);
		if (response.getEntity() != null)
			response.getEntity().consumeContent();
		if (responsestr == null) {
			throw new IOException("Response's entity is null.");
		} else {
			Log.d(TAG, responsestr);
		}
	}
}
