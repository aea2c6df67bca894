/*
 * Routes taps on a view back into the Main activity that built this listener, so all the logic
 * stays in Main.
 */
package com.evlalix.sync.ui;

import android.view.View;

class MainEmptyViewClickListener implements  View.OnClickListener {

    final Main main;

    MainEmptyViewClickListener(Main main){
        this.main = main;
    }

    /**
     * Passes every click, whatever the view, to main.handleEmptyViewClick.
     */
    @Override
    public void onClick(View v) {
         main.handleEmptyViewClick();
    }
}
