/*
 * Reads the camera limit and distance, each 0 when absent; NotificationDispatcher unpacks both
 * into OnSpeedCamera. fromJson has no null check.
 */
package quavarel;

import org.json.JSONObject;

public class SpeedCamera {
    public final int cameraLimit;
    public final int cameraDistance;

    private SpeedCamera(JSONObject camera) {
        this.cameraLimit = camera.optInt("camera_limit");
        this.cameraDistance = camera.optInt("camera_distance");
    }

    public static SpeedCamera fromJson(JSONObject camera) {
        return new SpeedCamera(camera);
    }
}
