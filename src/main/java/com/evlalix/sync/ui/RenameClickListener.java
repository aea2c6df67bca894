/*
 * Confirms Main's rename dialog. When the new name is valid, it records the target and action
 * type, asks the sync manager to rename the selected item, marks the item's URL as renamed and
 * starts the action.
 */
package com.evlalix.sync.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

class RenameClickListener implements DialogInterface.OnClickListener {

    final Main main;

    RenameClickListener(Main main) {
        this.main = main;

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String newName;
        newName = main.renameInput.getText().toString();
        InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(main.renameInput.getWindowToken(), 0);
        // The comparison ignores case, so renaming "Photo" to "photo" counts as no change and
        // nothing happens. An empty name is ignored as well.
        if (newName != null && newName.length() > 0 && !newName.equalsIgnoreCase(main.originalName))  {


            if(main.folderStack.size()>0) {
                main.targetPath = main.selectedItem.getUrl();
            }
            main.currentAction = main.isFileSelected ? Main.ActionType.Action_Rename_File: Main.ActionType.Action_Rename_Folder;
            Main.syncManager.renameNode(main.selectedItem, newName);
            // Marking uses the URL read after renameNode returns.
            main.markRenamed(main.selectedItem.getUrl());
            main.startAction();
        }
    }
}
