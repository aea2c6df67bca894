/*
 * Dialog button handler for Main that empties the file cache held by the cacheManager of the
 * shared static Main.syncManager.
 */
package com.evlalix.sync.ui;

import android.content.DialogInterface;

class MainClearCacheListener implements android.content.DialogInterface.OnClickListener {
MainClearCacheListener(final Main main) {
	 owner = main;
}
final Main owner;
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		// Clears the cache of files no matter which button was pressed.
		Main.syncManager.cacheManager.clearAll();
	}
}
