/*
 * Keeps one lazily created registry of analytics providers keyed by type. init loads a provider by
 * reflection and stores it. Every hit and lifecycle event is then sent to a copy of the registry
 * taken under the lock, so the providers are called outside it. A provider only hears what happens
 * after it was enabled.
 */
package hr.zalritro.arthur.common.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import hr.zalritro.arthur.common.AppLog;
import hr.zalritro.arthur.common.plugins.IPlugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The analytics providers the engine enables by type (Callback.analyticsInit): each is loaded by
 * class name, hr.zalritro.arthur.analytics.<type>.<Type>Analytics, so a type whose module is not
 * in the build is skipped. Hits go to every enabled provider, and as a plugin this relays the
 * activity events to them.
 */
public class AppAnalyticsCreator implements IPlugin {

    private static AppAnalyticsCreator instance;
    /**
     * Insertion order decides the order in which providers get each hit; since init removes before
     * it puts, enabling a type again moves it to the end.
     */
    private final Map<String, AppAnalytics.BASE> providers = new LinkedHashMap<>();

    /**
     * Synchronized so that first calls racing from several threads still create only one registry.
     */
    public static synchronized AppAnalyticsCreator getInstance() {
        if (instance == null)
            instance = new AppAnalyticsCreator();
        return instance;
    }

    /**
     * The same singleton, typed as the plugin that relays activity events.
     */
    public static IPlugin getAnalyticsPlugin() {
        return getInstance();
    }

    private static AppAnalytics.BASE load(String type, Context context, String propID) {
        // Only the first letter is upper-cased, so type "foo" loads
        // hr.zalritro.arthur.analytics.foo.FooAnalytics and "fooBar" loads
        // ...fooBar.FooBarAnalytics; charAt(0) needs a non-empty type, which init checks before
        // calling.
        String className = "hr.zalritro.arthur.analytics." + type + "."
                + Character.toUpperCase(type.charAt(0)) + type.substring(1) + "Analytics";
        try {
            // Boxed Boolean because the constructor is looked up with Boolean.class, so a provider
            // must declare a public (Context, String, Boolean) constructor exactly.
            Boolean debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            return (AppAnalytics.BASE) Class.forName(className)
                    .getConstructor(Context.class, String.class, Boolean.class)
                    .newInstance(context, propID, debug);
        } catch (Exception e) {
            AppLog.warn("analytics provider " + type + " not available: " + e);
            return null;
        }
    }

    /** Enables the provider of that type with its property id, or drops it when not enabled. */
    public synchronized void init(String type, Context context, String propID, boolean enabled) {
        // Removed first, so a disabled call, an empty type or a failed load each leaves the type
        // with no provider rather than the old one.
        providers.remove(type);
        if (!enabled || type == null || type.isEmpty())
            return;
        AppAnalytics.BASE provider = load(type, context, propID);
        if (provider != null)
            providers.put(type, provider);
    }

    public synchronized boolean isProviderEnabled(String type) {
        return providers.containsKey(type);
    }

    /**
     * The copy lets the send methods loop without holding the lock while init changes the map; a
     * provider enabled during a send misses that hit.
     */
    private synchronized List<AppAnalytics.BASE> active() {
        return new ArrayList<>(providers.values());
    }

    /**
     * With no provider enabled the loop is empty and the hit is dropped.
     */
    public void sendScreen(String name) {
        for (AppAnalytics a : active()) a.sendScreen(name);
    }

    public void sendEvent(String category, String action, String label) {
        for (AppAnalytics a : active()) a.sendEvent(category, action, label);
    }

    public void sendCampaign(String url) {
        for (AppAnalytics a : active()) a.sendCampaign(url);
    }

    public void setDimension(int index, String value) {
        for (AppAnalytics a : active()) a.setDimension(index, value);
    }

    public void sendItemEvent(String action, String event, String sku, String desc, double price, String currency) {
        for (AppAnalytics a : active()) a.sendItemEvent(action, event, sku, desc, price, currency);
    }

    /**
     * Only providers enabled when an event fires receive it, so one enabled after the activity was
     * created never sees onActivityCreated.
     */
    @Override
    public void exitApplication(Application application) {
        for (IPlugin p : active()) p.exitApplication(application);
    }

    @Override
    public void onActivityCreated(Activity activity) {
        for (IPlugin p : active()) p.onActivityCreated(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (IPlugin p : active()) p.onActivityDestroyed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (IPlugin p : active()) p.onActivityPaused(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (IPlugin p : active()) p.onActivityResumed(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (IPlugin p : active()) p.onActivityStarted(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (IPlugin p : active()) p.onActivityStopped(activity);
    }

    @Override
    public void registerApplication(Application application) {
        for (IPlugin p : active()) p.registerApplication(application);
    }
}
