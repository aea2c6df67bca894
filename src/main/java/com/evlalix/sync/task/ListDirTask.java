/*
 * Fetches one folder listing page with a GET that carries the current locale, and turns HTTP and
 * API errors into JobException codes. It hands the parsed HumyoFile to the caller, then stores the
 * raw body and the parsed object in the two caches under the same key and page.
 */
package com.evlalix.sync.task;

import android.os.Handler;

import com.evlalix.sync.api.HumyoApi.ApiResponse;
import com.evlalix.sync.api.HumyoFile;
import com.evlalix.sync.api.JsonParser;
import com.evlalix.sync.api.JsonParser.PostApiResponse;
import com.evlalix.sync.cache.CacheManager;
import com.evlalix.sync.cache.CacheManager.CacheEntry;
import com.evlalix.sync.util.LocaleMapper;
import com.evlalix.sync.util.ValueUtils;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;

class ListDirTask extends BaseTask {

	public ListDirTask(String jobName, Handler handler, String url,
			Object extra) {
		super(jobName, handler, url, extra);
		request = new HttpGet(url);
		request.addHeader("Accept-Language", LocaleMapper.currentLocale());
	}

	@Override
	protected void onError(JobException exception) {
		handleError(exception, 4);
	}

	@Override
	public void execute() throws Exception {
		ApiResponse response = jobManager.postApi((HttpGet) request, jobName, true);
		int code = response.statusCode;
		// An HTTP 404 and any other non-200 status get different codes; only a 200 goes on to be
		// parsed.
		if (code == 404)
			throw new JobException(10031);
		if (code != 200)
			throw new JobException(4);
		PostApiResponse res = JsonParser
				.parseCodeStatusWithDefaults(response.content);
		// Only PERMISSION_DENIED is turned into an error here; an Error status with any other code
		// falls through, and the body is still parsed as a listing.
		if (res.getStatus().equalsIgnoreCase("Error")) {
			if (res.getCode().equalsIgnoreCase("PERMISSION_DENIED"))
				throw new JobException(40);
		}
		String body = response.content;

		HumyoFile remote = JsonParser.parseFolderListing(body);

		// pass remote file to ui controller
		ValueUtils.SafeLog.debug("SafeSync.RunTasks", "list dir success");
		// The listing reaches the caller before anything is written to the cache.
		complete(3, remote);

		// save to cache
		String cacheKey = remote.getCacheKey();
		// The page value is the second part of the cache key. put and saveFolder must use
		// the same pair.
		int totalPages = remote.getPage();
		CacheEntry e = settings.cacheManager.createEntry(cacheKey, totalPages,
				CacheManager.typeInMemory, body);
		ValueUtils.SafeLog.debug("SafeSync.RunTasks", "save dir to cache:"
				+ cacheKey + " @ " + totalPages);

		// createEntry may return null; then neither the CacheManager nor the settings cache
		// receives this page.
		if (e != null) {
			settings.cacheManager.put(cacheKey, totalPages, e);
			settings.putInCache(cacheKey, totalPages, remote);
		}
	}

}
