/*
 * Handler bound to the SDLocalFileList screen. Adapter rows post message 1 with their view as obj,
 * and the handler opens the screen's context menu for that view. Every other code goes to the
 * default Handler.
 */
package com.evlalix.sync.ui;

import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * Row events of the download list's adapter: 1 is a row's action button (obj is the row), which
 * opens that row's rename/delete menu.
 */
class AdapterHandler extends Handler {

    final SDLocalFileList list;

    AdapterHandler(SDLocalFileList list) {
        this.list = list;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                list.openContextMenu((View) msg.obj);
                break;

            default:
                super.handleMessage(msg);
                break;
        }
    }
}
