/*
 * Confirm handler for deleting a folder in SDLocalFileList. It ignores which button fired and
 * leaves choosing and removing the selection to the list.
 */
package com.evlalix.sync.ui;

import android.content.DialogInterface;

class SDDeleteFolderClickListener implements DialogInterface.OnClickListener {

    final SDLocalFileList list;

    SDDeleteFolderClickListener(SDLocalFileList list) {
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
