package com.evlalix.sync.ui;

import android.content.DialogInterface;

class MainCancelListener2 implements DialogInterface.OnCancelListener {

    final Main main;

    MainCancelListener2(Main m) {
        main = m;
    }

    /**
     * Cancelling the dialog, e.g. with the back key, stops the current load.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        main.cancelLoading();
    }
}
