/*
 * A LinkedHashMap of bitmaps keyed by string that holds at most 60 entries. When a put makes the
 * size exceed 60, the eldest entry is wrapped in a SoftReference, put into ImageLoader's static
 * soft cache and dropped from this map.
 */
package com.evlalix.sync.ui;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

class BitmapLruCache extends LinkedHashMap<String, Bitmap> {

    final ImageLoader loader;

    BitmapLruCache(ImageLoader loader, int initialCapacity, float loadFactor, boolean accessOrder) {
        // With accessOrder true, the eldest entry is the least recently accessed one, so eviction
        // is LRU. With false, the first inserted entry goes first.
        super(initialCapacity, loadFactor, accessOrder);
        this.loader = loader;
    }

    // Entries pushed out of the hard cache move into the soft cache
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
        if (size() > 60) {
            ImageLoader.softCache.put(eldest.getKey(), new SoftReference<>(eldest.getValue()));
            return true;
        } else {
            return false;
        }
    }

}
