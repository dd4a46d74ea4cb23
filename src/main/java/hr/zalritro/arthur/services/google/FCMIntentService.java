/*
 * Takes push payloads stored under the "message_data" key, from FCM messages or from intents
 * handed over through DeepLinkHandler, and queues them on FrameScheduler. It also registers the
 * device with Firebase and reports the result through Natives.setMessagingDeviceToken. That call
 * gets 0 with the token on success, or a negative code with an empty token on failure. The token
 * is only fetched, and the "all" topic only joined, while notifications are enabled.
 */
package hr.zalritro.arthur.services.google;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import hr.zalritro.arthur.common.DeepLinkHandler;
import hr.zalritro.arthur.common.FrameScheduler;
import hr.zalritro.arthur.common.AppLog;
import hr.zalritro.arthur.common.Natives;

import java.util.Map;

import media.ConfigStore;

public class FCMIntentService extends FirebaseMessagingService implements DeepLinkHandler.PushListener
{
	private static void processIntentData(String data)
	{
		// Each payload goes to FrameScheduler as request 0 with a null third argument, whether it
		// came from a push or from an intent.
		AppLog.info("FCMIntentService: processing intent data | " + data);
		FrameScheduler.enqueueRequest(0, data, null);
	}

	// DeepLinkHandler.PushListener
	@Override
	public boolean isMessagingIntent(Intent data)
	{
		// Only non-null intents carrying the "message_data" extra count, so onIntentReceived is
		// meant for intents that pass this check.
		return (data != null) && data.hasExtra("message_data");
	}

	@Override
	public void onIntentReceived(Intent data)
	{
		processIntentData(data.getStringExtra("message_data"));
	}

	// FirebaseMessagingService
	@Override
	public void onMessageReceived(RemoteMessage message)
	{
		AppLog.info("FCMIntentService: received message from " + message.getFrom());

		Map<String, String> data = message.getData();
		// Messages without the key are only logged.
		if (data.containsKey("message_data"))
			processIntentData(data.get("message_data"));
	}

	@Override
	public void onNewToken(@NonNull String token)
	{
		// The same gate as in registerToMessaging: a refreshed token is forwarded only if
		// notifications are enabled, otherwise -3 is sent.
		if (NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled())
		{
			FirebaseMessaging.getInstance().subscribeToTopic("all");
			Natives.setMessagingDeviceToken(0, token);
		}
		else
			Natives.setMessagingDeviceToken(-3, "");
	}

	@Override
	public void registerToMessaging(Context context)
	{
		AppLog.info("FCMIntentService: registering to messaging");
		ConfigStore config = new ConfigStore();
		String appId = config.get("google_app_id");
		String apiKey = config.get("google_api_key");
		// Missing config is checked before Firebase is touched and reports -1.
		if (appId.isEmpty() || apiKey.isEmpty())
		{
			Natives.setMessagingDeviceToken(-1, "");
			return;
		}

		try
		{
			// Firebase is set up only when no FirebaseApp exists yet, so repeated registration
			// reuses the existing app.
			if (FirebaseApp.getApps(context).isEmpty())
			{
				FirebaseOptions options = FirebaseOptions.fromResource(context);
				if (options == null)
				{
					AppLog.error("FCMIntentService: failed to register - firebase configuration is missing");
					// -3 here means the Firebase options resource is missing, the same code used
					// when notifications are disabled.
					Natives.setMessagingDeviceToken(-3, "");
					return;
				}

				FirebaseApp.initializeApp(context, options);
			}

			if (NotificationManagerCompat.from(context).areNotificationsEnabled())
			{
				FirebaseMessaging.getInstance().getToken()
					.addOnCompleteListener(task ->
					{
						// A failed task and a null result both report -3 with an empty token, the
						// failed one through the failure listener only.
						String deviceToken = task.isSuccessful() ? task.getResult() : null;
						if (deviceToken != null)
						{
							AppLog.info(AppLog.format("FCMIntentService: registered to messaging | token = %s", deviceToken));
							FirebaseMessaging.getInstance().subscribeToTopic("all");
							Natives.setMessagingDeviceToken(0, deviceToken);
						}
						else if (task.getException() == null)
							Natives.setMessagingDeviceToken(-3, "");
					})
					.addOnFailureListener(exception -> Natives.setMessagingDeviceToken(-3, ""));
			}
			else
				Natives.setMessagingDeviceToken(-3, "");
		}
		catch (Exception e)
		{
			AppLog.error("FCMIntentService: failed to register to messaging", e);
			// -2 covers any exception thrown synchronously during setup; failures of the
			// asynchronous token task arrive as -3 through the listeners instead.
			Natives.setMessagingDeviceToken(-2, "");
		}
	}
}
