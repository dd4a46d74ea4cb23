/*
 * Parses a route JSON object into totals, progress counters, name, metadata, places and subtrips,
 * each subtrip holding parsed Advice objects. fromJson returns null for null input. Places is null
 * when its array is missing or empty, while subtrips is always a list, empty when there are none.
 * Each advice may carry its own "route", which Advice parses through Route.fromJson, so parsing
 * can nest.
 */
package quavarel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Route {
    public final boolean isNavigationRoute;
    public final boolean isActive;
    public final boolean isCompleted;
    public final int totalDistance;
    public final int totalTime;
    public final int allFeatures;
    public final int features;
    public final int completed;
    public final int elapsed;
    public final int dtg;
    public final int ttg;
    public final int dtgToNext;
    public final int ttgToNext;
    public final String metadata;
    public final String name;
    /**
     * Null when "places" is missing or empty; elements that are not objects are skipped, so the
     * size can be smaller than the array.
     */
    public final ArrayList places;
    /**
     * Initialised at declaration, so it is never null even when no subtrips are parsed.
     */
    public final ArrayList subtrips = new ArrayList();

    // One subtrip of a route with its advices.
    public static class Subtrip {
        public int distance;
        public int duration;
        public ArrayList advices;
    }

    public final int routeId;

    private Route(JSONObject route) {
        // route_id defaults to -1 when absent.
        this.routeId = route.optInt("route_id", -1);
        this.isNavigationRoute = route.optBoolean("is_navigation_route");
        this.isActive = route.optBoolean("is_active");
        this.isCompleted = route.optBoolean("is_completed");
        this.totalDistance = route.optInt("total_dist");
        this.totalTime = route.optInt("total_time");
        this.allFeatures = route.optInt("all_features");
        this.features = route.optInt("features");
        this.completed = route.optInt("completed");
        this.elapsed = route.optInt("elapsed");
        this.dtg = route.optInt("dtg");
        this.ttg = route.optInt("ttg");
        this.dtgToNext = route.optInt("dtg_to_next");
        this.ttgToNext = route.optInt("ttg_to_next");
        // optString returns an empty string for an absent key, so metadata and name are never
        // null.
        this.metadata = route.optString("metadata");
        this.name = route.optString("name");

        // Parse places array
        JSONArray placesArray = route.optJSONArray("places");
        if (placesArray != null && placesArray.length() > 0) {
            this.places = new ArrayList();
            for (int i = 0; i < placesArray.length(); i++) {
                JSONObject placeJson = placesArray.optJSONObject(i);
                if (placeJson != null) {
                    this.places.add(Place.fromJson(placeJson));
                }
            }
        } else {
            this.places = null;
        }

        // Parse subtrips array
        JSONArray subtripsArray = route.optJSONArray("subtrips");
        if (subtripsArray != null && subtripsArray.length() > 0) {
            // Parse each subtrip
            for (int i = 0; i < subtripsArray.length(); i++) {
                JSONObject subtripJson = subtripsArray.optJSONObject(i);
                // Non-object subtrip entries are skipped without adding a placeholder.
                if (subtripJson != null) {
                    Subtrip subtrip = new Subtrip();
                    subtrip.distance = subtripJson.optInt("distance", 0);
                    subtrip.duration = subtripJson.optInt("duration", 0);
                    subtrip.advices = new ArrayList();

                    // Parse advices within this subtrip
                    JSONArray advicesArray = subtripJson.optJSONArray("advices");
                    if (advicesArray != null) {
                        for (int j = 0; j < advicesArray.length(); j++) {
                            JSONObject advice = advicesArray.optJSONObject(j);
                            Advice parsed = Advice.fromJson(advice);
                            subtrip.advices.add(parsed);
                        }
                    }

                    subtrips.add(subtrip);
                }
            }
        }
    }

    public static Route fromJson(JSONObject route) {
        return route == null ? null : new Route(route);
    }
}
