/*
 * Hosts the Unity player and bridges native Android features to Unity scripts. It forwards
 * lifecycle, input and configuration events to mUnityPlayer, and it exposes public methods that
 * Unity calls for country lookup, native audio setup, notification permission and
 * device-credential checks. Notification taps are handled from onCreate and again on every
 * onResume. Both paths share the "UnityNotification" SharedPreferences file:
 * accumulated_count_ln_click counts logged taps, and last_notification_data stops the same intent
 * data from being logged and forwarded again. Results go back to Unity through UnitySendMessage to
 * named game objects.
 */
package com.welvolia.rock.fiona;

import Ama.NativeAudioPlayer;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;

import net.nuna.PermissionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AmaUnityPlayerActivity extends UnityPlayerActivity {

    public static int isTapNotify = 0;

    @Override
    protected void onCreate(Bundle bundle) {
        // Runs before super.onCreate because window features must be requested before the content
        // view is set, and the Unity base activity sets it there.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(bundle);

        getWindow().setFormat(PixelFormat.RGBX_8888);

        // Covers a cold start from a notification tap; warm taps are handled from onResume.
        LogEventNotificationClick();
    }

    /**
     * Reads the JSON in the intent's "data" extra and returns early when notification_id is "-1"
     * or empty. Otherwise it logs an ln_click event with the id and the running count, then
     * increments the count. The count starts at 1, so the first tap logs 1 and stores 2. A missing
     * notification_id or malformed JSON throws JSONException, which is printed, and nothing is
     * logged or stored.
     */
    private void LogEventNotificationClick() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (null != extras && extras.containsKey("data")) {
            String data = extras.getString("data");
            try {
                JSONObject jsonObject = new JSONObject(data);
                String notification_id = jsonObject.getString("notification_id");
                if (notification_id.equals("-1") || notification_id.isEmpty()) {
                    return;
                }
                Context context = getApplicationContext();
                SharedPreferences sharedPreferences = context.getSharedPreferences("UnityNotification",
                        Context.MODE_PRIVATE);
                int accumulated_count = sharedPreferences.getInt("accumulated_count_ln_click", 1);
                Bundle bundle = new Bundle();
                bundle.putString("id", notification_id);
                bundle.putInt("accumulated_count", accumulated_count);
                // Firebase analytics event
                if (FirebaseApp.getApps(context).isEmpty()) {
                    FirebaseApp.initializeApp(context);
                }
                FirebaseAnalytics.getInstance(context).logEvent("ln_click", bundle);
                Log.v("UnityNotifications", "LogAppEvent({\"logEvent\":\"ln_click\",\"parameters\":{\"id\":\""
                        + notification_id + "\",\"accumulated_count\":\"" + accumulated_count + "\"}})");

                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Both apply() calls go through the same editor, so the count and the raw data are
                // each persisted. Storing the data lets SendMessageNotificationClickOnBackground
                // skip this intent on the onResume that follows onCreate.
                editor.putInt("accumulated_count_ln_click", accumulated_count + 1).apply();
                editor.putString("last_notification_data", data).apply();

                // Cancellation reads the numeric "id" field, which is separate from the
                // "notification_id" used for analytics.
                CancelNotification(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses "id" as an int and cancels the notification with that id. Any failure, such as bad
     * JSON, a missing key or a non-numeric id, is only logged.
     */
    private void CancelNotification(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            int notificationId = jsonObject.getInt("id");
            NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        } catch (Exception e) {
            Log.e("Notification", "CancelNotification error: " + e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent lets getIntent() in the onResume handler see the new tap's
        // data instead of the launch intent.
        this.setIntent(intent);
        super.onNewIntent(intent);
    }

    public void UnityTest() {
        Log.w("Unity", "Test Native");
    }

    /**
     * Returns the country code and display name of the first locale in the Unity player context's
     * configuration.
     */
    private String[] GetCountryInfo() {

        String CountryCode = mUnityPlayer.getContext().getResources().getConfiguration().getLocales().get(0).getCountry();
        String CountryName = mUnityPlayer.getContext().getResources().getConfiguration().getLocales().get(0).getDisplayCountry();
        return new String[] { CountryCode, CountryName };
    }

    /**
     * Returns "code,name" to Unity. It tries the network country ISO first; when that gives text,
     * the code fills both parts, e.g. "us,us". When it is empty, or the telephony lookup threw and
     * left it "", the locale is used, e.g. "US,United States". An exception in the second block
     * returns "".
     */
    public String UnityGetCountryCode() {
        Log.w("Unity", "GetCountryCode Native");
        String CountryCode = "";
        String CountryName = "";
        try {
            TelephonyManager mTelephonyMgr;
            mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            CountryCode = mTelephonyMgr.getNetworkCountryIso();
            Log.w("Unity", "GetCountryCode1:" + CountryCode + "," + CountryCode);
        } catch (Exception ea) {
            Log.w("Unity", "GetCountryCode Telephone Exception:" + ea.getMessage());
        }

        try {
            if (CountryCode.length() < 1) {
                Log.w("Unity", "GetCountryCode Native");
                String[] countryInfo = GetCountryInfo();
                CountryCode = countryInfo[0];
                CountryName = countryInfo[1];
                Log.w("Unity", "GetCountryCode:" + CountryCode + "," + CountryName);
                return CountryCode + "," + CountryName;
            }

            return CountryCode + "," + CountryCode;
        } catch (Exception se) {
            Log.w("Unity", "GetCountryCode Exception:" + se.getMessage());
            return "";
        }
    }

    @Override
    protected void onDestroy() {
        // Shuts the Unity player down before the activity's own teardown runs.
        mUnityPlayer.quit();

        super.onDestroy();
    }

    // Pause Unity
    @Override
    protected void onPause() {
        super.onPause();
    }

    // Resume Unity
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume so that a tap which brings the app back from the background reaches
        // Unity.
        SendMessageNotificationClickOnBackground();
    }

    private void SendMessageNotificationClickOnBackground() {
        Intent intent = getIntent();

        if (intent != null) {
            String data = intent.getStringExtra("data");
            if (data != null) {
                Context context = getApplicationContext();
                SharedPreferences sharedPreferences = context.getSharedPreferences("UnityNotification",
                        Context.MODE_PRIVATE);
                String last_notification_data = sharedPreferences.getString("last_notification_data", "");
                if (!data.equals(last_notification_data)) {
                    // Firebase analytics event
                    if (FirebaseApp.getApps(context).isEmpty()) {
                        FirebaseApp.initializeApp(context);
                    }

                    LogEventNotificationClick();
                    UnityPlayer.UnitySendMessage("[@LocalPushManager]", "NotificationClickOnBackground", data);
                    // save last data click notify
                    sharedPreferences.edit().putString("last_notification_data", data).apply();
                }

                CancelNotification(data);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_MULTIPLE events are injected here. Others take the normal dispatch path and
        // reach onKeyDown/onKeyUp, which inject them.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    /* API12 */
    public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    /**
     * Hands the native player a path, byte offset and length. For an asset, the bytes sit inside
     * the package file, so the path becomes the package resource path and the offset and length
     * locate the asset within it. For a plain file, the offset stays 0 and the length is the file
     * size. The int casts hold only values below 2^31. Returns false if any step throws.
     */
    public boolean UnityLoadMusicPlayer(String path, boolean isAssetFile, String audioName) {
        Log.d("Unity", "UnityLoadMusicPlayer, filePath: " + path + "\tisLocal: " + isAssetFile + "\tsongName: "
                + audioName);
        try {
            int optionalOffset = 0;
            int audioLength = 0;
            if (isAssetFile) {
                // openFd succeeds only for assets stored uncompressed in the package; otherwise it
                // throws and the method returns false.
                AssetFileDescriptor afd = getAssets().openFd(audioName);
                optionalOffset = (int) afd.getStartOffset();
                audioLength = (int) afd.getLength();

                path = this.getPackageResourcePath();
                try {
                    // Only the offset and length are needed, so the descriptor is closed right
                    // away.
                    afd.getParcelFileDescriptor().close();
                } catch (IOException e) {
                    Log.e("Unity", "Close error");
                }
            } else {
                File file = new File(path);
                audioLength = (int) file.length();
            }

            Log.d("Unity",
                    "UnityLoadMusicPlayer, path: " + path + "\tfileAoffset: " + optionalOffset + "\tfileAlength: "
                            + audioLength);
            NativeAudioPlayer.onSettingMusicPlayer(path, optionalOffset, audioLength);
            return true;
        } catch (Exception e) {
            Log.e("UnityError", "UnityLoadMusicPlayer" + e.getMessage());
        }
        return false;
    }

    public void UnityPlayAtPostion(long playPosition, float leftValue, float rightValue) {
        Log.d("UNITY", "Unity UnityPlayAtPostion:" + playPosition + "," + leftValue + "," + rightValue);
        NativeAudioPlayer.onPlayAtPosition(playPosition, leftValue, rightValue);
    }

    public void UnityPlayMuteAtStart() {
        Log.d("UNITY", "Unity UnityPlayMuteAtStart");
        // Starts at position 0 with leftValue 0 and rightValue 1, in the argument order of
        // UnityPlayAtPostion.
        NativeAudioPlayer.onPlayAtPosition(0, 0, 1);
    }

    public static void TestStatic() {
        Log.e("Unity", "Unity TestStatic Ne Java");
    }

    /**
     * Reports to "UniAndroidPermission" RequestPermissionResult. Null arrays and any request code
     * other than 0 give "OTHER". For code 0, the first result equal to GRANTED or DENIED decides
     * the reply, and an empty result array gives "NERVER_ASK_ACTIVED".
     */
    @Override
    public void onRequestPermissionsResult(int iRequestCode, String[] arrPermission, int[] arrGrantResult) {
        if ((null == arrPermission) || (null == arrGrantResult)) {
            UnityPlayer.UnitySendMessage("UniAndroidPermission", "RequestPermissionResult", "OTHER");
            return;
        }

        switch (iRequestCode) {
            case 0:
                if (arrGrantResult.length > 0) {
                    boolean bIsAllow = false;
                    for (int i = 0; i < arrGrantResult.length; i++) {
                        if (arrGrantResult[i] == PackageManager.PERMISSION_GRANTED) {
                            bIsAllow = true;
                            UnityPlayer.UnitySendMessage("UniAndroidPermission", "RequestPermissionResult",
                                    "USER_REPOSNE_YES");
                            break;
                        } else if (arrGrantResult[i] == PackageManager.PERMISSION_DENIED) {
                            // After a denial, if any requested permission has no rationale to
                            // show, the reply is never-ask; otherwise it is a plain no.
                            for (int j = 0; j < arrPermission.length; j++) {
                                boolean bShouldShowRequest = UnityPlayer.currentActivity
                                        .shouldShowRequestPermissionRationale(arrPermission[j]);
                                if (!bShouldShowRequest) {
                                    UnityPlayer.UnitySendMessage("UniAndroidPermission", "RequestPermissionResult",
                                            "NERVER_ASK_ACTIVED");
                                    return;
                                }
                            }
                            UnityPlayer.UnitySendMessage("UniAndroidPermission", "RequestPermissionResult",
                                    "USER_REPOSNE_NO");
                            return;
                        }
                    }
                    // Runs when no entry matched either constant. PermissionManager.perms is
                    // checked for each name in mPermissionStr, and any true value gives yes.
                    // Otherwise the reply is never-ask when none of those names has a rationale to
                    // show, and no when at least one does.
                    if (!bIsAllow) {
                        boolean bAllowAnyone = false;
                        for (int n = 0; n < PermissionManager.mPermissionStr.length; n++) {
                            bAllowAnyone = PermissionManager.perms.get(PermissionManager.mPermissionStr[n]);
                            if (bAllowAnyone) {
                                break;
                            }
                        }

                        if (bAllowAnyone) {
                            UnityPlayer.UnitySendMessage("UniAndroidPermission", "RequestPermissionResult",
                                    "USER_REPOSNE_YES");
                        } else {
                            boolean bNeverAskAgain = true;
                            for (int k = 0; k < PermissionManager.mPermissionStr.length; k++) {
                                bNeverAskAgain = !UnityPlayer.currentActivity
                                        .shouldShowRequestPermissionRationale(PermissionManager.mPermissionStr[k]);
                                if (!bNeverAskAgain) {
                                    break;
                                }
                            }
                            if (bNeverAskAgain) {
                                UnityPlayer.UnitySendMessage("UniAndroidPermission", "RequestPermissionResult",
                                        "NERVER_ASK_ACTIVED");
                            } else {
                                UnityPlayer.UnitySendMessage("UniAndroidPermission", "RequestPermissionResult",
                                        "USER_REPOSNE_NO");
                            }
                        }
                    }
                } else {
                    UnityPlayer.UnitySendMessage("UniAndroidPermission", "RequestPermissionResult",
                            "NERVER_ASK_ACTIVED");
                }
                break;
            default:
                UnityPlayer.UnitySendMessage("UniAndroidPermission", "RequestPermissionResult", "OTHER");
                break;
        }
    }

    /* Android Notification permission */
    public static boolean HasNotificationPermission(Context context) {
        // Reports whether the user currently allows notifications for this app.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    // ========================================
    // Kidmode
    // ========================================
    public void Evaluate() {
        // If a secure lock is set, shows the system credential screen under request code 9999, and
        // onActivityResult reports the outcome. Otherwise Unity gets "Passcode not set" at once.
        boolean isSetPass = IsPasswordSetup();
        if (isSetPass) {

            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

            Intent intent = km.createConfirmDeviceCredentialIntent("Authentication",
                    "Enter your password to make sure Kid Mode cannot be turned off without password.");
            // Request code 9999 must match the check in onActivityResult.
            UnityPlayer.currentActivity.startActivityForResult(intent, 9999);
        } else {
            UnityPlayer.UnitySendMessage("UnityPasscode", "OnEvaluatePolicyFinished", "Passcode not set");
        }
    }

    /**
     * True when the device lock requires a PIN, pattern or password.
     */
    public boolean IsPasswordSetup() {
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        return km.isKeyguardSecure();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 9999) {
            // Every result other than RESULT_OK counts as cancelled.
            if (resultCode == RESULT_OK) {
                UnityPlayer.UnitySendMessage("UnityPasscode", "OnEvaluatePolicyFinished", "success");
            } else {
                UnityPlayer.UnitySendMessage("UnityPasscode", "OnEvaluatePolicyFinished", "Canceled by user");
            }
        } else {
            // A result for any other request code is also sent to UnityPasscode as cancelled.
            UnityPlayer.UnitySendMessage("UnityPasscode", "OnEvaluatePolicyFinished", "Canceled by user");
        }
    }
}
