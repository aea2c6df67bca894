package com.evlalix.sync.task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import com.evlalix.sync.api.HumyoApi;
import com.evlalix.sync.cache.CacheManager;
import com.evlalix.sync.cache.CacheManager.CacheEntry;
import com.evlalix.sync.util.HttpManager;
import com.evlalix.sync.util.ValueUtils.SafeLog;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Works only through its static entry point, using the shared static settings and jobState.
 */
abstract class ThumbnailDownloader extends BaseTask {
	/**
	 * Download thumb into the cache.
	 * 
	 * @param request the request
	 * @param cacheKey the cache key
	 * @param jobName the job name
	 * @return the downloaded file, or null on error
	 */
	public static File downloadThumbnail(HttpGet request, String cacheKey,
			String jobName) {
		FileOutputStream fos = null;
		InputStream is = null;

		File dstFile = null;
		try {
			// Returns the cached file, or null on any failure; the request is always aborted and
			// removed in finally.
			HttpResponse response = HttpManager.executeWithAuth(request, jobName);
			if (response == null) {
				SafeLog.warn("SafeSync.RunTasks", "Download file response is null!!!");
				throw new JobException(7);
			}
			int status = response.getStatusLine().getStatusCode();
			HumyoApi.checkStatusCode(status);
			// Only 200 and 202 are accepted; every other status ends in code 7.
			if ((status != 200) && (status != 202)) {
				throw new JobException(7);
			}

			HttpEntity entity = response.getEntity();
			// HttpEntity reports a negative length when it is unknown, and that value is still
			// passed to reserveSpace.
			long fileLength = entity.getContentLength();
			if (!settings.cacheManager.reserveSpace(fileLength)) {
				SafeLog.warn("SafeSync.RunTasks", "cache has no enough space to download thumb");
				throw new JobException(19);
			}
			// The entry is created with size 0, and the real length is set once the copy finishes.
			CacheEntry storedCache = settings.cacheManager.createEntry(cacheKey,
					0L, CacheManager.typeFile, null);
			if (storedCache == null) {
				SafeLog.warn("SafeSync.RunTasks", "create new cache return null!!");
				throw new JobException(7);
			}
			dstFile = storedCache.getFile();
			if (dstFile == null) {
				SafeLog.warn("SafeSync.RunTasks", "cache return file is null");
				throw new JobException(7);
			}

			fos = null;
			is = null;
			try {
				fos = new FileOutputStream(dstFile);
				is = entity.getContent();
				byte[] buffer = new byte[2048];
				int readed = 0;
				long written = 0;
				int changeState = 0;
				while ((readed = is.read(buffer)) != -1) {
					changeState++;
					// check for cancellation every second block
					if ((changeState % 2) == 0) {
						if (jobState.isCancelled(jobName)) {
							throw new JobException(8);
						}
						changeState = 0;
					}
					fos.write(buffer, 0, readed);
					written += readed;
				}
				storedCache.setContentLength(written);
				// Delay write
				scheduleEtagUpdate(storedCache, cacheKey);
			} catch (Exception e) {
				// The rethrow sends every failure to the outer catch, which returns null instead
				// of a half-written file.
				throw e;
			} finally {
				try {
					if (fos != null)
						fos.close();
				} catch (IOException e) {
				}
				try {
					if (is != null)
						is.close();
				} catch (IOException e) {
				}
			}
		} catch (Exception e) {
			dstFile = null;
			e.printStackTrace();
			SafeLog.error("LOG_TAG", "Download thumbnail error!!");
		} finally {
			jobState.abortRequest(jobName);
			jobState.removeRequest(jobName);
		}
		return dstFile;
	}

	/**
	 * Schedule a task to update the etag.
	 * 
	 * @param entry the entry
	 * @param url the url
	 */
	private static void scheduleEtagUpdate(CacheEntry entry,String url) {
		// The etag and mime type are written 400 ms later on the main handler thread.
		DataManager.mainHandler.postDelayed(new ThumbnailCacheUpdater(entry, url), 400L);
	}

	/**
	 * Update the etag.
	 */
	private static class ThumbnailCacheUpdater implements Runnable {

		/** The cacheEntry. */
		private CacheEntry cacheEntry = null;

		/** The cache key. */
		private String cacheKey = null;

		/**
		 * Instantiates a new thumbnail cache updater.
		 * 
		 * @param entry the entry
		 * @param key the key
		 */
		public ThumbnailCacheUpdater(CacheEntry entry, String key) {
			cacheEntry = entry;
			cacheKey = key;
		}

		/**
		 * Run.
		 */
		@Override
		public void run() {
			// Every thumbnail entry gets the same fixed etag and the JPEG mime type.
			String etag = "ThumbnailEtag";
			cacheEntry.setLastModify(etag);
			cacheEntry.setMimeType("image/jpeg");
			settings.cacheManager.put(cacheKey, cacheEntry);
		}
	}

	/**
	 * Instantiates a new thumbnail downloader.
	 */
	protected ThumbnailDownloader() {
		super(null, null);
	}

	/**
	 * On error.
	 * 
	 * @param e the e
	 */
	protected void onError(JobException e) {
		throw new AbstractMethodError();
	}

}
