/*
 * ImageList's counterpart of the ImageBrowser download listener. The flag is the static
 * ImageList.dialogDismissed and the target is the static ImageList.handler; Main turns 110 into
 * cancelling the pending node request.
 */
package com.evlalix.sync.ui;

import android.content.DialogInterface;
import android.os.Message;
import android.util.Log;

/**
 * Posts message 110 only when dialogDismissed is unset. Otherwise it resets the flag, so one set
 * flag suppresses exactly one dismissal.
 */
class ImageListDownloadDismissListener implements DialogInterface.OnDismissListener {
	final ImageList imageList;
	
	ImageListDownloadDismissListener(final ImageList imageList) {
		this.imageList = imageList;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		Log.d("SafeSync.UI.ImageList", "onDismiss_2:" + ImageList.dialogDismissed);
		if (!ImageList.dialogDismissed) {
			Message msg = ImageList.handler.obtainMessage();
    	    msg.what = 110;
    	    ImageList.handler.sendMessage(msg);
		} else {			
			ImageList.dialogDismissed = false;
		}
	}

}
