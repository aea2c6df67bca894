package com.evlalix.sync.task;

import com.evlalix.sync.util.HttpManager;
import com.evlalix.sync.util.ValueUtils.SafeLog;

/**
 * Runs the delegate, waits, and then aborts the url if it is still registered.
 */
final class AbortCheckRunnable implements Runnable {
	final Runnable delegate;
	final int checkMillis;
	final String url;

	AbortCheckRunnable(Runnable checkRun, int checkMill, String resource) {
		delegate = checkRun;
		checkMillis = checkMill;
		url = resource;
	}

	@Override
	public void run() {
		// The delegate runs before the wait, so checkMillis counts from when it returns.
		delegate.run();
		try {
			Thread.sleep(checkMillis);
		} catch (InterruptedException e) {
			;
		}
		// The connection cleanup runs only when removeRequest reports that it removed an entry for
		// the url.
		if (DataManager.netManager.getRequestRegistry().removeRequest(url)) {
			SafeLog.warn(DataManager.TAG, "abort job by remote!");
			HttpManager.httpClient.getConnectionManager().closeExpiredConnections();
		}

	}
}
