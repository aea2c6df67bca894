/*
 * Dialog button handler for SDLocalFileList's create-folder dialog. It reads the owner's
 * createFolderInput for its window token, so that field must be set before the dialog is closed
 * through this listener.
 */
package com.evlalix.sync.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

class SDCreateFolderCancelListener implements DialogInterface.OnClickListener {
SDCreateFolderCancelListener(final SDLocalFileList sdLocalFileList) {
	 owner = sdLocalFileList;
}

final SDLocalFileList owner;
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The input method service is looked up through the owner on each click rather than kept
		// in a field.
		InputMethodManager inputMethodManager=(InputMethodManager)owner.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard opened for the create-folder input, whichever button closed the
		// dialog.
		inputMethodManager.hideSoftInputFromWindow(owner.createFolderInput.getWindowToken(), 0);
	}

	
}
