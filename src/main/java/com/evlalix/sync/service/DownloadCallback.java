/*
 * Completion callback for download commands. It reports each finished or failed download to the
 * handlers registered on FileService, then advances the service's download index under
 * downloadLock. Messages are built before the increment, so they carry the index of the item that
 * just ended.
 */
package com.evlalix.sync.service;

import android.os.Message;
import android.util.Log;

import com.evlalix.sync.transfer.CommandCallback;

class DownloadCallback implements CommandCallback {
    final FileService service;

    DownloadCallback(FileService service) {
        this.service = service;
    }

    @Override
    public void onSuccess() {
        if (service.hasCallbackHandler && service.callbackHandler != null) {
            service.callbackHandler.sendEmptyMessage(9);
        }
        // Example: with 3 items, index 2 gives 2 + 1 == 3, so only the final item also sends
        // message 2 to the upload handler.
        if ((service.downloadIndex + 1) == service.downloadItems.size()
                && service.hasUploadHandler && service.uploadHandler != null) {
            service.uploadHandler.sendEmptyMessage(2);
        }
        if (service.hasDownloadHandler && service.downloadHandler != null) {
            String mPath = service.downloadItems.get(service.downloadIndex).destination;
            Message msg = service.downloadHandler.obtainMessage(1, mPath);
            service.downloadHandler.sendMessage(msg);
        }
        // The increment comes after the messages so they still name the finished item; the lock
        // pairs with FileService's remove and clear methods, which shift or reset the same index.
        synchronized (service.downloadLock) {
            ++service.downloadIndex;
        }
        Log.d(FileService.logTag, "mCurrDownloadId = " + service.downloadIndex);
    }

    @Override
    public void onFailure(String msg) {
        if (service.hasCallbackHandler && service.callbackHandler != null) {
            Message message = service.callbackHandler.obtainMessage();
            message.what = 11;
            // arg1 holds the failed item's index and obj the failure text; the index still
            // advances below so the next item becomes current.
            message.arg1 = service.downloadIndex;
            message.obj = msg;
            service.callbackHandler.sendMessage(message);
        }
        synchronized (service.downloadLock) {
            ++service.downloadIndex;
        }
        Log.d(FileService.logTag, "mCurrDownloadId = " + service.downloadIndex);
    }
}
