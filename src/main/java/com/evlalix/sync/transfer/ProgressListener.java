/*
 * Callback for transfer progress; implementations also choose the minimum milliseconds between two
 * consecutive onProgress calls.
 */
package com.evlalix.sync.transfer;

public interface ProgressListener {
	/**
	 * Called to inform the client about how much data has been transferred so
	 * far, and what percentage of the total this represents.
	 */
	public void onProgress(long totalTransferredBytes, int percentage);
	
	/**
	 * Report interval time between two continuous progress callback in mili-seconds
	 *
	 */
	public long getIntervalMillis(); 
}
