/*
 * Tests OrientationSensor's azimuth, computed from accelerometer and magnetometer events sent
 * through Robolectric's shadow SensorManager. updateSpeed returns the azimuth in degrees. It
 * returns -10000 in the two states checked here: before any magnetic reading, and after high
 * speeds have paused the sensor.
 */
package app.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import hr.zalritro.arthur.common.ShadowNatives;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The compass azimuth computed from accelerometer and magnetometer events. */
@RunWith(RobolectricTestRunner.class)
public class OrientationSensorTest {
  private SensorManager sm;
  private Sensor accel;
  private Sensor magnet;

  @Before
  public void setUp() {
    ShadowNatives.reset();
    sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    shadowOf(sm).addSensor(accel);
    shadowOf(sm).addSensor(magnet);
  }

  private void send(Sensor sensor, float x, float y, float z) {
    shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {x, y, z}).build(), sensor);
  }

  @Test
  public void azimuthFollowsTheFieldAndPausesWhenFast() {
    OrientationSensor compass = OrientationSensor.create(RuntimeEnvironment.getApplication());
    compass.resume();
    send(accel, 0, 0, 9.81f);
    // Only gravity has been received and no field yet, so there is no azimuth.
    assertEquals(-10000, compass.updateSpeed(0), 0);

    // Lying flat, the field ahead (+y): facing north.
    send(magnet, 0, 30, -40);
    assertEquals(0, compass.updateSpeed(0), 0.5);

    // Field to the right (+x): north is to the right, so facing west.
    compass.pause();
    compass.resume();
    // Gravity is sent again after resuming, before the new field.
    send(accel, 0, 0, 9.81f);
    send(magnet, 30, 0, -40);
    assertEquals(270, compass.updateSpeed(0), 0.5);

    // Six calls at speed 20 turn the compass inactive. A single call at speed 1 turns it back on.
    for (int i = 0; i < 6; i++) compass.updateSpeed(20);
    assertEquals(false, compass.isActive());
    assertEquals(-10000, compass.updateSpeed(20), 0);
    compass.updateSpeed(1);
    assertEquals(true, compass.isActive());
  }
}
