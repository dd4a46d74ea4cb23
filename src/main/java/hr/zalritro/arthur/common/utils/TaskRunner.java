package hr.zalritro.arthur.common.utils;

import android.os.Handler;
import android.os.Looper;

import hr.zalritro.arthur.common.services.NotificationService;

/**
 * Runs work later on the main thread, after what is already queued there.
 */
public abstract class TaskRunner {
    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /**
     * Brings up the navigation notification, which asks the engine for its notifications.
     */
    public static void requestNotifications() {
        post(() -> NotificationService.showNotification(true));
    }
}
