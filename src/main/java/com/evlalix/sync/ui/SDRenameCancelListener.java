/*
 * Dialog button handler for SDLocalFileList's rename dialog. It needs owner.renameInput to be set,
 * because that view's window token names the window whose keyboard is closed.
 */
package com.evlalix.sync.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

class SDRenameCancelListener implements DialogInterface.OnClickListener {
  SDRenameCancelListener(final SDLocalFileList sdLocalFileList) {
    owner = sdLocalFileList;
  }

  final SDLocalFileList owner;

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // The service is fetched from the owner on each click rather than kept in a field.
    final InputMethodManager inputMethodManager = (InputMethodManager) owner
        .getSystemService(Context.INPUT_METHOD_SERVICE);
    // Hides the keyboard opened for the rename input, whichever dialog button was pressed. Flags 0
    // set no implicit-only limit.
    inputMethodManager.hideSoftInputFromWindow(
        owner.renameInput.getWindowToken(), 0);
  }
}
