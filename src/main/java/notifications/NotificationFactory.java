/*
 * Builds the app's notifications on a single low-importance channel. createBuilder registers that
 * channel and returns a builder that opens the app's launch intent, stays ongoing and alerts only
 * on first show. createDefaultNotification fills that builder with the app name and a default text
 * for the time before any advice is known.
 */
package notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.R;

/**
 * The app's notifications: one channel, a builder on it, and the notification shown while no
 * advice is known yet.
 */
public class NotificationFactory {

    /** A builder on the app's channel (created when missing) that opens the app when tapped. */
    public static NotificationCompat.Builder createBuilder(Context context) {
        String channelId = context.getString(R.string.notification_channel_id);
        // This runs on every call. Registering a channel id that already exists leaves its
        // importance as the user set it and only updates the name and description.
        NotificationManagerCompat.from(context).createNotificationChannel(
                new NotificationChannelCompat.Builder(channelId, NotificationManagerCompat.IMPORTANCE_LOW)
                        .setName(context.getString(R.string.notification_channel_name))
                        .setDescription(context.getString(R.string.notification_channel_description))
                        .build());
        PendingIntent open = PendingIntent.getActivity(context, 0, AppClass.getInstance().getLaunchIntent(),
                App.getPendingIntentFlags());
        // setOnlyAlertOnce keeps updates posted under the same notification id from sounding
        // again.
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.ic_dialog_map)
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
    }

    public static Notification createDefaultNotification() {
        Context context = AppClass.getContext();
        return createBuilder(context)
                .setContentTitle(App.getAppName())
                .setContentText(context.getString(R.string.notification_default_text))
                .build();
    }
}
