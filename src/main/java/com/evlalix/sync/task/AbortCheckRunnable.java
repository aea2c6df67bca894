/*
 * Runs a delegate, waits a fixed delay, then asks the shared request registry to abort the url's
 * request, and closes expired pooled HTTP connections when that abort succeeds.
 */
package com.evlalix.sync.task;

import com.evlalix.sync.util.HttpManager;
import com.evlalix.sync.util.ValueUtils.SafeLog;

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
		delegate.run();
		try {
			Thread.sleep(checkMillis);
		} catch (InterruptedException e) {
			// An interruption only cuts the wait short; the abort check still runs afterwards.
			;
		}
		// The connection cleanup runs only when abortRequest reports that it aborted the url's
		// request.
		if (DataManager.netManager.getRequestRegistry().abortRequest(url)) {
			SafeLog.warn(DataManager.TAG, "abort job by remote!");
			HttpManager.client.getConnectionManager().closeExpiredConnections();
		}

	}
}
