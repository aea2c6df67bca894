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
		// Marks the url's entry pending and cancelled in the static shared registry.
		DataManager.netManager.getRequestRegistry().forceCancel(url);
		
	}

}
