/*
 * Runnable whose only work is asking its image loader to clear its cache.
 */
package com.evlalix.sync.ui;

class ImageLoaderRunnable implements Runnable {

    final ImageLoader loader;

    ImageLoaderRunnable(ImageLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.clearCache();
    }
}
