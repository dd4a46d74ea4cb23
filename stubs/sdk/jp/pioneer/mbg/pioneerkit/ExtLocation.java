package jp.pioneer.mbg.pioneerkit;

/**
 * Stand-in for the Pioneer kit (not served): one fix from the head unit. realGpsTime says whether
 * time is the unit's GPS time.
 */
public class ExtLocation {
    private final double latitude, longitude, altitude;
    private final float bearing, speed, accuracy;
    private final long time;
    private final boolean realGpsTime;

    public ExtLocation(double latitude, double longitude, double altitude, float bearing, float speed,
                       float accuracy, long time, boolean realGpsTime) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.bearing = bearing;
        this.speed = speed;
        this.accuracy = accuracy;
        this.time = time;
        this.realGpsTime = realGpsTime;
    }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    public double getAltitude() { return altitude; }

    public float getBearing() { return bearing; }

    public float getSpeed() { return speed; }

    public float getAccuracy() { return accuracy; }

    public long getTime() { return time; }

    public boolean isRealGpsTime() { return realGpsTime; }
}
