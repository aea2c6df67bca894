/*
 * Long-press handler that copies the pressed entry's URL, display name, MIME type and sharing URI
 * into Main's selection fields, removing one trailing slash from the path. For a file it sets
 * isFileSelected; for a folder it records selectedFolder only when Main.canNavigate() allows it.
 * Every return is false, so the long click is reported as not consumed.
 */
package com.evlalix.sync.ui;

import android.view.View;
import android.widget.AdapterView;

import com.evlalix.sync.util.ValueUtils.SafeLog;

class ItemLongClickListener implements android.widget.AdapterView.OnItemLongClickListener {
    final Main main;

    ItemLongClickListener(Main main) {
        this.main = main;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        main.selectedItem = main.getEntryAt(position);
        // The position may map to no entry; in that case the earlier path, name, meta and extra
        // fields are left unchanged.
        if (main.selectedItem == null) {
            return false;
        }
        main.selectedPath = main.selectedItem.getUrl();
        SafeLog.debug("SafeSync.UI.Main", "onItemLongClick  "
                + main.selectedPath);
        if (main.selectedPath.endsWith("/")) {
            // Only one trailing slash is removed, e.g. "/a/b/" becomes "/a/b"; selectedFolder
            // below still uses the unstripped URL.
            main.selectedPath = main.selectedPath.substring(0, main.selectedPath.length() - 1);
            SafeLog.debug("SafeSync.UI.Main", "onItemLongClick2   "
                    + main.selectedPath);
        }
        main.selectedName = main.selectedItem.getDisplayName();
        SafeLog.debug("SafeSync.UI.Main", "onItemLongClick"
                + main.selectedName);
        main.selectedMeta = main.selectedItem.getMimeType();
        main.selectedExtra = main.selectedItem.getSharingUri();
        if (main.selectedItem.isFolder()) {
            // When folders cannot be selected, path, name, meta and extra are already set, but
            // selectedFolder and isFileSelected stay unchanged.
            if (!main.canNavigate()) {
                return false;
            }
            main.selectedFolder = main.selectedItem.getUrl();
            main.isFileSelected = false;
        } else {
            main.isFileSelected = true;
        }
        return false;
    }
}
