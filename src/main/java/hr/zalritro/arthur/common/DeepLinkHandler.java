package hr.zalritro.arthur.common;

import android.content.Context;
import android.content.Intent;

/**
 * Push messaging: registration (Callback.startMessagingRegistration) and the intents of tapped
 * push notifications (App.onNewIntent), through the messaging service in the build, loaded by
 * class name.
 */
public class DeepLinkHandler {

    /** What a messaging service does for the app. */
    public interface PushListener {
        boolean isMessagingIntent(Intent data);

        void onIntentReceived(Intent data);

        void registerToMessaging(Context context);
    }

    private static final String googlePushClassName = "hr.zalritro.arthur.services.google.FCMIntentService";
    private static PushListener listener;

    private static synchronized PushListener listener() {
        if (listener == null) {
            try {
                listener = (PushListener) Class.forName(googlePushClassName).getConstructor().newInstance();
            } catch (Exception e) {
                AppLog.info("Push messaging not supported.");
            }
        }
        return listener;
    }

    public static void register(Context context) {
        PushListener l = listener();
        if (l != null)
            l.registerToMessaging(context);
    }

    public static boolean canHandle(Intent intent) {
        PushListener l = listener();
        return l != null && l.isMessagingIntent(intent);
    }

    public static void handle(Intent intent) {
        listener().onIntentReceived(intent);
    }
}
