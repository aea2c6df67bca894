/*
 * Completion callback for upload commands. On success it sends message 3 to the callback handler,
 * hands the finished item's destination to the upload handler, and then advances uploadIndex under
 * uploadLock. On failure it reports message 5 with the index and failure text and still advances
 * the index.
 */
package com.evlalix.sync.service;

import android.os.Message;
import android.util.Log;

import com.evlalix.sync.transfer.CommandCallback;

class UploadCallback implements CommandCallback {
    final FileService service;

    UploadCallback(FileService service) {
        this.service = service;
    }

    @Override
    public void onSuccess() {
        if (service.hasCallbackHandler && service.callbackHandler != null) {
            service.callbackHandler.sendEmptyMessage(3);
        }
        if (service.hasUploadHandler && service.uploadHandler != null) {
            String uploadPath = service.uploadItems.get(service.uploadIndex).destination;
            Message msg = service.uploadHandler.obtainMessage(1);
            msg.obj = uploadPath;
            // arg1 marks the final queued upload: with 3 items, index 2 gives 1, while indices 0
            // and 1 give 0.
            if ((service.uploadIndex + 1) != service.uploadItems.size())
                msg.arg1 = 0;
            else
                msg.arg1 = 1;
            service.uploadHandler.sendMessage(msg);
        }
        // The increment comes last so the messages above still refer to the item that just
        // completed; the lock pairs with FileService's remove and clear methods.
        synchronized (service.uploadLock) {
            ++service.uploadIndex;
        }
        Log.d(FileService.logTag, "mCurrUploadId = " + service.uploadIndex);
    }

    @Override
    public void onFailure(String msg) {
        if (service.hasCallbackHandler && service.callbackHandler != null) {
            Message message = service.callbackHandler.obtainMessage();
            message.what = 5;
            message.arg1 = service.uploadIndex;
            message.obj = msg;
            service.callbackHandler.sendMessage(message);
        }
        synchronized (service.uploadLock) {
            ++service.uploadIndex;
        }
        Log.d(FileService.logTag, "mCurrUploadId = " + service.uploadIndex);
    }
}
