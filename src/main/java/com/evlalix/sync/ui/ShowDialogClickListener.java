/*
 * Any click asks the given Main to show its dialog with id 4.
 */
package com.evlalix.sync.ui;

import android.view.View;

class ShowDialogClickListener implements View.OnClickListener {
	final Main main;
	
	ShowDialogClickListener(Main main) {
		this.main = main;
	}

	@Override
	public void onClick(View v) {
		main.showDialog(4);
	}
}
