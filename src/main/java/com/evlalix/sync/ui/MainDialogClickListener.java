package com.evlalix.sync.ui;

import android.content.DialogInterface;

/**
 * Every button of the dialog calls handleDialogClick. Which button was pressed is ignored.
 */
class MainDialogClickListener implements android.content.DialogInterface.OnClickListener {
    final Main main;

    MainDialogClickListener(Main main) {
        this.main = main;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        main.handleDialogClick();
    }
}
