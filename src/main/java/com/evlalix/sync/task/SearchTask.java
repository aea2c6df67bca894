/*
 * GETs a folder listing for a search and parses it into a HumyoFile. The parsed file's path is
 * tagged with the query, reported with code 137 and then cached under its cache key and page. A
 * 404 gives 10031, and any other non-200 gives 132.
 */
package com.evlalix.sync.task;

import android.os.Handler;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;

import com.evlalix.sync.api.HumyoApi.ApiResponse;
import com.evlalix.sync.api.HumyoFile;
import com.evlalix.sync.api.JsonParser;
import com.evlalix.sync.util.LocaleMapper;
import com.evlalix.sync.util.ValueUtils.SafeLog;

class SearchTask extends BaseTask {

	/**
	 * Appended to the result path as given, with no encoding.
	 */
	String query;
	
	public SearchTask(String jobName, Handler handler, String path,
			Object data, String query) {
		super(jobName, handler, path, data);
		this.query = query;
		request = new HttpGet(path);
		request.addHeader("Accept-Language", LocaleMapper.currentLocale());
	}
	
	@Override
	protected void onError(JobException cause) {
		handleError(cause, 132);
	}

	@Override
	public void execute() throws Exception {
		ApiResponse response = jobManager.postApi((HttpGet) request, jobName, true);
		final int statusCode = response.statusCode;
    	SafeLog.debug("SafeSync.RunTasks", "SearchTask =" + statusCode);

		if (statusCode == HttpStatus.SC_NOT_FOUND) {
			throw new JobException(10031);
		}
		if (statusCode != HttpStatus.SC_OK) {
			throw new JobException(132);
		}
		
		final String json = response.content;
		HumyoFile file = JsonParser.parseFolderListing(json);
		
		SafeLog.debug("SafeSync.RunTasks", "Search file success");
		// For example, path "/docs" with query "x" becomes "/docs?q=x". This runs before complete
		// and the cache write, so both see the tagged path.
		file.setPath(file.getPath() + "?q=" + query);
		complete(137, file);
		settings.putInCache(file.getCacheKey(), file.getPage(), file);
	}
}
