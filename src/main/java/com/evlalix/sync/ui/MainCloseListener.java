/*
 * Dialog button listener that calls the owning Main's dismissDialog, whichever button was pressed.
 */
package com.evlalix.sync.ui;

import android.content.DialogInterface;

// Close dialog
class MainCloseListener implements android.content.DialogInterface.OnClickListener {
MainCloseListener(final Main main) {
	  owner = main;
}
final Main owner;
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		owner.dismissDialog();
	}
}
