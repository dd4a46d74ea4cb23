package quavarel;

import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Builds lane items from the "lane_info" and "masked_lane_info" arrays of an advice.
 */
public abstract class LaneGuidance {
    private static boolean allLanesEqual(JSONArray lanes) {
        // Only called when lanes is non-empty.
        int base = lanes.optInt(0);
        for (int i = 1; i < lanes.length(); i++) {
            if (lanes.optInt(i) != base) return false;
        }
        return true;
    }

    /**
     * Returns an empty list when lane_info is missing or empty, or when both arrays have
     * the same length and all lane_info values are equal. Lanes are walked from last to first.
     */
    public static List buildLaneItems(JSONArray laneInfo, JSONArray maskedLaneInfo) {
        List laneItems = new ArrayList();

        // Returns before laneInfo is read, so laneInfo is non-null and non-empty below.
        if (isLaneInfoUninformative(laneInfo, maskedLaneInfo)) {
            return laneItems;
        }

        // Masked values keyed by lane index (value >> 9).
        SparseIntArray maskedLanes = buildLaneMap(maskedLaneInfo);
        for (int i = laneInfo.length() - 1; i >= 0; i--) {
            // SparseIntArray.get returns 0 for a lane index with no masked entry, so such lanes
            // contribute no raw flags.
            int rawBase = toLaneFlags(maskedLanes.get(i));
            int displayBase = toLaneFlags(laneInfo.optInt(i));
            // Lanes without any flags are skipped.
            if (rawBase == 0 && displayBase == 0) continue;
            // Items are appended from the last lane to the first.
            laneItems.add(IntPair.merge(rawBase, displayBase));
        }

        return laneItems;
    }

    private static SparseIntArray buildLaneMap(JSONArray maskedLaneInfo) {
        SparseIntArray laneMap = new SparseIntArray();
        if (maskedLaneInfo == null) return laneMap;
        for (int i = 0; i < maskedLaneInfo.length(); i++) {
            int val = maskedLaneInfo.optInt(i, 0);
            // A 0 entry is skipped. Example: 0x403 maps lane 2 to 3. If two entries name the same
            // lane, the later one wins.
            if (val != 0) laneMap.put(val >> 9, val & 0x1FF);
        }
        return laneMap;
    }

    private static boolean isLaneInfoUninformative(JSONArray laneInfo, JSONArray maskedLaneInfo) {
        return laneInfo == null
                || laneInfo.length() == 0
                || (maskedLaneInfo != null
                        && laneInfo.length() == maskedLaneInfo.length()
                        && allLanesEqual(laneInfo));
    }

    /**
     * Bit 0 gives 2, any of 0x10E gives 1, and any of 0xF0 gives 4. Example: 0x11 gives 2|4 = 6.
     * Bits above 0x1FF are ignored.
     */
    private static int toLaneFlags(Integer rawLane) {
        int bits = rawLane == null ? 0 : rawLane.intValue();
        int flags = 0;
        if ((bits & 1) != 0) {
            flags = 2;
        }
        if ((bits & 0x10E) != 0) {
            flags |= 1;
        }
        if ((bits & 0xF0) != 0) {
            flags |= 4;
        }
        return flags;
    }
}
