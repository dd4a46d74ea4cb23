/*
 * Typed callbacks that NotificationDispatcher invokes, one for each single-bit notification mask.
 */
package quavarel;

import java.util.List;

/**
 * Listener for navigation events.
 */
public interface NavigationListener {
    /**
     * The dispatcher calls a callback only when this value shares a bit with the notification's
     * mask.
     */
    int getMask();

    void OnRoute(Route route);

    void OnAdvice(Advice advice);

    void OnSpeedCamera(int cameraLimit, int cameraDistance);

    void OnSpeedLimit(int speedLimit);

    void OnPositionData(PositionData positionData);

    void OnSpeedViolations(int speedLimit, int currentSpeed);

    /**
     * position is null when the notification carries none.
     */
    void OnGeoFenceEvent(String geoId, int event, PositionData position);

    void OnSavedRouteChanged(List<SavedRouteItem> routes);

    void OnPlaceChanged(List<PlaceChange> places);

    void OnDisplayModeChanged(int mode, boolean nightMode);

}
