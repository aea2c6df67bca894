/*
 * Posts and removes the license-expired notification; both use id 10000, so cancel removes exactly
 * what show posted. Tapping the notification opens a fixed custom-scheme URI through ACTION_VIEW.
 */
package com.evlalix.sync.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.evlalix.sync.R;

public class NotificationHelper {

    public static void showLicenseExpiredNotification(Context context) {
        NotificationManager mNM = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("vzw://ky/safesync"));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required for a PendingIntent on recent Android versions, and
        // FLAG_UPDATE_CURRENT refreshes an existing one with the same request code.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification;
        // Below API 16 the older constructor is used, and that notification gets no content
        // intent, title or text from this code.
        if(Build.VERSION.SDK_INT<16){
            notification = new Notification(R.drawable.icon_app, context.getString(R.string.license_expired_notification), 0);
        }else{
            Notification.Builder builder = new Notification.Builder(context);
            // From Android O a notification shows only on a channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists does not duplicate it, so this can run on
                // every show.
                mNM.createNotificationChannel(new NotificationChannel("evlalix_license",
                        context.getString(R.string.license_expired_notification), NotificationManager.IMPORTANCE_DEFAULT));
                builder = new Notification.Builder(context, "evlalix_license");
            }
            notification = builder
                    .setContentTitle(context.getString(R.string.license_expired_notification))
                    .setContentText(context.getString(R.string.license_expired_notification_desp))
                    .setSmallIcon(R.drawable.icon_app)
                    .setContentIntent(contentIntent)
                    .build();
        }



        // Assigned rather than combined, so this replaces any flags the builder set; auto-cancel
        // removes the notification when it is tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // Send the notification
        mNM.notify(10000, notification);

    }

    public static void cancelLicenseNotification(Context context){
        NotificationManager mNM = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        mNM.cancel(10000);
    }
}
