package hr.zalritro.arthur.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import hr.zalritro.arthur.common.plugins.Plugins;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The application: starts the engine once (initialize) and knows which of its activities live.
 */
public class AppClass extends Application implements Application.ActivityLifecycleCallbacks {
    private static AppClass instance;

    private boolean initialized;
    private int createdMain;
    private int started;

    public static AppClass getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    public static int pendingIntentFlags() {
        return App.getPendingIntentFlags();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(this);
        Plugins.getInstance().registerServiceProvider("app", new AppServiceProvider());
        Plugins.getInstance().registerApplication(this);
    }

    public String getPackageId() {
        return getPackageName();
    }

    /** The app's name as its links use it for their scheme. */
    public String getAppName() {
        return getString(R.string.app_scheme);
    }

    /** True when links may also come with the package id as their scheme. */
    public boolean handlesPackageScheme() {
        return !getPackageId().equals(getAppName());
    }

    public Intent getLaunchIntent() {
        Intent intent = new Intent(this, App.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return intent;
    }

    public File getTempDir() {
        return getCacheDir();
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Starts the engine: its library, its folders and locale, the object it calls back, the frame
     * loop. Then relaunches App, whose first instance returned early to come here.
     */
    public void initialize() {
        if (initialized)
            return;
        Natives.loadLibrary();
        Locale locale = Locale.getDefault();
        Natives.init(getPackageName(), getFilesDir().getPath(), getDir("prefs", MODE_PRIVATE).getPath(),
                locale.toString(), locale.getCountry(), this);
        Callback.create();
        FrameScheduler.getInstance().scheduleNextFrame(0);
        Natives.start();
        initialized = true;
        App.restartApp(this);
    }

    /** Stops the engine and the plugins; initialize may start it again. */
    public void terminate() {
        if (!initialized)
            return;
        initialized = false;
        FrameScheduler.getInstance().reset();
        Plugins.getInstance().exitApplication(this);
        Callback.destroy();
        Natives.onShutdown();
        Natives.exit();
    }

    /** Some activity of the app is visible. */
    public boolean isForeground() {
        return started > 0;
    }

    /** The main activity is up with the engine started. */
    public boolean isActive() {
        return initialized && createdMain > 0;
    }

    public boolean isAppRunning() {
        return createdMain > 0;
    }

    public boolean canRunInBackground() {
        return "1".equals(getString(R.string.run_in_background));
    }

    /**
     * The app's own service ("app/..."): answers the state queries it has by name, with their
     * value under "result"; anything else gets an error reply.
     */
    public static void dispatchServiceCall(int tag, String method, JSONArray args) {
        AppClass app = getInstance();
        Object result;
        switch (method) {
            case "isForeground": result = app.isForeground(); break;
            case "isActive": result = app.isActive(); break;
            case "canRunInBackground": result = app.canRunInBackground(); break;
            case "getAppName": result = app.getAppName(); break;
            case "getPackageId": result = app.getPackageId(); break;
            default:
                Plugins.getInstance().sendError(tag, "Unknown method " + method);
                return;
        }
        try {
            Plugins.getInstance().sendResponse(tag, new JSONObject().put("result", result).toString());
        } catch (org.json.JSONException e) {
            Plugins.getInstance().sendError(tag, e.getMessage());
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activity instanceof App) createdMain++;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity instanceof App) createdMain--;
    }
}
