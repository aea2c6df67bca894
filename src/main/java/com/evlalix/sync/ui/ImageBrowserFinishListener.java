/*
 * Closes the image browser activity when any button of its dialog is pressed, whatever which
 * holds.
 */
package com.evlalix.sync.ui;

import android.content.DialogInterface;

class ImageBrowserFinishListener implements DialogInterface.OnClickListener{

    final ImageBrowser browser;

    ImageBrowserFinishListener(ImageBrowser browser){
        this.browser = browser;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        browser.finish();
    }
}
