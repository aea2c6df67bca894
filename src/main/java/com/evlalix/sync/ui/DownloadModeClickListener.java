package com.evlalix.sync.ui;

import android.view.View;

import com.evlalix.sync.R;

class DownloadModeClickListener implements android.view.View.OnClickListener {
    final TaskTab tab;

    DownloadModeClickListener(TaskTab tasktab) {
        tab = tasktab;
    }

    @Override
    public void onClick(View view)
    {
        // fileService must be non-null here, because it is used without a check.
        if (tab.fileService.isActive())
        {
            tab.modeText.setText(tab.getString(R.string.download_mode));
        }
        // Mirror of upload mode. The upload list's scroll position is saved to uploadScrollPosition and
        // the download list's position is restored from downloadScrollPosition.
        if (tab.uploadMode)
        {
            tab.uploadScrollPosition = tab.waitList.getFirstVisiblePosition();
            tab.waitList.setAdapter(tab.downloadAdapter);
            tab.waitList.setSelection(tab.downloadScrollPosition);
            tab.uploadMode = false;
            tab.uploadButton.setEnabled(true);
            tab.downloadButton.setEnabled(false);
            tab.emptyView.setText(tab.getResources().getString(R.string.no_download_data));
        }
        tab.updateButtons();
    }
}
