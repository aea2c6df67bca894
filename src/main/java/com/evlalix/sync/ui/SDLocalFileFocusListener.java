/*
 * Uses the owner activity's InputMethodManager to bring up the soft keyboard when a view gains
 * focus; losing focus does nothing.
 */
package com.evlalix.sync.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

// Shows the soft keyboard when the view gains focus
class SDLocalFileFocusListener implements View.OnFocusChangeListener {
  SDLocalFileFocusListener(final SDLocalFileList sdLocalFileList) {
    owner = sdLocalFileList;
  }
  final SDLocalFileList owner;

  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    final InputMethodManager inputMethodManager = (InputMethodManager) owner
        .getSystemService(Context.INPUT_METHOD_SERVICE);
    if (hasFocus) {
      // toggleSoftInput flips the current keyboard state, so a keyboard that is already showing is
      // hidden by this call.
      inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
          InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
  }
}
