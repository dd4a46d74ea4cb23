package hr.zalritro.arthur.common;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;

/**
 * Routes the app's links that come in as service intents to the engine, as UriHandlingActivity
 * does for links that open the app.
 */
public class UriRouter {
    private static final UriRouter instance = new UriRouter();

    public static UriRouter getInstance() {
        return instance;
    }

    /**
     * True for the app-name scheme, and for the package-id scheme where the app handles it.
     */
    public boolean canHandle(String uri) {
        String scheme = uri == null ? null : Uri.parse(uri).getScheme();
        if (scheme == null)
            return false;
        return scheme.equals(App.getAppName())
                || (AppClass.getInstance().handlesPackageScheme() && scheme.equals(App.getPackageId()));
    }

    public void handle(Service service, Intent intent) {
        UriHandlingActivity.handleIntent(intent);
    }
}
