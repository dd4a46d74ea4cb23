/*
 * Runs an Android started service that takes API request intents, promotes itself to a foreground
 * service on Android O and later, and passes each request to the shared UriRouter singleton. After
 * routing, handleRequest chooses between bringing the app window forward, restarting the app, or
 * continuing in the background. On the background path it may set up billing, and it then ends the
 * foreground state either at once, from a task posted through TaskRunner, or not at all when it
 * calls TaskRunner.requestNotifications.
 */
package hr.zalritro.arthur.common.services;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;

import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.UriRouter;
import hr.zalritro.arthur.common.inapp.BillingManager;
import hr.zalritro.arthur.common.AppLog;
import hr.zalritro.arthur.common.utils.TaskRunner;

import notifications.NotificationFactory;

public class APIService extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients reach this service only through start intents
        // handled in onStartCommand.
        return null;
    }

    /**
     * Matches by plain substring search for the quoted key anywhere in the "gmaps" extra, so it
     * does not parse the payload; a missing extra yields false.
     */
    private boolean isRemoveNotificationsRequest(Intent intent) {
        String data = intent.getStringExtra("gmaps");
        return data != null && data.contains("\"remove_notifications\"");
    }

    private boolean isRequestNotificationsRequest(Intent intent) {
        String data = intent.getStringExtra("gmaps");
        return data != null && data.contains("\"request_notifications\"");
    }

    void handleRequest(Intent intent) {
        if (intent == null)
            return;

        final String uri = intent.getDataString();
        final UriRouter uriRouter = UriRouter.getInstance();
        // An unroutable URI drops the foreground notification so the service does not stay
        // promoted for a request it cannot serve.
        if (!uriRouter.canHandle(uri)) {
            AppLog.warn(this, "Unknown URI: " + uri);
            stopForeground(true);
            return;
        }

        AppLog.info(this, "Handling API request");

        uriRouter.handle(this, intent);

        // the start intent can request that the app window is brought to the foreground
        if (intent.getBooleanExtra("bring_to_foreground", false)) {
            AppLog.info(this, "   bringing app to front");
            // The app is restarted only when it is not already in the foreground; in both cases
            // the background handling below is skipped.
            if (!AppClass.getInstance().isForeground())
                App.restartApp(this);
            return;
        }

        AppLog.info(this, " in background");

        // in case the app has been brought up just to handle this request, do
        // some additional stuff that should already be preset if app is active
        if (!AppClass.getInstance().isActive()) {
            // An inactive app that cannot run in the background is restarted instead of handling
            // the rest here; otherwise billing is created before continuing.
            if (!AppClass.getInstance().canRunInBackground()) {
                AppLog.info(this, " application was not active - starting in foreground");
                App.restartApp(this);
                return;
            }
            AppLog.info(this, " application was not active - starting in background");
            BillingManager.create();
        }

        // a request to remove notifications dismisses the foreground notification right away
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isRemoveNotificationsRequest(intent)) {
            stopForeground(true);
        }

        // A notifications request hands off to TaskRunner.requestNotifications without leaving the
        // foreground here; every other request leaves it from a task posted to TaskRunner rather
        // than inline.
        if (isRequestNotificationsRequest(intent)) {
            TaskRunner.requestNotifications();
        } else {
            TaskRunner.post(() -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    stopForeground(true);
            });
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O and later require a started foreground service to call startForeground
            // promptly, so the notification with id 1043 is posted before any request handling.
            startForeground(1043,
                    NotificationFactory.createBuilder(this).setContentText("API Notifications").build());
        }

        handleRequest(intent);
        // START_NOT_STICKY stops the system from recreating the service after it is killed,
        // because each request comes from its own intent.
        return START_NOT_STICKY;
    }
}
