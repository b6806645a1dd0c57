/*
 * Builds the notification shown while mirroring runs. On Android 8.0 and later it first registers
 * a low-importance channel under CHANNEL_ID, because a notification there must name an existing
 * channel. It then builds an ongoing notification on that channel; the user cannot swipe it away,
 * and tapping it opens MainActivity.
 */
package com.selriro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class NotificationHelper {

    /**
     * Used both to create the channel and to build the notification, so the two always match.
     */
    private static final String CHANNEL_ID = "mirroring";

    /**
     * The ongoing notification while mirroring; tapping it opens MainActivity.
     */
    public static Notification createNotification(Service service) {
        // Channels exist only from API 26 on. Registering a channel whose id already exists does
        // not add a second one, so each call can repeat this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        PendingIntent openApp = PendingIntent.getActivity(service, 0, new Intent(service, MainActivity.class), 0);
        return new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_cast_black_24dp)
                .setContentTitle(service.getString(R.string.app_name))
                .setContentText(service.getString(R.string.mirror_active))
                .setContentIntent(openApp)
                .setOngoing(true)
                .build();
    }
}
