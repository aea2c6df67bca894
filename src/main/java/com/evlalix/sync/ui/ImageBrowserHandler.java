/*
 * Handler tied to the looper of the thread that creates it. It passes every message to the image
 * browser's own handleMessage, after the base Handler's empty handling.
 */
package com.evlalix.sync.ui;

import android.os.Handler;
import android.os.Message;

class ImageBrowserHandler extends Handler {

    final ImageBrowser browser;

    ImageBrowserHandler(ImageBrowser browser){
        super();
        this.browser = browser;
    }

    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);
        browser.handleMessage(message);
    }
}
