/*
 * Reacts to license result codes. 0 and 1 clear the expired notice, and 50 and 52 post it; all of
 * these, plus 51, go to applyLicense along with the previously stored status. Codes 100 to 102 are
 * forwarded to the static callbackHandler and trigger getLicense again during a daily check. Any
 * other code is logged as an error.
 */
package com.evlalix.sync.ui;

import android.os.Handler;
import android.os.Message;

import com.evlalix.sync.util.PrefsStore;
import com.evlalix.sync.util.ValueUtils.SafeLog;

class SafeSyncServiceHandler extends Handler {
	final SafeSyncService safeSyncService;

	SafeSyncServiceHandler(final SafeSyncService safeSyncService) {
		this.safeSyncService = safeSyncService;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		int msgId = msg.what;
		int oldValue = PrefsStore.getVcastLicenseStatus();
		SafeLog.debug("SafeSync.SafeSyncService", "VLicense old value:"
				+ oldValue);
		switch (msgId) {
		case 1:
		case 0:
			NotificationHelper.cancelLicenseNotification(safeSyncService);
			safeSyncService.applyLicense(msgId, oldValue);
			break;

		case 50:
		case 52:
			NotificationHelper.showLicenseExpiredNotification(safeSyncService);

		case 51:
			safeSyncService.applyLicense(msgId, oldValue);
			break;

		case 100:
		case 101:
		case 102:
			// Forward these codes to the registered callback handler
			if (SafeSyncService.callbackHandler != null) {
				Message m = SafeSyncService.callbackHandler
						.obtainMessage();
				// Offset by 20000, so 101 arrives as 20101.
				m.what = msgId+20000;
				SafeSyncService.callbackHandler.sendMessage(m);
			}

			if (safeSyncService.dailyCheck) {
				safeSyncService.getLicense();
			}
			break;
		default:
			SafeLog.error("SafeSync.SafeSyncService",
					"check VLicense err:" + msg.what);
		}

	}

}
