/*
 * Provides the device location from the fused location provider behind the FusedGpsProvider
 * interface. checkLocationAvailability tests the device settings against one high-accuracy request
 * and starts updates when they fit. Otherwise it either switches to device-only mode, shows the
 * system settings dialog, or marks location unavailable. Updates come on the main looper into
 * mLocation, which getLocation returns; it is null until the first fix. LocationStatus
 * availability is set from the task listeners, and stopUpdates removes the same callback that
 * requestLocationUpdates registered.
 */
package hr.zalritro.arthur.services.google;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;

import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.Callback;
import hr.zalritro.arthur.common.AppLog;

import app.location.FusedGpsProvider;
import app.location.FusedGpsReceiver;
import app.location.LocationStatus;

public class GoogleFusedGpsReceiver implements FusedGpsProvider {

    private final Context mContext;
    private final LocationRequest mLocationRequest;
    private Location mLocation;

    /**
     * Runs on the main looper; each batch overwrites mLocation with its newest fix only.
     */
    private final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            mLocation = locationResult.getLastLocation();
        }
    };

    /**
     * One request object, with a 1000 ms interval, a 500 ms fastest interval and high accuracy,
     * serves both the settings check and the updates, so changing it changes both.
     */
    public GoogleFusedGpsReceiver(final Context context) {
        this.mContext = context;
        this.mLocationRequest = LocationRequest.create();
        this.mLocationRequest.setInterval(1000);
        this.mLocationRequest.setFastestInterval(500);
        this.mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public void checkLocationAvailability(boolean withUI) {
        final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
            .addLocationRequest(mLocationRequest);

        final SettingsClient client = LocationServices.getSettingsClient(mContext);
        final Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        task.addOnCompleteListener(innerTask -> {
            try {
                innerTask.getResult(ApiException.class);
                requestLocationUpdates();
            } catch (ApiException exception) {
                // Checked before the status code: when location and GPS are both on, the failure
                // leads to device-only mode instead of any dialog or unavailable flag.
                if (LocationStatus.isEnabled(AppClass.getAppContext())
                        && Callback.isGpsLocationEnabled(AppClass.getAppContext())) {
                    FusedGpsReceiver.onDeviceOnlyMode();
                    return;
                }

                switch (exception.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // The settings dialog opens only with withUI set and a current activity.
                        // Its result goes to that activity under the request code, and this path
                        // starts no updates; a SendIntentException leaves the status as it was.
                        if (withUI && App.getCurrentActivity() != null) {
                            final ResolvableApiException resolvable = (ResolvableApiException) exception;
                            final int REQUEST_ACCESS_CODE = 2016;
                            try {
                                resolvable.startResolutionForResult(App.getCurrentActivity(), REQUEST_ACCESS_CODE);
                            } catch (IntentSender.SendIntentException ignored) { }
                        } else {
                            AppLog.warn(this, "RESOLUTION_REQUIRED but UI is not available!");
                            LocationStatus.setAvailable(false);
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        AppLog.error(this, "checkLocationAvailability - location is not available");
                        LocationStatus.setAvailable(false);
                        break;
                    default:
                        AppLog.error(this, "checkLocationAvailability - other API error", exception);
                        LocationStatus.setAvailable(false);
                }
            }
        });
    }

    @Override
    public Location getLocation() {
        return mLocation;
    }

    @Override
    public boolean isAvailable() {
        return Helpers.hasGoogleServices(mContext);
    }

    /**
     * Location permission must already be granted; when the task fails, for that or any other
     * reason, location is marked unavailable.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void requestLocationUpdates() {
        final Task<Void> requestTask = LocationServices.getFusedLocationProviderClient(mContext)
            .requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.getMainLooper());
        requestTask.addOnCompleteListener(innerTask -> {
            try {
                innerTask.getResult(Exception.class);
                LocationStatus.setAvailable(true);

            } catch (Exception e) {
                AppLog.error(this, e.getMessage());
                LocationStatus.setAvailable(false);
            }
        });
    }

    @Override
    public void stopUpdates() {
        LocationServices.getFusedLocationProviderClient(mContext).removeLocationUpdates(mLocationCallback);
    }
}
