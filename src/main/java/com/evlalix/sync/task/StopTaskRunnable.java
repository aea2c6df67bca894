/*
 * Calls cancelRequest on the stored DataManager with the stored url each time it runs.
 */
package com.evlalix.sync.task;

class StopTaskRunnable implements Runnable {
    final DataManager inSDK;
    final String url;
    
    StopTaskRunnable(DataManager sdk, 
    			String uri) {
		inSDK = sdk;
		url = uri;
    	
    }
    
	@Override
	public void run() {
		inSDK.cancelRequest(url);
		
	}

}
