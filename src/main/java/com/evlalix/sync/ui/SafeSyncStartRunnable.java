package com.evlalix.sync.ui;

import com.evlalix.sync.R;
import com.evlalix.sync.util.ProductConfig;

import java.util.ArrayList;

// Shows the popup, or else handles a share intent or moves on to the next screen
class SafeSyncStartRunnable implements Runnable {
	SafeSyncStartRunnable(final SafeSync safeSync) {
		owner = safeSync;
	}

	final SafeSync owner;

	@Override
	public void run() {
		// Popup mode shows dialog 999 and skips share handling.
		if (ProductConfig.popupMode) {
			owner.setContentView(R.layout.popup);
			owner.showDialog(999);
		} else {
			owner.ready = true;

			// ready was just set to true, so showEula is never reached from here.
			if (owner.ready) {
				if (owner.handleShareIntent(owner.getIntent())) {
					owner.startByShare = true;
					// For a share intent, the shared URIs are loaded in the background.
					owner.new ShareUriResolveTask().execute(new ArrayList[] { owner.shareUris });
				} else {
					owner.launchNextScreen();
				}
			} else
				owner.showEula();
		}
	}
}
