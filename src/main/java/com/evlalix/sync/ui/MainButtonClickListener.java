package com.evlalix.sync.ui;

import android.view.View;

class MainButtonClickListener implements  View.OnClickListener {

    final Main main;

    MainButtonClickListener(Main main){
        this.main = main;
    }

    /**
     * Passes every click, whatever the view, to main.handleButtonClick.
     */
    @Override
    public void onClick(View v) {
         main.handleButtonClick();
    }
}
