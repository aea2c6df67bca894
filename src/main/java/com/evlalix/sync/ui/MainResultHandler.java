/*
 * Handler built on the constructing thread's looper. Every message it receives ends up in
 * Main.handleMessage, which holds all the logic.
 */
package com.evlalix.sync.ui;

import android.os.Handler;
import android.os.Message;

class MainResultHandler extends Handler {

    final Main main;

    MainResultHandler(Main m) { main = m; }
	
    /**
     * Passes every message to Main.handleMessage after the base Handler call.
     */
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        main.handleMessage(msg);
    }
}
