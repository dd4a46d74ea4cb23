/*
 * Builds an immutable navigation advice from a JSON object, reading scalar fields with org.json
 * opt defaults, lane arrays into int copies plus a lane-item list, and nested objects into Route,
 * AdviceText and a further Advice. Outside the class, instances come only from fromJson, used by
 * NotificationDispatcher and by Route for each subtrip. The "next" object is parsed by the same
 * constructor, so a chain of advices becomes a linked list that ends in null. A missing "pt"
 * leaves latitude and longitude at 0.0, and a missing "i18" gives empty texts with units 0.
 */
package quavarel;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Advice {
    public final boolean isDestination;
    public final boolean isViaPoint;
    public final int blowupRadius;
    public final int entryCourse;
    public final int dtg;
    public final int ttg;
    public final String nextStreetName;
    public final String currentStreetName;
    public final String adviceText;
    /**
     * Null, not zero-length, when "lane_info" is absent or empty; a non-numeric entry becomes 0.
     */
    public final int[] laneInfo;
    public final int[] maskedLaneInfo;
    /**
     * Raw list from LaneGuidance.buildLaneItems; it is empty rather than null when there are no
     * usable lanes.
     */
    public final List pointLaneInfo;
    public final boolean needsAttention;
    public final Route route;
    public final AdviceText texts;
    /**
     * The following advice from the nested "next" object, or null at the end of the chain.
     */
    public final Advice next;
    public final double latitude;
    public final double longitude;

    public static class AdviceText {
        public final String dtgText;
        public final String ttgText;
        public final String routeDtgText;
        public final String routeTtgText;
        public final String routeEtaText;
        public final int units;

        /**
         * Each text comes from ApiConstants.optText, and units is 0 when the key is absent.
         */
        AdviceText(JSONObject i18) {
            this.dtgText = ApiConstants.optText(i18, "dtg");
            this.ttgText = ApiConstants.optText(i18, "ttg");
            this.routeDtgText = ApiConstants.optText(i18, "route_dtg");
            this.routeTtgText = ApiConstants.optText(i18, "route_ttg");
            this.routeEtaText = ApiConstants.optText(i18, "route_eta");
            this.units = i18.optInt("units", 0);
        }

        /**
         * Used when the advice has no "i18" object, so texts is never null.
         */
        AdviceText() {
            this.dtgText = "";
            this.ttgText = "";
            this.routeDtgText = "";
            this.routeTtgText = "";
            this.routeEtaText = "";
            this.units = 0;
        }
    }

    public final int adviceType;
    public final int roundaboutExit;
    public final int roundaboutArcAngle;

    private Advice(JSONObject advice) {
        // advice_type is -1 when absent.
        this.adviceType = advice.optInt("advice_type", -1);

        this.isDestination = advice.optBoolean("is_destination");
        this.isViaPoint = advice.optBoolean("is_via_point");
        // optInt without a default yields 0 when the key is absent, as it does for entryCourse,
        // dtg and ttg.
        this.blowupRadius = advice.optInt("blowup_radius");
        this.entryCourse = advice.optInt("entry_course");
        this.dtg = advice.optInt("dtg");
        this.ttg = advice.optInt("ttg");
        this.nextStreetName = ApiConstants.optText(advice, "next_street_name");
        this.currentStreetName = ApiConstants.optText(advice, "current_street_name");
        this.adviceText = ApiConstants.optText(advice, "advice_text");
        JSONArray laneInfoArray = advice.optJSONArray("lane_info");
        JSONArray maskedLaneInfoArray = advice.optJSONArray("masked_lane_info");
        // Lane items are built from the raw JSON arrays, independently of the int copies made
        // below.
        this.pointLaneInfo = LaneGuidance.buildLaneItems(laneInfoArray, maskedLaneInfoArray);
        if (laneInfoArray != null && laneInfoArray.length() > 0) {
            this.laneInfo = new int[laneInfoArray.length()];
            for (int i = 0; i < laneInfoArray.length(); i++) {
                this.laneInfo[i] = laneInfoArray.optInt(i, 0);
            }
        } else {
            this.laneInfo = null;
        }
        if (maskedLaneInfoArray != null && maskedLaneInfoArray.length() > 0) {
            this.maskedLaneInfo = new int[maskedLaneInfoArray.length()];
            for (int i = 0; i < maskedLaneInfoArray.length(); i++) {
                this.maskedLaneInfo[i] = maskedLaneInfoArray.optInt(i, 0);
            }
        } else {
            this.maskedLaneInfo = null;
        }
        this.roundaboutExit = advice.optInt("roundabout_exit", 0);
        this.roundaboutArcAngle = advice.optInt("roundabout_arc_angle", 0);
        this.needsAttention = advice.optBoolean("needs_attention", false);

        JSONObject routeJson = advice.optJSONObject("route");
        this.route = routeJson != null ? Route.fromJson(routeJson) : null;
        this.texts = parseTexts(advice);

        JSONObject nextJson = advice.optJSONObject("next");
        // Recursion depth equals the length of the "next" chain.
        this.next = nextJson != null ? new Advice(nextJson) : null;

        // The point arrives as x/y and is converted to coordinates.
        JSONObject pt = advice.optJSONObject("pt");
        if (pt != null) {
            // Integer x/y are read with optInt, so missing values are 0 before projection; first
            // is taken as latitude and second as longitude.
            Place.ObjectPair<Double, Double> coords = Place.CoordinateProjection.fromMercator(pt.optInt("x"), pt.optInt("y"));
            this.latitude = coords.first;
            this.longitude = coords.second;
        } else {
            this.latitude = 0.0;
            this.longitude = 0.0;
        }
    }

    public static Advice fromJson(JSONObject advice) {
        return new Advice(advice);
    }

    /**
     * Picks the no-argument AdviceText when "i18" is missing or is not an object.
     */
    private static AdviceText parseTexts(JSONObject advice) {
        JSONObject i18 = advice.optJSONObject("i18");
        if (i18 == null) {
            return new AdviceText();
        }
        return new AdviceText(i18);
    }
}
