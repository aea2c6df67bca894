package com.evlalix.sync.ui;

import android.content.DialogInterface;

class SDReloadClickListener implements DialogInterface.OnClickListener {

    final SDLocalFileList list;

    SDReloadClickListener(SDLocalFileList list) {
        this.list = list;
    }

    /**
     * Calls deleteSelected, the same action as SDRefreshClickListener.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

        list.deleteSelected();

    }
}
