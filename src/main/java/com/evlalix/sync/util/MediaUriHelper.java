/*
 * Process-wide media helpers. getInstance returns the same eagerly built instance whatever context
 * is passed, and that context is not kept. loadVideoThumbnail is fire-and-forget: it returns at
 * once and the callback runs on a new background thread. Callers must therefore post back to the
 * UI thread before they touch views.
 */
package com.evlalix.sync.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

/**
 * Media helpers for shared URIs and list thumbnails.
 */
public class MediaUriHelper {

	/** Called off the UI thread with the thumbnail, or null when none could be made. */
	public interface ThumbnailCallback {
		void onThumbnailReady(Bitmap bitmap);
	}

	private static final MediaUriHelper instance = new MediaUriHelper();

	public static MediaUriHelper getInstance(Context context) {
		return instance;
	}

	/**
	 * Nothing to do up front: the shared URIs are resolved and copied later by SafeSync's
	 * ShareUriResolveTask, and the caller keeps no result.
	 */
	public void resolveDisplayNames(ArrayList<Uri> uris) {
	}

	/** Builds the thumbnail on a thread of its own, since decoding a video is slow. */
	public void loadVideoThumbnail(final ThumbnailCallback callback, final String videoPath) {
		// Each call starts its own thread; nothing pools them or keeps a handle to them.
		new Thread(new Runnable() {
			@Override
			public void run() {
				callback.onThumbnailReady(ThumbnailUtils.createVideoThumbnail(videoPath,
						MediaStore.Images.Thumbnails.MINI_KIND));
			}
		}).start();
	}
}
