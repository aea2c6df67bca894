/*
 * Wraps a byte range of a file as an HTTP entity whose stream is a ProgressInputStream over that
 * range, given the api, handler and request id for its reports.
 */
package com.evlalix.sync.util;

import android.os.Handler;

import com.evlalix.sync.api.HumyoApi;

import org.apache.http.entity.InputStreamEntity;

import java.io.File;

/**
 * Upload body of bytes from..to of a file, reporting progress through ProgressInputStream.
 */
public class ProgressFileBody extends InputStreamEntity {

	public ProgressFileBody(File file, String contentType, HumyoApi api, Handler handler, long from, long to, String requestId) {
		// from and to are both inclusive, so the declared length is to - from + 1: from 0 to 99
		// sends 100 bytes.
		super(new ProgressInputStream(file, api, handler, requestId, from, to), to - from + 1);
		setContentType(contentType);
	}
}
