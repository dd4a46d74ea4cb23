/*
 * The operations a fused location source offers: availability checks, starting and stopping
 * updates, and the latest fix.
 */
package app.location;

import android.location.Location;

public interface FusedGpsProvider {

  void checkLocationAvailability(boolean force);

  void requestLocationUpdates();

  void stopUpdates();

  Location getLocation();

  boolean isAvailable();
}
