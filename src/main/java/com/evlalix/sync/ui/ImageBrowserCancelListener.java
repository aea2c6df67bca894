/*
 * Closes the image browser activity whenever its dialog is cancelled, such as with the back key.
 */
package com.evlalix.sync.ui;

import android.content.DialogInterface;

class ImageBrowserCancelListener implements DialogInterface.OnCancelListener{

    final ImageBrowser browser;

    ImageBrowserCancelListener(ImageBrowser browser){
        this.browser = browser;
    }
    @Override
    public void onCancel(DialogInterface dialog) {
        browser.finish();
    }
}
