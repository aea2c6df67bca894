/*
 * View click listener that makes the owning Main show its managed dialog with id 16.
 */
package com.evlalix.sync.ui;

import android.view.View;

class MainShowDialogListener implements android.view.View.OnClickListener {
	MainShowDialogListener(final Main main) {
		owner = main;
	}

	final Main owner;

	@Override
	public void onClick(View v) {
		owner.showDialog(16);
	}

}
