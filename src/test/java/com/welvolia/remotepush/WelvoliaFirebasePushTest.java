/*
 * Feeds pushes straight to the Firebase service's onMessageReceived as data maps with "type" and
 * "json_data", then inspects the shadow NotificationManager and the log. A valid push must post
 * one tappable notification. Unrelated types and bad payloads must post nothing and leave log
 * lines instead.
 */
package com.welvolia.remotepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.welvolia.rock.fiona.AmaUnityPlayerActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WelvoliaFirebasePushTest {

    private final WelvoliaFirebasePush service = Robolectric.setupService(WelvoliaFirebasePush.class);
    private final NotificationManager notificationManager = service.getSystemService(NotificationManager.class);

    private void receive(String type, String jsonData) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("json_data", jsonData);
        // A null body means the message has no notification part, so only the data map reaches the
        // service.
        service.onMessageReceived(new RemoteMessage("sender", data, null));
    }

    @Test
    public void welvoliaPushIsPostedAndOpensTheGame() throws Exception {
        receive("Welvolia_Promo", "{\"type\":2,\"title\":\"Sale\",\"body\":\"Half price today\"}");
        List<Notification> posted = shadowOf(notificationManager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price today", notification.extras.getString(Notification.EXTRA_TEXT));

        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AmaUnityPlayerActivity.class.getName(), tapped.getComponent().getClassName());
        // The sent payload had no notification_id, so the service must add one to the string it
        // passes on, equal to the posted notification's id.
        int id = new JSONObject(tapped.getStringExtra("data")).getInt("notification_id");
        assertEquals(notification, shadowOf(notificationManager).getNotification(id));

        // A second push, again without notification_id and with a differently cased type, must add
        // a notification rather than replace the first, so the two get different ids.
        Thread.sleep(2);
        receive("WELVOLIA", "{\"type\":1,\"title\":\"Again\",\"body\":\"Second push\"}");
        assertEquals(2, shadowOf(notificationManager).size());
    }

    @Test
    public void otherOrBrokenPushesPostNothing() {
        // Every push here must be dropped: an unrelated or absent type, an empty or absent
        // payload, type 0, and JSON cut off mid-value.
        receive("other", "{\"type\":2,\"title\":\"Sale\"}");
        receive(null, "{\"type\":2,\"title\":\"Sale\"}");
        receive("welvolia", "{}");
        receive("welvolia", null);
        receive("welvolia", "{\"type\":0,\"title\":\"Sale\"}");
        receive("welvolia", "{\"type\":2,\"title\":");
        assertEquals(0, shadowOf(notificationManager).size());
        assertTrue(ShadowLog.getLogsForTag("WelvoliaFirebasePush").stream()
                .anyMatch(item -> item.msg.equals("Can not push with type message is lower than 0 ")));
        // At least one push here throws during handling; the service catches it, and the first
        // line under its exception tag must say so.
        assertTrue(ShadowLog.getLogsForTag("Welvolia Push").get(0).msg.startsWith("WelvoliaFirebasePush Exception:"));
    }
}
