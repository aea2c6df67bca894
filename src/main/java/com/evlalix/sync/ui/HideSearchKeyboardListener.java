/*
 * Dialog button handler whose only work is dismissing the soft keyboard opened for Main's search
 * input. The keywords are ignored and no search is run.
 */
package com.evlalix.sync.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

class HideSearchKeyboardListener implements DialogInterface.OnClickListener {

    final Main main;

    HideSearchKeyboardListener(Main main) {
        this.main = main;

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With flags 0, the keyboard is hidden however it was shown.
        imm.hideSoftInputFromWindow(main.searchInput.getWindowToken(), 0);

    }
}
