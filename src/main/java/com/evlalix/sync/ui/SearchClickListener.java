/*
 * Confirms Main's search dialog. It hides the keyboard and reads the keywords. When the keywords
 * are non-empty and a folder is open, it searches the folder on top of the stack and keeps that
 * folder's path and the returned request on Main.
 */
package com.evlalix.sync.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

class SearchClickListener implements DialogInterface.OnClickListener {

    final Main main;

    SearchClickListener(Main main) {
        this.main = main;

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String keywords;


        InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(main.searchInput.getWindowToken(), 0);
        keywords = main.searchInput.getText().toString();

        // Blank keywords, an empty folder stack, or canStartAction returning false each end the
        // click with no search started.
        if (keywords != null && keywords.length() > 0 && main.folderStack.size() > 0) {
            if (!main.canStartAction()) {
                return;
            }

            main.currentAction = Main.ActionType.Action_Search;
            // Both searchPath and searchRequest are set before startAction is called.
            main.searchPath = main.folderStack.get(0).getPath();
            main.searchRequest = Main.syncManager.searchNode(main.folderStack.get(0), keywords);
            main.startAction();
        }

    }
}
