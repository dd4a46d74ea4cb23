/*
 * Chooses between a fused provider, built by reflection from a class name, and a LocationReceiver
 * fallback. It routes starting, stopping and location reads to whichever is in use. The newest
 * instance sits in a static weak reference, so the static callbacks reach it without keeping it
 * alive. startLocationUpdates picks the path: legacy GPS or no available provider starts the
 * fallback; otherwise the fallback is dropped and the provider is asked to check availability.
 */
package app.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import hr.zalritro.arthur.common.AppLog;
import hr.zalritro.arthur.common.Natives;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;

/**
 * Delivers locations from a fused provider loaded by class name,
 * or from a {@link LocationReceiver} fallback.
 */
public class FusedGpsReceiver {

  FusedGpsReceiver(Context context) {
    // Each construction replaces the static reference, so static callbacks reach only the most
    // recently created receiver.
    instance = new WeakReference<FusedGpsReceiver>(this);

    this.context = context;

    // legacyGps is read only once Natives is initialized; until then it stays false and
    // startLocationUpdates checks again.
    if (Natives.initialized()) {
      legacyGps = Natives.isAndroidLegacyGps();
    }
  }

  private final Context context;

  private FusedGpsProvider fused = null; // cached provider
  private boolean legacyGps = false;

  private LocationReceiver fallback = null;

  private void notifyAvailability(boolean force) {
    if (fused != null) {
      fused.checkLocationAvailability(force);
    }
  }

  private void loadProvider(String className) {
    // On any Exception, fused keeps its previous value, so a failed load never clears a provider
    // loaded earlier.
    try {
      Class<?> providerClass = Class.forName(className);
      final Constructor<?> constructor = providerClass.getConstructor(android.content.Context.class);
      fused = (FusedGpsProvider) constructor.newInstance(context);

      AppLog.info(this, "Loaded " + className);
    } catch(Exception e) {
      // ignore
    }
  }

  private static WeakReference<FusedGpsReceiver> instance = null;

  public static void onActivityResult(int request, int result) {
    // Results for any other request code are ignored.
    if (request != 2016) {
      return;
    }

    if (instance == null) {
      AppLog.error("onActivityResult: FusedGpsReceiver died!");
      return;
    }

    FusedGpsReceiver receiver = instance.get();

    if (receiver == null) {
      AppLog.error("onActivityResult: FusedGpsReceiver died - weak reference is null!");
      return;
    }

    if (result == Activity.RESULT_OK) {
      AppLog.error("onActivityResult: RESULT_OK - starting location updates");
      receiver.requestUpdates();
      return;
    }

    // Any result other than RESULT_OK marks location unavailable and starts nothing.
    AppLog.error("onActivityResult: result: " + result + " - no location updates");

    LocationStatus.setAvailable(false);
  }

  public static boolean notifyAvailableIfAlive() {
    FusedGpsReceiver receiver = (instance != null) ? instance.get() : null;
    // Returns true only for a live receiver that is not in legacy GPS mode. The availability check
    // it triggers is forced.
    if (receiver != null && !receiver.legacyGps) {
      receiver.notifyAvailability(true);
      return true;
    }
    return false;
  }

  public static void onDeviceOnlyMode() {
    FusedGpsReceiver receiver = (instance != null) ? instance.get() : null;
    if (receiver != null) {
      AppLog.info("FusedGpsReceiver: GPS is set to 'Device Only' mode.");
      receiver.startFallback();
    }
  }


  private boolean isProviderAvailable() {
    // both are tried; a later successful load replaces an earlier one
    if (fused == null) {
      loadProvider("hr.zalritro.arthur.services.huawei.HuaweiFusedGpsReceiver");
      loadProvider("hr.zalritro.arthur.services.google.GoogleFusedGpsReceiver");
    }

    AppLog.info(this, AppLog.format("FusedGpsReceiver.available = %s", fused == null ? "--" : fused.isAvailable()));

    if (fused == null) {
      return false;
    }

    return fused.isAvailable();
  }

  private void requestUpdates() {
    if (fused != null) {
      fused.requestLocationUpdates();
    }
  }

  private void startFallback() {

    if (fallback == null) {
      AppLog.info(this, "Using fallback GPS receiver.");

      fallback = new LocationReceiver();
    }

    fallback.startUpdates();
  }

  public Location getLocation() {
    // The fallback wins when both exist; startLocationUpdates clears it when the provider path is
    // chosen.
    if (fallback != null) {
      return fallback.getLastLocation();
    }
    if (fused != null) {
      return fused.getLocation();
    }
    return null;
  }

  void startLocationUpdates() {
    AppLog.info(this, "Start location updates");

    // Once legacyGps is true it is not read again, so the fallback path stays chosen for this
    // instance.
    if (!legacyGps && Natives.initialized()) {
      legacyGps = Natives.isAndroidLegacyGps();
    }

    if (legacyGps || !isProviderAvailable()) {
      startFallback();
      return;
    }

    fallback = null;

    if (!LocationStatus.hasPermission(context)) {
      LocationStatus.setAvailable(false);
      return;
    }

    // force is false here, unlike the forced check from notifyAvailableIfAlive.
    notifyAvailability(false);
  }

  void stopLocationUpdates() {
    AppLog.info(this, "Stop location updates");

    // Each source is stopped independently, since either or both may be set.
    if (fallback != null) {
      fallback.stopUpdates();
    }

    if (fused != null) {
      fused.stopUpdates();
    }
  }
}
