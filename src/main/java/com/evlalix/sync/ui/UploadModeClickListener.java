package com.evlalix.sync.ui;

import android.view.View;

import com.evlalix.sync.R;

class UploadModeClickListener implements View.OnClickListener {
    final TaskTab tab;

    UploadModeClickListener(TaskTab tasktab) {
        tab = tasktab;
    }

    @Override
    public void onClick(View view)
    {
        // fileService must be non-null here, because it is used without a check.
        if (tab.fileService.isActive())
        {
            tab.modeText.setText(tab.getString(R.string.upload_mode));
        }
        // Runs only when switching modes. The download list's scroll position is saved to
        // downloadScrollPosition and the upload list's position is restored from
        // uploadScrollPosition. The button for the current mode is disabled.
        if (!tab.uploadMode)
        {
            tab.downloadScrollPosition = tab.waitList.getFirstVisiblePosition();
            tab.waitList.setAdapter(tab.uploadAdapter);
            tab.waitList.setSelection(tab.uploadScrollPosition);
            tab.uploadMode = true;
            tab.uploadButton.setEnabled(false);
            tab.downloadButton.setEnabled(true);
            tab.emptyView.setText(tab.getResources().getString(R.string.no_upload_data));
        }
        tab.updateButtons();
    }
}
