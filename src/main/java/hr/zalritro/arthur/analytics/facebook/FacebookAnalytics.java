/*
 * Forwards the app's analytics calls to the Facebook app-events logger, mapping screens, generic
 * events and item purchases onto the SDK's standard event names and parameter bundles. A static
 * flag shared by all instances makes SDK setup run once per process. The activity pause and resume
 * hooks report app activation only after that setup. Campaign and dimension calls do nothing.
 */
package hr.zalritro.arthur.analytics.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.analytics.AppAnalytics;
import hr.zalritro.arthur.common.AppLog;

/**
 * Android Facebook Analytics.
 */
public class FacebookAnalytics extends AppAnalytics.BASE {

	/**
	 * Built from the application context in the constructor; every send method logs through it.
	 */
	private final AppEventsLogger mLogger;
	/**
	 * Process-wide, so later instances skip SDK setup; set only after sdkInitialize has run.
	 */
	private static boolean sFacebookSdkInitialized;

	public static void initializeFacebookSdk(Context context, String appId) {
		// Avoid repeated initialization.
		if (sFacebookSdkInitialized) {
			return;
		}
		FacebookSdk.setApplicationId(appId);
		FacebookSdk.sdkInitialize(context.getApplicationContext());
		sFacebookSdkInitialized = true;
	}

	/** Create the analytics instance */
	public FacebookAnalytics(Context context, String appId, Boolean debug) {
		super();
		// Only the first instance takes this branch, and then the current activity, if any, is
		// reported as resumed right away.
		if (!sFacebookSdkInitialized) {
			initializeFacebookSdk(context, appId);
			Activity activity = App.getCurrentActivity();
			// Ensure we send off the resume event on startup.
			if (activity != null) {
				onActivityResumed(activity);
			}
		}
		mLogger = AppEventsLogger.newLogger(context.getApplicationContext());
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// Before setup both hooks return at once, so pause and resume calls that arrive early do
		// no harm.
		if (!sFacebookSdkInitialized) return;
		AppEventsLogger.onContextStop();
	}

	@Override
	public void onActivityResumed(Activity activity) {
		if (!sFacebookSdkInitialized) return;
		AppEventsLogger.activateApp(AppClass.getInstance());
	}

	/** Sends a screen view hit */
	@Override
	public void sendScreen(String name) {
		// Screen views are emitted as "content view" events.
		Bundle bundle = new Bundle();
		// The screen name becomes the content id of a viewed-content event, so
		// sendScreen("Settings") logs viewed content with content id Settings.
		bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, name);
		mLogger.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, bundle);
	}

	/** Sends an event hit */
	@Override
	public void sendEvent(String category, String action, String label) {
		Bundle bundle = new Bundle();
		bundle.putString("category", category);
		String event;
		// The category test comes first, so a search category wins even when the action is rate.
		// Example: (search, query, shoes) logs a searched event with description query and search
		// string shoes; (game, rate, x) logs a rated event with max rating 5 and drops the label;
		// (game, open, level2) logs viewed content with event open and param level2.
		if ("search".equals(category)) {
			bundle.putString(AppEventsConstants.EVENT_PARAM_DESCRIPTION, action);
			bundle.putString(AppEventsConstants.EVENT_PARAM_SEARCH_STRING, label);
			event = AppEventsConstants.EVENT_NAME_SEARCHED;
		}
		else if ("rate".equals(action)) {
			bundle.putInt(AppEventsConstants.EVENT_PARAM_MAX_RATING_VALUE, 5);
			event = AppEventsConstants.EVENT_NAME_RATED;
		}
		else {
			bundle.putString("event", action);
			bundle.putString("param", label);
			event = AppEventsConstants.EVENT_NAME_VIEWED_CONTENT;
		}
		mLogger.logEvent(event, bundle);
	}

	/** Sends a campaign info hit */
	@Override
	public void sendCampaign(String url) {
	}

	/** Sets a custom dimension */
	@Override
	public void setDimension(int index, String value) {}

	/** Sends item actions */
	@Override
	public void sendItemEvent(String action, String event, String sku, String desc, double price, String currency) {
		Bundle bundle = new Bundle();
		bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
		bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, sku);
		bundle.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
		bundle.putString(AppEventsConstants.EVENT_PARAM_DESCRIPTION, desc);
		// Only a purchase passes the price as the value to sum; a failed purchase sums 0.00 and a
		// checkout start sends no value. Any other action logs an error and sends nothing.
		if ("purchased".equals(action)) {
			bundle.putString(AppEventsConstants.EVENT_PARAM_SUCCESS, "1");
			bundle.putString(AppEventsConstants.EVENT_PARAM_PAYMENT_INFO_AVAILABLE, "1");
			bundle.putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, 1);
			mLogger.logEvent(AppEventsConstants.EVENT_NAME_PURCHASED, price, bundle);
		}
		else if ("purchase_failed".equals(action)) {
			bundle.putString(AppEventsConstants.EVENT_PARAM_SUCCESS, "0");
			mLogger.logEvent(AppEventsConstants.EVENT_NAME_PURCHASED, 0.00, bundle);
		}
		else if ("checkout_started".equals(action)) {
			mLogger.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT, bundle);
		}
		else {
			AppLog.error(this, "Unknown action: " + action);
		}
	}

}
