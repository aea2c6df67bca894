package com.evlalix.sync.ui;

import android.content.DialogInterface;

class SDRefreshClickListener implements DialogInterface.OnClickListener {

    final SDLocalFileList list;

    SDRefreshClickListener(SDLocalFileList list) {
        this.list = list;
    }

    /**
     * Calls deleteSelected on the list; nothing else is refreshed here.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

        list.deleteSelected();

    }
}
