package com.evlalix.sync.ui;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.evlalix.sync.util.MediaUriHelper.ThumbnailCallback;

/**
 * Receives a thumbnail for a LocalFileListAdapter row and sets it on that row's ViewHolder icon.
 */
class ImageLoadCallback implements ThumbnailCallback {

    final LocalFileListAdapter adapter;
    final LocalFileListAdapter.ViewHolder holder;

    ImageLoadCallback(LocalFileListAdapter adapter, LocalFileListAdapter.ViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    // Thumbnails arrive off the UI thread; post the update to the main looper.
    @Override
    public void onThumbnailReady(Bitmap bitmap) {
        (new Handler(Looper.getMainLooper())).post(new BitmapSetRunnable(this, bitmap));
    }
}
