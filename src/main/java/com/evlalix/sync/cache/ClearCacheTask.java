package com.evlalix.sync.cache;

import com.evlalix.sync.util.ValueUtils.SafeLog;

import java.io.File;

/**
 * Deletes every file in the cache directory.
 */
final class ClearCacheTask implements Runnable {

    @Override
	public void run() {
		// a try block so a SecurityException won't crash the task
		try {
			// delete each file in the cache dir
			String[] files = CacheManager.cacheDir.list();
			// list() gives null when the directory is missing or unreadable, and then nothing is
			// deleted.
			if (files != null) {
				File file;
				for (int i = 0; i < files.length; i++) {
					// Only direct children are removed. A non-empty subdirectory fails to delete
					// and is only logged.
					file = new File(CacheManager.cacheDir, files[i]);
					// a check to ensure the file is deleted
					if (!file.delete())
						SafeLog.error(CacheManager.CACHEMAN_TAG, file.getPath() + " delete failed.");
				}
			}

		} catch (SecurityException se) {
		}
	}
}
