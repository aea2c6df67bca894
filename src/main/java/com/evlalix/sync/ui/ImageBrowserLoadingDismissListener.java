/*
 * Dismiss listener for ImageBrowser's loading dialog. Because progressDismissed is static, one set
 * flag absorbs the next dismissal of any dialog that uses this listener, whatever ImageBrowser
 * instance set it.
 */
package com.evlalix.sync.ui;

import android.content.DialogInterface;
import android.util.Log;

class ImageBrowserLoadingDismissListener implements DialogInterface.OnDismissListener{

    final ImageBrowser browser;

    ImageBrowserLoadingDismissListener(ImageBrowser browser){
        this.browser = browser;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.d("SafeSync.UI.ImageBrowser", "onDismiss_1:" + ImageBrowser.progressDismissed);

        // progressDismissed marks a dismissal that was already handled. It is cleared once;
        // otherwise the browser cancels or finishes.
        if(!ImageBrowser.progressDismissed) {
            browser.cancelOrFinish();
        }else{
            ImageBrowser.progressDismissed = false;
        }
    }

}
