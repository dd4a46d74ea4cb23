/*
 * Runs a foreground service that mirrors navigation advice into an ongoing notification. Callers
 * start it through showNotification, and the intent action chooses the path in onStartCommand:
 * ACTION_MAIN registers a NavigationNotifier with the navigator, while the close actions
 * unregister it and leave the foreground state. The listener field is shared state, non-null from
 * createNotification until removeNotification, and the notifier's callbacks check it before they
 * post anything. The notification's cancel button sends CLOSE_NAVIGATION back to this service,
 * which ends navigation and then closes the notification. On Android 13 and later, posting also
 * depends on the notification permission, which the static helpers check and request once.
 */
package hr.zalritro.arthur.common.services;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import hr.zalritro.arthur.common.ApiResponseRouter;
import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.AppLog;
import hr.zalritro.arthur.common.utils.PermissionHelper;
import media.NotificationIconRenderer;

import java.util.List;

import quavarel.Advice;
import quavarel.QuavaRel;
import quavarel.ListenerDefaults;
import quavarel.NavigationListener;
import quavarel.PositionData;
import quavarel.Route;

import notifications.NotificationFactory;

/**
 * Background service that shows the navigation notification and
 * notifies of new navigation advice. Users can exit the navigation by pressing the cancel
 * action button.
 */
public class NotificationService extends Service {

    private NavigationNotifier listener;
    private QuavaRel navigator;
    /**
     * Read on ACTION_MAIN; while it is false, starting the service shows only the default
     * foreground notification and registers no listener.
     */
    private static boolean notificationsEnabled = true;

    /**
     * Static accessor the inner notifier uses to find out whether the notification has been
     * removed.
     */
    static NavigationNotifier getListener(NotificationService ns) {
        return ns.listener;
    }

    // Called when the permission request completed.
    private static void onPermissionResult(String[] permissions, int[] grantResults) {
        // Only the first result is checked because a single permission is requested, and the
        // outcome is only logged.
        boolean success = grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
        AppLog.info("POST_NOTIFICATIONS permission = " + success);
    }

    private void onNotificationsRequested(int status, Boolean pending) {
        AppLog.info(this, " requestNotifications " + (status == 0));
    }

    private void onNotificationsRemoved(int status) {
        AppLog.info(this, " removeNotifications " + (status == 0));
    }

    public static boolean canPostNotifications(Context context) {
        // Below Android 13 notifications need no runtime permission, so posting is always allowed
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return PermissionHelper.hasPermission(context, Manifest.permission.POST_NOTIFICATIONS);
        }

        return true;
    }

    // Request notification permission on Android 13+

    public static void requestNotificationPermission(App activity) {
        // Returns early when the permission is already granted. Otherwise it requests the
        // permission and records in the activity's private preferences that it asked, after which
        // shouldAskNotificationPermission returns false.
        if (canPostNotifications(activity))
            return;

        PermissionHelper.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                NotificationService::onPermissionResult);
        SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putBoolean("notification_permission_asked", true);
        editor.apply();
    }

    public static boolean shouldAskNotificationPermission(App activity) {
        // True only on Android 13 and later, and only until the permission has been requested
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            return false;
        return !(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("notification_permission_asked", false));
    }

    public static void showNotification(boolean show) {
        Intent intent = new Intent(AppClass.getInstance(), NotificationService.class);
        intent.setAction(show ? Intent.ACTION_MAIN : "hr.zalritro.arthur.common.services.CLOSE_NOTIFICATION"); // CLOSE_NOTIFICATION is our own custom action

        // A start failure is logged only when showing; failures while closing are ignored.
        try {
            ContextCompat.startForegroundService(AppClass.getInstance(), intent);
        } catch (Exception e) {
            if (show)
                AppLog.error("showNotification startForegroundService failed", e);
        }
    }

    private void createNotification() {
        // Keeps a second listener from being registered while one is already active.
        if (listener != null) {
            AppLog.error(this, "createNotification and notification is visible!");
            return;
        }

        listener = new NavigationNotifier();
        navigator.requestNotification("NotificationService", listener, this::onNotificationsRequested);
    }

    private void removeNotification() {
        if (listener != null) {
            // Clearing listener right away makes any later notifier callback return without
            // posting.
            navigator.removeNotification("NotificationService", listener, this::onNotificationsRemoved);
            listener = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // no binding
    }

    @Override
    public void onDestroy() {
        removeNotification();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        AppLog.info(this, "onStartCommand");
        // Null intents and intents without an action are ignored before the foreground call.
        if (intent == null || intent.getAction() == null)
            return START_NOT_STICKY;

        try {
            // Runs on every start with an action, including close requests, because the service is
            // started through startForegroundService. The default notification under id 43 stays
            // up until advice updates replace it under the same id.
            ServiceCompat.startForeground(this,
                    43, NotificationFactory.createDefaultNotification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } catch (Exception e) {
            AppLog.error(this, "startForeground", e);
            return START_NOT_STICKY;
        }

        // The navigator is created lazily on the first start with an action and reused afterwards.
        if (navigator == null)
            navigator = new QuavaRel(App.getAppName(), ApiResponseRouter.responseListener);

        String action = intent.getAction();
        switch (action) {
            case Intent.ACTION_MAIN: {
                if (notificationsEnabled) {
                    createNotification();
                }
                break;
            }
            case "hr.zalritro.arthur.common.services.CLOSE_NAVIGATION": {
                navigator.endNavigation(null);
                // falls through to also close the notification
            }
            case "hr.zalritro.arthur.common.services.CLOSE_NOTIFICATION": {
                removeNotification();
                // stopForeground(true) also removes the notification, but the service itself keeps
                // running.
                stopForeground(true);
                break;
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Navigation listener whose advice and route callbacks update notification 43, while the other
     * callbacks go to the library defaults.
     */
    private class NavigationNotifier implements NavigationListener {
        /**
         * Holds the last posted advice type plus distance text, so unchanged advice is not posted
         * again.
         */
        private String lastText;

        @Override
        public int getMask() {
            return 3;
        }

        private Notification buildNotification(Advice advice) {
            NotificationCompat.Builder builder = NotificationFactory.createBuilder(NotificationService.this);
            // The sub text joins route distance and ETA, e.g. "12 km • 14:05 ETA", with '#'
            // stripped from the distance text. The title shows the distance to the next advice, or
            // is empty when dtg is 0 or less.
            if (advice.texts != null) {
                builder.setSubText(String.format("%s • %s ETA", advice.texts.routeDtgText.replace("#", ""), advice.texts.routeEtaText));
                if (advice.dtg <= 0)
                    builder.setContentTitle("");
                else
                    builder.setContentTitle(advice.texts.dtgText.replace("#", ""));
            }
            // When no icon is rendered, the title is cleared and the notification shows only the
            // advice text.
            Bitmap notificationIcon = NotificationIconRenderer.render(advice, "#ffff00", 100, 100);

            if (notificationIcon != null) {
                builder.setLargeIcon(notificationIcon);
            } else {
                builder.setContentTitle("");
            }
            Spanned adviceText;
            // The two-argument fromHtml exists only from Android N.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                adviceText = Html.fromHtml(advice.adviceText);
            } else {
                adviceText = Html.fromHtml(advice.adviceText, Html.FROM_HTML_MODE_LEGACY);
            }

            builder.setCategory(NotificationCompat.CATEGORY_NAVIGATION);
            builder.setContentText(adviceText);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(adviceText));

            // The cancel action targets this service explicitly with CLOSE_NAVIGATION, which ends
            // navigation and then removes the notification in onStartCommand.
            Intent cancelIntent = new Intent("hr.zalritro.arthur.common.services.CLOSE_NAVIGATION");
            cancelIntent.setComponent(new ComponentName(AppClass.getInstance(), NotificationService.class.getName()));
            PendingIntent pending = PendingIntent.getService(AppClass.getInstance(), 0, cancelIntent, App.getPendingIntentFlags());
            NotificationCompat.Action action = new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel,
                    getString(android.R.string.cancel), pending).build();
            builder.addAction(action);

            return builder.build();
        }

        @Override
        public void OnAdvice(Advice advice) {
            if (getListener(NotificationService.this) == null) {
                return; // Notifications removed before updating advice
            }
            if (!canPostNotifications(NotificationService.this)) {
                return;
            }

            // Advice with type -1 is skipped. The dedupe key joins the type and the distance text,
            // e.g. type 3 and "200 m" give "3200 m", and the notification is rebuilt only when
            // this key changes.
            if (advice.adviceType != -1) {
                StringBuilder sb = new StringBuilder();
                sb.append(advice.adviceType);
                sb.append(advice.texts.dtgText);

                if (TextUtils.equals(lastText, sb.toString()))
                    return; // ignore not-changed advices

                lastText = sb.toString();

                Notification notification = buildNotification(advice);
                NotificationManagerCompat.from(NotificationService.this)
                        .notify(43, notification);
            }
        }

        @Override
        public void OnRoute(Route route) {
            if (!canPostNotifications(NotificationService.this)) {
                return;
            }

            if (getListener(NotificationService.this) == null) {
                return; // Notifications removed before updating route
            }

            // Once the route is no longer active, the notification goes back to the default one.
            if (!route.isActive) {
                NotificationManagerCompat.from(NotificationService.this)
                        .notify(43, NotificationFactory.createDefaultNotification());
            }
        }

        @Override
        public void OnDisplayModeChanged(int mode, boolean minimized) {
            ListenerDefaults.notifyDisplayModeChanged(this, mode, minimized);
        }

        @Override
        public void OnPositionData(PositionData positionData) {
            ListenerDefaults.notifyPositionData(this, positionData);
        }

        @Override
        public void OnSpeedCamera(int type, int distance) {
            ListenerDefaults.notifySpeedCamera(this, type, distance);
        }

        @Override
        public void OnSpeedViolations(int count, int distance) {
            ListenerDefaults.notifySpeedViolations(this, count, distance);
        }

        @Override
        public void OnSpeedLimit(int limit) {
            ListenerDefaults.notifySpeedLimit(this, limit);
        }

        @Override
        public void OnGeoFenceEvent(String id, int event, PositionData position) {
            ListenerDefaults.notifyGeoFenceEvent(this, id, event, position);
        }

        @Override
        public void OnSavedRouteChanged(List route) {
            ListenerDefaults.notifySavedRouteChanged(this, route);
        }

        @Override
        public void OnPlaceChanged(List place) {
            ListenerDefaults.notifyPlaceChanged(this, place);
        }
    }
}
