/*
 * Applies transfer events to TaskTab on this handler's thread, chosen by message.what: 1 to 6 act
 * on the upload list, 7 to 12 on the download list, and 13 and 14 show the pause tip or update the
 * mode text. Cases that end in break (1, 7, and the immediate removals in 4 and 10) go on to
 * updateButtons; cases that return skip it. Codes without a case go to Handler's default handling.
 */
package com.evlalix.sync.ui;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.evlalix.sync.R;
import com.evlalix.sync.transfer.TransferItem;

import java.util.ArrayList;

class TaskTabHandler extends Handler {
    final TaskTab tab;

    TaskTabHandler(TaskTab taskTab) {
        tab = taskTab;
    }

    @Override
    public void handleMessage(Message message)
    {
        switch (message.what)
        {
        case 1:
            tab.addUploadItems((ArrayList) message.obj);
            break;

        case 2:
            tab.updateUploadProgress(message);
            return;

        case 3:
            tab.uploadAdapter.notifyDataSetChanged();
            return;

        // arg1 is a list index. An index below the service's upload index is removed at once.
        // Otherwise dialog 1 is shown, and removeIndex keeps the index for
        // RemoveItemClickListener.
        case 4:
            tab.removeIndex = message.arg1;
            // Example: with an upload index of 3, arg1 2 is removed at once, while arg1 3 or 5
            // first shows the dialog.
            if (tab.fileService.getUploadIndex() > tab.removeIndex)
            {
                tab.uploadItems.remove(tab.removeIndex);
                tab.uploadAdapter.notifyDataSetChanged();
                tab.fileService.removeUpload(tab.removeIndex);
                // This uses break instead of return so that updateButtons runs and the buttons
                // reflect the shorter list.
                break;
            }
            // The buttons are not updated here; RemoveItemClickListener calls updateButtons after
            // the user confirms.
            tab.showDialog(1);
            return;

        case 5:
            tab.updateUploadStatus(message);
            return;

        case 6:
            tab.uploadAdapter.notifyDataSetChanged();
            Toast.makeText(tab, tab.getString(R.string.upload_finish), Toast.LENGTH_SHORT).show();
            return;

        case 7:
            tab.addDownloadItem((TransferItem)message.obj);
            break;

        case 8:
            tab.updateDownloadProgress(message);
            return;

        case 9:
            tab.downloadAdapter.notifyDataSetChanged();
            return;

        case 10:
            // This mirrors case 4 for downloads and compares against getDownloadIndex. It shows
            // the same dialog id 1, and RemoveItemClickListener chooses the list to change from
            // uploadMode.
            tab.removeIndex = message.arg1;
            if (tab.fileService.getDownloadIndex() > tab.removeIndex)
            {
                tab.downloadItems.remove(tab.removeIndex);
                tab.downloadAdapter.notifyDataSetChanged();
                tab.fileService.removeDownload(tab.removeIndex);
                break;
            }
            tab.showDialog(1);
            return;

        case 12:
            tab.downloadAdapter.notifyDataSetChanged();
            Toast.makeText(tab, tab.getString(R.string.download_finish), Toast.LENGTH_SHORT).show();
            return;

        case 13:
            tab.showPauseTip();
            return;

        case 14:
            tab.updateModeText();
            return;

        case 11:
            tab.updateDownloadStatus(message);
            return;

        default:
            super.handleMessage(message);
            return;
        }
        tab.updateButtons();
    }
}
