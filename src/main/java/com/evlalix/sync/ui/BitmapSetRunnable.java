/*
 * Applies a thumbnail bitmap to the icon of the callback's row holder; ImageLoadCallback posts it
 * to the main looper.
 */
package com.evlalix.sync.ui;

import android.graphics.Bitmap;

class BitmapSetRunnable implements Runnable {
    final ImageLoadCallback callback;
    final Bitmap bitmap;

    BitmapSetRunnable(ImageLoadCallback callback, Bitmap bitmap) {
        this.callback = callback;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        callback.holder.icon.setImageBitmap(bitmap);
    }
}
