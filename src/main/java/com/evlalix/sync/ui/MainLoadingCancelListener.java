/*
 * Cancel listener for a loading dialog that hands the cancellation back to Main, so stopping the
 * running load stays in Main's cancelLoading.
 */
package com.evlalix.sync.ui;

import android.content.DialogInterface;

class MainLoadingCancelListener implements DialogInterface.OnCancelListener {

    final Main main;

    MainLoadingCancelListener(Main m) {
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
