/*
 * Turns broadcasts into license checks. After boot it starts SafeSyncService flagged as a boot
 * check, and on the license-check action it starts it as a daily check; any other non-null action
 * only reschedules the check, and a null action does nothing.
 */
package com.evlalix.sync.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmInitReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null) {
			return;
		}
		Intent serviceIntent = null;
		if (action.equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {
			serviceIntent = new Intent(context, SafeSyncService.class);
			serviceIntent.putExtra("license_daily_check", false);
			serviceIntent.putExtra("license_boot_check", true);
		} else if (action.equalsIgnoreCase("com.evlalix.sync.license.check")) {
			serviceIntent = new Intent(context, SafeSyncService.class);
			serviceIntent.putExtra("license_daily_check", true);
		} else {
			AlarmScheduler.scheduleLicenseCheck(context, false);
			return;
		}
		context.startService(serviceIntent);
	}
}
