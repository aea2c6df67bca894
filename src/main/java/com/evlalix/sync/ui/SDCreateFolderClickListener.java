/*
 * Confirms the create-folder dialog of the local file list by making the typed folder inside the
 * current directory. An error toast is shown if the folder exists or cannot be made, and the
 * listing is refreshed either way.
 */
package com.evlalix.sync.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.evlalix.sync.R;

import java.io.File;

class SDCreateFolderClickListener implements DialogInterface.OnClickListener {

    final SDLocalFileList list;

    SDCreateFolderClickListener(SDLocalFileList list) {
        this.list = list;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String foldername;

        foldername = list.createFolderInput.getText().toString();
        InputMethodManager imm = (InputMethodManager) list.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(list.createFolderInput.getWindowToken(), 0);
        Log.d("SDLocalFileList", "foldername=" + list.currentDir.getName());

        if (foldername != null && foldername.length() > 0) {
            File folder = new File(list.currentDir, foldername);
            // exists() is checked first, so an existing folder reports the error without calling
            // mkdirs. mkdirs also creates any missing parent directories and returns false when
            // creation fails.
            if (folder.exists() || !folder.mkdirs()) {
                list.showMessage(R.string.download_folder_error, Toast.LENGTH_SHORT);
            }
            // The adapter is notified before showFiles re-reads the directory. So a new folder
            // appears only through the listFiles result passed in.
            list.adapter.notifyDataSetChanged();
            list.showFiles(list.currentDir.listFiles());

        }
    }
}
