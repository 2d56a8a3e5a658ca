/*
 * Builds, posts and later removes a single ongoing, low-importance notification. The notification
 * has an action that opens TurnOffLiveMap. createNotification posts it under NOTIFICATION_ID, the
 * ID Receiver_PeriodicUpdate looks for among active notifications. On Android 8.0 (API 26) and
 * newer it creates the channel on every call. removeNotification deletes that whole channel on
 * those versions and cancels by ID on older ones.
 */
package cz.taldeno.locusaddon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {

    /**
     * Used both to create the channel and to delete it, so the two methods must keep the same
     * value.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "10001";

    private NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;
    /**
     * Serves as both the notification ID and the PendingIntent request code.
     */
    public static int NOTIFICATION_ID = 857394;

    private Context context;

    public NotificationHelper(Context context) {
        super();
        this.context = context;
    }

    public Notification createNotification(String title, String message) {
        // activity that turns off the live map, opened by the notification action
        Intent _intent = new Intent(context, TurnOffLiveMap.class);
        PendingIntent _pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, _intent, PendingIntent.FLAG_IMMUTABLE);

        // A new builder on each call keeps settings from an earlier notification from carrying
        // over.
        builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

        builder.setSmallIcon(R.drawable.ic_livemap);

        // Ongoing and not auto-cancelled, so the user cannot swipe it away and tapping does not
        // dismiss it. It goes away only through removeNotification.
        builder.setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(false)
                .setOngoing(true)
                .setShowWhen(false)
                .addAction(R.drawable.ic_livemap, "TURNOFF", _pendingIntent);

        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // chanel for Oreo and newer
            NotificationChannel mChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    "GG4L",
                    // NotificationManager.IMPORTANCE_MIN -> no sound and notification will be in "Silent" section
                    // NotificationManager.IMPORTANCE_LOW -> no sound but notification will NOT be in "Silent" section and you will see something in status bar even with the status bar collapsed
                    NotificationManager.IMPORTANCE_LOW);

            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
            // On API 26+ the channel must exist before notify, otherwise the notification is not
            // shown. Creating an existing channel again just updates it.
            mNotificationManager.createNotificationChannel(mChannel);
        }

        Notification notification = builder.build();

        // Reusing the fixed ID replaces any earlier notification instead of stacking a second one.
        mNotificationManager.notify(NOTIFICATION_ID, notification);

        return notification;
    }

    public void removeNotification() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Deleting the channel also removes any notification posted to it.
            notificationManager.deleteNotificationChannel(NOTIFICATION_CHANNEL_ID);
        } else {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }
}
