/*
 * Turns a notification, identified by its mask and JSON payload, into the matching
 * NavigationListener callback. It first checks the listener's mask, then picks a branch by exact
 * mask value and parses the payload with the fromJson factories of the model classes. The method
 * is synchronized on the class, so dispatches from different threads never run at the same time.
 */
package quavarel;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dispatches API notifications from JSON into the typed NavigationListener
 * callbacks declared in quavarel/NavigationListener.java.
 */
public abstract class NotificationDispatcher {
    public static synchronized void dispatch(long mask, JSONObject data,
                                              NavigationListener listener) {
        // Example: a listener mask of 3 with notification 2 passes, because 3 & 2 is 2;
        // notification 8 gives 0 and returns here.
        if ((listener.getMask() & mask) == 0) {
            Log.e("arthur.api", "Wrong notification interface");
            return;
        }

        // Branches compare for equality, so a combined mask such as 3 passes the check above but
        // matches no branch and nothing is called.
        if (mask == 1L) {
            listener.OnRoute(Route.fromJson(data));

        } else if (mask == 2L) {
            listener.OnAdvice(Advice.fromJson(data));

        } else if (mask == 8L) {
            SpeedCamera camera = SpeedCamera.fromJson(data);
            listener.OnSpeedCamera(camera.cameraLimit, camera.cameraDistance);

        } else if (mask == 4L) {
            listener.OnSpeedLimit(data.optInt("speed_limit"));

        } else if (mask == 16L) {
            listener.OnPositionData(PositionData.fromJson(data));

        } else if (mask == 32L) {
            listener.OnSpeedViolations(data.optInt("speed_limit"), data.optInt("speed"));

        } else if (mask == 64L) {
            String geoId = data.optString("name", "");
            int geoEvent = data.optInt("event");
            JSONObject positionJson = data.optJSONObject("position");
            // Position stays null when "position" is absent, as the listener contract states.
            PositionData position = positionJson != null ? PositionData.fromJson(positionJson) : null;

            listener.OnGeoFenceEvent(geoId, geoEvent, position);

        } else if (mask == 128L) {
            JSONArray changesJson = data.optJSONArray("changes");
            // A missing or non-array "changes" logs and returns with no callback; an empty array
            // runs no iterations and fires neither callback.
            if (changesJson == null) {
                Log.e("arthur.api", "changes array is empty");
                return;
            }

            ArrayList<SavedRouteItem> savedItems = new ArrayList<>();

            ArrayList<PlaceChange> placeChanges = new ArrayList<>();

            for (int i = 0; i < changesJson.length(); i++) {
                JSONObject item = changesJson.optJSONObject(i);
                if (item == null) {
                    continue;
                }

                if (item.has("place")) {
                    // Place change
                    PlaceChange pc = PlaceChange.fromJson(item);
                    // PlaceChange.fromJson returns null when the item's place could not be parsed,
                    // and such entries are dropped.
                    if (pc != null) {
                        placeChanges.add(pc);
                    }
                } else {
                    // Saved route item
                    savedItems.add(SavedRouteItem.fromJson(item));
                }
            }

            // Dispatch each type separately
            if (savedItems.size() > 0) {
                // Callbacks fire only for non-empty lists, saved routes first and then places.
                listener.OnSavedRouteChanged(savedItems);
            }
            if (placeChanges.size() > 0) {
                listener.OnPlaceChanged(placeChanges);
            }

        } else if (mask == 256L) {
            // Absent keys give mode 0 and night false.
            int mode = data.optInt("mode");
            boolean night = data.optBoolean("night_mode");
            listener.OnDisplayModeChanged(mode, night);
        }
    }
}
