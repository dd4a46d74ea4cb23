/*
 * Tests FusedGpsReceiver under Robolectric. Fixes simulated through the shadow LocationManager
 * should reach getLocation. Each change in availability is reported to the engine through the
 * recorded native call setGpsStatus, and the tests read back its first argument. Every test resets
 * the recorded calls first, so counts and "last" lookups see only that test's calls. The tests
 * cover three routes: the platform receiver switched on by a profile setting, a start without
 * fine-location permission, and the engine's settings check followed by App's activity results.
 */
package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.Callback;
import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.ShadowNatives;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Location updates started and stopped as the engine does, and what availability it is told. */
@RunWith(RobolectricTestRunner.class)
public class FusedGpsReceiverTest {
  private Application app;
  private LocationManager lm;

  @Before
  public void setUp() {
    ShadowNatives.reset();
    app = RuntimeEnvironment.getApplication();
    lm = app.getSystemService(LocationManager.class);
  }

  /**
   * Static, so fix times keep rising across the tests of this class; each new fix is exactly one
   * second after the one before.
   */
  private static long seconds;

  private static Location fix(double lat, double lon) {
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setTime(++seconds * 1000); // a second apart, over the 500 ms minimum
    // Elapsed realtime moves in step with the wall time; for example, the third fix gets time 3000
    // ms and 3,000,000,000 ns.
    l.setElapsedRealtimeNanos(seconds * 1000_000_000L);
    l.setLatitude(lat);
    l.setLongitude(lon);
    return l;
  }

  private void feed(Location l) {
    shadowOf(lm).simulateLocation(l);
    // Idling the main looper delivers the simulated fix to the listener before any assertion reads
    // it.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static Object gpsStatus() {
    return ShadowNatives.last("setGpsStatus").args[0];
  }

  @Test
  public void legacyGpsFixesReachGetLocationUntilStopped() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    // The profile switch and Natives.start both come before the receiver is created and started.
    Natives.setProfileInt("GPS", "AndroidLegacyGPS", 1);
    Natives.start();
    FusedGpsReceiver receiver = new FusedGpsReceiver(app);
    receiver.startLocationUpdates();
    assertEquals(true, gpsStatus());

    feed(fix(45.80, 15.97));
    Location second = fix(45.81, 15.98);
    feed(second);
    feed(fix(0, 0)); // null island is dropped
    // Of the three fixes fed, the (0, 0) one is dropped, so the last accepted fix is the second,
    // at latitude 45.81.
    assertEquals(second.getLatitude(), receiver.getLocation().getLatitude(), 0);

    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(Looper.getMainLooper()).idle();
    // Turning the GPS provider off is passed on to the engine as status false.
    assertEquals(false, gpsStatus());

    receiver.stopLocationUpdates();
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    feed(fix(46.0, 16.0));
    // After stopLocationUpdates, the fix at 46.0 is not taken, so the receiver still holds the
    // second fix.
    assertEquals(second.getLatitude(), receiver.getLocation().getLatitude(), 0);
  }

  @Test
  public void withoutPermissionLocationIsReportedOff() {
    FusedGpsReceiver receiver = new FusedGpsReceiver(app);
    receiver.startLocationUpdates();
    // No permission is granted in this test, so starting reports false and no fix is ever stored.
    assertEquals(false, gpsStatus());
    assertNull(receiver.getLocation());
  }

  /** Runs the main looper until the engine has been told the location status count times. */
  private static List<ShadowNatives.Call> awaitGpsStatus(int count) throws InterruptedException {
    // Polls up to 250 times at 20 ms each, about five seconds in all. If the count is never
    // reached, the list is still returned, and the caller's get(index) then fails instead of
    // hanging.
    for (int i = 0; i < 250 && ShadowNatives.calls("setGpsStatus").size() < count; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    return ShadowNatives.calls("setGpsStatus");
  }

  @Test
  public void settingsCheckAndResolutionResult() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    FusedGpsReceiver receiver = new FusedGpsReceiver(app);
    // No Play services here: its provider is loaded, the platform receiver runs.
    receiver.startLocationUpdates();
    // Starting records exactly one status call, from the platform receiver.
    assertEquals(1, ShadowNatives.calls("setGpsStatus").size());

    // The engine's settings check: SettingsClient fails, location is on, so device-only mode.
    Callback.create();
    assertTrue(Callback.instance().openUrl("platform-check://open.loc_settings,direct", null));
    // The settings check adds a second status, true, and it may arrive after openUrl returns,
    // hence the polling.
    assertEquals(true, awaitGpsStatus(2).get(1).args[0]);

    App activity = Robolectric.buildActivity(App.class).get();
    // An OK result for request code 2016 starts fused updates; right afterwards the status count
    // is still two.
    activity.onActivityResult(2016, Activity.RESULT_OK, null);
    assertEquals(2, ShadowNatives.calls("setGpsStatus").size());
    // The fused updates it requests fail, as Play services is not on this device.
    assertEquals(false, awaitGpsStatus(3).get(2).args[0]);

    // A canceled result adds the fourth status at once, with no polling needed, and that status is
    // false.
    activity.onActivityResult(2016, Activity.RESULT_CANCELED, null);
    assertEquals(4, ShadowNatives.calls("setGpsStatus").size());
    assertEquals(false, gpsStatus());
  }
}
