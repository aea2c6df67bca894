/*
 * Follows the daily license check from end to end. After a boot broadcast and a real sign-in
 * through the login screen, the test inspects the repeating alarm the app scheduled and fires it
 * by hand. It then waits for the expired-license notification and the license calls in the server
 * log, and checks the stored statuses.
 */
package com.evlalix.sync.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evlalix.sync.R;
import com.evlalix.sync.util.PrefsStore;
import com.evlalix.sync.util.ProductConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.file.Files;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SafeSyncServiceTest extends AppTestBase {
	@Test
	public void dailyCheckAfterSignInShowsTheRefusedLicenceAsExpired() throws Exception {
		account(USER, false);
		// the phone has booted (the service reads the product config then) and the user signs in
		app.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		app.start(new Intent(app.app, Login.class));
		// The captcha must load before its code can be read from the server and typed.
		app.waitFor(() -> ((Login) app.current()).captchaBitmap != null, 10000);
		app.type(R.id.server, "www.storage.example");
		app.type(R.id.username, USER);
		app.type(R.id.password, PASSWORD);
		app.type(R.id.captcha_code, server.lastCaptchaCode());
		app.click(R.id.ok);
		app.waitFor(() -> app.current() instanceof MainTab, 20000);
		// in the carrier's edition
		ProductConfig.verizon = true;
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.app.getSystemService(Context.ALARM_SERVICE))
				.peekNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		// Only the hour is compared, inclusive of 9 and 17, so the first trigger may fall anywhere
		// from 9:00 to 17:59 local time.
		assertTrue(at.get(Calendar.HOUR_OF_DAY) >= 9 && at.get(Calendar.HOUR_OF_DAY) <= 17);

		// Sending the alarm's PendingIntent runs the check at once, without waiting a day.
		alarm.operation.send();
		NotificationManager notifications = (NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE);
		app.waitFor(() -> shadowOf(notifications).getNotification(10000) != null, 20000);
		app.waitFor(() -> log().contains("GetLicense"), 10000);
		assertEquals(app.app.getString(R.string.license_expired_notification),
				shadowOf(notifications).getNotification(10000).extras.getString(Notification.EXTRA_TITLE));
		assertTrue(log().contains("POST /UniService/SafeSync_XSP/SetLicense 200"));
		// One stored license status ends at 50 and the other at -1.
		assertEquals(50, PrefsStore.getVcastLicenseStatus());
		assertEquals(-1, PrefsStore.getTerraLicenseStatus());
	}

	String log() {
		try {
			return new String(Files.readAllBytes(data.resolve("server.log")));
		} catch (Exception e) {
			return "";
		}
	}
}
