package quavarel;

import org.json.JSONObject;

/**
 * The engine API's address and the text helper the data classes share.
 */
public abstract class ApiConstants {
    /**
     * The address the engine takes API requests on: a JSON request in the payload, its reply
     * matched back by request_id.
     */
    public static final String routeUrl = "api://request";

    /**
     * Requests of bound client apps go to the same API; the messenger's client id is the target of
     * their replies.
     */
    public static final String MESSENGER = routeUrl;

    /**
     * The string under key, or "" when it is missing or JSON null, so the text fields are never
     * null.
     */
    public static String optText(JSONObject o, String key) {
        return o.isNull(key) ? "" : o.optString(key);
    }
}
