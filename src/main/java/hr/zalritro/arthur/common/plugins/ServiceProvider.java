/*
 * Base implementation of IServiceProvider for providers to extend. Plugins.handleServiceCall calls
 * invoke with the reply tag and the method part after the slash; an instance must first be
 * registered with Plugins.registerServiceProvider under a namespace. Because the error goes
 * through the Plugins singleton, it is queued to the caller under the same tag as any real reply.
 */
package hr.zalritro.arthur.common.plugins;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import org.json.JSONArray;

/**
 * Base provider: invoke always replies with an error. Each lifecycle callback keeps IPlugin's
 * default, which does nothing.
 */
public class ServiceProvider implements IServiceProvider {

    private static final String TAG = "ServiceProvider";

    /**
     * The args are ignored. A subclass that overrides this must send its own reply through
     * Plugins.sendResponse or sendError with the given tag.
     */
    @Override
    public void invoke(int tag, String method, JSONArray args) {
        Log.d(TAG, "invoking method " + method);
        try {
            // the base provider has nothing to invoke
            throw null;
        } catch (Exception e) {
            // The reply reads "Cannot invoke <method> err " followed by the exception's message.
            Plugins.getInstance().sendError(tag, "Cannot invoke " + method + " err " + e.getMessage());
        }
    }

    /**
     * Each lifecycle override only calls the interface default, so a subclass can override any one
     * of them and still call super.
     */
    @Override
    public void exitApplication(Application application) {
        IServiceProvider.super.exitApplication(application);
    }

    @Override
    public void onActivityCreated(Activity activity) {
        IServiceProvider.super.onActivityCreated(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        IServiceProvider.super.onActivityDestroyed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        IServiceProvider.super.onActivityPaused(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        IServiceProvider.super.onActivityResumed(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        IServiceProvider.super.onActivityStarted(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        IServiceProvider.super.onActivityStopped(activity);
    }

    @Override
    public void registerApplication(Application application) {
        IServiceProvider.super.registerApplication(application);
    }
}
