/*
 * Acts as the single bridge object that create() builds, hands to Natives.initWrapper and
 * destroy() tears down, exposing device, audio, analytics, car-link and plugin services through
 * public methods. URL-like requests arrive in openUrl and canOpenUrl and are routed by prefix to
 * permission checks, permission prompts, broadcasts, mail, or activity launches. Asynchronous
 * outcomes return as URI strings enqueued on FrameScheduler, from the permission callback or from
 * ResultUriCallback. A device ID is taken from the first valid source in a configured order,
 * optionally suffixed with an account hash, and cached in fields shared by the constructor,
 * getDeviceID and getSupportInfo.
 */
package hr.zalritro.arthur.common;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import app.location.FusedGpsReceiver;
import hr.zalritro.arthur.common.analytics.AppAnalyticsCreator;
import hr.zalritro.arthur.common.carlink.CarLinks;
import hr.zalritro.arthur.common.inapp.BillingManager;
import hr.zalritro.arthur.common.plugins.Plugins;
import hr.zalritro.arthur.common.utils.EventBus;
import hr.zalritro.arthur.common.utils.PermissionHelper;
import media.AudioFocusHelper;
import media.Base64Codec;
import media.ThreadProvider;
import rating.QuickAppRate;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Callback {

    /**
     * The scheme prefixes are stripped by fixed offsets elsewhere (17 for this one, 15 for the ask
     * scheme, 12 for the broadcast scheme), so changing their text means changing those substring
     * calls too.
     */
    private static final String PLATFORM_CHECK_SCHEME = "platform-check://";

    private static final String PLATFORM_ASK_SCHEME = "platform-ask://";

    private static final String BROADCAST_SCHEME = "broadcast://";

    /**
     * Host names are compared against the first comma-separated element of a platform-check
     * request in checkPermissions.
     */
    private static final String OPEN_LOC_SETTINGS_HOST = "open.loc_settings";

    private static final String OPEN_APP_SETTINGS_HOST = "open.app_settings";

    private static final String CHECK_LOC_SERVICES_HOST = "check.loc_services";

    /**
     * Matched by exact equality, not as a prefix, in both canOpenUrl and openUrl.
     */
    private static final String QUICK_APP_RATE = "zalritro-quick-app-rate://";

    private static final String CAR_HOME_SCREEN = "car_home_screen";


    /**
     * The one live instance, set by create() and cleared by destroy(); instance() returns null
     * outside that window.
     */
    @SuppressLint("StaticFieldLeak")
    private static Callback mInstance;

    private CallAwareAudioPlayer mTonePlayer = null;

    /**
     * Final device ID, possibly with the hash suffix; empty means getDeviceID has not yet produced
     * one and will compute it again.
     */
    private String mDeviceID = "";

    /**
     * Name of the first Google account found, filled only when account and phone-state permissions
     * are held.
     */
    private String mGoogleID = "";

    /**
     * Filled as a side effect of getIMEI, so getNetworkOperator returns an empty string until
     * getIMEI has run with the needed permission.
     */
    private String mNetworkOperator = "";

    /**
     * First 10 Base64 characters of a SHA-1 digest, appended to the raw ID in getDeviceID when
     * non-empty.
     */
    private String mGoogleIDHash = "";

    /**
     * Records which source produced the last raw ID and whether that source takes the account
     * hash; getZeroID overwrites it on every call.
     */
    DeviceIdSource mActiveId = new DeviceIdSource("none", false);

    private final PermissionHelper.PermissionCallback mDefaultPermissionCallback = (permissions, grantResults) -> {
        for (int i = 0; i < permissions.length; ++i) {
            StringBuilder permissionUri = new StringBuilder();
            permissionUri.append(PLATFORM_ASK_SCHEME);
            permissionUri.append(permissions[i]);
            boolean grant = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            if (grant)
                permissionUri.append("?granted");
            else
                permissionUri.append("?denied");
            // A fine-location grant triggers requestRelease on the scheduler before the granted
            // reply is enqueued.
            if (grant && permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION))
                FrameScheduler.peekInstance().requestRelease();
            FrameScheduler.enqueueRequest(0, permissionUri.toString(), null);
        }
    };

    private final AudioManager mAudioManager;

    /**
     * Raw ID without the account hash; also reported as IMEI in getSupportInfo.
     */
    private String mCachedZeroID;


    /**
     * Sets the audio manager first, then resolves the raw ID, which also fixes mActiveId. An
     * account lookup runs only when that source takes the hash. The object is registered with
     * Natives last, after these fields are in place.
     */
    private Callback() {

        mAudioManager = (AudioManager) theApp().getSystemService(Context.AUDIO_SERVICE);
        mCachedZeroID = getZeroID();
        if (mActiveId.enabled)
            obtainGoogleAccount();
        Natives.initWrapper(this);
    }

    /**
     * Returns false for a null or empty list and makes no request. Otherwise it starts the system
     * prompt with the default callback, then marks each permission as asked in the "app"
     * preferences. canAskPermission reads that mark, so a permission can be prompted for once
     * through canOpenUrl.
     */
    private boolean askPermissions(String[] permissions) {
        if (permissions == null || permissions.length == 0)
            return false;
        PermissionHelper.requestPermissionsAndNotify(theApp(), permissions, mDefaultPermissionCallback);
        SharedPreferences.Editor editor = theApp().getSharedPreferences("app", Context.MODE_PRIVATE).edit();
        for (String permission : permissions)
            editor.putBoolean(permission, true);
        editor.apply();
        return true;
    }

    /**
     * True until askPermissions has stored a mark for this permission name.
     */
    private boolean canAskPermission(String permission) {
        return !theApp().getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean(permission, false);
    }

    /**
     * Only the hash of the build serial is stored as account_hash here, not the account-based
     * hash. When the stored device_id and account_hash both match the current values, they are
     * adopted into the cached fields. Otherwise a new pair is saved, but only when the raw ID
     * equals ANDROID_ID.
     */
    private void checkAndSaveNewDeviceId() {
        String androidID = getDeviceGUID();
        String googleID = makeAccountHash(getGingerbreadSerial());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppClass.getContext());
        if (sharedPreferences.contains("device_id")) {
            String id = sharedPreferences.getString("device_id", "");
            String accountHash = sharedPreferences.getString("account_hash", "");
            if (TextUtils.equals(id, androidID) && TextUtils.equals(accountHash, googleID)) {
                mCachedZeroID = id;
                mGoogleIDHash = accountHash;
                return;
            }
        }
        if (mCachedZeroID.equals(androidID)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("device_id", androidID);
            editor.putString("account_hash", googleID);
            editor.apply();
        }
    }

    private boolean checkPermissions(String request, String callbackUri) {
        if (request == null || request.length() == 0)
            return false;
        String[] list = request.split(",");
        switch (list[0]) {
            case OPEN_LOC_SETTINGS_HOST:
                // In direct mode no settings screen opens; the result depends on the fine-location
                // permission and on FusedGpsReceiver reporting availability.
                if (list.length > 1 && list[1].equals("direct"))
                    return PermissionHelper.hasPermission(theApp(), Manifest.permission.ACCESS_FINE_LOCATION) && FusedGpsReceiver.notifyAvailableIfAlive();
                return startActivityOrSendBroadcast(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), callbackUri);
            case OPEN_APP_SETTINGS_HOST:
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", theApp().getPackageName(), null);
                intent.setData(uri);
                return startActivityOrSendBroadcast(intent, callbackUri);
            case CHECK_LOC_SERVICES_HOST:
                // Location counts as available when a plugin provides it or when the system
                // location mode is sensors-only or high accuracy.
                return Plugins.getInstance().hasLocation() || isGpsLocationEnabled(theApp());
        }
        return PermissionHelper.hasPermissions(theApp(), request.split(","));
    }

    /**
     * Stops the speech engine, detaches the native wrapper, releases the tone player if one was
     * created, and shuts down the shared thread provider.
     */
    private void clear() {

        ArthurTTS.killEngine(theApp());
        Natives.clearWrapper();
        if (mTonePlayer != null)
            mTonePlayer.release();
        ThreadProvider.shutdown();
    }

    /**
     * Does nothing when an instance already exists, so repeated calls keep the first object and
     * its cached IDs.
     */
    public static void create() {

        if (mInstance != null)
            return;
        mInstance = new Callback();
    }

    /**
     * Safe to call when nothing was created; after it, instance() returns null until create() runs
     * again.
     */
    public static void destroy() {

        if (mInstance == null)
            return;
        mInstance.clear();
        mInstance = null;
    }

    // converts an RGBA packed color to an Android ARGB color
    public static int from_rgba_int(int rgba) {

        return Color.argb(
                255 & rgba,
                255 & (rgba >> 24),
                255 & (rgba >> 16),
                255 & (rgba >> 8));
    }

    /**
     * Reads a system setting named read_uuid; any exception, a missing value or an empty value all
     * yield an empty string.
     */
    private String getBuzzUUID() {

        String uuid = null;
        try {
            uuid = Settings.System.getString(theApp().getContentResolver(), "read_uuid");
        } catch (Exception ignore) {
        }
        if (uuid == null || uuid.length() == 0)
            return "";
        return uuid;
    }

    @SuppressLint("HardwareIds")
    private String getDeviceGUID() {

        return Settings.Secure.getString(theApp().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Reads Build.SERIAL through reflection and returns an empty string on any failure; on SDK 26
     * and later it also logs a warning.
     */
    @SuppressWarnings({"TryWithIdenticalCatches", "SameReturnValue"})
    @SuppressLint("HardwareIds")
    private String getGingerbreadSerial() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            AppLog.warning(this, "Build.SERIAL may not be valid ID for SDK versions 26 and up");
        try {
            Class<?> c = Class.forName("android.os.Build");
            Field serial = c.getField("SERIAL");
            return (String) serial.get(c);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Without account and phone-state permissions it returns ANDROID_ID instead. With them it
     * reads the network operator into mNetworkOperator and returns the device ID from
     * TelephonyManager, or an empty string when either is unavailable.
     */
    private String getIMEI() {

        if (!PermissionHelper.hasAccountAndPhoneState(theApp()))
            return getDeviceGUID();
        TelephonyManager telephonyManager = (TelephonyManager) theApp().getSystemService(Context.TELEPHONY_SERVICE);
        String imei = "";
        if (telephonyManager != null) {
            mNetworkOperator = telephonyManager.getNetworkOperator();
            if (mNetworkOperator == null)
                mNetworkOperator = "";
            String tmp = telephonyManager.getDeviceId();
            if (tmp != null)
                imei = tmp;
        }
        return imei;
    }

    /**
     * When Wi-Fi is off it is switched on and polled every 10 ms for up to 500 ms until the state
     * reaches enabled (3). The connection info is read, then Wi-Fi is switched back off, so the
     * radio state is restored before returning.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    private String getMACAddress() {
        AppLog.error(this, "MAC address is not valid ID for SDK versions 23 and up");
        WifiManager wifiManager = (WifiManager) theApp().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            boolean wifiEnabled = wifiManager.isWifiEnabled();
            if (!wifiEnabled) {
                wifiManager.setWifiEnabled(true);
                long begin = SystemClock.uptimeMillis();
                long end = begin + 500L;
                while (wifiManager.getWifiState() != 3) {
                    SystemClock.sleep(10L);
                    if (SystemClock.uptimeMillis() > end)
                        break;
                }
            }
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (!wifiEnabled)
                wifiManager.setWifiEnabled(false);
            if (wifiInfo != null)
                return wifiInfo.getMacAddress();
        }
        return "";
    }

    /**
     * Calls the hidden android.os.SystemProperties.get(String) by reflection; any failure,
     * including a missing class or method, returns an empty string.
     */
    @SuppressLint("PrivateApi")
    @SuppressWarnings({"SameReturnValue", "TryWithIdenticalCatches"})
    private String getSystemProperty(String key) {

        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            return (String) get.invoke(c, key);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * A valid device name from the plugin wins outright and takes no hash. Otherwise sources are
     * tried in the configured order. mActiveId is set before each attempt, so after a match it
     * names the winning source and its hash flag. Names not listed in the switch are skipped. When
     * nothing is valid, mActiveId becomes none and the result is empty.
     */
    @SuppressLint("HardwareIds")
    private String getZeroID() {

        String pluginName = Plugins.getInstance().getDeviceName();
        if (isValidID(pluginName)) {
            mActiveId = new DeviceIdSource("plugin", false);
            return pluginName;
        }
        for (DeviceIdSource source : parseDeviceOrder()) {
            mActiveId = source;
            switch (source.name) {
                case "guid":
                    String guid = getDeviceGUID();
                    if (isValidID(guid))
                        return guid;
                    break;
                case "buzz":
                    String uuid = getBuzzUUID();
                    if (isValidID(uuid))
                        return uuid;
                    break;
                case "mac":
                    String macAddress = getMACAddress();
                    if (isValidID(macAddress))
                        return macAddress;
                    break;
                case "ginger":
                    String gingerbreadSerial = getGingerbreadSerial();
                    if (isValidID(gingerbreadSerial))
                        return gingerbreadSerial;
                    break;
                case "sno2":
                    String serial2 = getSystemProperty("ro.serialno");
                    if (isValidID(serial2))
                        return serial2;
                    break;
                case "imei":
                    String imei = getIMEI();
                    if (isValidID(imei))
                        return imei;
                    break;
            }
        }
        mActiveId = new DeviceIdSource("none", false);
        return "";
    }

    private boolean hasSpeechRecognition() {

        return ArthurSpeechRecognition.isSpeechAvailable(theApp());
    }

    public static Callback instance() {

        return mInstance;
    }

    private boolean isFacebookIntent(Intent intent) {

        ComponentName componentName = intent.getComponent();
        return componentName != null && componentName.getClassName().contains("ProxyAuth");
    }

    /**
     * A missing LOCATION_MODE setting leaves the mode at 0 and gives false. Battery-saving mode
     * also gives false, since only sensors-only and high-accuracy modes count.
     */
    public static boolean isGpsLocationEnabled(Context context) {
        int locationMode = 0;
        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            AppLog.error("isGpsLocationEnabled", e);
        }
        return locationMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY
                || locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
    }

    /**
     * Rejects null, empty, any value starting with eight zeros, exactly 0000, and the exact MAC
     * string 02:00:00:00:00:00.
     */
    private boolean isValidID(String id) {

        return id != null && id.length() > 0 &&
                !id.startsWith("00000000") &&
                !id.equals("0000") &&
                !id.equals("02:00:00:00:00:00");
    }

    /**
     * Digests the text's default-charset bytes with SHA-1, Base64-encodes the 20 bytes and keeps
     * the first 10 characters. A missing SHA1 algorithm is logged and gives an empty string.
     */
    private String makeAccountHash(String accountId) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] sha1hash = md.digest(accountId.getBytes());
            return Base64Codec.encode(sha1hash).substring(0, 10);
        } catch (NoSuchAlgorithmException ex) {
            AppLog.error(this, "obtainGoogleAccount", ex);
        }
        return "";
    }

    @SuppressLint("MissingPermission")
    private void obtainGoogleAccount() {
        String accountName = "";
        if (PermissionHelper.hasAccountAndPhoneState(theApp())) {
            AccountManager manager = AccountManager.get(theApp());
            if (manager == null)
                return;
            try {
                Account[] list = manager.getAccountsByType("com.google");
                if (list.length == 0)
                    return;
                accountName = list[0].name.trim();
                mGoogleID = accountName;
            } catch (SecurityException se) {
                AppLog.error(this, "obtainGoogleAccount - no READ_ACCOUNT permission", se);
            }
        } else {
            accountName = getGingerbreadSerial();
            mGoogleID = "";
        }
        mGoogleIDHash = makeAccountHash(accountName);
    }

    // entries are separated by ':'; a leading '-' disables the account hash, '+' or no prefix enables it
    private List<DeviceIdSource> parseDeviceOrder() {

        // Each entry must be non-empty, since its first character is read. For example,
        // -guid:+mac:imei yields guid without the hash, mac with it, and imei with it.
        String deviceOrder = theApp().getString(R.string.device_id_order);
        List<DeviceIdSource> sortedSources = new ArrayList<>();
        String[] list = deviceOrder.split(":");
        for (String source : list) {
            if (source.charAt(0) == '-')
                sortedSources.add(new DeviceIdSource(source.substring(1), false));
            else if (source.charAt(0) == '+')
                sortedSources.add(new DeviceIdSource(source.substring(1), true));
            else
                sortedSources.add(new DeviceIdSource(source, true));
        }
        return sortedSources;
    }

    /**
     * A chooser_title extra wraps the intent in a system chooser. Otherwise the intent is made
     * explicit only when the resolved activity has a non-empty class name and package name. If
     * resolution fails, the original intent is returned unchanged.
     */
    private Intent prepareStartActivity(Context context, Intent intent) {
        String chooserTitle = intent.getStringExtra("chooser_title");
        if (chooserTitle != null)
            return Intent.createChooser(intent, chooserTitle);

        // make the intent explicit with the resolved activity
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
        if (resolveInfo != null) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            if (activityInfo != null) {
                ApplicationInfo applicationInfo = activityInfo.applicationInfo;
                if (applicationInfo != null) {
                    String packageName = applicationInfo.packageName;
                    String name = activityInfo.name;
                    if (name != null && !name.isEmpty() && packageName != null && !packageName.isEmpty()) {
                        AppLog.info("prepareStartActivity: packageName = " + packageName + ", name = " + name);
                        intent.setClassName(activityInfo.applicationInfo.packageName, activityInfo.name);
                    }
                    return intent;
                }
            }
        }
        AppLog.info(this, "resolveActivity failed for intent " + intent);
        return intent;
    }

    // intents parsed from an intent: URI carry no selector and no URI permission grants
    private void restrictParsedIntent(Intent intent) {
        // Clearing the selector keeps resolution on this intent's own action and data. Masking the
        // four grant flags keeps the launched component from receiving URI access rights through
        // this intent.
        intent.setSelector(null);
        intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
    }

    /**
     * Offset 7 skips mailto:. More than one question mark returns false. Query pairs are split on
     * & and then on =, and a pair that does not split into exactly two parts is ignored, so a
     * value containing = is dropped. Unknown keys are ignored as well.
     */
    private boolean sendMail(String uri) {
        String[] parts = uri.substring(7).split("\\?");
        if (parts.length > 2)
            return false;
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        mail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String address = parts[0];
        if (address != null)
            mail.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        String[] args = parts.length == 2 ? parts[1].split("&") : new String[0];
        for (String arg : args) {
            String[] fields = arg.split("=");
            if (fields.length != 2)
                continue;
            switch (fields[0]) {
                case "subject":
                    mail.putExtra(Intent.EXTRA_SUBJECT, Uri.decode(fields[1]));
                    break;
                case "body":
                    mail.putExtra(Intent.EXTRA_TEXT, Uri.decode(fields[1]));
                    break;
                // The attachment path is exposed through the package's .provider FileProvider
                // authority with a read grant; getUriForFile throws for a path the provider does
                // not serve, and openUrl's catch turns that into false.
                case "attachment":
                    String filePath = Uri.decode(fields[1]);
                    @SuppressWarnings("IOStreamConstructor")
                    File attachmentFile = new File(filePath);
                    Uri attachmentUri = FileProvider.getUriForFile(theApp(), AppClass.getContext().getPackageName() + ".provider", attachmentFile);
                    mail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    mail.putExtra(Intent.EXTRA_STREAM, attachmentUri);
                    break;
            }
        }
        return startActivityOrSendBroadcast(mail, null);
    }

    /**
     * Despite the name, nothing is broadcast here. With a response URI, the launch is posted to
     * the EventBus together with a ResultUriCallback, and true is returned without resolving the
     * intent. Without one, the intent is prepared and started directly, and a missing activity
     * gives false.
     */
    private boolean startActivityOrSendBroadcast(Intent intent, String responseUri) {
        Context context = App.getCurrentActivity();
        // With no current activity, the application context is used, which needs
        // FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (context == null) {
            context = theApp();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (responseUri != null && responseUri.length() != 0)
            EventBus.getInstance().post(6,
                    new EventBus.LaunchRequest(intent, new Callback.ResultUriCallback(responseUri)));
        else try {
            intent = prepareStartActivity(context, intent);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLog.error(this, "Activity not found : " + intent);
            return false;
        }
        return true;
    }

    private Context theApp() {

        return AppClass.getContext();
    }

    public void analyticsCampaign(String campaign) {

        AppAnalyticsCreator.getInstance().sendCampaign(campaign);
    }

    public void analyticsDimension(int index, String value) {

        AppAnalyticsCreator.getInstance().setDimension(index, value);
    }

    public void analyticsEvent(String category, String action, String label) {

        AppAnalyticsCreator.getInstance().sendEvent(category, action, label);
    }

    public void analyticsInit(String type, String propID, boolean enabled) {

        AppAnalyticsCreator.getInstance().init(type, theApp(), propID, enabled);
    }

    public void analyticsItemEvent(String category, String action, String label, String value, double coef, String cc) {

        AppAnalyticsCreator.getInstance().sendItemEvent(category, action, label, value, coef, cc);
    }

    public void analyticsScreen(String screen) {

        AppAnalyticsCreator.getInstance().sendScreen(screen);
    }

    /**
     * Type 0 goes to the response router, type 2 to the plugins as a service call; any other type
     * is only logged.
     */
    public void apiMessage(int type, int reqId, String message) {
        AppLog.info("apiMessage type = " + type + " tag = " + reqId + " data = " + message);
        switch (type) {
            case 0:
                ApiResponseRouter.sendResponse(reqId, message);
                break;
            case 2:
                Plugins.getInstance().handleServiceCall(reqId, message);
                break;
        }
    }

    /**
     * Each sink handle is returned as a plain Object; the audio methods below cast it back, so
     * passing anything but a value from this method throws ClassCastException.
     */
    @SuppressLint("NewApi")
    public Object audioCreate(int frequency, int channelConfig, int format) {

        return new FocusedAudioSink(mAudioManager, frequency, channelConfig, format);
    }

    public void audioFlush(Object audioTrack) {

        FocusedAudioSink focusedAudioSink = (FocusedAudioSink) audioTrack;
        if (focusedAudioSink == null)
            return;
        focusedAudioSink.flush();
    }

    public int audioGetBufferSize(int frequency, int channelConfig, int format) {

        return AudioFocusHelper.getMinBufferSize(frequency, channelConfig, format);
    }

    @SuppressLint("NewApi")
    public int audioPlay(Object audioTrack) {

        // Returns -1 for a null handle and 0 once playback was requested.
        if (audioTrack == null)
            return -1;
        ((FocusedAudioSink) audioTrack).requestPlayback();
        return 0;
    }

    @SuppressWarnings("UnusedReturnValue")
    public void audioRelease(Object audioTrack) {

        if (audioTrack == null)
            return;
        ((FocusedAudioSink) audioTrack).release();
    }

    @SuppressLint("NewApi")
    public void audioStop(Object audioTrack) {

        FocusedAudioSink focusedAudioSink = (FocusedAudioSink) audioTrack;
        if (focusedAudioSink == null)
            return;
        focusedAudioSink.stopPlayback();
    }

    /**
     * A null handle yields -1; otherwise the sink's own write result is returned.
     */
    @SuppressLint("NewApi")
    public int audioWrite(Object audioTrack, byte[] buffer) {

        FocusedAudioSink focusedAudioSink = (FocusedAudioSink) audioTrack;
        if (focusedAudioSink == null)
            return -1;
        return focusedAudioSink.write(buffer);
    }

    /**
     * A car link that can place calls takes precedence. Otherwise a dial screen with the number is
     * opened, and nothing happens if no app can handle it.
     */
    public void call(String phoneNumber) {

        if (CarLinks.getInstance().canCall()) {
            CarLinks.getInstance().call(phoneNumber);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(theApp().getPackageManager()) != null)
            theApp().startActivity(intent);
    }

    /**
     * Mirrors openUrl's routing without acting. Car home screen, platform-check and broadcast URLs
     * always count as openable. An intent or view URL counts only when some activity resolves it.
     * Any parsing exception gives false.
     */
    public boolean canOpenUrl(String url) {

        if (url == null || url.length() == 0)
            return false;
        try {
            if (url.equals(CAR_HOME_SCREEN) || url.startsWith(PLATFORM_CHECK_SCHEME) || url.startsWith(BROADCAST_SCHEME))
                return true;
            if (url.equals(QUICK_APP_RATE))
                return QuickAppRate.isAvailable();
            // Returns true only when at least one listed permission is missing and none of the
            // missing ones were asked before. For example, if two are missing and one was already
            // asked, the result is false; if all are held, it is also false.
            if (url.startsWith(PLATFORM_ASK_SCHEME)) {
                String[] list = url.substring(15).split(",");
                boolean hasUnRequested = false;
                for (String permission : list) {
                    if (!PermissionHelper.hasPermission(theApp(), permission)) {
                        if (canAskPermission(permission))
                            hasUnRequested = true;
                        else
                            return false;
                    }
                }
                return hasUnRequested;
            }
            Intent intent;
            if (url.startsWith("intent:")) {
                // The AS. and Ai. array-extra segments are removed before parsing; openUrl reads
                // them separately from the raw URL.
                intent = Intent.parseUri(url.replaceAll("A[Si]\\..+?=.+?;", ""), Intent.URI_INTENT_SCHEME);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            return theApp().getPackageManager().resolveActivity(intent, 0) != null;
        } catch (Exception e) {
            AppLog.error(e.getLocalizedMessage());
            return false;
        }
    }

    public Object createContactsCollector() {

        return new ArthurContacts(theApp());
    }

    @SuppressWarnings("SameReturnValue")
    public Object createDriveClient() {

        return CloudDriveFactory.createCloudDrive();
    }

    @SuppressWarnings("unused")
    public Object createMediaView(long handle) {

        return new ArthurMediaView(handle);
    }

    @SuppressWarnings("SameReturnValue")
    public Object createNativePopup(long handle) {

        return new NativePopup(handle);
    }

    /**
     * Returns null when the device has no speech recognition available.
     */
    public Object createSpeechRecognition() {

        if (!hasSpeechRecognition())
            return null;
        return new ArthurSpeechRecognition(theApp());
    }

    public Object createTTSPlayer() {

        return ArthurTTS.instance(theApp());
    }

    public Object createTextInput(long callback, float fontSizeFactor) {

        return new TextInputCallback(callback, fontSizeFactor);
    }

    public Object createWebView(long handle) {

        return new ArthurWebView(handle);
    }

    /**
     * The player is created on first use and kept for later tones; clear() releases it.
     */
    @SuppressWarnings("ConstantConditions")
    public void defaultPlayTone(byte[] buffer) {

        if (mTonePlayer == null)
            mTonePlayer = new CallAwareAudioPlayer(theApp());
        mTonePlayer.playAsync(buffer);
    }

    /**
     * Most names map to a check for a specific car-link class, and pairs that share a case share
     * the same class. Names starting with car. are true only when that car-link property equals
     * "true". Names starting with svc: ask the plugins about the provider named after the
     * 4-character prefix. Anything else is false.
     */
    public boolean featureAvailable(String name) {

        switch (name) {
            case "google_analytics":
                return AppAnalyticsCreator.getInstance().isProviderEnabled("google");
            case "facebook_analytics":
                return false;
            case "huawei_analytics":
                return AppAnalyticsCreator.getInstance().isProviderEnabled("huawei");
            case "mclaren_demo":
                return CarLinks.getInstance().hasCarlink("hr.zalritro.arthur.mclaren.McLarenDemoPlugin");
            case "android_auto":
            case "carplay":
                return CarLinks.getInstance().hasCarlink("hr.zalritro.plugins.android_auto.AndroidAutoPlugin");
            case "weblink":
                return CarLinks.getInstance().hasCarlink("hr.zalritro.arthur.weblink.WeblinkCarlink");
            case "flyaudio":
                return CarLinks.getInstance().hasCarlink("hr.zalritro.arthur.flyaudio.FlyAudioPlugin");
            case "bosch":
                return CarLinks.getInstance().hasCarlink("hr.zalritro.arthur.bosch.BoschCarlink");
            case "harman":
            case "sconnect":
                return CarLinks.getInstance().hasCarlink("hr.zalritro.arthur.harman.HarmanCarlink");
            case "speech_recognition":
                return hasSpeechRecognition();
            case "google_play":
            case "huawei_app_gallery":
                return BillingManager.instance().isAppStoreSupported(name);
        }
        if (name.startsWith("car."))
            return "true".equals(CarLinks.getInstance().getProperty(name));
        if (name.startsWith("svc:"))
            return Plugins.getInstance().hasServiceProvider(name.substring(4));
        return false;
    }

    public int getVolume() {
        return Plugins.getInstance().getVolume();
    }

    /**
     * The result is cached once non-empty. The raw ID is returned without a hash when it came from
     * buzz or from a source without the hash flag. Otherwise the account hash is obtained if still
     * missing, the saved pair is reconciled, and the result becomes raw ID, a dash, then the
     * 10-character hash. An empty raw ID is not cached, so the next call retries.
     */
    @SuppressWarnings("ConstantConditions")
    public String getDeviceID() {

        if (mDeviceID.length() > 0)
            return mDeviceID;
        mDeviceID = mCachedZeroID = getZeroID();
        // check for buzz
        if (mActiveId.name.equals("buzz") && isValidID(mCachedZeroID))
            return mDeviceID = mCachedZeroID;
        // sources not marked for the account hash
        if (!mActiveId.enabled)
            return mDeviceID = mCachedZeroID;

        // account not obtained yet
        if (mGoogleIDHash.length() == 0)
            obtainGoogleAccount();
        // compare to saved id and save it if not already saved
        checkAndSaveNewDeviceId();
        if (mGoogleIDHash.length() > 0)
            mDeviceID = mCachedZeroID + "-" + mGoogleIDHash;
        else
            mDeviceID = mCachedZeroID;
        return mDeviceID;
    }

    public String getGoogleID() {

        return mGoogleID;
    }

    /**
     * Only the exact locales iw_IL and in_ID, compared case-insensitively, are renamed to he and
     * id. Other values keep the Locale.toString form, such as en_US, and a bare iw is not renamed.
     */
    public String getLanguageISOCode() {

        String language = Locale.getDefault().toString();
        if (language.equalsIgnoreCase("iw_il"))
            language = "he";
        else if (language.equalsIgnoreCase("in_id"))
            language = "id";
        AppLog.info("System language locale: " + language + " " + Locale.getDefault().toString());
        return language;
    }

    public String getNetworkOperator() {

        return mNetworkOperator;
    }

    public String getProperty(String property) {

        return CarLinks.getInstance().getProperty(property);
    }

    /**
     * Each request is looked up by name, and an unknown name gives an empty string. The final
     * validity check also blanks any result that isValidID rejects.
     */
    @SuppressLint("HardwareIds")
    public String getSpecificID(String name) {

        String id;
        switch (name) {
            // Gathers each valid identifier as key=value and appends the car-link IDs, then joins
            // everything with semicolons, for example IMEI=...;ro.serialno=....
            case "ALL":
                List<String> idList = new ArrayList<>();
                id = getIMEI();
                if (isValidID(id))
                    idList.add("IMEI=" + id);
                id = getGingerbreadSerial();
                if (isValidID(id))
                    idList.add("build.serial=" + id);
                id = getSystemProperty("ro.serialno");
                if (isValidID(id))
                    idList.add("ro.serialno=" + id);
                id = getSystemProperty("ril.serialnumber");
                if (isValidID(id))
                    idList.add("ril.serialnumber=" + id);
                id = getSystemProperty("sys.serialnumber");
                if (isValidID(id))
                    idList.add("sys.serialnumber=" + id);
                List<String> carIDs = CarLinks.getInstance().getDeviceIds();
                idList.addAll(carIDs);
                id = TextUtils.join(";", idList);
                break;
            case "device_guid":
                id = getDeviceGUID();
                break;
            case "device_id_plain":
                id = Plugins.getInstance().getDeviceName();
                // Only a null plugin name falls back to the serial sources; an empty name is kept
                // and then blanked by the final check.
                if (id == null) {
                    id = getGingerbreadSerial();
                    if (!isValidID(id))
                        id = getSystemProperty("ro.serialno");
                }
                break;
            // Despite the key, this returns the raw ID from the configured order and also
            // overwrites mActiveId.
            case "factory_imei":
                id = getZeroID();
                break;
            case "mac":
                id = getMACAddress();
                break;
            case "buzz_uuid":
                id = getBuzzUUID();
                break;
            default:
                id = "";
                break;
        }
        if (!isValidID(id))
            id = "";
        return id;
    }

    /**
     * Returns a JSON string with version, model, build, OS and IDs. If building the JSON throws, a
     * hand-built JSON string with only the model and Android release is returned. A non-numeric
     * version code throws NumberFormatException, which is not caught here.
     */
    public String getSupportInfo() {
        JSONObject object = new JSONObject();
        try {
            object.put("Version", App.getVersionName(theApp()));
            object.put("Model", Build.MANUFACTURER + ' ' + Build.MODEL);
            long code = Long.parseLong(App.getVersionCode(theApp()));
            // Version codes above 10000 keep their last two digits, smaller ones their last digit;
            // for example 123456 gives 56 and 1234 gives 4.
            object.put("Build", String.valueOf(code > 10_000 ? code % 100 : code % 10));
            // Architecture codes 0, 1 and 3 map to named values, and any other code is reported as
            // armv7.
            String arch = switch (Natives.architecture()) {
                case 0 -> "ia32";
                case 1 -> "ia64";
                case 3 -> "arm64";
                default -> "armv7";
            };
            object.put("OS", "Android " + Build.VERSION.RELEASE + " (SDK: " + Build.VERSION.SDK_INT + ", ARCH: " + arch + ')');
            object.put("IMEI", mCachedZeroID);
            object.put("Mail", getGoogleID());
            return object.toString();
        } catch (JSONException je) {
            return "{\"Model\":\"" + Build.MANUFACTURER + ' ' + Build.MODEL + "\"" +
                    ",\"Android\":\"" + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")\"}";
        }
    }

    public void gotoSleep() {

        EventBus.getInstance().post(5, true);
    }

    public boolean isOnBluetooth() {

        return mAudioManager.isBluetoothA2dpOn();
    }

    /**
     * When the vertical DPI is outside 60 to 600, the density bucket is used instead. The screen
     * must be at least 3 inches wide and more than 6 inches diagonal. For example, 1200 by 1920 at
     * 240 dpi is 5 inches wide with a diagonal near 9.4 inches, so it returns true.
     */
    public boolean isTablet() {

        WindowManager windowManager = (WindowManager) theApp().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null)
            return false;
        Display display = windowManager.getDefaultDisplay();
        if (display == null)
            return false;
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        double dpiY = metrics.ydpi;
        if (dpiY < 60 || dpiY > 600)
            dpiY = metrics.densityDpi;
        if ((metrics.widthPixels / dpiY) < 3)
            return false;
        return Math.sqrt(metrics.widthPixels * metrics.widthPixels + metrics.heightPixels * metrics.heightPixels) / dpiY > 6;
    }

    public boolean openUrl(String url, String args) {

        if (url == null || url.length() == 0)
            return false;
        try {
            if (url.equals(CAR_HOME_SCREEN)) {
                CarLinks.getInstance().showHomeScreen();
                return true;
            }
            if (url.equals(QUICK_APP_RATE))
                return QuickAppRate.launch();
            if (url.startsWith(PLATFORM_CHECK_SCHEME))
                return checkPermissions(url.substring(17), args);
            if (url.startsWith(PLATFORM_ASK_SCHEME))
                return askPermissions(url.substring(15).split(","));

            boolean isBroadCast = false;
            if (url.startsWith(BROADCAST_SCHEME)) {
                url = url.substring(12);
                isBroadCast = true;
            }
            Intent intent;
            if (url.startsWith("intent:")) {
                intent = Intent.parseUri(url.replaceAll("A[Si]\\..+?=.+?;", ""), Intent.URI_INTENT_SCHEME);
                restrictParsedIntent(intent);
                // An intent whose component class name contains ProxyAuth has its action cleared,
                // leaving the component and data to drive the launch.
                if (isFacebookIntent(intent))
                    intent.setAction(null);
                // array extras: AS.<key>=<json array>; for strings, Ai.<key>=<json array>; for integers
                Pattern p = Pattern.compile("A([Si])\\.(.+?)=(.+?);");
                Matcher m = p.matcher(url);
                while (m.find()) {
                    String type = m.group(1);
                    String key = m.group(2);
                    String value = m.group(3);
                    JSONArray array = new JSONArray(Uri.decode(value));
                    ArrayList list = new ArrayList<>();
                    for (int i = 0; i < array.length(); ++i)
                        list.add(array.get(i));
                    if (type.matches("S"))
                        intent.putStringArrayListExtra(key, list);
                    else if (type.matches("i"))
                        intent.putIntegerArrayListExtra(key, list);
                }
            } else {
                // An encoded backslash-n (%5Cn) becomes an encoded newline (%0A), so the subject
                // and body decode with real line breaks.
                if (url.startsWith("mailto:"))
                    return sendMail(url.replace("%5Cn", "%0A"));

                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            if (isBroadCast) {
                theApp().sendBroadcast(intent);
                return true;
            }
            return startActivityOrSendBroadcast(intent, args);
        } catch (Exception ex) {
            AppLog.error(ex.getMessage(), ex);
        }
        return false;
    }

    /**
     * System bar changes are posted to the main looper, because view state must be changed on the
     * UI thread.
     */
    public void setSystemUI(long mode, int toggle, boolean defaultSystem) {

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> App.applySystemBarsVisibility(mode, toggle, defaultSystem));
    }

    public void setVolume(int volume) {

        Plugins.getInstance().setVolume(volume);
    }

    /**
     * The number must not be null. An empty number makes a plain text share using EXTRA_TEXT. A
     * non-empty number builds an smsto: message with sms_body and address extras. Nothing is
     * started if no app resolves the intent.
     */
    public void sms(String text, String number) {

        Intent intent = new Intent(number.length() > 0 ? Intent.ACTION_SENDTO : Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("text/plain");
        String tag = number.length() > 0 ? "sms_body" : Intent.EXTRA_TEXT;
        intent.putExtra(tag, text);
        if (number.length() > 0) {
            intent.putExtra("address", number);
            intent.setData(Uri.parse("smsto:" + number));
        }
        if (intent.resolveActivity(theApp().getPackageManager()) != null)
            theApp().startActivity(intent);
    }

    @SuppressWarnings("WeakerAccess")
    public void startMessagingRegistration() {
        try {
            DeepLinkHandler.register(theApp());
        } catch (Exception ex) {
            AppLog.error(this, ex.getMessage());
        }
    }

    /**
     * A plugin that plays the tone itself takes precedence; otherwise the shared tone player is
     * used.
     */
    public void tonePlay(String name, byte[] buffer) {

        if (!Plugins.getInstance().playTone(name, buffer))
            defaultPlayTone(buffer);
    }

    public void updateApplication(String path) {

        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        // From Android 7 a file: URI may not leave the app; the installer reads the file through
        // the FileProvider, which serves the engine's files and temp folders.
        Uri apk = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(new File(path))
                : FileProvider.getUriForFile(theApp(), theApp().getPackageName() + ".provider", new File(path));
        installIntent.setDataAndType(apk, "application/vnd.android.package-archive");
        // NEW_TASK is needed because the application context starts the installer, and the read
        // grant lets it open the provider URI.
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        theApp().startActivity(installIntent);
    }

    public int voiceCmdDelay() {

        return Plugins.getInstance().voiceDelay();
    }

    public void wakeUp() {

        EventBus.getInstance().post(5, false);
    }

    /**
     * Pairs a source name from the device order with whether IDs from it get the account hash
     * suffix.
     */
    @SuppressWarnings("WeakerAccess")
    static class DeviceIdSource {
        final String name;
        final boolean enabled;


        DeviceIdSource(String name, boolean enabled) {

            this.name = name;
            this.enabled = enabled;
        }
    }

    /**
     * Turns an activity result into a URI string and enqueues it on FrameScheduler under the
     * response URI given at launch.
     */
    static class ResultUriCallback implements App.ActivityResultCallback {

        private final String responseUri;

        ResultUriCallback(String responseUri) {

            this.responseUri = responseUri;
        }

        /**
         * Collections and arrays become JSON arrays, and any other object becomes a JSON object
         * built from its declared fields by reflection. If encoding fails, the exception message
         * is used instead. The result is URI-encoded so it fits inside an intent URI segment.
         */
        private String encodeValue(Object value) {

            Object encoded;
            try {
                if (value instanceof Collection<?>)
                    encoded = new JSONArray((Collection<?>) value);
                else if (value.getClass().isArray()) {
                    JSONArray array = new JSONArray();
                    encoded = array;
                    int arrayLength = Array.getLength(value);
                    for (int i = 0; i < arrayLength; ++i)
                        array.put(Array.get(value, i));
                } else {
                    JSONObject object = new JSONObject();
                    encoded = object;
                    Field[] fields = value.getClass().getDeclaredFields();
                    for (Field field : fields) {
                        field.setAccessible(true);
                        object.put(field.getName(), field.get(value));
                    }
                }
            } catch (Exception e) {
                encoded = e.getMessage();
            }
            return Uri.encode(encoded.toString());
        }

        /**
         * A null result enqueues the bare response URI. Otherwise the result intent is written as
         * an intent URI, and each non-null extra whose key text does not already appear anywhere
         * in that URI is inserted before the last end as JS.key=value;. The leading intent: is
         * then removed, and the remainder is appended to the response URI after a slash.
         */
        @Override
        public void onResult(int requestCode, int resultCode, Intent data) {

            if (data == null) {
                AppLog.error(this, "data is NULL for response_uri " + responseUri);
                FrameScheduler.enqueueRequest(0, responseUri, null);
                return;
            }
            String description = data.toUri(Intent.URI_INTENT_SCHEME);
            BaseBundle bundle = data.getExtras();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    if (!description.contains(key)) {
                        Object object = bundle.get(key);
                        if (object != null && !object.getClass().isPrimitive()) {
                            int index = description.lastIndexOf("end");
                            description = new StringBuilder(description)
                                    .insert(index, "JS." + key + "=" + encodeValue(object) + ";")
                                    .toString();
                        }
                    }
                }
            }
            description = description.replaceFirst("intent:", "");
            FrameScheduler.enqueueRequest(0, responseUri + '/' + description, null);
        }
    }
}
