package com.evlalix.sync.task;

class ReleaseTaskRunnable implements Runnable {
    final DataManager inSDK;
    final String url;
    
    ReleaseTaskRunnable(DataManager sdk, 
    			String uri) {
		inSDK = sdk;
		url = uri;
    	
    }
    
	@Override
	public void run() {
		// Releases the url's entry through the static shared registry.
		DataManager.netManager.getRequestRegistry().releaseRequest(url);
		
	}

}
