/*
 * Signs the user out from the confirmation dialog. It clears the session, reloads the product
 * config and drops the in-memory login flag. It then opens Welcome with NEW_TASK and CLEAR_TOP and
 * finishes the tab, so the tab is not left behind.
 */
package com.evlalix.sync.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.evlalix.sync.util.ProductConfig;

class LogoutClickListener implements DialogInterface.OnClickListener {
	final TaskTab tab;
	LogoutClickListener(TaskTab t) {
		tab = t;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent;
		Main.clearSession();
		ProductConfig.loadProductConfig(tab);
		Main.sessionLoggedIn = false;
		intent = new Intent(tab.getApplication(), Welcome.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		tab.startActivity(intent);
		tab.finish();
	}
}
