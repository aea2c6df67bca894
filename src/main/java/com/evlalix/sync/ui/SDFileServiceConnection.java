package com.evlalix.sync.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.evlalix.sync.service.FileService;

/**
 * Class for interacting with the main interface of the service.
 */
class SDFileServiceConnection implements ServiceConnection {

    final SDLocalFileList list;

    SDFileServiceConnection(SDLocalFileList list){
        this.list = list;
    }

    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder service) {
        // This is called when the connection with the service has been
        // established, giving us the service object we can use to
        // interact with the service.  Because we have bound to a explicit
        // service that we know is running in our own process, we can
        // cast its IBinder to a concrete class and directly access it.
        FileService.LocalBinder binder = (FileService.LocalBinder) service;
        list.fileService = binder.getService();
        // fileService is assigned before the bound flag, so a true flag here always comes with a
        // service.
        list.isServiceBound = true;

        // Registered only here, because fileService is null until the binder arrives.
        list.fileService.setDownloadHandler(list.handler);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // This is called when the connection with the service has been
        // unexpectedly disconnected -- that is, its process crashed.
        list.isServiceBound = false;
        // Callers must check isServiceBound before using fileService again. The download handler
        // is set again only on a new connection.
        list.fileService = null;
    }
}
