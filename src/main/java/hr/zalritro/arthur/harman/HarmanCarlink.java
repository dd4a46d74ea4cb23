/*
 * Connects the app to an installed HARMAN connectivity service and acts as its car link, external
 * location source and audio output. The connection is created when an activity is first created
 * or, for the Sconnect variant, when the splash screen finishes, which also starts mirroring
 * through ExternalPresentation. startMirroring makes this the active link and reports a car-state
 * change to the native layer; stopMirroring reverses that and drops the location. Audio calls go
 * to the connection's audio object only while it is connected. A broadcast receiver terminates the
 * app when the service reports that it closed for this package.
 */
package hr.zalritro.arthur.harman;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.taltevio.AuthData;
import app.taltevio.MirroringController;

import app.navigation.NavigationManager;

import app.exception.InvalidPresentationException;

import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.R;
import hr.zalritro.arthur.common.carlink.CarLinks;
import hr.zalritro.arthur.common.carlink.ICarLink;
import hr.zalritro.arthur.common.plugins.IPluginAudio;
import hr.zalritro.arthur.common.plugins.IPluginLocation;
import hr.zalritro.arthur.common.utils.NoPermissionsActivity;

import java.util.List;

import media.Base64Codec;

import encoding.AppLifecycleState;

import app.model.MirroringMetaInfo;

public class HarmanCarlink implements IPluginLocation, ICarLink, IPluginAudio  {
    private static final String TAG = "HarmanCarlink";

    /**
     * Passed to MirroringMetaInfo so that mirroring shows ExternalPresentation on the car display.
     */
    private static final Class presentationClass = ExternalPresentation.class;
    private HarmanConnection mHarmanConnection;
    private Activity mActivity;

    private Location mLastLocation;
    private long mLocationTimestamp;
    private HTSShutdownReceiver mShutdownReceiver;

    /**
     * Construction throws unless at least one service answers the htsService action, so an
     * instance exists only when the service is installed.
     */
    public HarmanCarlink() {
        if (harmanPackageName(AppClass.getInstance()) == null) {
            Log.e(TAG, "HARMAN connectivity APK is not installed on the system!");
            throw new RuntimeException("HARMAN connectivity APK is not installed on the system");
        }
    }

    /**
     * Settings.canDrawOverlays is the platform check for the overlay permission, available from
     * API 23.
     */
    static boolean canDrawOverlays(Context context) {
        return check_canDrawOverlayViews(context);
    }

    private static boolean check_canDrawOverlayViews(Context context) {
        return Settings.canDrawOverlays(context);
    }

    //region ICarlink

    @Override
    public boolean call(String number) {
        return ICarLink.super.call(number);
    }

    @Override
    public boolean canCall() {
        return ICarLink.super.canCall();
    }

    @Override
    public int dpi(View view) {
        return ICarLink.super.dpi(view);
    }

    @Override
    public boolean inCall() {
        return ICarLink.super.inCall();
    }

    @Override
    public boolean isDriving () {
        return ICarLink.super.isDriving();
    }

    @Override
    public int lockedOrientation() {
        return ICarLink.super.lockedOrientation();
    }

    @Override
    public int mainScreenFlags() {
        return ICarLink.super.mainScreenFlags();
    }

    @Override
    public int mapKey(int keyCode, KeyEvent event) {
        Log.d(TAG, "mapkey " + keyCode);
        // Back is mapped to -1; every other key code passes through unchanged.
        return keyCode == KeyEvent.KEYCODE_BACK ? -1 : keyCode;
    }

    @Override
    public void registerApplication(Application app) {
        // Only the Sconnect variant registers the overlay permission with NoPermissionsActivity.
        // Its action opens the system overlay settings for this package.
        if (isSconnect()) {
            NoPermissionsActivity.PermissionAction action = new NoPermissionsActivity.PermissionAction() {
                @SuppressLint("WrongConstant")
                @Override
                public void ask(Context context, Runnable then) {
                    try {
                        Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                        i.setData(Uri.parse("package:" + context.getPackageName()));
                        // NEW_TASK is set because the context passed in is not necessarily an
                        // Activity.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // When no activity handles the settings intent, a toast asks the user to
                        // enable overlays instead.
                        Toast.makeText(context, context.getString(R.string.enable_draw_overlays), Toast.LENGTH_LONG).show();
                    }
                    // then runs right after the settings screen is launched or the toast is shown,
                    // not after the user has decided.
                    if (then != null)
                        then.run();
                }

                @Override
                public boolean check(Context context) {
                    return HarmanCarlink.canDrawOverlays(context);
                }
            };

            NoPermissionsActivity.addPermission(android.Manifest.permission.SYSTEM_ALERT_WINDOW, R.string.draw_overlays, R.string.draw_overlays_d, action);
        }
    }

    @Override
    public void registerDialog(Dialog dialog) {
        ICarLink.super.registerDialog(dialog);
    }

    // END ICarlink
    //endregion

    //region IPluginLocation
    @Override
    public int externalLocationType() {
        return 2;
    }

    @Override
    public Location getLocation() {
        return mLastLocation;
    }

    @Override
    public boolean hasLocation() {
        return mLastLocation != null;
    }

    @Override
    public long locationTimestamp() {
        // Returns the stored Location's own time, which setLocation and overrideLocationTimestamp
        // adjust, or 0 when there is no location.
        return mLastLocation != null ? mLastLocation.getTime() : 0L;
    }

    /**
     * Also keeps timestamp as a floor for later setLocation calls.
     */
    public void overrideLocationTimestamp(long timestamp) {
        mLocationTimestamp = timestamp;
        if (mLastLocation != null)
            mLastLocation.setTime(timestamp);
    }

    /**
     * The given Location is modified in place, and its time is never set below the last override.
     * Example: with a floor of 1500, a location at 1000 becomes 1500 and one at 2000 stays 2000.
     * Passing null clears the location.
     */
    public void setLocation(Location location) {
        mLastLocation = location;
        if (mLastLocation != null)
            mLastLocation.setTime(Math.max(mLastLocation.getTime(), mLocationTimestamp));
    }

    @Override
    public void startLocationUpdates(int flags) {
        IPluginLocation.super.startLocationUpdates(flags);
    }

    @Override
    public void stopLocationUpdates() {
        IPluginLocation.super.stopLocationUpdates();
    }

    //endregion

    //region IPluginAudio
    private boolean noAudio() {
        // isConnected is checked first, so a null connection is never dereferenced here.
        return !isConnected() || mHarmanConnection.audio() == null;
    }

    @Override
    public void abandonFocus() {
        if (noAudio())
            return;

        mHarmanConnection.audio().abandonFocus();
    }

    @Override
    public boolean audioData(byte[] data, int offset, int length) {
        if (noAudio())
            return false;

        return mHarmanConnection.audio().audioData(data, offset, length);
    }

    @Override
    public void audioFlush() {
        if (noAudio())
            return;

        mHarmanConnection.audio().audioFlush();
    }

    @Override
    public int audioStream() {
        return IPluginAudio.super.audioStream();
    }


    @Override
        public int audioVolume() {
        return IPluginAudio.super.audioVolume();
    }

    @Override
    public boolean isAudioCaptured() {
        if (noAudio())
            return false;

        return mHarmanConnection.audio().isAudioCaptured();
    }

    @Override
    public boolean playFile(String path) {
        return ICarLink.super.playFile(path);
    }

    @Override
    public boolean playToFile() {
        return ICarLink.super.playToFile();
    }

    @Override
    public boolean playTone(String name, byte[] data) {
        // Reports success without playing anything.
        return true;
    }

    @Override
    public int requestFocus() {
        // With no audio path, 1 is returned without asking the service.
        if (noAudio())
            return 1;

        return mHarmanConnection.audio().requestFocus();
    }

    @Override
    public void setVolume(int percent) {
        IPluginAudio.super.setVolume(percent);
    }

    @Override
    public int voiceDelay() {
        return IPluginAudio.super.voiceDelay();
    }

    //endregion

    //region Lifecycle
    @Override
    public void onActivityCreated(Activity activity) {
        // If createLink failed earlier, the connection is still null, so the next activity
        // creation tries again.
        if (mHarmanConnection == null) {
            createLink(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Foreground and background moves are forwarded only while a connection object exists.
        if (mHarmanConnection != null)
            mHarmanConnection.harmanService().updateAppState(AppLifecycleState.APP_MOVED_TO_FG, activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (mHarmanConnection != null)
            mHarmanConnection.harmanService().updateAppState(AppLifecycleState.APP_MOVED_TO_BG, activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        ICarLink.super.onActivityDestroyed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ICarLink.super.onActivityPaused(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ICarLink.super.onActivityResumed(activity);
    }
    //endregion

    private void createLink(Activity activity) {
        // If the service cannot be started from the background, all three fields are reset to null
        // so that isConnected stays false and a later call can retry. mActivity is set last, only
        // after the connection and receiver are in place. The receiver is registered on the
        // application object as exported so that the service's broadcast can reach it.
        Log.w(TAG, "Creating HarmanLink");
        try {
            mHarmanConnection = new HarmanConnection(this, activity);
            mShutdownReceiver = new HTSShutdownReceiver(activity.getPackageName());
            ContextCompat.registerReceiver(AppClass.getInstance(), mShutdownReceiver, new IntentFilter("com.quavorio.smartlink.HTS_CLOSED"), ContextCompat.RECEIVER_EXPORTED);
            mActivity = activity;
        } catch (IllegalStateException e) {
            Log.e(TAG, "Cannot start HTS service from background!", e);
            mHarmanConnection = null;
            mShutdownReceiver = null;
            mActivity = null;
        }
    }

    /**
     * Terminates the app only when the broadcast's SOURCEAPP extra equals this app's package;
     * closures reported for other apps are ignored.
     */
    public static class HTSShutdownReceiver extends BroadcastReceiver {
        final String mPkgName;
        public HTSShutdownReceiver(String packageName) {
            mPkgName = packageName;
        }

        @Override
        public void onReceive(Context ctx, Intent intent) {
            Log.d(TAG, "Got broadcast " + intent.getAction() + " " + intent);
            if (intent.hasExtra("com.quavorio.smartlink.SOURCEAPP") && intent.getStringExtra("com.quavorio.smartlink.SOURCEAPP").equals(mPkgName)) {
                Log.d(TAG, "HTS killed - stopping NaviMaps");
                AppClass.getInstance().terminate();
            }
        }
    }

    @Override
    public boolean isConnected() {
        return mHarmanConnection != null && mHarmanConnection.isConnected();
    }

    private static Boolean sIsSconnect = null;
    private static String harmanPackageName(Context ctx) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("org.android.service.htsService");
        // No matching service gives null, exactly one gives that service's package, and several
        // give the fixed Sconnect package name.
        List<ResolveInfo> list = ctx.getPackageManager().queryIntentServices(broadcastIntent, 0);
        if (list.size() == 0)
            return null;
        if (list.size() == 1)
            return list.get(0).serviceInfo.packageName;
        return "com.quavorio.smartlink";
    }

    static boolean isSconnect()
    {
        // Resolved once and cached; when no service is installed, false is cached and a later
        // install is not noticed.
        if (sIsSconnect == null) {
            String packageName = harmanPackageName(AppClass.getInstance());
            if (packageName == null) {
                Log.e(TAG, "HARMAN connectivity APK is not installed on the system!");
                sIsSconnect = false;
            } else {
                sIsSconnect = packageName.equals("com.quavorio.smartlink");
            }
        }

        return sIsSconnect;
    }

    @Override
    public void exitApplication(Application app) {
        // Only an existing connection is destroyed and its shutdown receiver unregistered; without
        // one this does nothing.
        if (mHarmanConnection != null) {
            mHarmanConnection.destroy();
            mHarmanConnection = null;
            app.unregisterReceiver(mShutdownReceiver);
        }
    }

    @Override
    public int getVolume() {
        return IPluginAudio.super.getVolume();
    }

    @Override
    public String getProperty(String identifier) {
        return ICarLink.super.getProperty(identifier);
    }

    @Override
    public String getVehicleID(){
        // Returns "sconnect_id=" followed by the Base64 of the token's bytes in the platform
        // default charset. It returns null when there is no auth data or no token.
        AuthData navigationAPIUserDetailsInfo = NavigationManager.getInstance().fetchAuthData();

        if (navigationAPIUserDetailsInfo  == null){
            return null;
        }

        String userDetails = navigationAPIUserDetailsInfo.getToken();
        if (userDetails != null) {
            Log.d(TAG, "getVehicleID: user details available");
            return "sconnect_id=" + Base64Codec.encode(userDetails.getBytes());
        } else {
            Log.d(TAG, "getVehicleID: user details is null");
            return null;
        }
    }

    public boolean startMirroring() {
        boolean result=true;
        Log.w(TAG, "startMirroring");

        // Without a recorded activity nothing is mirrored, yet true is returned.
        if (this.mActivity == null) {
            Log.w(TAG, "startMirroring: mActivity is null");
            return true;
        }

        // The requested orientation is saved and set again after the attempt, whether it
        // succeeded, returned false or threw.
        int lockedOrientation = mActivity.getRequestedOrientation();
        try {
            MirroringMetaInfo screenData = new MirroringMetaInfo(presentationClass, true);
            final boolean isStarted = MirroringController.getInstance().startPresentation(mActivity,
                    screenData);
            // The link becomes active only when the presentation actually started. result becomes
            // false only on an exception, so a false isStarted still returns true.
            if (isStarted) {
                CarLinks.getInstance().setActiveLink(HarmanCarlink.this);
                Natives.carStateChanged(1, 1);
            }
        } catch (InvalidPresentationException e) {
            Log.e(TAG, "startMirroring InvalidObjectException:", e);
            result = false;
        } catch (Exception e) {
            Log.e(TAG, "startMirroring Exception", e);
            result = false;
        }
        mActivity.setRequestedOrientation(lockedOrientation);
        return result;
    }

    public void stopMirroring() {
        Log.w(TAG, "stopMirroring");
        // Clearing the location makes hasLocation false and locationTimestamp 0 until setLocation
        // is called again.
        mLastLocation = null;
        // This is the counterpart of the carStateChanged(1, 1) call in startMirroring.
        Natives.carStateChanged(1, 0);
        CarLinks.getInstance().setActiveLink(null);
    }

    @Override
    public boolean showNotification(boolean showInCarlink) {
        return ICarLink.super.showNotification(showInCarlink);
    }

    @Override
    public void showHomeScreen() {
        ICarLink.super.showHomeScreen();
    }

    @Override
    public void onSplashFinished(Activity mainActivity) {
        // Only Sconnect mirrors at splash end: it creates the link if none exists and then starts
        // mirroring, ignoring the result.
        if (!isSconnect()) // Call this only for Sconnect
            return;
        if (mHarmanConnection == null) {
            createLink(mainActivity);
        }
        startMirroring();
    }
}
