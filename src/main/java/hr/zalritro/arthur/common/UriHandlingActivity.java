package hr.zalritro.arthur.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.net.URLDecoder;

import media.Base64Codec;

/**
 * Handles the incoming URI, restarts the app and finishes without showing anything.
 */
public class UriHandlingActivity extends Activity
{
	public static void handleIntent(Intent intent)
	{
		if (intent == null)
			return;

		String uriString = intent.getDataString();
		if (uriString == null || uriString.length() == 0)
			return;

		AppLog.info("processURLRequest " + uriString);
		// map the package scheme to the app scheme
		if (AppClass.getInstance().handlesPackageScheme())
		{
			Uri uri = intent.getData();
			if (uri.getScheme() != null)
			{
				// A package-id scheme is rewritten to the app-name scheme, so later handling sees
				// one scheme only.
				if (uri.getScheme().equals(App.getPackageId()))
					uriString = uri.buildUpon().scheme(App.getAppName()).build().toString();
			}
		}
		String json = null;

		// Handle API URI extraction here...
		int index = uriString.indexOf("//api?d=");
		// For "...//api?d=<data>", the data is URL-decoded, then Base64-decoded to UTF-8 JSON, and
		// the URI becomes "<app name>://api?". If decoding fails, the raw URI is queued with null
		// json.
		if (index > 0)
		{
			index += 8; //"//api?d=".length();
			try
			{
				String dataBase64 = URLDecoder.decode(uriString.substring(index), "UTF-8");
				json = new String(Base64Codec.decode(dataBase64), "UTF-8");
				uriString = App.getAppName() + "://api?";
			}
			catch(Exception e)
			{
				AppLog.warn("Error decoding API URI: " + uriString, e.getMessage());
			}

		}

		FrameScheduler.enqueueRequest(0, uriString, json);
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		handleIntent(getIntent());
		App.restartApp(this);
		finish();
	}
}
