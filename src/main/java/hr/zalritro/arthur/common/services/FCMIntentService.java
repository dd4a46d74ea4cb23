/*
 * Connects the app to Firebase Cloud Messaging and reports registration results to native code
 * through Natives.setMessagingDeviceToken. A status of 0 comes with the token, and each negative
 * code comes with an empty string. registerToMessaging reads the Firebase app id and API key from
 * ConfigReader, initializes Firebase if needed, checks whether notifications are enabled and
 * subscribes to the "all" topic. onNewToken repeats the notification check and subscription when a
 * token arrives. Incoming pushes and intents that carry a "message_data" string are wrapped in a
 * UriRouter.MessageData and passed to MessageDispatcher.dispatch.
 */
package hr.zalritro.arthur.common.services;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.UriRouter;
import hr.zalritro.arthur.common.MessageDispatcher;
import hr.zalritro.arthur.common.AppLog;
import hr.zalritro.arthur.common.utils.ConfigReader;

import java.util.Map;

public class FCMIntentService extends FirebaseMessagingService {
    public static void registerToMessaging(Context context) {
        ConfigReader configReader = new ConfigReader();
        String appId = configReader.getString("google_app_id");
        String key = configReader.getString("google_api_key");
        // Missing configuration reports -1 and skips Firebase entirely; an empty string for either
        // key counts as missing.
        if (appId.isEmpty() || key.isEmpty()) {
            Natives.setMessagingDeviceToken(-1, "");
            return;
        }

        try {
            // initialize Firebase manually if no Firebase app exists yet
            if (FirebaseApp.getApps(context).isEmpty()) {
                FirebaseApp.initializeApp(context,
                        FirebaseOptions.fromResource(context));
            }

            String token = FirebaseInstanceId.getInstance().getToken();
            boolean notificationsEnabled = NotificationManagerCompat.from(context)
                    .areNotificationsEnabled();
            // A null token reports nothing here; onNewToken delivers the result once Firebase
            // issues the token.
            if (token == null) {
                // The token has not been received yet
            } else if (!notificationsEnabled) {
                // User disabled notifications in application settings
                Natives.setMessagingDeviceToken(-3, "");
            } else {
                // Subscription happens only when a token exists and notifications are allowed, and
                // only this success status carries the token itself.
                FirebaseMessaging.getInstance().subscribeToTopic("all");
                // notify the client of successful subscription, return the device token
                Natives.setMessagingDeviceToken(0, token);
            }
        } catch (Exception ex) {
            // Any failure during initialization, token lookup or subscription is logged and
            // reported as -2.
            AppLog.error("FCMIntentService.registerToMessaging", ex);
            Natives.setMessagingDeviceToken(-2, "");
        }
    }

    private static void processIntentData(String data) {
        AppLog.info("processIntentData - processing notification");
        // The raw string is forwarded without parsing, so a null value from processMessageData
        // becomes a null payload.
        UriRouter.MessageData request = new UriRouter.MessageData();
        request.payload = data;
        MessageDispatcher.dispatch(request);
    }

    /**
     * Returns false for a null intent and otherwise tests only that the key exists, not its type
     * or value.
     */
    public static boolean hasMessageData(Intent intent) {
        if (intent == null) return false;
        return intent.hasExtra("message_data");
    }

    public static void processMessageData(Intent intent) {
        String messageData = intent.getStringExtra("message_data");
        processIntentData(messageData);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppLog.info(this, "From: " + remoteMessage.getFrom());
        Map<String, String> data = remoteMessage.getData();
        // Messages without a "message_data" entry are only logged with their sender and otherwise
        // ignored.
        if (data.containsKey("message_data")) {
            String messageData = data.get("message_data");
            processIntentData(messageData);
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        // Uses the same status codes as registerToMessaging, but with no configuration check and
        // no -2 path.
        boolean notificationsEnabled = NotificationManagerCompat.from(getApplicationContext())
                .areNotificationsEnabled();

        if (!notificationsEnabled) {
            // User disabled notifications in application settings
            Natives.setMessagingDeviceToken(-3, "");
        } else {
            FirebaseMessaging.getInstance().subscribeToTopic("all");
            Natives.setMessagingDeviceToken(0, token);
        }
    }
}
