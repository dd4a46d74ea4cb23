package hr.zalritro.arthur.common.plugins;

import android.app.Activity;
import android.app.Application;

/**
 * A part that follows the application and the main activity through their lifecycle. Each
 * callback does nothing unless the plugin overrides it.
 */
public interface IPlugin {
    default void registerApplication(Application application) {
    }

    default void exitApplication(Application application) {
    }

    default void onActivityCreated(Activity activity) {
    }

    default void onActivityStarted(Activity activity) {
    }

    default void onActivityResumed(Activity activity) {
    }

    default void onActivityPaused(Activity activity) {
    }

    default void onActivityStopped(Activity activity) {
    }

    default void onActivityDestroyed(Activity activity) {
    }
}
