/*
 * Dialog button handler for the local file list whose click does nothing, so the dialog just
 * closes.
 */
package com.evlalix.sync.ui;

import android.content.DialogInterface;

class SDNoOpClickListener implements DialogInterface.OnClickListener {

    final SDLocalFileList list;

    SDNoOpClickListener(SDLocalFileList list) {
        this.list = list;

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
