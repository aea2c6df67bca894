/*
 * Click handler that sends a back-button tap to Main.onKeyDown as KEYCODE_BACK, passing null in
 * place of a KeyEvent.
 */
package com.evlalix.sync.ui;

import android.view.KeyEvent;
import android.view.View;

class MainBackClickListener implements android.view.View.OnClickListener {
    final Main main;

    MainBackClickListener(Main main) {
        this.main = main;
    }

    @Override
    public void onClick(View v)
    {
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
    }
}
