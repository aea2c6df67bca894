/*
 * Static helpers for the commands' HTTP calls: they build a form POST, optionally set timeouts on
 * a single request, send it through a client the caller supplies, and read the body as text. The
 * status check lives only in execute, so executeWithTimeouts also throws for status 300 and above.
 */
package com.evlalix.sync.transfer;

import com.evlalix.sync.api.HumyoApi;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * HTTP calls of the commands. A status of 300 or more throws HttpException with the status code as
 * its message, which Command.handleFailure reads.
 */
final class HttpHelper {

	/**
	 * A form POST of the name, value pairs.
	 */
	static HttpUriRequest createRequest(String url, String[] nameValuePairs) {
		return HumyoApi.getInstance().buildPost(url, nameValuePairs);
	}

	static HttpResponse execute(HttpClient client, HttpUriRequest request) throws IOException, HttpException {
		HttpResponse response = client.execute(request);
		int code = response.getStatusLine().getStatusCode();
		// Redirects fail as well: 302 throws HttpException("302") just as 404 or 500 does, while
		// 200 to 299 pass.
		if (code >= 300) {
			throw new HttpException(Integer.toString(code));
		}
		return response;
	}

	/**
	 * A timeout of -1 keeps the client's own.
	 */
	static HttpResponse executeWithTimeouts(HttpClient client, HttpUriRequest request, int connectMs, int readMs)
			throws IOException, HttpException {
		// The timeouts go into the request's own params, so they apply to this request and leave
		// the client's settings unchanged.
		HttpParams params = request.getParams();
		if (connectMs != -1)
			HttpConnectionParams.setConnectionTimeout(params, connectMs);
		if (readMs != -1)
			HttpConnectionParams.setSoTimeout(params, readMs);
		return execute(client, request);
	}

	/**
	 * The body as text, or null when the response has no entity.
	 */
	static String readResponse(HttpResponse response) throws IOException {
		HttpEntity entity = response.getEntity();
		// EntityUtils reads the whole body into memory. UTF-8 is used only when the entity
		// declares no charset of its own.
		return entity == null ? null : EntityUtils.toString(entity, "UTF-8");
	}
}
