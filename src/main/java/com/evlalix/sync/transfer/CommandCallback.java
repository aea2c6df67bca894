/*
 * Receives the outcome of a Command when the caller invokes its notify methods.
 */
package com.evlalix.sync.transfer;

public interface CommandCallback {
	/**
	 * Notify success.
	 */

	public void onSuccess();

	/**
	 * Notify failure.
	 */

	public void onFailure(String errorMsg);
}
