/*
 * When a dialog is cancelled, for example with Back, closes it through the owning Main's
 * dismissDialog.
 */
package com.evlalix.sync.ui;

import android.content.DialogInterface;

// Cancel dialog
class MainCancelListener implements android.content.DialogInterface.OnCancelListener {
MainCancelListener(final Main main) {
	 owner = main;
}
final Main owner;
	@Override
	public void onCancel(DialogInterface dialog) {
		owner.dismissDialog();
	}

}
