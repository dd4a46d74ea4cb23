/*
 * Turns typed calls into JSON requests for the engine, and the engine's JSON replies back into
 * typed results. Every call goes through send, which wraps the function name, params, client name
 * and any cancel mask in an ApiResponse and hands it to the listener. status and data wrap the
 * caller's callback as that request's handler, and data runs a Reader over the result only on
 * status 0. Registrations are kept per listener so that removeNotification can find and unregister
 * the persistent request made for it.
 */
package quavarel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the engine API. Each call sends {"function":f,"params":{...},"client":name} through
 * the ApiListener and returns the registered request; its callback gets the reply's status and the
 * data read from the reply's "result". Callbacks may be null.
 */
public class QuavaRel {
    /**
     * status 0 is success; data is null unless it is.
     */
    public interface DataCallback<T> {
        void onResult(int status, T data);
    }

    public interface StatusCallback {
        void onResult(int status);
    }

    /**
     * Read from a get_route_settings result; a missing key reads as 0.
     */
    public static class RouteSettings {
        public final int routeType;
        public final int avoidMask;

        RouteSettings(JSONObject result) {
            this.routeType = result.optInt("route_type");
            this.avoidMask = result.optInt("avoid_mask");
        }
    }

    private final String clientName;
    private final ApiListener listener;
    /**
     * Holds one entry per NavigationListener and is guarded by locking the map itself. A second
     * requestNotification for the same listener replaces the stored request.
     */
    private final HashMap<NavigationListener, ApiResponse> registrations = new HashMap<>();
    private int cancelMask;

    public QuavaRel(String clientName, ApiListener listener) {
        this.clientName = clientName;
        this.listener = listener;
        // The channel is opened once here, before any request can be sent through it.
        listener.open();
    }

    /**
     * Examples: 0 gives "OK", -1 gives "NO_RESULT" and 3 gives "ERROR 3".
     */
    public static String statusName(int status) {
        if (status == 0)
            return "OK";
        return status == ApiResponse.NO_RESULT ? "NO_RESULT" : "ERROR " + status;
    }

    /**
     * Pairs of keys and values; a null value leaves its key out.
     */
    private static JSONObject params(Object... keyValues) {
        JSONObject o = new JSONObject();
        try {
            // Arguments must come in pairs, since an odd count reads past the end of the array. A
            // JSONException stops the loop and leaves the later pairs out.
            for (int i = 0; i < keyValues.length; i += 2)
                o.put((String) keyValues[i], keyValues[i + 1]);
        } catch (JSONException ignored) {
        }
        return o;
    }

    private static JSONArray ints(int[] values) {
        JSONArray a = new JSONArray();
        for (int v : values)
            a.put(v);
        return a;
    }

    /**
     * A missing "places" array gives an empty list, never null, and entries that are not objects
     * are skipped.
     */
    private static List<Place> places(JSONObject result) {
        List<Place> list = new ArrayList<>();
        JSONArray a = result.optJSONArray("places");
        for (int i = 0; a != null && i < a.length(); i++) {
            Place p = Place.fromJson(a.optJSONObject(i));
            if (p != null)
                list.add(p);
        }
        return list;
    }

    private static JSONObject json(Place place) {
        // A null place gives null, which params then drops, so addDestination(null, cb) sends
        // empty params.
        return place == null ? null : place.json;
    }

    private ApiResponse send(String function, JSONObject params, ApiResponse.ResultHandler handler, boolean persistent) {
        JSONObject request = params("function", function, "params", params, "client", clientName,
                "cancel", cancelMask != 0 ? cancelMask : null);
        // The listener sends the request and returns it registered so that its reply can find it.
        // With persistent set, the request stays registered after each reply.
        return listener.submit(false, new ApiResponse(request, handler, persistent));
    }

    private ApiResponse status(String function, JSONObject params, StatusCallback cb) {
        // Only the status is passed on and the result is dropped. A null callback sends the
        // request with no handler.
        return send(function, params, cb == null ? null : (status, result) -> cb.onResult(status), false);
    }

    private interface Reader<T> {
        T read(JSONObject result);
    }

    /**
     * A missing result reads as an empty one.
     */
    private <T> ApiResponse data(String function, JSONObject params, DataCallback<T> cb, Reader<T> reader) {
        // Example: a reply with status 2 gives cb(2, null) and the reader never runs. Status 0
        // with no result hands the reader {}, so isNavigationActive then reports false.
        return send(function, params, cb == null ? null : (status, result) ->
                cb.onResult(status, status == 0 ? reader.read(result != null ? result : new JSONObject()) : null), false);
    }

    /**
     * Requests sent after this carry the mask as "cancel": the engine drops its queued requests of
     * those kinds in their favour. 0 stops it.
     */
    public void cancelRequest(int mask) {
        cancelMask = mask;
    }

    public ApiResponse addDestination(Place place, DataCallback<JSONObject> cb) {
        // The reader r -> r hands the raw result object back unchanged.
        return data("add_destination", params("place", json(place)), cb, r -> r);
    }

    public ApiResponse replaceDestination(Place place, DataCallback<JSONObject> cb) {
        return data("replace_destination", params("place", json(place)), cb, r -> r);
    }

    public ApiResponse addWaypoint(Place place, boolean beforeDestination, DataCallback<JSONObject> cb) {
        return data("add_waypoint", params("place", json(place), "before_destination", beforeDestination), cb, r -> r);
    }

    public ApiResponse getFinalDestination(DataCallback<Place> cb) {
        // Even on status 0 the data is null when the result has no "place" object.
        return data("get_final_destination", params(), cb, r -> Place.fromJson(r.optJSONObject("place")));
    }

    public ApiResponse search(String query, String postalCode, int maxResults, boolean online, DataCallback<List<Place>> cb) {
        return data("search", params("query", query, "postal_code", postalCode, "max", maxResults, "online", online), cb, QuavaRel::places);
    }

    public ApiResponse findClosestPoi(Place position, int[] categories, int[] types, int maxResults, boolean alongRoute, DataCallback<List<Place>> cb) {
        // A null position leaves "position" out; categories and types go as JSON arrays of their
        // ints.
        return data("find_closest_poi", params("position", json(position), "categories", ints(categories),
                "types", ints(types), "max", maxResults, "along_route", alongRoute), cb, QuavaRel::places);
    }

    public ApiResponse getPlaces(int kind, DataCallback<List<Place>> cb) {
        return data("get_places", params("kind", kind), cb, QuavaRel::places);
    }

    public ApiResponse getAdviceList(int maxItems, DataCallback<List<Advice>> cb) {
        return data("get_advice_list", params("max", maxItems), cb, r -> {
            List<Advice> list = new ArrayList<>();
            JSONArray a = r.optJSONArray("advices");
            // Entries that are not objects are skipped, so the list can be shorter than the array.
            for (int i = 0; a != null && i < a.length(); i++)
                if (a.optJSONObject(i) != null)
                    list.add(Advice.fromJson(a.optJSONObject(i)));
            return list;
        });
    }

    public ApiResponse getRouteSettings(DataCallback<RouteSettings> cb) {
        return data("get_route_settings", params(), cb, RouteSettings::new);
    }

    public ApiResponse setRouteSettings(int routeType, int avoidMask, StatusCallback cb) {
        return status("set_route_settings", params("route_type", routeType, "avoid_mask", avoidMask), cb);
    }

    public ApiResponse startNavigation(StatusCallback cb) {
        return status("start_navigation", params(), cb);
    }

    public ApiResponse endNavigation(StatusCallback cb) {
        return status("end_navigation", params(), cb);
    }

    public ApiResponse isNavigationActive(DataCallback<Boolean> cb) {
        return data("is_navigation_active", params(), cb, r -> r.optBoolean("active"));
    }

    public ApiResponse setMute(boolean mute, StatusCallback cb) {
        return status("set_mute", params("mute", mute), cb);
    }

    public ApiResponse mapZoom(long screen, double zoom, StatusCallback cb) {
        return status("map_zoom", params("screen", screen, "zoom", zoom), cb);
    }

    public ApiResponse registerActivationCode(String code, StatusCallback cb) {
        return status("register_activation_code", params("code", code), cb);
    }

    /**
     * A named engine function; nothing is told of its reply but the returned request.
     */
    public ApiResponse callCustomApiQuiet(String function, JSONObject params) {
        // With no handler, the caller learns the outcome only by calling awaitResult and getStatus
        // on the returned request.
        return send(function, params, null, false);
    }

    /**
     * Asks the engine for the notifications in listener's mask. The first reply goes to cb (data:
     * the result's "active"); every later message under this request's id carries
     * {"notification_type":mask,"data":{...}} and reaches listener through NotificationDispatcher.
     */
    public ApiResponse requestNotification(String name, NavigationListener l, DataCallback<Boolean> cb) {
        // One handler serves every message under this id. A result carrying "notification_type"
        // goes to the dispatcher; anything else goes to cb, which gets the status and "active"
        // (false when missing).
        ApiResponse r = send("request_notifications", params("name", name, "mask", l.getMask()), (status, result) -> {
            if (result != null && result.has("notification_type"))
                NotificationDispatcher.dispatch(result.optLong("notification_type"), result.optJSONObject("data"), l);
            else if (cb != null)
                cb.onResult(status, status == 0 ? result != null && result.optBoolean("active") : null);
        }, true);
        // The handler does not read this map, so messages arriving before this put still reach the
        // listener.
        synchronized (registrations) {
            registrations.put(l, r);
        }
        return r;
    }

    /**
     * Nothing more reaches listener from here on; the engine is told to stop.
     */
    public ApiResponse removeNotification(String name, NavigationListener l, StatusCallback cb) {
        ApiResponse r;
        synchronized (registrations) {
            // The request is taken from the map and from pending before the engine answers, so
            // findPending no longer finds it for later messages.
            r = registrations.remove(l);
        }
        if (r != null)
            r.unregister();
        // Without an earlier registration, notification_id is null and left out, so the engine
        // gets only the name.
        return status("remove_notifications", params("name", name, "notification_id", r != null ? r.getId() : null), cb);
    }
}
