package app.location;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.os.PowerManager;

import androidx.core.location.LocationManagerCompat;

import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.utils.PermissionHelper;

/**
 * Location availability as the engine sees it (static members), and the partial wake lock that
 * keeps the frame loop and location tracking running while the screen is off (instances). The lock
 * is taken only while the location permission is held; refresh() reads the permission again.
 */
public class LocationStatus {

  public static boolean isEnabled(Context context) {
    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    return locationManager != null && LocationManagerCompat.isLocationEnabled(locationManager);
  }

  public static boolean hasPermission(Context context) {
    return PermissionHelper.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
  }

  public static void setAvailable(boolean available) {
    Natives.setGpsStatus(available);
  }

  // Renewed by every acquire, so a loop that stops without releasing lets it lapse.
  private static final long TIMEOUT_MS = 60 * 1000;

  private final Context context;
  private final PowerManager.WakeLock wakeLock;
  private boolean allowed;

  public LocationStatus(Context context) {
    this.context = context;
    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "arthur:location");
    wakeLock.setReferenceCounted(false);
    refresh();
  }

  public void refresh() {
    allowed = hasPermission(context);
  }

  public void acquire() {
    if (allowed) {
      wakeLock.acquire(TIMEOUT_MS);
    }
  }

  public void release() {
    if (wakeLock.isHeld()) {
      wakeLock.release();
    }
  }

  public boolean isHeld() {
    return wakeLock.isHeld();
  }
}
