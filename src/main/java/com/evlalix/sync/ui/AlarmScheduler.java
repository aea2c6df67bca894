/*
 * Schedules a daily wake-up broadcast to AlarmInitReceiver at a stored random time between 9:00
 * and 17:59. When no user is logged in, scheduleLicenseCheck cancels the alarm instead. Otherwise
 * refreshScheduleTime keeps or re-draws the hour and minute in PrefsStore, and nextScheduledTime
 * turns them into the next future moment. cancelLicenseCheck rebuilds the same intent and request
 * code so the alarm can be matched.
 */
package com.evlalix.sync.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evlalix.sync.util.PrefsStore;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Random;

public class AlarmScheduler {
    private static final String TAG = "SafeSync.UI.AlarmCheckHelper";

    /**
     * Returns today's hour:minute with seconds and milliseconds zeroed, or tomorrow's when that
     * moment is now or already past. Example at 10:30: (10, 30) and (9, 0) give tomorrow, and (11,
     * 0) gives today.
     */
    static Calendar nextScheduledTime(final int hour, final int minute) {
        Calendar result = Calendar.getInstance();
        result.setTimeInMillis(System.currentTimeMillis());

        int currentHour = result.get(Calendar.HOUR_OF_DAY);
        int currentMinute = result.get(Calendar.MINUTE);
        if ((hour < currentHour) ||
                ((hour == currentHour) && (minute <= currentMinute))) {
            // Time already passed today, set it on the next day
            result.add(Calendar.DAY_OF_YEAR, 1);
        }
        result.set(Calendar.HOUR_OF_DAY, hour);
        result.set(Calendar.MINUTE, minute);
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MILLISECOND, 0);
        return result;
    }

    public static synchronized void cancelLicenseCheck(Context context) {
        AlarmManager alarmManager
                = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent broadcast = new Intent("com.evlalix.sync.license.check");
        // The same intent as scheduleLicenseCheck's, so the two PendingIntents match.
        broadcast.setClass(context, AlarmInitReceiver.class);
        // Request code 278 and the intent must match scheduleLicenseCheck's for
        // AlarmManager.cancel to find the alarm; the flags take no part in that match.
        PendingIntent sender = PendingIntent.getBroadcast(
                context, 278, broadcast, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(sender);
    }

    public static synchronized void scheduleLicenseCheck(Context context,
                                                         boolean newUser) {
        PrefsStore.init(context);
        if (!SafeSync.isLoggedIn()) {
            cancelLicenseCheck(context);
            return;
        }
        // newUser forces a fresh random time; otherwise a time already stored is kept, so the
        // daily check stays at the same hour across reschedules.
        refreshScheduleTime(context, newUser);
        PrefsStore.init(context);
        Calendar alarm = nextScheduledTime(PrefsStore.getRandomHour(),
                PrefsStore.getRandomMinute());
        AlarmManager alarmManager
                = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent broadcast = new Intent("com.evlalix.sync.license.check");
        // Explicit, as a manifest receiver gets no implicit broadcast.
        broadcast.setClass(context, AlarmInitReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(
                context, 278, broadcast, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Schedule a repeating alarm on each day
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarm.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, sender);
    }

    private static synchronized void refreshScheduleTime(Context context,
                                                         boolean force) {
        PrefsStore.init(context);
        Random random = new SecureRandom();
        // -1 marks a value that was never set.
        if ((PrefsStore.getRandomHour() == -1)
                || (PrefsStore.getRandomMinute() == -1)
                || force) {
            // nextInt(9) gives 0..8, so hours fall in 9..17; draws of 4 and 37 store 13:37.
            PrefsStore.setRandomHour(9 + random.nextInt(9));
            PrefsStore.setRandomMinute(random.nextInt(60));
        }
        Log.i(TAG, "The schedule time is " + PrefsStore.getRandomHour()
                + " : " + PrefsStore.getRandomMinute());
    }
}
