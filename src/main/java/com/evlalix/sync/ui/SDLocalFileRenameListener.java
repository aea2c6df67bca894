package com.evlalix.sync.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.evlalix.sync.R;

import java.io.File;

// Button listener to do the rename action with file name from the input
class SDLocalFileRenameListener implements DialogInterface.OnClickListener {
  SDLocalFileRenameListener(final SDLocalFileList sdLocalFileList) {
    owner = sdLocalFileList;
  }

  final SDLocalFileList owner;

  @Override
  public void onClick(DialogInterface dialog, int which) {
    final String fileName = owner.renameInput.getText().toString();
    final InputMethodManager inputMethodManager = (InputMethodManager) owner
        .getSystemService(Context.INPUT_METHOD_SERVICE);
    // The keyboard is hidden before any check, so it closes even when the rename is skipped.
    inputMethodManager.hideSoftInputFromWindow(
        owner.renameInput.getWindowToken(), 0);
    // Empty names, and names equal to the current one ignoring case, are skipped. So "Photo.jpg"
    // to "photo.jpg" does nothing.
    if (fileName != null && fileName.length() > 0 && !fileName.equalsIgnoreCase(owner.renameFile.getName())) {
    	final File newFile;
      if (owner.renameFile.isDirectory() == true) {
        // if this is the folder, just do the rename process and show the list
        // again
        Log.d("SDLocalFileList", "folder name=" + owner.renameFile.getName());
        newFile = new File(owner.currentDir, fileName);
        // a taken name is refused, as renameTo would replace that file
        if (newFile.exists() || !owner.renameFile.renameTo(newFile))
          owner.showMessage(R.string.name_taken, Toast.LENGTH_SHORT);
        owner.adapter.notifyDataSetChanged();
        // The list is rebuilt from a fresh directory listing, so it shows whatever name is on disk
        // afterward.
        owner.showFiles(owner.currentDir.listFiles());
      } else {
        // This branch differs from the folder branch only in its log line.
        Log.d("SDLocalFileList", "file name="
            + owner.renameFile.getName().toLowerCase() + "file type="
            + MimeTypeMap.getFileExtensionFromUrl(owner.renameFile.getName().toString())
            + " CurFolder= " + owner.currentDir.getName().toLowerCase());
        newFile = new File(owner.currentDir, fileName);
        // a taken name is refused, as renameTo would replace that file
        if (newFile.exists() || !owner.renameFile.renameTo(newFile))
          owner.showMessage(R.string.name_taken, Toast.LENGTH_SHORT);
        owner.adapter.notifyDataSetChanged();
        owner.showFiles(owner.currentDir.listFiles());

      }
    }
  }
}
