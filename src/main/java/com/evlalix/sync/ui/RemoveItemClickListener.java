package com.evlalix.sync.ui;

import android.content.DialogInterface;

class RemoveItemClickListener implements android.content.DialogInterface.OnClickListener {
    final TaskTab tab;

    RemoveItemClickListener(TaskTab tasktab) {
        tab = tasktab;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Removes removeIndex from the list of the current mode. uploadMode must not change
        // between showing the dialog and this click.
        if (tab.uploadMode)
        {
            tab.uploadItems.remove(tab.removeIndex);
            tab.uploadAdapter.notifyDataSetChanged();
            tab.fileService.removeUpload(tab.removeIndex);
        } else
        {
            tab.downloadItems.remove(tab.removeIndex);
            tab.downloadAdapter.notifyDataSetChanged();
            tab.fileService.removeDownload(tab.removeIndex);
        }
        tab.updateButtons();
    }
}
