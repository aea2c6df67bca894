package com.evlalix.sync.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

/**
 * Binding returns a binder with no methods, so clients gain only the bound connection.
 */
public class BackupService extends Service {
    private final IBinder      binder = new BackupBinder();
    private  Handler handler=null;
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
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
