/*
 * Background thread that waits 120 seconds after a boot check, or 10 seconds otherwise, then asks
 * the license client for the "SafeSync" status. It posts that code as the what of a message to the
 * service's replyHandler.
 */
package com.evlalix.sync.ui;

import android.os.Message;

import com.evlalix.sync.util.PrefsStore;
import com.evlalix.sync.util.ProductConfig;
import com.evlalix.sync.util.ValueUtils.SafeLog;

class LicenseCheckThread extends Thread {
	final SafeSyncService safeSyncService;

	LicenseCheckThread(final SafeSyncService safeSyncService) {
		this.safeSyncService = safeSyncService;
	}
	
	@Override
	public void run() {
		try {
			if (safeSyncService.bootCheck) {
				Thread.sleep(1000 * 120);
			} else {
				Thread.sleep(1000 * 10);
			}
			int result;
			// Test mode posts the stored test license and only hands it to the client.
			if (ProductConfig.verizonTestMode) {
				result = PrefsStore.getVcastTestLicense();
				safeSyncService.licenseClient.a("SafeSync",
						result);
			} else {
				result = safeSyncService.licenseClient.a("SafeSync");
			}
			SafeLog.info("SafeSync.SafeSyncService",
					"check VCAST return code:" + result);

			Message msg = safeSyncService.replyHandler.obtainMessage();
			msg.what = result;
			safeSyncService.replyHandler.sendMessage(msg);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

}
