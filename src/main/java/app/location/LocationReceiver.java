/*
 * Listens for platform location updates from the best fine-accuracy provider and keeps the last
 * usable fix. It reports availability to LocationStatus on start, on provider changes and on
 * status changes.
 */
package app.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.AppLog;

public class LocationReceiver implements LocationListener {
  private Location lastLocation;

  public Location getLastLocation() {
    return lastLocation;
  }

  public void startUpdates() {
    Context context = AppClass.getAppContext();
    if (!LocationStatus.hasPermission(context)) {
      AppLog.error(this, "Permission is missing");
      LocationStatus.setAvailable(false);
      return;
    }

    Criteria criteria = new Criteria();
    criteria.setAccuracy(Criteria.ACCURACY_FINE);

    LocationManager locationManager =
    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    // enabledOnly is false, so a disabled provider may still be chosen. A null result falls back
    // to GPS_PROVIDER.
    String provider = locationManager.getBestProvider(criteria, false);
    if (provider == null) {
      provider = android.location.LocationManager.GPS_PROVIDER;

      AppLog.warn(this, "getBestProvider failed, fallback to LocationManager.GPS_PROVIDER");
    }


    try {
      // Updates are requested at most every 500 ms with no minimum distance. The last known fix
      // then seeds lastLocation through the same filter as live fixes.
      locationManager.requestLocationUpdates(provider, 500, 0, this);
      Location lastKnown = locationManager.getLastKnownLocation(provider);
      if (lastKnown != null) {
        onLocationChanged(lastKnown);
      }
      LocationStatus.setAvailable(true);
    } catch(Exception ex) {
      AppLog.error(this, "Exception", ex);
      LocationStatus.setAvailable(false);
    }
  }

  public void stopUpdates() {
    try {
      Context context = AppClass.getAppContext();

      // Without permission the listener is left registered and nothing is removed.
      if (!LocationStatus.hasPermission(context)) {
        return;
      }

      LocationManager locationManager =
        (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

      locationManager.removeUpdates(this);
    } catch(Exception ex) {
      AppLog.error(this, "Exception", ex);
    }
  }

  //
  // LocationListener implementation
  //

  @Override
  public void onLocationChanged(Location location) {

    // Only an exact 0, 0 pair is dropped; a fix with a single zero coordinate is kept.
    if (location.getLatitude() == 0 && location.getLongitude() == 0) {
      // dont record null island
      return;
    }

    lastLocation = location;
  }

  @Override
  public void onProviderDisabled(String arg) {
    LocationStatus.setAvailable(false);

  }

  @Override
  public void onProviderEnabled(String arg) {
    LocationStatus.setAvailable(true);

  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
    // Only OUT_OF_SERVICE clears the stored fix. Any other status, including temporarily
    // unavailable, marks location available.
    if (status == LocationProvider.OUT_OF_SERVICE) {
      lastLocation = null;
      LocationStatus.setAvailable(false);
    } else {
      LocationStatus.setAvailable(true);
    }
  }
}
