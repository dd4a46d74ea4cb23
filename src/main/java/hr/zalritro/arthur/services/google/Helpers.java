package hr.zalritro.arthur.services.google;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Shared checks of the Google services classes.
 */
public class Helpers {
    /**
     * True only when Play services is installed, enabled and recent enough for this build.
     */
    public static boolean hasGoogleServices(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}
