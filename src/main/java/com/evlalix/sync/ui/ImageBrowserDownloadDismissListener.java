/*
 * Dismiss listener for ImageBrowser's download dialog. State lives in the static
 * ImageBrowser.alertDismissed, and the message goes to the static ImageBrowser.handler. Main
 * handles 110 by cancelling the pending open, so a dismissal that was not already handled stops
 * the download.
 */
package com.evlalix.sync.ui;

import android.content.DialogInterface;
import android.os.Message;
import android.util.Log;

class ImageBrowserDownloadDismissListener implements DialogInterface.OnDismissListener{

    final ImageBrowser browser;

    ImageBrowserDownloadDismissListener(ImageBrowser browser){
        this.browser = browser;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.d("SafeSync.UI.ImageBrowser","onDismiss_2:" + ImageBrowser.alertDismissed);

        // alertDismissed marks a dismissal that was already handled. It is cleared once; otherwise
        // message 110 is posted to the shared handler.
        if(!ImageBrowser.alertDismissed){
            Message msg = ImageBrowser.handler.obtainMessage();
            msg.what = 110;
            ImageBrowser.handler.sendMessage(msg);
        }else{
            ImageBrowser.alertDismissed = false;
        }
    }

}
