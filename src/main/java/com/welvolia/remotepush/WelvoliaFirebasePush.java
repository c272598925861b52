package com.welvolia.remotepush;

import android.graphics.Bitmap;
import android.util.Log;

import com.welvolia.push.AmaNotificationData;
import com.welvolia.push.WelvoliaPushManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.Locale;

public class WelvoliaFirebasePush extends FirebaseMessagingService {

    Bitmap bitmap;
    private static final String TAG = "WelvoliaFirebasePush";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // Only messages whose "type" data field contains "welvolia", in any letter case, are
        // handled here; messages with no type or another type go to the default Firebase handling.
        String push_type = remoteMessage.getData().get("type");
        if (push_type == null || !push_type.toLowerCase(Locale.ROOT).contains("welvolia")) {
            super.onMessageReceived(remoteMessage);
            return;
        }

        try {
            // Getting data to prepare showing the Welvolia notification
            String json_data = remoteMessage.getData().get("json_data");

            // A missing payload, or one of 10 characters or fewer, is dropped without any log.
            if (json_data != null && json_data.length() > 10) {
                Gson gson = new Gson();
                AmaNotificationData dataObject = gson.fromJson(json_data, AmaNotificationData.class);
                // Only a positive type is scheduled; zero and negative are rejected.
                if (dataObject.type <= 0) {
                    ShowLog("Can not push with type message is lower than 0 ");
                    return;
                }
                // The millisecond clock taken modulo Integer.MAX_VALUE always fits an int, so the
                // cast below cannot overflow. For example, 1700000000000 % 2147483647 =
                // 1340435223. Two messages in the same millisecond get the same id.
                dataObject.notification_id = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
                String dataString = gson.toJson(dataObject);
                WelvoliaPushManager.RegisterPushNotification(this, dataString);
            }
        } catch (Exception ex)
        {
            // Any failure, such as malformed JSON, is only logged, and no notification is
            // registered.
            Log.e("Welvolia Push", "WelvoliaFirebasePush Exception:" + ex.getMessage());
        }
    }

    private static void ShowLog(String mess) {
        Log.d("WelvoliaFirebasePush", mess);
    }

}
