/*
 * Confirms Main's create-folder dialog. It hides the keyboard and reads the typed name. If the
 * name is non-empty and a folder is open, the sync manager creates it under the top of the folder
 * stack and the action starts.
 */
package com.evlalix.sync.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.inputmethod.InputMethodManager;

import com.evlalix.sync.api.FileUtils;

class MainCreateFolderClickListener implements DialogInterface.OnClickListener {

    final Main main;

    MainCreateFolderClickListener(Main main) {
        this.main = main;

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String foldername;

        InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(main.folderNameInput.getWindowToken(), 0);
        foldername = main.folderNameInput.getText().toString();

        // An empty name or an empty folder stack does nothing. So does canStartAction returning
        // false, which abandons the request without any feedback.
        if (foldername != null && foldername.length() > 0 && main.folderStack.size() > 0) {
            if (!main.canStartAction()) {
                return;
            }

            if(main.folderStack.size()>0) {
                // The target path uses the URL-encoded name, so "My Docs" becomes "My%20Docs".
                // createFolder, by contrast, receives the raw name.
                main.targetPath = FileUtils.buildChildPath(main.folderStack.get(0), Uri.encode(foldername));
            }
            main.currentAction = Main.ActionType.Action_Create_Folder;
            Main.syncManager.createFolder(main.folderStack.get(0), foldername);
            main.startAction();

        }
    }
}
