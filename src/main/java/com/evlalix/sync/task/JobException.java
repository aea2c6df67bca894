package com.evlalix.sync.task;

/**
 * The Class JobException.
 */
public class JobException extends Exception {

	/** The code. */
	private int code = 0;
	
	/**
	 * This field is separate from Throwable's message, and getMessage() stays null because no
	 * message reaches super.
	 */
	private String message = null;

	/**
	 * Instantiates a new job exception.
	 *
	 * @param c the code
	 */
	public JobException(int c) {
		code = c;
	}
	
	/**
	 * Instantiates a new job exception.
	 *
	 * @param c the code
	 * @param m the message
	 */
	public JobException(int c, String m) {
		code = c;
		message = m;
	}
	
	/**
	 * Gets the code.
	 *
	 * @return the code
	 */
	int getCode() {
		// Package-private, so only tasks in this package read the code.
		return code;
	}
	
	public String getErrorMessage() {
		return message;
	}
}
