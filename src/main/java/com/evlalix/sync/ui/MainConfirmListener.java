package com.evlalix.sync.ui;

import android.content.DialogInterface;

class MainConfirmListener implements android.content.DialogInterface.OnClickListener {
MainConfirmListener(final Main main) {
	 owner = main;
}
final Main owner;
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		// Clears the cache of files no matter which button was pressed.
		Main.syncManager.cacheManager.clearAll();
	}
}
