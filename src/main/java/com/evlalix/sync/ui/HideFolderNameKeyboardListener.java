/*
 * Dialog button handler whose only work is dismissing the soft keyboard opened for Main's folder
 * name input. The typed text is left as it is and no action is started.
 */
package com.evlalix.sync.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

class HideFolderNameKeyboardListener implements DialogInterface.OnClickListener {

    final Main main;

    HideFolderNameKeyboardListener(Main main) {
        this.main = main;

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With flags 0, the keyboard is hidden whether it was shown implicitly or explicitly.
        imm.hideSoftInputFromWindow(main.folderNameInput.getWindowToken(), 0);

    }
}
