/*
 * Drives the game's host activity with Robolectric and checks it mostly through logs. The Unity
 * stub logs every forwarded call and UnitySendMessage, and the analytics stub logs each event with
 * its Bundle. logs and sent turn those lines into lists, and launch starts a fully set-up
 * activity, optionally with the "data" extra a notification tap carries. The tests cover event
 * forwarding, notification taps on cold start and while running, country code, music, permission
 * results and the device-credential prompt.
 */
package com.welvolia.rock.fiona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AmaUnityPlayerActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** The messages that Unity was sent for gameObject.method, in order. */
    private static List<String> sent(String gameObject, String method) {
        // Rebuilds the prefix the stub writes, then strips it and the closing parenthesis, e.g.
        // "UnitySendMessage(A, B, hi)" gives "hi" for A.B.
        String call = "UnitySendMessage(" + gameObject + ", " + method + ", ";
        return logs("UnityPlayer").stream().filter(message -> message.startsWith(call))
                .map(message -> message.substring(call.length(), message.length() - 1)).collect(Collectors.toList());
    }

    /**
     * A null data launches without the extra, as from the launcher; setup() leaves the activity
     * resumed and visible.
     */
    private static ActivityController<AmaUnityPlayerActivity> launch(String data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AmaUnityPlayerActivity.class);
        return Robolectric.buildActivity(AmaUnityPlayerActivity.class, data == null ? intent
                : intent.putExtra("data", data)).setup();
    }

    @Test
    public void startsAndHandsEventsToUnity() {
        ActivityController<AmaUnityPlayerActivity> controller = launch(null);
        AmaUnityPlayerActivity activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        assertEquals(activity, UnityPlayer.currentActivity);
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertEquals(PixelFormat.RGBX_8888, activity.getWindow().getAttributes().format);

        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        activity.onWindowFocusChanged(true);
        controller.pause().stop().destroy();
        // Dropping everything from the first " {" reduces event and configuration dumps to their
        // kind. The list then checks only what reached the player and in which order, ending with
        // quit on destroy.
        assertEquals(List.of("injectEvent MotionEvent", "injectEvent KeyEvent", "configurationChanged",
                "windowFocusChanged true", "quit"),
                logs("UnityPlayer").stream().map(message -> message.replaceAll(" [{].*", ""))
                        .collect(Collectors.toList()));

        // Both test hooks write under "Unity", one line each, and nothing else in this test logs
        // there.
        activity.UnityTest();
        AmaUnityPlayerActivity.TestStatic();
        assertEquals(2, logs("Unity").size());
    }

    @Test
    public void notificationTappedOnColdStartIsCountedOnce() {
        notificationManager.notify(7, new Notification());
        // notification_id is a string here; "7" names the notification posted just above, which
        // the tap must cancel.
        String data = "{\"notification_id\":\"7\",\"id\":7}";
        launch(data);
        // A cold-start tap logs ln_click with the payload's id and a running total. The total is 1
        // now and 2 on the next launch with the same data, so it outlives the activity instance.
        assertEquals(List.of("ln_click Bundle[{accumulated_count=1, id=7}]"), logs("FirebaseAnalytics"));
        assertEquals(data, context.getSharedPreferences("UnityNotification", Context.MODE_PRIVATE)
                .getString("last_notification_data", null));
        assertNull(shadowOf(notificationManager).getNotification(7));
        // On cold start the payload is only stored, not sent to the [@LocalPushManager] object.
        assertTrue(sent("[@LocalPushManager]", "NotificationClickOnBackground").isEmpty());

        launch(data);
        assertEquals("ln_click Bundle[{accumulated_count=2, id=7}]", logs("FirebaseAnalytics").get(1));

        // A notification_id of "-1", an empty one or none at all must not be counted: the log
        // keeps only the two earlier events.
        launch("{\"notification_id\":\"-1\",\"id\":7}");
        launch("{\"notification_id\":\"\",\"id\":7}");
        launch("{\"id\":7}");
        assertEquals(2, logs("FirebaseAnalytics").size());
    }

    @Test
    public void notificationTappedWhileRunningIsSentToUnityOnce() {
        ActivityController<AmaUnityPlayerActivity> controller = launch(null);
        String data = "{\"notification_id\":\"8\",\"id\":8}";
        Intent tapped = new Intent(context, AmaUnityPlayerActivity.class).putExtra("data", data);
        // Two taps with the same payload reach the running activity. Each cancels notification 8,
        // but Unity receives the payload, and analytics an event, only once.
        for (int tap = 0; tap < 2; tap++) {
            notificationManager.notify(8, new Notification());
            // pause, newIntent, resume is how a tap reaches an activity that is already running.
            controller.pause().newIntent(tapped).resume();
            assertNull(shadowOf(notificationManager).getNotification(8));
        }
        assertEquals(List.of(data), sent("[@LocalPushManager]", "NotificationClickOnBackground"));
        assertEquals(1, logs("FirebaseAnalytics").size());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void countryCodeComesFromTheNetworkElseTheLocale() {
        AmaUnityPlayerActivity activity = launch(null).get();
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        // A non-empty network country is returned as given, twice. An empty one falls back to the
        // locale, here fr-rFR, as country code then display name.
        shadowOf(telephony).setNetworkCountryIso("fr");
        assertEquals("fr,fr", activity.UnityGetCountryCode());
        shadowOf(telephony).setNetworkCountryIso("");
        assertEquals("FR,France", activity.UnityGetCountryCode());
    }

    @Test
    public void musicLoadsFromAFileOrAnAssetAndPlays() throws Exception {
        // Every source reports 5000 ms with no preparation delay, so prepare() completes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Descriptors are told apart by offset, so the asset case is checked through its start
        // offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        AmaUnityPlayerActivity activity = launch(null).get();

        File song = File.createTempFile("song", ".ogg");
        song.deleteOnExit();
        // A plain path plays the whole file: offset 0 and length 321, the bytes written.
        Files.write(song.toPath(), new byte[321]);
        assertTrue(activity.UnityLoadMusicPlayer(song.getPath(), false, "song"));
        assertEquals(ShadowMediaPlayer.State.PREPARED, player[0].getState());
        assertTrue(logs("Unity").get(1).endsWith("fileAoffset: 0\tfileAlength: 321"));

        AssetFileDescriptor asset = context.getAssets().openFd("music.ogg");
        // With the asset flag the path argument is not used: the log shows the package file with
        // the asset's offset and length.
        assertTrue(activity.UnityLoadMusicPlayer("", true, "music.ogg"));
        assertEquals(DataSource.toDataSource("offset " + asset.getStartOffset()), player[0].getDataSource());
        assertEquals("UnityLoadMusicPlayer, path: " + context.getPackageResourcePath() + "\tfileAoffset: "
                + asset.getStartOffset() + "\tfileAlength: " + asset.getLength(),
                logs("Unity").get(3));

        // Idling the main looper runs any work the call posted; after that the player must be
        // started at 1000 ms with the two channel volumes.
        activity.UnityPlayAtPostion(1000, 0.5f, 0.8f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        assertEquals(1000, player[0].getCurrentPositionRaw());
        assertEquals(0.5f, player[0].getLeftVolume(), 0);
        assertEquals(0.8f, player[0].getRightVolume(), 0);
        // Mute-at-start is expected to rewind to 0 with left volume 0 and right volume 1.
        activity.UnityPlayMuteAtStart();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, player[0].getCurrentPositionRaw());
        assertEquals(0f, player[0].getLeftVolume(), 0);
        assertEquals(1f, player[0].getRightVolume(), 0);
    }

    @Test
    public void musicThatCannotBeFoundIsNotLoaded() {
        AmaUnityPlayerActivity activity = launch(null).get();
        // A missing asset and a missing file both return false rather than throw.
        assertFalse(activity.UnityLoadMusicPlayer("", true, "missing.ogg"));
        assertFalse(activity.UnityLoadMusicPlayer("/no/such/song.ogg", false, "song"));
    }

    @Test
    public void permissionResultsAreReportedToUnity() {
        AmaUnityPlayerActivity activity = launch(null).get();
        String[] camera = { Manifest.permission.CAMERA };
        int[] granted = { PackageManager.PERMISSION_GRANTED };
        int[] denied = { PackageManager.PERMISSION_DENIED };
        // The expected mapping follows the call order. Granted gives USER_REPOSNE_YES. Denied
        // gives NERVER_ASK_ACTIVED while no rationale is to be shown, and USER_REPOSNE_NO once one
        // is. An empty result array also gives NERVER_ASK_ACTIVED, and request code 1 or null
        // arrays give OTHER.
        activity.onRequestPermissionsResult(0, camera, granted);
        activity.onRequestPermissionsResult(0, camera, denied);
        shadowOf(context.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity.onRequestPermissionsResult(0, camera, denied);
        activity.onRequestPermissionsResult(0, camera, new int[0]);
        activity.onRequestPermissionsResult(1, camera, granted);
        activity.onRequestPermissionsResult(0, null, null);
        assertEquals(List.of("USER_REPOSNE_YES", "NERVER_ASK_ACTIVED", "USER_REPOSNE_NO", "NERVER_ASK_ACTIVED",
                "OTHER", "OTHER"), sent("UniAndroidPermission", "RequestPermissionResult"));
    }

    @Test
    public void notificationPermissionFollowsTheAppSetting() {
        assertTrue(AmaUnityPlayerActivity.HasNotificationPermission(context));
        // The check must follow the shadow's notifications-enabled switch.
        shadowOf(notificationManager).setNotificationsEnabled(false);
        assertFalse(AmaUnityPlayerActivity.HasNotificationPermission(context));
    }

    @Test
    public void kidModeAsksForTheDeviceCredential() {
        AmaUnityPlayerActivity activity = launch(null).get();
        // Without a secure device the first call reports "Passcode not set".
        activity.Evaluate();
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(true);
        activity.Evaluate();
        // The credential prompt uses request code 9999. OK there reports success, and cancel
        // reports "Canceled by user", as does OK under request code 1.
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9999, prompt.requestCode);
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(List.of("Passcode not set", "success", "Canceled by user", "Canceled by user"),
                sent("UnityPasscode", "OnEvaluatePolicyFinished"));
    }
}
