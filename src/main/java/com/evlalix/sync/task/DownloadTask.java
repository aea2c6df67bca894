/*
 * Downloads a remote file into the local cache, sending a HEAD first to decide whether the cached
 * copy can be reused. execute starts a repeating timeout task and sends the HEAD with the cached
 * tag. On a usable 304 it completes at once with the cached path. Otherwise it checks the status,
 * the epoch date and the cache space, creates a new cache entry and swaps the request for a GET
 * that streams into it. Success reaches the handler via complete with event 6, and onError remaps
 * some codes before finish.
 */
package com.evlalix.sync.task;

import android.os.Handler;

import com.evlalix.sync.api.FileHeaders;
import com.evlalix.sync.api.FileUtils;
import com.evlalix.sync.cache.CacheManager;
import com.evlalix.sync.cache.CacheManager.CacheEntry;
import com.evlalix.sync.util.PrefsStore;
import com.evlalix.sync.util.ValueUtils.SafeLog;

import java.io.File;
import java.util.Timer;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;

/**
 * The Class DownloadTask.
 */
class DownloadTask extends BaseTask {

	/** The timer. */
	Timer timer = new Timer(true);

	/** The resume enabled. */
	private boolean resumeEnabled = false;

	/**
	 * Instantiates a new download task.
	 * 
	 * @param jobName the job name
	 * @param handler the handler
	 * @param url the url
	 * @param resume the resume
	 * @param extra the extra
	 */
	public DownloadTask(String jobName, Handler handler, String url,
			boolean resume, Object extra) {
		super(jobName, handler, url, extra);
		// Starts as a HEAD; execute replaces it with a GET only after the HEAD checks pass.
		request = new HttpHead(url);
		this.resumeEnabled = resume;
	}

	/**
	 * On cleanup.
	 */
	@Override
	protected void onCleanup() {
		// Only a cancelled job sends event 8 during cleanup.
		if (jobState.isCancelled(jobName)) {
			SafeLog.debug("SafeSync.RunTasks", "Cancel download job!");
			notifyHandler(8);
		}
	}

	/**
	 * On error.
	 * 
	 * @param e the e
	 */
	@Override
	protected void onError(JobException e) {
		int code = e.getCode();
		// Code 52 becomes 8 and 53 becomes 7; any other code, such as 19 for lack of space, is
		// finished unchanged.
		if (code == 52) {
			code = 8;
		} else if (code == 53) {
			code = 7;
		}
		finish(code);
	}

	/**
	 * Execute.
	 */
	@Override
	public void execute() throws Exception {

		JobTimeoutTask timeoutTask = new JobTimeoutTask(timer, jobName,
				jobManager.getRequestRegistry());
		jobManager.getRequestRegistry().setRunning(jobName, true);
		// The first timeout check runs after 4000 ms, then every 24000 ms; the timer thread is a
		// daemon.
		timer.schedule(timeoutTask, 4000L, 24000L);
		CacheEntry cacheFile = settings.cacheManager.getCacheFile(url,
				CacheManager.typeFile);
		// The cached ETag makes the HEAD conditional; with no cache entry it is
		// null.
		String oldEtag = cacheFile != null ? cacheFile.getLastModify() : null;

		DataManager.CachedFile downloadFile = new DataManager.CachedFile();
		downloadFile.setMimeType(FileUtils.getMimeType(url));
		downloadFile.setKeepOnDisk(true);
		downloadFile.setReadOnly(false);

		CacheEntry storedCache = null;
		File dstFile = null;
		long fileLength = 0;
		FileHeaders result = jobManager.headFile(oldEtag,
				(HttpHead) request, jobName);
		int status = result.getStatusCode();
		boolean cacheEnable = PrefsStore.isCacheModeOpened();
		// Reuse needs all three: a 304, an existing cache entry and cache mode on; a 304 missing
		// any of them falls through to a full download.
		if ((status == 304) && (cacheFile != null) && cacheEnable) {

			dstFile = cacheFile.getFile();
			if (dstFile != null && dstFile.exists()) {
				downloadFile.setPath(dstFile.getAbsolutePath());
				// The resume flag only makes a reused cached file read-only; fresh downloads stay
				// writable.
				if (this.resumeEnabled) {
					downloadFile.setReadOnly(true);
				} else {
					downloadFile.setReadOnly(false);
				}
				complete(6, downloadFile);
				return;
			} else {
				SafeLog.warn("SafeSync.RunTasks", "Not modified but file doesn't exist now!");
			}
		} else if (404 == status) {
			// file doesn't exist now
			throw new JobException(10007);
		} else if ((status != 200) && (status != 304)) {
			SafeLog.warn("SafeSync.RunTasks", "ErrorCode in download file!");
			throw new JobException(7);
		}
		if (DataManager.isEpochDate(result)) {
			throw new JobException(10009);
		}
		// The old entry is removed before the space checks, so a failure from here on leaves no
		// cached copy of the url.
		settings.cacheManager.remove(url, CacheManager.typeFile);

		fileLength = result.getFileLength();
		settings.isSmallEnough(fileLength);
		if (!settings.cacheManager.hasSpaceFor(fileLength)) {
			SafeLog.warn("SafeSync.RunTasks", "cache has no enough space to download file");
			throw new JobException(19);
		}
		storedCache = settings.cacheManager.createEntry(url,
				CacheManager.typeFile, null);
		if (storedCache == null) {
			SafeLog.warn("SafeSync.RunTasks", "create new cache return null!!");
			throw new JobException(7);
		}
		dstFile = storedCache.getFile();
		if (dstFile == null) {
			SafeLog.warn("SafeSync.RunTasks", "cache return file is null");
			throw new JobException(7);
		}

		request = new HttpGet(url);
		jobState.updateRequest(jobName, request);
		jobManager.downloadFile((HttpGet) request, dstFile, handler, jobName);

		downloadFile.setPath(dstFile.getAbsolutePath());
		// Cache metadata comes from the HEAD response and is stored only after downloadFile
		// returns, so a failed transfer leaves the new entry unsaved.
		storedCache.setLastModify(result.getEtag());
		storedCache.setContentLength(result.getFileLength());
		storedCache.setMimeType(downloadFile.getMimeType());
		SafeLog.debug("SafeSync.RunTasks", "Online download locaPath: "
				+ downloadFile.getPath() + " " + downloadFile.getMimeType() + " ");
		settings.cacheManager.put(url, storedCache);
		complete(6, downloadFile);

	}

}
