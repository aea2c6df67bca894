/*
 * Dialog click handler that starts SDLocalFileList's logout-and-restart path for any button it is
 * attached to, since which is ignored.
 */
package com.evlalix.sync.ui;

import android.content.DialogInterface;

class SDLogoutClickListener implements DialogInterface.OnClickListener {

    final SDLocalFileList list;

    SDLogoutClickListener(SDLocalFileList list) {
        this.list = list;
    }

    /**
     * Calls logoutAndRestart on the list when the button is pressed.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        list.logoutAndRestart();

    }
}
