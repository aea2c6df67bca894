/*
 * Loads bitmaps into ImageViews off the UI thread, with two memory caches in front: lruCache per
 * loader and a static softCache of soft references. displayImage serves a cache hit at once.
 * Otherwise startLoading puts an AsyncDrawable naming a new BitmapWorkerTask into the view. The
 * task decodes the file DataManager returns and applies it only if the view still shows that
 * drawable, so reused views never get a stale image. Every displayImage call also delays
 * clearCacheTask by another 10 seconds.
 */
package com.evlalix.sync.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evlalix.sync.R;
import com.evlalix.sync.task.DataManager;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class ImageLoader {
	private static Handler callbackHandler;
	static final ConcurrentHashMap<String, SoftReference<Bitmap>> softCache =
			new ConcurrentHashMap<String, SoftReference<Bitmap>>(
					30);
	private final HashMap<String, Bitmap> lruCache =
			new BitmapLruCache(this, 30 , 0.75F, true);
	private final Handler handler = new Handler();
	private final Runnable clearCacheTask = new ImageLoaderRunnable(this);
	/**
	 * Static and public: the first task to run while it is true sends message 108 to the
	 * registered handler and resets it.
	 */
	public static boolean notifyOnFirstLoad = true;

	/**
	 * Black placeholder that lets a view find its pending task; the weak reference does not keep
	 * the task alive.
	 */
	static class AsyncDrawable extends ColorDrawable {
		private final WeakReference<BitmapWorkerTask> taskReference;

		public AsyncDrawable(BitmapWorkerTask bitmapWorkerTask) {
			super(Color.BLACK);
			taskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		}

		public BitmapWorkerTask getTask() {
			return taskReference.get();
		}
	}

	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewRef;
		private String url;
		private String mediaType;

		public BitmapWorkerTask(ImageView imageView) {
			imageViewRef = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// params[0] is the URL and params[1] the media type, in the order startLoading passes
			// them.
			url = params[0];
			mediaType = params[1];
			File f = DataManager.getInstance().getFile(url,
					DataManager.randomId());
			Bitmap bm = null;
			if (notifyOnFirstLoad) {
				notifyOnFirstLoad = false;
				sendMessageToHandler(108);
			}
			if (f != null) {
				if (f.exists()) {
					bm = BitmapFactory.decodeFile(f.getPath());
				}
			}
			return bm;
		}

		@Override
		protected void onPostExecute(Bitmap bm) {
			// A cancelled task neither caches nor shows its bitmap.
			boolean cancelled = isCancelled();
			if (cancelled) {
				bm = null;
			}
			addToMemoryCache(url, bm);
			if (imageViewRef != null) {
				ImageView imageView = imageViewRef.get();
				// Also false when the view is gone or now shows another task's drawable or a
				// cached bitmap.
				if (this == getBitmapWorkerTask(imageView)) {
					imageView.setBackgroundDrawable(null);
					if (bm != null) {
						imageView.setImageBitmap(bm);
					} else {
						// With no bitmap, shows the image icon, or the video icon when mediaType
						// is "video" in any case, sized to wrap content.
						int imgId = R.drawable.image;
						if (mediaType.equalsIgnoreCase("video")) {
							imgId = R.drawable.video;
						}
						imageView.setImageResource(imgId);
						RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) imageView
								.getLayoutParams();
						p.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
						p.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
						imageView.setLayoutParams(p);
					}
				}
			}
		}
	}

	private Bitmap getCachedBitmap(String url) {
		synchronized (lruCache) {
			Bitmap b = lruCache.get(url );
			// A hit is removed and put back so it becomes the newest entry.
			if (b != null)
			{
				lruCache.remove(url);
				lruCache.put(url, b);
				return b;
			}
		}
		// Soft entries whose bitmap was collected are removed when found here.
		SoftReference<Bitmap> r = softCache.get(url);
		if (r != null)
		{
			Bitmap b = r.get();
			if (b != null)
				return b;
			else
				softCache.remove(url);
		}
		return null;
	}

	private void sendMessageToHandler(int what) {
		if (callbackHandler == null){
			return;
		}
		Message message = callbackHandler.obtainMessage();
		message.what = what;
		callbackHandler.sendMessage(message);
	}

	public static void setHandler(Handler handler){
		callbackHandler = handler;
	}

	private void addToMemoryCache(String url, Bitmap bitmap) {
		if (bitmap != null) {
			synchronized (lruCache) {
				lruCache.put(url, bitmap);
			}
		}
	}

	private static boolean cancelPotentialLoad(String url, ImageView imageView) {
		BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
		if (bitmapWorkerTask != null) {
			// url is assigned only in doInBackground, so a task that has not started yet counts as
			// different and is cancelled.
			String bitmapUrl = bitmapWorkerTask.url;
			if (bitmapUrl == null || !bitmapUrl.equals(url)) {
				bitmapWorkerTask.cancel(true);
			} else {
				// The same image is already being loaded.
				return false;
			}
		}
		return true;
	}

	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getTask();
			}
		}
		return null;
	}

	private void startLoading(String url, String mediaType, ImageView imageView) {
		// A null URL clears the view and starts nothing.
		if (url == null){
			imageView.setImageDrawable(null);
			return;
		}
		if (cancelPotentialLoad(url, imageView)) {
			BitmapWorkerTask task = new BitmapWorkerTask(
					imageView);
			AsyncDrawable downloadedDrawable = new AsyncDrawable(task);
			imageView.setImageDrawable(downloadedDrawable);
			try {
				task.execute(url, mediaType);
			} catch (Exception e) {
				Log.e("photobox", "task excute:" + e.toString());
			}
		}
	}

	private void resetClearTimer() {
		// Removing before posting keeps a single pending run, 10 seconds after the latest call.
		handler.removeCallbacks(clearCacheTask);
		handler.postDelayed(clearCacheTask, 10000);
	}

	public void displayImage(String url, String mediaType, ImageView imageView) {
		resetClearTimer();
		Bitmap bitmap = url == null ? null : getCachedBitmap(url);
		if (bitmap == null) {
			startLoading(url, mediaType, imageView);
		} else {
			// On a hit for the same URL nothing is cancelled, but replacing the drawable still
			// makes that task drop its result.
			cancelPotentialLoad(url, imageView);
			imageView.setImageBitmap(bitmap);
		}
	}

	public void clearCache() {
		lruCache.clear();
		softCache.clear();
	}
}
