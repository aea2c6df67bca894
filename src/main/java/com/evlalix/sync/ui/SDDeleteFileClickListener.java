/*
 * Confirm handler for deleting a file from SDLocalFileList. The button index is ignored, and the
 * list itself decides what is selected and removes it.
 */
package com.evlalix.sync.ui;

import android.content.DialogInterface;

class SDDeleteFileClickListener implements DialogInterface.OnClickListener {

    final SDLocalFileList list;

    SDDeleteFileClickListener(SDLocalFileList list) {
        this.list = list;
    }

    /**
     * Calls deleteSelected, the same action as SDDeleteFolderClickListener.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

        list.deleteSelected();

    }
}
