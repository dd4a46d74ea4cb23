/*
 * Runs the app's main Activity and holds static helpers for display density, version info, system
 * bars and launching intents. onCreate checks permissions, plugin identification and AppClass
 * initialization in that order, then builds the surface view, subscribes to EventBus ids 0 to 6
 * and passes the start intent to onNewIntent. A static weak reference, read through
 * getCurrentActivity, points at this activity while it is resumed. onActivityResult sends fixed
 * request codes to the GPS and billing handlers and all other codes to callbacks stored by
 * startActivityForResultWithCallback.
 */
package hr.zalritro.arthur.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.location.FusedGpsReceiver;

import media.BackgroundExecutor;

import quavarel.NotificationMasks;

import hr.zalritro.arthur.common.carlink.CarLinks;
import hr.zalritro.arthur.common.inapp.BillingManager;
import hr.zalritro.arthur.common.plugins.Plugins;
import hr.zalritro.arthur.common.services.NotificationService;
import hr.zalritro.arthur.common.utils.EventBus;
import hr.zalritro.arthur.common.utils.NoPermissionsActivity;
import hr.zalritro.arthur.common.utils.PermissionHelper;
import hr.zalritro.arthur.common.utils.WaitActivity;

import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Hashtable;

public class App extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
  /**
   * Cached by loadVersionInfo; an empty string means not yet loaded.
   */
  private static String versionCode = "";
  private static String versionName = "";

  /**
   * Weak, so a destroyed activity is not kept alive through this static field.
   */
  static WeakReference activityRef;

  private final NetworkMonitor networkMonitor = new NetworkMonitor();
  private SurfaceView surfaceView;
  /**
   * Maps generated request codes, autoboxed to Integer, to ActivityResultCallback instances; an
   * entry is removed once its result arrives.
   */
  private final Hashtable pendingResults = new Hashtable();

  private void registerEventListeners() {
    EventBus.getInstance().subscribe(this, 0, new EventBus.EventListener() {
      @Override
      public void onEvent(Object data) {
        // Compared by reference, so only the Boolean.TRUE instance, which autoboxed true yields,
        // triggers these handlers.
        if (data != Boolean.TRUE) return;

        // A locked orientation of 0 frees rotation once the splash ends; other values keep the
        // lock applied in onStart.
        if (CarLinks.getInstance().lockedOrientation() == 0) {
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

        CarLinks.getInstance().onSplashFinished(App.this);
      }
    });

    EventBus.getInstance().subscribe(this, 1, new EventBus.EventListener() {
      @Override
      public void onEvent(Object data) {
        if (data == Boolean.TRUE)
          finish();
      }
    });

    EventBus.getInstance().subscribe(this, 2, new EventBus.EventListener() {
      @Override
      public void onEvent(Object data) {
        // With TRUE the task moves back even when this is not its root activity; any other value
        // moves it only when this activity is the root.
        moveTaskToBack(data == Boolean.TRUE);
      }
    });

    EventBus.getInstance().subscribe(this, 3, new EventBus.EventListener() {
      @Override
      public void onEvent(Object data) {
        if (data == Boolean.TRUE) {
          FrameScheduler.peekInstance().shutdown();
        }
      }
    });

    EventBus.getInstance().subscribe(this, 5, new EventBus.EventListener() {
      @Override
      public void onEvent(Object data) {
        Window w = getWindow();

        // TRUE clears keep-screen-on, while any other value, null included, sets it. Nothing
        // happens without a window.
        if (w != null)
          if (data == Boolean.TRUE)
            w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          else
            w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    });

    EventBus.getInstance().subscribe(this, 4, new EventBus.EventListener() {
      @Override
      public void onEvent(Object data) {
        // Payloads of any other type are ignored.
        if (!(data instanceof EventBus.StringsWithCode)) return;

        EventBus.StringsWithCode request = (EventBus.StringsWithCode)data;

        ActivityCompat.requestPermissions(App.this, request.names, request.requestCode);
      }
    });

    EventBus.getInstance().subscribe(this, 6, new EventBus.EventListener() {
      @Override
      public void onEvent(Object data) {
        if (!(data instanceof EventBus.LaunchRequest)) return;

        EventBus.LaunchRequest launch = (EventBus.LaunchRequest)data;

        startActivityForResultWithCallback(launch.intent, launch.callback);
      }
    });
  }

  public static int getDisplayDpi(View view) {
    return computeDpi(App.getViewDisplay(view));
  }

  private static int computeDpi(Display display) {
    DisplayMetrics metrics = new DisplayMetrics();

    display.getMetrics(metrics);

    int minDpi = 60,
        maxDpi = 600;

    // Takes the reported vertical dpi when it is plausible and falls back to densityDpi otherwise.
    // Values outside 60..600 are rejected, as is any value more than 2.5 times densityDpi away
    // from it, since the gap is scaled by 10 before the test against 25. For ydpi 400.4 and
    // densityDpi 420, reported is 400, the gap is 20*10/420 ≈ 0.48, and 400 is returned.
    int reported = Math.round(metrics.ydpi);
    if (reported < minDpi || reported > maxDpi)
      return metrics.densityDpi;

    float relativeGap = (Math.abs(reported - metrics.densityDpi) * 10f) / metrics.densityDpi;

    if (relativeGap > 25f) return metrics.densityDpi;

    return reported;
  }

  private static void loadVersionInfo(Context ctx) {
    // Reloads while either string is empty. A missing package stores code "0" and an empty name,
    // so the lookup repeats on every later call.
    if (versionCode.length() == 0 || versionName.length() == 0)
      try {
        PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);

        versionCode = Integer.toString(pi.versionCode);
        versionName = pi.versionName;
      } catch (PackageManager.NameNotFoundException e) {
        versionCode = "0";
        versionName = "";
      }
  }

  public static String getPackageId() { return AppClass.getInstance().getPackageId(); }

  public static Display getViewDisplay(View view) { return ViewCompat.getDisplay(view); }

  public static String getVersionCode(Context ctx) {
    loadVersionInfo(ctx);

    return versionCode;
  }

  public static ViewGroup findParentViewGroup(View view) {
    ViewParent parent = view.getParent();
    // Walks past parents that are not ViewGroups; returns null when there is no such parent,
    // including for a detached view.
    while (parent != null && !(parent instanceof ViewGroup)) {
      parent = parent.getParent();
    }

    return (ViewGroup) parent;
  }

  public static String getAppName() { return AppClass.getInstance().getAppName(); }

  public static String getVersionName(Context ctx) {
    loadVersionInfo(ctx);

    return versionName;
  }

  public static boolean isMiuiDevice() {
    boolean result = false;

    try {
      // Reads a system property by reflection. Any failure, such as the class or method being
      // absent, leaves the result false.
      Class<?> systemProperties = Class.forName("android.os.SystemProperties");

      Method getter = systemProperties.getMethod("get", String.class);
      String version = (String)getter.invoke(systemProperties, "ro.miui.ui.version.code");

      result = !TextUtils.isEmpty(version);
    } catch (Exception ignored) {

    }

    return result;
  }

  private static boolean isPluginsLoaded() {
    return !Plugins.getInstance().isDeviceUnidentified();
  }

  private void requestNotificationPermission() {
    NotificationService.requestNotificationPermission(this);
  }

  public static int getPendingIntentFlags() {
    return PendingIntent.FLAG_IMMUTABLE;
  }

  private void applyLockedOrientation() {
    int lockedOrientation = CarLinks.getInstance().lockedOrientation();

    // 2 maps to landscape, 1 maps to portrait, and any other value to user rotation.
    if (lockedOrientation == 2) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    } else if (lockedOrientation == 1) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }
  }

  @SuppressWarnings("deprecation")
  static void applySystemBarsVisibility(final long screenId, final int flags, final boolean darkSystemUI) {
    // Acts only when the screen's context is an Activity and its screen flags form a supported
    // mask. Otherwise nothing changes, darkSystemUI included.
    Context ctx = ScreenData.getContext(screenId);
    if (!(ctx instanceof Activity)) return;

    ScreenData sd = ScreenData.byId(screenId);

    if (!NotificationMasks.isSupportedMask(sd.screenFlags)) return;

    sd.darkSystemUI = darkSystemUI;

    Window window = ((Activity)ctx).getWindow();

    WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());

    // Hidden bars can be brought back for a while with a swipe.
    controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

    // With the no-limits bit the window lays out edge-to-edge and into short-edge cutouts; without
    // it, it stays out of the cutout area.
    boolean fullScreen = (flags & Natives.LAYOUT_NO_LIMITS_FLAG) != 0;

    if (fullScreen) {
      window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

      WindowCompat.setDecorFitsSystemWindows(window, false);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        window.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      }
    } else {
      window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        window.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
      }
    }

    // Navigation bar handling is skipped entirely when isMiuiDevice is true. A shown bar gets
    // icons from darkSystemUI in full screen; otherwise FLAG_FULLSCREEN is cleared.
    if (!isMiuiDevice()) {
      if ((flags & Natives.NAVIGATION_BAR_FLAG) != 0) {
        if (fullScreen)
          controller.setAppearanceLightNavigationBars(!darkSystemUI);
        else
          window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        controller.show(WindowInsetsCompat.Type.navigationBars());
      } else {
        controller.hide(WindowInsetsCompat.Type.navigationBars());
      }
    }

    if ((flags & Natives.STATUS_BAR_FLAG) != 0) {
      if (fullScreen)
        controller.setAppearanceLightStatusBars(!darkSystemUI);
      else
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

      controller.show(WindowInsetsCompat.Type.statusBars());
    } else {
      // Hiding the status bar also sets FLAG_FULLSCREEN, even when the layout is not edge-to-edge.
      window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

      controller.hide(WindowInsetsCompat.Type.statusBars());
    }
  }

  public static void restartApp(Context ctx) {
    launchIntent(ctx, AppClass.getInstance().getLaunchIntent());
  }

  public static void launchIntent(Context ctx, Intent intent) {
    // NEW_TASK lets the launch start from a non-activity context; CLEAR_TOP clears activities
    // above an existing instance of the target.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

    Bundle extras = Plugins.getInstance().getDeviceExtras(intent);

    PendingIntent launchIntent = PendingIntent.getActivity(ctx, 0, intent, getPendingIntentFlags(), extras);
    try {
      // If the pending intent was cancelled, the same intent and extras are started directly.
      launchIntent.send();
    } catch (PendingIntent.CanceledException e) {
      ctx.startActivity(intent, extras);
    }
  }

  public static Activity getCurrentActivity() {
    Reference ref = activityRef;
    return ref != null ? (Activity) (ref.get()) : null;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Fixed codes go to their own handlers and return early. Any other code looks up the callback
    // stored by startActivityForResultWithCallback, calls it once and removes it; codes with no
    // entry are dropped.
    if (requestCode == 2016) {
      FusedGpsReceiver.onActivityResult(requestCode, resultCode);

      return;
    }

    if (requestCode == 6666 || requestCode == 6667) {
      BillingManager.onActivityResult(requestCode, data);

      return;
    }

    ActivityResultCallback callback = (ActivityResultCallback) pendingResults.get(requestCode);
    if (callback != null) {
      callback.onResult(requestCode, resultCode, data);

      pendingResults.remove(requestCode);
    }
  }

  @Override
  public void onBackPressed() {
    // Back does nothing while a car link is active. With a surface view, a synthetic down and up
    // pair goes to it instead of the activity closing; only without one does the default run.
    if (CarLinks.isActive()) {
      return;
    }

    if (surfaceView != null) {
      surfaceView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      surfaceView.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

      return;
    }

    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    AppLog.debug(this, "onCreate | " + hashCode());

    super.onCreate(savedInstanceState);

    // Each failing check returns before any listener is registered. Missing permissions or an
    // unidentified device relaunch through another activity and finish this one. An uninitialized
    // AppClass is initialized, and onCreate then returns without finishing.
    if (!NoPermissionsActivity.hasAllPermissions(this)) {
      NoPermissionsActivity.launch(this, getIntent());

      finish();

      return;
    }

    if (Plugins.getInstance().isDeviceUnidentified()) {
      WaitActivity.start(this, getIntent(), App::isPluginsLoaded);

      finish();

      return;
    }

    if (!AppClass.getInstance().isInitialized()) {
      AppClass.getInstance().initialize();

      return;
    }

    // The screen_0 "create" profile value, default 1, decides whether the surface view is built.
    // With any other value, surfaceView stays null and back keeps its default handling.
    if (Natives.getProfileInt("screen_0", "create", 1) == 1) {
      if (CarLinks.getInstance().isFullscreen()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

      // Below API 27, showing over the lock screen and waking the display use window flags; from
      // API 27 the Activity methods do this.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
      } else {
        setShowWhenLocked(true);
        setTurnScreenOn(true);
      }

      ScreenData.printDisplays(this);

      setContentView(R.layout.main);

      ViewGroup mainLayout = findViewById(R.id.main_layout);

      surfaceView = new MainSurfaceView(this);

      int width = Natives.getProfileInt("screen_0", "width", 0);
      int height = Natives.getProfileInt("screen_0", "height", 0);

      ViewGroup.LayoutParams params;

      // A non-zero profile width or height overrides that dimension in pixels and leaves the other
      // matching the parent. For example, width 0 and height 720 gives a full-width view 720 px
      // tall.
      if (width != 0 || height != 0) {
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (height != 0) p.height = height;
        if (width != 0) p.width = width;

        params = p;
      } else {
        params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      }

      mainLayout.addView(surfaceView, params);
    }

    registerEventListeners();

    Plugins.getInstance().onActivityCreated(this);

    setVolumeControlStream(Plugins.getInstance().audioStream());

    BillingManager.instance().attachActivity(this);

    // The start intent takes the same deep-link and plugin path as intents delivered later.
    onNewIntent(getIntent());
  }

  @Override
  public void onDestroy() {
    AppLog.debug(this, "onDestroy | " + hashCode());

    super.onDestroy();

    if (getCurrentActivity() == this) activityRef = null;

    // Drops this instance's subscriptions made in registerEventListeners.
    EventBus.getInstance().unsubscribe(this);

    Plugins.getInstance().onActivityDestroyed(this);

    BillingManager.destroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Consumes back key-downs while a car link is active, matching onBackPressed.
    if (CarLinks.isActive() && keyCode == KeyEvent.KEYCODE_BACK) return true;
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onLowMemory() {
    AppLog.warn(this, "onLowMemory");

    super.onLowMemory();
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    AppLog.debug(this, "onNewIntent | " + hashCode());

    if (DeepLinkHandler.canHandle(intent))
      DeepLinkHandler.handle(intent);

    Plugins.getInstance().forwardIntent(intent);
  }

  @Override
  public void onPause() {
    AppLog.debug(this, "onPause | " + hashCode());

    // Running in the background is flagged when the string resource is "1" or a route is active;
    // onStart resets it to false.
    boolean background = "1".equals(getString(R.string.run_in_background));

    CarLinks.getInstance().setRunningInBackground(background || Natives.routeActive());

    super.onPause();

    // getCurrentActivity is non-null only between onResume and onPause. onStart clears it as well,
    // and onStop and onDestroy while it is this activity, so a newer one that resumed stays.
    activityRef = null;

    Plugins.getInstance().onActivityPaused(this);

    networkMonitor.unregisterCallback(this);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] names, int[] codes) {
    PermissionHelper.dispatchPermissionResult(requestCode, names, codes);
  }

  @Override
  public void onResume() {
    AppLog.debug(this, "onResume | " + hashCode());

    super.onResume();

    activityRef = new WeakReference(this);

    Plugins.getInstance().onActivityResumed(this);

    networkMonitor.registerCallback(this);

    // On API 33 and later, when notifications cannot be posted and asking is allowed, the request
    // runs on BackgroundExecutor rather than inside onResume.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !NotificationService.canPostNotifications(this) &&
            NotificationService.shouldAskNotificationPermission(this)) {
      BackgroundExecutor.execute(this::requestNotificationPermission);
    }
  }

  @Override
  public void onStart() {
    AppLog.debug(this, "onStart | " + hashCode());

    super.onStart();

    activityRef = null;

    CarLinks.getInstance().setRunningInBackground(false);

    // Reapplies the locked orientation on each start, so a lock changed while stopped takes
    // effect.
    updateOrientation();

    Plugins.getInstance().onActivityStarted(this);
  }

  @Override
  public void onStop() {
    if (getCurrentActivity() == this) activityRef = null;

    AppLog.debug(this, "onStop | " + hashCode());

    Plugins.getInstance().onActivityStopped(this);

    super.onStop();
  }

  public void updateOrientation() {
    applyLockedOrientation();
  }

  public void startActivityForResultWithCallback(Intent intent, ActivityResultCallback callback) {
    // Keeps bits 0 to 3 and 8 to 15 of the clock's low 32 bits, giving 0..0xff0f; for example, low
    // bits 0x12345678 give 0x5608. If two calls produce the same code, the later callback replaces
    // the earlier one.
    int requestCode = ((int)System.currentTimeMillis() & 0xff0f);

    pendingResults.put(requestCode, callback);

    startActivityForResult(intent, requestCode);
  }

  /**
   * Called from onActivityResult with the request code it was registered under; Serializable, so
   * an instance can be serialized.
   */
  public interface ActivityResultCallback extends Serializable {
    void onResult(int requestCode, int resultCode, Intent data);
  }
}
