/*
 * GETs a folder listing from path with Accept-Language set to the current locale, parses it into a
 * HumyoFile, reports it with code 31 and then caches it under its cache key and page. A 404 gives
 * 10031, and any other non-200 gives 136.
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

class RecycleBinFetchTask extends BaseTask {

	public RecycleBinFetchTask(String jobName, Handler handler, String path, Object data) {
		super(jobName, handler, path, data);
		request = new HttpGet(path);
		// The locale header is set once here, before execute sends the request.
		request.addHeader("Accept-Language", LocaleMapper.currentLocale());
	}
	
	@Override
	protected void onError(JobException cause) {
		handleError(cause, 136);
	}
	
	@Override
	public void execute() throws Exception {
		ApiResponse response = jobManager.postApi((HttpGet) request, jobName, true);
		final int statusCode = response.statusCode;
		SafeLog.debug("SafeSync.RunTasks", "RecyclebinTask =" + statusCode);

		if (statusCode == HttpStatus.SC_NOT_FOUND) {
			throw new JobException(10031);
		}
		if (statusCode != HttpStatus.SC_OK) {
			throw new JobException(136);
		}
		
		final String json = response.content;
		HumyoFile file = JsonParser.parseFolderListing(json);
		
		SafeLog.debug("SafeSync.RunTasks", "Recyclebin file success");
		// complete runs before the cache write, so the handler may get the listing before it is
		// cached. The cache write also happens when complete skips a cancelled job.
		complete(31, file);
		settings.putInCache(file.getCacheKey(), file.getPage(), file);
	}
}
