/*
 * Snapshot of position values parsed once from a JSON object, used on its own and as the optional
 * position of geofence events. The "pt" x/y pair is projected to latitude and longitude through
 * Place.CoordinateProjection.fromMercator, and a missing "pt" gives 0.0 for both. Each numeric key
 * that is absent reads as 0.
 */
package quavarel;

import org.json.JSONObject;

public class PositionData {
    public final double latitude;
    public final double longitude;
    public final int speed;
    public final int course;
    public final int utc;
    public final int quality;
    public final int altitude;
    public final int speedLimit;
    public final int cameraLimit;
    public final int cameraDistance;
    public final int roadType;
    public final String currentStreetName;
    public final int countryCode;
    /**
     * The only non-final field: it starts at 0, the constructor overwrites it from "units", and
     * callers may reassign it.
     */
    public int units = 0;

    private PositionData(JSONObject data) {
        // The point arrives as x/y and is converted via Place.CoordinateProjection.
        JSONObject pt = data.optJSONObject("pt");
        if (pt != null) {
            // Non-numeric or missing x and y are read as 0 before projection.
            Place.ObjectPair<Double, Double> coords = Place.CoordinateProjection.fromMercator(pt.optInt("x"), pt.optInt("y"));
            this.latitude = coords.first;
            this.longitude = coords.second;
        } else {
            this.latitude = 0.0;
            this.longitude = 0.0;
        }
        this.speed = data.optInt("speed");
        this.course = data.optInt("course");
        this.utc = data.optInt("utc");
        this.quality = data.optInt("quality");
        this.altitude = data.optInt("altitude");
        this.speedLimit = data.optInt("speed_limit");
        this.cameraLimit = data.optInt("camera_limit");
        this.cameraDistance = data.optInt("camera_distance");
        this.roadType = data.optInt("road_type", 0);
        this.countryCode = data.optInt("country_code", 0);
        this.currentStreetName = ApiConstants.optText(data, "current_street_name");
        this.units = data.optInt("units");
    }

    /**
     * No null check here, so a null data fails at the first optJSONObject call.
     */
    public static PositionData fromJson(JSONObject data) {
        return new PositionData(data);
    }
}
