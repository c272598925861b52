/*
 * Creates a notification channel on Android 8 and later whose id, name and description are all the
 * given channelId, with a sound taken from the raw resource of the same name. A null id, an older
 * API level or a missing resource creates nothing. The context comes from
 * UnityPlayer.currentActivity, so a Unity activity must be running.
 */
package com.welvolia.rock.fiona;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.unity3d.player.UnityPlayer;

public class PushNotificationExtension {

    public static void createNotificationChannel(String channelId) {
        if (channelId == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannelO(channelId);
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private static void createNotificationChannelO(String channelId) {

        Activity activity = UnityPlayer.currentActivity;

        Context context = activity.getApplicationContext();
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

        // The channel sound is the raw resource named like the channel
        int resId = context.getResources().getIdentifier(channelId, "raw", context.getPackageName());

        // getIdentifier returns 0 when no raw resource has this name.
        if (resId == 0) {
            Log.v("Deeplink", " not found resource " + channelId);
            return;
        }
        // Addresses the sound by its numeric resource id inside this package.
        Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(channelId);
        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setSound(soundUri, attributes);
        // Once a channel with this id exists, calling this again does not change its sound.
        notificationManager.createNotificationChannel(channel);
    }
}
