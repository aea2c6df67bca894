/*
 * Bound service that records its live instance in a static field, set in onCreate and cleared in
 * onDestroy. Other code can ask isRunning whether an instance exists, or post message 72 to the
 * main-looper handler, which reads that field to stop the instance. The binder it returns is an
 * empty Binder subclass with no methods of its own.
 */
package com.evlalix.sync.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

public class BackupService extends Service {
    private final IBinder      binder = new BackupBinder();
    /**
     * Never null: message 72 (sign-out) stops the service when one runs.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 72 && running != null)
                running.stopSelf();
        }
    };
    /**
     * Null before onCreate and after onDestroy; both isRunning and the handler depend on this.
     */
    private static BackupService running;
    private Context serviceContext;

    public class BackupBinder extends Binder {
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        serviceContext=this;
        running = this;
    }

    public static boolean isRunning() {
        return running != null;
    }

    @Override
    public void onDestroy() {
        running = null;
        super.onDestroy();
    }
}
