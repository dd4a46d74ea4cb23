package app.location;

import android.location.GnssStatus;

public abstract class GnssCallbacks {

  /**
   * This is an unchecked cast. It throws ClassCastException when the argument is not a
   * GnssStatus.Callback.
   */
  public static GnssStatus.Callback toGnssCallback(Object callback) {
    return (GnssStatus.Callback)callback;
  }

}
