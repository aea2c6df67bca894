package com.evlalix.sync.ui;

import android.graphics.Bitmap;

class BitmapSetRunnable implements Runnable {
    final ImageLoadCallback holder;
    final Bitmap bitmap;

    BitmapSetRunnable(ImageLoadCallback callback, Bitmap bitmap) {
        holder = callback;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        // Must run on the UI thread. ImageLoadCallback posts it to the main looper.
        holder.holder.icon.setImageBitmap(bitmap);
    }
}
