/*
 * Turns smoothed accelerometer and magnetometer readings into a compass azimuth in degrees,
 * corrected for display rotation. resume registers both sensors and pause unregisters them; both
 * reset the smoothed vectors, so each session starts from fresh readings. updateSpeed drives pause
 * and resume from the current speed and returns the azimuth, which is -10000 whenever unknown.
 * Each sensor event updates one vector, and the azimuth is recomputed once both vectors exist.
 */
package app.location;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import hr.zalritro.arthur.common.AppLog;

public class OrientationSensor implements android.hardware.SensorEventListener {

  private final android.hardware.SensorManager sensorManager;
  private final android.view.Display display;

  private final android.hardware.Sensor magnetometer;
  private final android.hardware.Sensor accelerometer;

  private float [] gravity = null; // gravity or accelerometer vector
  private float [] geomagnetic = null; // magnetic field vector

  private float [] rotation = new float[9]; // rotation matrix
  private float [] remappedRotation = new float[9]; // remapped rotation matrix
  private float [] inclination = new float[9]; // inclination matrix

  private float [] orientation = new float[3]; // orientation angles

  private double azimuth = -10000; // -10000 marks an unknown azimuth

  private int stableCount = 0;

  private boolean active = false;

  /**
   * Returns null when the sensor or window service is missing. A device without a magnetometer
   * still gets an instance, but its resume leaves it inactive.
   */
  public static OrientationSensor create(Context context) {
    SensorManager sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
    if (sensorManager == null) {
      return null;
    }
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    if (windowManager == null) {
      return null;
    }

    return new OrientationSensor(sensorManager,windowManager.getDefaultDisplay());
  }

  private OrientationSensor(android.hardware.SensorManager sensorManager, android.view.Display display) {
    this.sensorManager = sensorManager;
    this.magnetometer = this.sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_MAGNETIC_FIELD);
    this.accelerometer = this.sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER);
    this.display = display;
  }

  /**
   * An exponential low-pass filter: each component moves 40% toward the new reading, so a previous
   * 10 and a reading of 20 give 14. With no previous vector, the input array itself is stored,
   * hence the clone in onSensorChanged.
   */
  private float[] smooth(float[] input, float[] output) {
    if ( output == null )
        return input;
    float alpha = 0.4f;
    for ( int i=0; i<input.length; i++ ) {
        output[i] = output[i] + alpha * (input[i] - output[i]);
    }
    return output;
  }

  public boolean isActive() {
    return active;
  }

  public void pause() {
    // Calling pause while inactive does nothing, so the sensors are never unregistered twice.
    if (!active) {
      return;
    }
    AppLog.info("Sensor receiver onPause()");
    active = false;
    gravity = null;
    geomagnetic = null;
    azimuth=-10000;

    if (magnetometer != null) {
      sensorManager.unregisterListener(this, magnetometer);
    }
    if (accelerometer != null) {
      sensorManager.unregisterListener(this, accelerometer);
    }
  }

  public void resume() {
    if (active) {
      return;
    }
    AppLog.info("Sensor receiver onResume()");
    gravity = null;
    geomagnetic = null;

    // Registration is all or nothing. Failure at any step undoes the magnetometer registration,
    // leaves active false and marks the azimuth unknown.
    if (magnetometer == null) {
      azimuth = -10000;
      return;
    }
    final int SENSOR_DELAY = SensorManager.SENSOR_DELAY_UI;
    if (!sensorManager.registerListener(this, magnetometer, SENSOR_DELAY)) {
      azimuth = -10000;
      return;
    }
    if (accelerometer == null) {
      sensorManager.unregisterListener(this, magnetometer);
      azimuth = -10000;
      return;
    }
    if (!sensorManager.registerListener(this, accelerometer, SENSOR_DELAY)) {
      sensorManager.unregisterListener(this, magnetometer);
      azimuth = -10000;
      return;
    }
    active = true;
  }

  // the sensors are paused while moving faster than 10 km/h and resumed once slower again
  public double updateSpeed(float speed) {
    // 10 / 3.6 is about 2.78, so speed is taken in metres per second.
    if (speed > 10f / 3.6f) {
      // stableCount counts consecutive fast readings; the sixth one pauses the sensors.
      ++stableCount;
      if (active && stableCount > 5) {
        azimuth = -10000;
        pause();
      }
    } else {
      // Resuming needs a prior run of more than five fast readings, so sensors stopped by a direct
      // pause call are not resumed here. Any slow reading resets the count.
      if (!active && stableCount > 5) {
        azimuth = -10000;
        resume();
      }
      stableCount = 0;
    }
    return azimuth;
  }

  @Override
  public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
    // necessary to implement
  }

  @Override
  public void onSensorChanged(android.hardware.SensorEvent event) {
    // Other sensor types leave both vectors unchanged but still run the recomputation below.
    switch ( event.sensor.getType() ) {
      case android.hardware.Sensor.TYPE_ACCELEROMETER:
        gravity = smooth(event.values.clone(), gravity);
        break;

      case android.hardware.Sensor.TYPE_MAGNETIC_FIELD:
        geomagnetic = smooth(event.values.clone(), geomagnetic);
        break;
    }

    if (gravity != null && geomagnetic != null) {
      // When getRotationMatrix fails, the azimuth keeps its previous value.
      boolean success = SensorManager.getRotationMatrix(rotation, inclination, gravity, geomagnetic);

      if (success) {
        // ROTATION_0 and ROTATION_180 use the matrix unchanged.
        switch (display.getRotation()) {
          case Surface.ROTATION_90:
            SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remappedRotation);
            // The remap writes to a separate array, so the result is copied back into rotation.
            System.arraycopy(remappedRotation, 0, rotation, 0, 9);
            break;
          case Surface.ROTATION_270:
            SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_MINUS_X, remappedRotation);
            System.arraycopy(remappedRotation, 0, rotation, 0, 9);
        }

        // orientation contains azimuth, pitch and roll
        SensorManager.getOrientation(rotation, orientation);

        // getOrientation gives radians in the range -π to π. Negative angles are shifted into 0 to
        // 360, so -90 becomes 270.
        azimuth = Math.toDegrees(orientation[0]);
        if (azimuth < 0.0) {
          azimuth += 360.0;
        }
      }
    } else {
      azimuth = -10000;
    }
  }
}
