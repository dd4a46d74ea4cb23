/*
 * Static defaults for NavigationListener: getDefaultMask returns 3 for any listener, and every
 * notify method has an empty body, so calling one has no effect; none of them uses the listener
 * argument.
 */
package quavarel;

import java.util.List;

public abstract class ListenerDefaults {
    public static int getDefaultMask(NavigationListener listener) {
        // With 3, NotificationDispatcher lets through mask 1 (OnRoute) and mask 2 (OnAdvice); for
        // example, mask 4 gives 3 & 4 == 0, so it is logged and dropped.
        return 3; // route (1) | advice (2)
    }

    public static void notifyDisplayModeChanged(NavigationListener listener, int mode,
                                               boolean nightMode) {
    }

    public static void notifyGeoFenceEvent(NavigationListener listener, String geoId, int event,
                                           PositionData position) {
    }

    public static void notifySavedRouteChanged(NavigationListener listener,
                                               List<SavedRouteItem> items) {
    }

    public static void notifyPlaceChanged(NavigationListener listener, List<PlaceChange> places) {
    }

    public static void notifyPositionData(NavigationListener listener, PositionData positionData) {
    }

    public static void notifySpeedViolations(NavigationListener listener, int speedLimit,
                                             int currentSpeed) {
    }

    public static void notifySpeedLimit(NavigationListener listener, int speedLimit) {
    }

    public static void notifySpeedCamera(NavigationListener listener, int cameraLimit,
                                         int cameraDistance) {
    }
}
