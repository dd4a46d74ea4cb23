/*
 * One saved-route change holding an item id and attributes, each 0 when absent; fromJson returns
 * null for null input.
 */
package quavarel;

import org.json.JSONObject;

public class SavedRouteItem {
    public final int itemId;
    public final int attributes;

    private SavedRouteItem(JSONObject data) {
        this.itemId = data.optInt("item_id", 0);
        this.attributes = data.optInt("attributes", 0);
    }

    public static SavedRouteItem fromJson(JSONObject item) {
        return item == null ? null : new SavedRouteItem(item);
    }
}
