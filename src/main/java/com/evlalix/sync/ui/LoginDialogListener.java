/*
 * Any click on the view it is set on opens Login's dialog with id 100.
 */
package com.evlalix.sync.ui;

import android.view.View;

class LoginDialogListener implements View.OnClickListener {

	final Login login;

	LoginDialogListener(Login l) {
		login = l;
	}

	@Override
	public void onClick(View v) {
		login.showDialog(100);
	}

}
