/*
 * Pairs a Place from "place" with attributes, which default to 0; fromJson returns null for a null
 * input or when the parsed place is null, so NotificationDispatcher can drop such entries.
 */
package quavarel;

import org.json.JSONObject;

public class PlaceChange {
    public final Place place;
    public final int attributes;

    private PlaceChange(JSONObject change) {
        this.place = Place.fromJson(change.optJSONObject("place"));
        this.attributes = change.optInt("attributes", 0);
    }

    public static PlaceChange fromJson(JSONObject change) {
        if (change == null)
            return null;

        PlaceChange pc = new PlaceChange(change);
        // A change without a place is dropped.
        return pc.place != null ? pc : null;
    }
}
