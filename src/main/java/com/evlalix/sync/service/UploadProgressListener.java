/*
 * Progress listener for upload commands that forwards each report to FileService's callback
 * handler as message 2, tagged with the current upload index.
 */
package com.evlalix.sync.service;

import android.os.Message;

import com.evlalix.sync.transfer.ProgressListener;

class UploadProgressListener implements ProgressListener {
    final FileService service;
    UploadProgressListener(FileService s) {
        service = s;
    }
    @Override
    public long getIntervalMillis() {return 500L;}
    @Override
    public void onProgress(long bytesTransferred, int percentComplete) {
        if (service.hasCallbackHandler && service.callbackHandler != null) {
            Message msg = service.callbackHandler.obtainMessage();
            msg.what = 2;
            msg.arg1 = service.uploadIndex;
            msg.arg2 = percentComplete;
            // The byte count goes into obj because arg1 and arg2 are ints and already hold the
            // index and percentage.
            msg.obj = bytesTransferred;
            service.callbackHandler.sendMessage(msg);
        }
    }
}
