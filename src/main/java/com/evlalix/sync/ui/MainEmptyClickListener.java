package com.evlalix.sync.ui;

import android.content.DialogInterface;

class MainEmptyClickListener implements DialogInterface.OnClickListener {

    final Main main;

    MainEmptyClickListener(Main main) {
        this.main = main;

    }

    /**
     * Does nothing; pressing the button only dismisses the dialog.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
