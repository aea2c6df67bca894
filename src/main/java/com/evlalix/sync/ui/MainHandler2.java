package com.evlalix.sync.ui;

import android.os.Handler;
import android.os.Message;

class MainHandler2 extends Handler {

    final Main main;

    MainHandler2(Main m) { main = m; }
	
    /**
     * Passes every message to Main.handleMessage after the base Handler call.
     */
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        main.handleMessage(msg);
    }
}
