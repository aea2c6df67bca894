/*
 * Helpers for shared storage and content URIs. displayName finds a file name for a shared URI, and
 * copyUriToTmp uses that name to keep a readable copy in the app's cache.
 */
package com.evlalix.sync.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * External storage state and temporary copies of shared content.
 */
public class StorageUtil {

	/** The bytes free on the phone's shared storage. */
	public static long getAvailableExternalBytes() {
		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Both factors are long, so the product of block count and block size doesn't overflow on
		// a large volume.
		return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
	}

	/** The name the content's provider gives it, else the last segment of its URI. */
	public static String displayName(Context context, Uri uri) {
		Cursor cursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
		try {
			// Falls through to the URI's last segment when the provider returns no cursor, no row,
			// or a null name.
			if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
				return cursor.getString(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return uri.getLastPathSegment();
	}

	/**
	 * Copies the content into a folder of its own under ".safesync4tmp", where the copy stays.
	 * Returns the copy's path, or null if the copy failed.
	 */
	public static String copyUriToTmp(Context context, String displayName, Uri uri) {
		// One folder per URI, named by its hash in hex, keeps two shared files with the same name
		// apart. Copying the same URI again overwrites the earlier copy.
		File dir = new File(context.getCacheDir(), ".safesync4tmp/" + Integer.toHexString(uri.hashCode()));
		dir.mkdirs();
		// Only the name's last segment is kept, so a name containing slashes still lands directly
		// in that folder.
		File file = new File(dir, new File(displayName).getName());
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
			return file.getPath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
