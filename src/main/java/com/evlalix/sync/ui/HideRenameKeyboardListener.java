/*
 * Dialog button handler whose only work is dismissing the soft keyboard opened for Main's rename
 * input. The new name is ignored and nothing is renamed.
 */
package com.evlalix.sync.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

class HideRenameKeyboardListener implements DialogInterface.OnClickListener {

    final Main main;

    HideRenameKeyboardListener(Main main) {
        this.main = main;

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With flags 0, the keyboard is hidden however it was shown.
        imm.hideSoftInputFromWindow(main.renameInput.getWindowToken(), 0);
    }
}
