/*
 * Checks that createNotificationChannel's name selects both the channel and its sound. A name
 * matching a raw resource yields a channel using that sound with notification usage. An unknown or
 * null name creates nothing and logs the miss.
 */
package com.welvolia.rock.fiona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationExtensionTest {

    @Test
    public void channelGetsTheRawSoundOfItsName() {
        // The static calls take no context; an activity is set up first.
        Robolectric.buildActivity(AmaUnityPlayerActivity.class).setup();
        NotificationManager notificationManager = RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class);

        PushNotificationExtension.createNotificationChannel("notification");
        // The sound URI ends with the raw resource id, not its name, after the package.
        assertEquals(Uri.parse("android.resource://com.welvolia.rock.fiona/" + R.raw.notification),
                notificationManager.getNotificationChannel("notification").getSound());
        assertEquals(AudioAttributes.USAGE_NOTIFICATION,
                notificationManager.getNotificationChannel("notification").getAudioAttributes().getUsage());

        PushNotificationExtension.createNotificationChannel("silent");
        PushNotificationExtension.createNotificationChannel(null);
        assertNull(notificationManager.getNotificationChannel("silent"));
        // Only the "notification" channel exists: neither the unknown nor the null name added one.
        assertEquals(1, notificationManager.getNotificationChannels().size());
        assertTrue(ShadowLog.getLogsForTag("Deeplink").get(0).msg.contains("not found resource silent"));
    }
}
