/*
 * Defers a cache touch for one URL, so that it can run later or on another thread. The DataManager
 * and the URL are held until run is called.
 */
package com.evlalix.sync.task;

import com.evlalix.sync.cache.CacheManager;

class TouchCacheRunnable implements Runnable {
    final DataManager inSDK;
    final String url;
    
    TouchCacheRunnable(DataManager sdk, 
    			String uri) {
		inSDK = sdk;
		url = uri;
    	
    }
    
	@Override
	public void run() {
		// Marks the cache entry for url, of file type, as touched.
		inSDK.cacheManager.touch(url, CacheManager.typeFile);
		
	}

}
