/*
 * Dialog click listener that passes the user on to Main's openUploadSource, where the choice of
 * upload source is handled.
 */
package com.evlalix.sync.ui;

import android.content.DialogInterface;

/**
 * Every button of the dialog calls openUploadSource. Which button was pressed is ignored.
 */
class MainUploadSourceListener implements android.content.DialogInterface.OnClickListener {
    final Main main;

    MainUploadSourceListener(Main main) {
        this.main = main;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        main.openUploadSource();
    }
}
