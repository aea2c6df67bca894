/*
 * Defers a cancelRequest call for one url on the given DataManager until the runnable runs.
 */
package com.evlalix.sync.task;

class CancelTaskRunnable implements Runnable {
    final DataManager inSDK;
    final String url;
    
    CancelTaskRunnable(DataManager sdk, 
    			String uri) {
		inSDK = sdk;
		url = uri;
    	
    }
    
	@Override
	public void run() {
		inSDK.cancelRequest(url);
		
	}

}
