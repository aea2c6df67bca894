/*
 * Confirms a delete dialog on Main. The selected item is deleted through the shared sync manager,
 * permanently when Main is showing the recycle bin. The action type is then recorded and the
 * action started.
 */
package com.evlalix.sync.ui;

import android.content.DialogInterface;

class DeleteClickListener implements DialogInterface.OnClickListener {

    final Main main;

    DeleteClickListener(Main main) {
        this.main = main;

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {


        if (main.inRecycleBin) Main.syncManager.recycleBinDelete(main.selectedItem);
        else Main.syncManager.deleteNode(main.selectedItem);
        // The target path is recorded only while a folder is open. Otherwise targetPath keeps
        // whatever value it held before.
        if (main.folderStack.size() > 0) {
            main.targetPath = main.selectedItem.getUrl();
        }
        main.currentAction = main.isFileSelected ? Main.ActionType.Action_Delete_File : Main.ActionType.Action_Delete_Folder;
        main.startAction();

    }
}
