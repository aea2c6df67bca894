/*
 * Static string helpers for remote paths, page query parameters, file extensions, MIME lookup and
 * HTML entity decoding of names.
 */
package com.evlalix.sync.api;

import android.webkit.MimeTypeMap;

public class FileUtils {

	/**
	 * Appends name directly to the parent path, so that path must already end in "/": parent "/a/"
	 * with "b" gives "/a/b/".
	 */
	public static String buildChildPath(HumyoFile h, String name) {
		String path = h.getPath() + name;
		if (!path.endsWith("/"))
			path = path + "/";
		return path;
	}

	/**
	 * Returns the extension with its dot, e.g. ".JPG" for "photo.JPG". A name with no dot, or
	 * whose only dot is at index 0 like ".profile", gives "".
	 */
	public static String getExtension(String fileName) {

		int idxDot = fileName.lastIndexOf('.');
		if (idxDot > 0) {
			return fileName.substring(idxDot);
		} else {
			return "";
		}
	}

	/**
	 * Uses & if the URL already has a query and ? otherwise: "/x?a=1" with page 2 gives
	 * "/x?a=1&page=2".
	 */
	public static String appendPageParam(String url, int page) {
		int i = url.indexOf('?');
		boolean needAnd = (i >= 0);

		url = url + (needAnd ? ("&page=") : "?page=") + page;
		return url;
	}

	/**
	 * Dots are removed and the extension lowercased before the lookup, so "photo.JPG" queries
	 * "jpg"; Android's lookup returns null for an unknown extension.
	 */
	public static String getMimeType(String filename) {
		String extension = FileUtils.getExtension(filename);
		String mimeType = MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension(
						extension.replace(".", "").toLowerCase());
		return mimeType;
	}

	/**
	 * Unescape special characters in file name, such as &#39;
	 */
	public static String unescapeHtml(String name) {
		String result = name;
		result = result.replace("&gt;", ">");
		result = result.replace("&lt;", "<");
		result = result.replace("&#39;", "\'");
		result = result.replaceAll("&quot;", "\"");
		// last, so that an escaped "&lt;" stays the text "&lt;"
		result = result.replace("&amp;", "&");
		return result;
	}

}
