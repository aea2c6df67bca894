/*
 * Carries the HTTP status and a few response header values for a file fetch; each field keeps its
 * default (0, null or -1) until it is set.
 */
package com.evlalix.sync.api;

import com.evlalix.sync.util.ValueUtils;

public class FileHeaders {

	private long fileLength = 0;
	private String etag = null;
	private String lastModified = null;
	private int statusCode = -1;

	public long getFileLength() {
		return fileLength;
	}
	
	public void setStatusCode(int v){
		statusCode = v;
	}

	/**
	 * Unparseable or null input is logged and leaves fileLength unchanged, so it stays 0 unless an
	 * earlier call succeeded.
	 */
	public void setFileLength(String s) {
		try {
			fileLength = Long.parseLong(s);
		} catch (NumberFormatException e) {

			ValueUtils.SafeLog.warn("SafeSync.FileHeaders", "getFileOnLine: fileLength error:FileLength="
					+ s);

		}
	}

	public String getEtag() {
		return etag;
	}

	public void setEtag(String s) {
		etag = s;
	}

	public String getLastModified() {
		return lastModified;
	}

	public void setLastModified(String s) {
		lastModified = s;
	}
	
	public int getStatusCode(){
		return statusCode;
	}
}
