/*
 * Handler that reloads the local file list on request. Message 1 re-reads the current directory,
 * but only if storage is mounted and the message object matches the path being shown. Any other
 * message goes to the base Handler.
 */
package com.evlalix.sync.ui;

import android.os.Handler;
import android.os.Message;

/**
 * 在UI主线程中使用的Handler
 *
 */
class SDLocalFileListHandler extends Handler {

    final SDLocalFileList list;

    SDLocalFileListHandler(SDLocalFileList list) {
        this.list = list;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:// 更新目录列表
                // equals is called on currentPath, so a message for another directory, or one with
                // a null obj, is simply ignored.
                if (SDLocalFileList.isSdCardMounted() && SDLocalFileList.currentPath.equals(msg.obj)) {
                    list.showFiles(list.currentDir.listFiles());
                    list.adapter.notifyDataSetChanged();
                }
                break;

            default:
                super.handleMessage(msg);
                break;
        }
    }
}
