/*
 * Android service that owns two TransferQueues, one for uploads and one for downloads, fed by
 * start intents. onStartCommand dispatches on the intent action: Upload and Download append
 * TransferItems to the visible lists and queue matching commands, while Pause and Resume toggle
 * both queues. Each list has an index of completed items, advanced by the callback classes and
 * adjusted by the remove and clear methods under its own lock, while each queue tracks its own
 * position. Progress and completion reach a bound client through up to three registered Handlers,
 * and a connectivity receiver pauses and resumes transfers as the network changes.
 */
package com.evlalix.sync.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.evlalix.sync.api.ApiConstants;
import com.evlalix.sync.transfer.Command;
import com.evlalix.sync.transfer.CommandCallback;
import com.evlalix.sync.transfer.DownloadCommand;
import com.evlalix.sync.transfer.ProgressListener;
import com.evlalix.sync.transfer.ServerAccount;
import com.evlalix.sync.transfer.TransferItem;
import com.evlalix.sync.transfer.UploadCommand;
import com.evlalix.sync.jni.ObscureData;
import com.evlalix.sync.util.NetworkHelper;
import com.evlalix.sync.util.PrefsStore;

import java.util.ArrayList;

public class FileService extends Service {
    static final String logTag = FileService.class.getSimpleName();
    /**
     * Set in onCreate and cleared in onDestroy, so it is null while no service is alive.
     */
    public static FileService instance;

    private ServerAccount account;
    private NetworkReceiver networkReceiver = new NetworkReceiver();
    /**
     * Shared by the Pause/Resume actions and NetworkReceiver; each checks it first so pause and
     * resume run once per change of state.
     */
    private boolean active = true;

    public class LocalBinder extends Binder {
        public FileService getService() {
            return FileService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    /* upload section */
    Handler uploadHandler = null;
    boolean hasUploadHandler = false;
    ArrayList<TransferItem> uploadItems = new ArrayList<>();
    /**
     * Number of uploads that have completed or failed, which is also the list position of the
     * current upload; written by UploadCallback and by the remove and clear methods under
     * uploadLock.
     */
    int uploadIndex = 0;
    final Object uploadLock = new Object();
    private TransferQueue uploadQueue = new TransferQueue("Upload");
    private CommandCallback uploadCompletion = new UploadCallback(this);
    private ProgressListener uploadProgress = new UploadProgressListener(this);

    /* download section */
    Handler downloadHandler = null;
    boolean hasDownloadHandler = false;
    ArrayList<TransferItem> downloadItems = new ArrayList<>();
    /**
     * Number of downloads that have completed or failed, which is also the list position of the
     * current download; written by DownloadCallback and by the remove and clear methods under
     * downloadLock.
     */
    int downloadIndex = 0;
    final Object downloadLock = new Object();
    private TransferQueue downloadQueue = new TransferQueue("Download");
    private CommandCallback downloadCompletion = new DownloadCallback(this);
    private ProgressListener downloadProgress = new DownloadProgressListener(this);

    /* Callback section */
    Handler callbackHandler = null;
    boolean hasCallbackHandler = false;

    /**
     * Creates a channel with IMPORTANCE_NONE and returns the id it was given, even when the
     * notification manager is unavailable, so the builder can still use it.
     */
    private String createChannel(String channelId, String channelName) {
        NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
        NotificationManager systemService = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (systemService != null) {
            systemService.createNotificationChannel(mChannel);
        }
        return channelId;
    }

    /**
     * Posts message 7 with the added item; obj is null when the intent carried no item, because
     * startDownload calls this in either case.
     */
    private void notifyDownloadAdded(TransferItem item) {
        if (callbackHandler != null) {
            Message msg = callbackHandler.obtainMessage();
            msg.obj = item;
            msg.what = 7;
            callbackHandler.sendMessage(msg);
        }
    }

    /**
     * Posts message 1 with the list just added, which may be null.
     */
    private void notifyUploadAdded(ArrayList<TransferItem> mFiles) {
        if (callbackHandler != null) {
            Message msg = callbackHandler.obtainMessage();
            msg.obj = mFiles;
            msg.what = 1;
            callbackHandler.sendMessage(msg);
        }
    }

    /**
     * Used only from onStartCommand, which removes the notification again before returning.
     */
    private void startForegroundNotification() {
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            channelId = createChannel("evlalix_service", "evlalixService");

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setPriority(Notification.PRIORITY_MIN);
        startForeground(101, notificationBuilder.build());
    }

    /**
     * Removes the entry at pos from both the visible list and the queue. Example: with index 4,
     * removing position 2 lowers the index to 3 so it still names the same current item, while
     * removing position 4 cancels the running job first. The queue only records the removal and
     * applies it between jobs.
     */
    public synchronized void removeDownload(int pos){
        synchronized (downloadLock) {
            if (pos < downloadIndex) {
                --downloadIndex;
            } else if (pos == downloadIndex) {
                downloadQueue.cancelCurrent();
            }
        }
        downloadItems.remove(pos);
        downloadQueue.requestCancel(pos);
    }

    public synchronized void startDownload(Intent intent) {
        // An absent item adds nothing to the list or queue but is still announced below.
        TransferItem item = intent.getParcelableExtra("SelectItems");
        if (item != null) {
            downloadItems.add(item);
            TransferQueue.QueueEntry entry = new TransferQueue.QueueEntry();
            entry.item = item;
            // Every download command shares the same account, callback and listener, which find
            // their item through downloadIndex.
            entry.job = new DownloadCommand(account, item.destination, item.name, item.source, downloadCompletion, downloadProgress);
            downloadQueue.enqueue(entry);
        }
        notifyDownloadAdded(item);
    }

    public void setDownloadHandler(Handler h) {
        hasDownloadHandler = true;
        downloadHandler = h;
    }

    /**
     * The list and index are reset at once; the queue clears immediately if idle, otherwise after
     * its current job ends.
     */
    public synchronized void clearDownloads() {
        synchronized (downloadLock) {
            downloadIndex = 0;
        }
        downloadItems.clear();
        downloadQueue.cancelAll();
    }

    public synchronized void removeUpload(int pos) {
        Log.d(logTag, "cancelUploadFile " + pos + uploadIndex);
        synchronized (uploadLock) {
            if (pos < uploadIndex) {
                --uploadIndex;
            } else if (pos == uploadIndex) {
                uploadQueue.cancelCurrent();
            }
        }
        uploadItems.remove(pos);
        uploadQueue.requestCancel(pos);
    }

    public synchronized void startUpload(Intent intent) {
        // Quality is passed only for items whose fileType is image; every other item gets -1.
        int quality = intent.getIntExtra("imageQuality", 0);
        ArrayList<TransferItem> transferItems = intent.getParcelableArrayListExtra("SelectItems");
        if (transferItems != null) {
            uploadItems.addAll(transferItems);
            for (TransferItem item : transferItems) {
                TransferQueue.QueueEntry entry = new TransferQueue.QueueEntry();
                entry.item = item;
                Command uploadJob;
                if (item.fileType.equals("image"))
                    uploadJob = new UploadCommand(account, item.destination, item.name, item.source, uploadCompletion, uploadProgress, quality);
                else
                    uploadJob = new UploadCommand(account, item.destination, item.name, item.source, uploadCompletion, uploadProgress, -1);

                entry.job = uploadJob;
                uploadQueue.enqueue(entry);
            }
        }

        notifyUploadAdded(transferItems);
    }

    public void setUploadHandler(Handler h) {
        hasUploadHandler = true;
        uploadHandler = h;
    }

    public synchronized void clearUploads() {
        synchronized (uploadLock) {
            uploadIndex = 0;
        }
        uploadItems.clear();
        uploadQueue.cancelAll();
    }

    public void setCallbackHandler(Handler h) {
        hasCallbackHandler = true;
        callbackHandler = h;
    }

    /**
     * Removes only items already finished, walking from index-1 down to 0 so each removal leaves
     * the lower positions unchanged. Example: index 3 removes positions 2, 1 and 0, after which
     * the current item sits at position 0, matching the reset index.
     */
    public synchronized void removeAllDownloads() {
        int pos;
        synchronized (downloadLock) {
            pos = downloadIndex - 1;
            downloadIndex = 0;
        }
        while (pos >= 0) {
            downloadItems.remove(pos);
            downloadQueue.requestCancel(pos);
            --pos;
        }
    }

    public synchronized void removeAllUploads() {
        int pos;
        synchronized (uploadLock) {
            pos = uploadIndex - 1;
            uploadIndex = 0;
        }
        while (pos >= 0) {
            uploadItems.remove(pos);
            uploadQueue.requestCancel(pos);
            --pos;
        }
    }

    /**
     * Stops only when both indices equal their list sizes, meaning each queued item has completed
     * or failed.
     */
    public void stopIfIdle() {
        if (uploadIndex == uploadItems.size() && downloadIndex == downloadItems.size()) {
            Log.d(logTag, "close stopSelf");
            stopSelf();
        }
    }

    public int getDownloadIndex() {
        return downloadIndex;
    }

    public int getUploadIndex() {
        return uploadIndex;
    }

    /**
     * Returns the service's own list, so callers see later additions and removals.
     */
    public ArrayList<TransferItem> getDownloadItems() {
        return downloadItems;
    }

    public ArrayList<TransferItem> getUploadItems() {
        return uploadItems;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Cancels the running job in each queue; a job interrupted while paused is reset by the queue
     * so it can be rerun. Message 13 then tells the client.
     */
    public void pauseTransfers() {
        uploadQueue.pause();
        downloadQueue.pause();
        if (hasCallbackHandler && callbackHandler != null) {
            Message msg = callbackHandler.obtainMessage(13);
            callbackHandler.sendMessage(msg);
        }
    }

    /**
     * Each queue restarts at the service's completed count, so an item interrupted by a pause is
     * taken again. Message 14 tells the client.
     */
    public void resumeTransfers() {
        uploadQueue.resumeAt(uploadIndex);
        downloadQueue.resumeAt(downloadIndex);
        if (hasCallbackHandler && callbackHandler != null) {
            Message msg = callbackHandler.obtainMessage(14);
            callbackHandler.sendMessage(msg);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(logTag, "Bind FileService");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Prefs must be initialised before the key is cached and before the password is read
        // below.
        PrefsStore.init(this);
        // The key is cached before the account is built, because the password is read decrypted
        // on the next line.
        PrefsStore.setCachedKey((new ObscureData()).sharedFileKeyFromJNI());
        account = new ServerAccount(PrefsStore.getAccount(), PrefsStore.getPassword(), ApiConstants.appName, null, ApiConstants.baseUrl);
        // Connectivity broadcasts go to NetworkReceiver, which pauses or resumes both queues.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);
        Log.d(logTag, "FileService onCreate");
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        // Queue workers are stopped before the account is shut down and the receiver unregistered.
        uploadQueue.shutdown();
        downloadQueue.shutdown();
        account.shutdown();
        unregisterReceiver(networkReceiver);
        super.onDestroy();
        Log.d(logTag, "FileService destroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as delivered on a sticky restart, is ignored.
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundNotification();

            // Only intents with actionFlag 1 are acted on.
            int mFlag = intent.getIntExtra("actionFlag", -1);
            if (mFlag == 1) {
                String action = intent.getAction();
                if (action.equals("Upload")) {
                    startUpload(intent);
                } else if (action.equals("Download")) {
                    startDownload(intent);
                } else if (action.equals("Pause")) {
                    if (active) {
                        pauseTransfers();
                        active = false;
                    }
                } else if (action.equals("Resume")) {
                    if (!active) {
                        resumeTransfers();
                        active = true;
                    }
                } else {
                    // Any other action stops the service, but only once both lists are fully
                    // processed.
                    if (uploadIndex >= uploadItems.size() && downloadIndex >= downloadItems.size()) {
                        stopIfIdle();
                    }
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                stopForeground(true);
        }

        // Requests a restart if the system kills the service; see the null-intent check above.
        return START_STICKY;
    }

    /**
     * Watches connectivity and flips active, pausing or resuming both queues only when
     * availability differs from the current state.
     */
    private class NetworkReceiver extends BroadcastReceiver {

        private NetworkHelper connectivity;

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(logTag, "onReceive");
            if (connectivity == null) {
                // Created once, from the context of the first broadcast.
                connectivity = new NetworkHelper(context);
            }
            if (connectivity.isNetworkAvailable() && !active) {
                active = true;
                resumeTransfers();
            } else if (!connectivity.isNetworkAvailable() && active) {
                active = false;
                pauseTransfers();
            }
        }
    }
}
