/*
 * Starts the given service intent from Main after a 500 ms sleep, using startForegroundService on
 * Android O and later and startService on earlier versions. The sleep blocks whichever thread runs
 * this; if it is interrupted, the stack trace is printed and the service still starts.
 */
package com.evlalix.sync.ui;

import android.content.Intent;
import android.os.Build;

import com.evlalix.sync.util.ValueUtils.SafeLog;

class StartServiceRunnable implements Runnable {
    final Main main;
    final Intent intent;

    StartServiceRunnable(Main main, Intent intent) {
        this.main = main;
        this.intent = intent;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SafeLog.debug("SafeSync.UI.Main", "onDestroy startForegroundService");
            main.startForegroundService(intent);
        } else {
            main.startService(intent);
        }
    }
}
