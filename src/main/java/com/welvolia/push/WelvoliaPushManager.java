/*
 * Turns a JSON push string into a posted notification. Gson fills AmaNotificationData, the channel
 * is made on Android 8 and later, and the notification's tap action is the launcher intent.
 * notification_id serves as both the notification id and the PendingIntent request code. A push
 * that repeats an id therefore replaces the shown notification, and FLAG_UPDATE_CURRENT replaces
 * the extras of its pending intent.
 */
package com.welvolia.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;

public class WelvoliaPushManager {

    private static final String CHANNEL_ID = "welvolia_push";

    /**
     * Posts the push under its notification_id. Tapping it opens the launcher activity with the
     * extra "data" holding dataString, which the activity reads on start and on resume.
     */
    public static void RegisterPushNotification(Context context, String dataString) {
        // A payload with no notification_id leaves the int at 0, so all such pushes share id 0 and
        // replace one another.
        AmaNotificationData data = new Gson().fromJson(dataString, AmaNotificationData.class);
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Welvolia",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.putExtra("data", dataString);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, data.notification_id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(data.title)
                .setContentText(data.body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        notificationManager.notify(data.notification_id, builder.build());
    }
}
