/*
 * Binding callback for FileService: on connect it stores the service from the local binder in
 * Main, sets serviceBound and gives the service Main's uploadHandler; on disconnect it clears both
 * fields.
 */
package com.evlalix.sync.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.evlalix.sync.service.FileService;

class MainServiceConnection implements ServiceConnection {

    final Main main;

    MainServiceConnection(Main main) {
        this.main = main;
    }

    @Override
    public void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // This cast only works for a binder of type FileService.LocalBinder, so the binding must
        // be within the same process.
        main.fileService = ((FileService.LocalBinder)ibinder).getService();
        main.serviceBound = true;
        main.fileService.setUploadHandler(main.uploadHandler);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentname)
    {
        main.serviceBound = false;
        main.fileService = null;
    }
}
