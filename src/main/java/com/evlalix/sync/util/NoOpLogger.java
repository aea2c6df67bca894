/*
 * Accepts log calls and discards them, since log has an empty body.
 */
package com.evlalix.sync.util;

public class NoOpLogger {
	public static void log(String tag, String message) {

	}
}
