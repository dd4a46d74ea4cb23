/*
 * Turns navigation advice records into head-unit Maneuver entries, and maps POI categories onto
 * arrays of numeric category codes. fromZalritroAdvice maps the advice type through
 * fromZalritroAdviceType, which picks one of three tables by software version. Versions up to
 * SW_1_2 get a capped legacy table. SW_SCONNECT gets a table that overrides a few codes and defers
 * the rest to the full table. All other versions get the full table. Distances are relative: the
 * caller's one-element array holds the dtg of the last mapped advice and is rewritten on every
 * mapped call, so it must be kept across the calls for one advice sequence.
 */
package hr.zalritro.arthur.harman;

import navtypes.Maneuver;
import navtypes.ManeuverType;
import navtypes.PoiCategory;

import quavarel.Advice;

import static navtypes.ManeuverType.*;

public class HarmanUtils {
    /**
     * TestHarmanLink passes this to java.util.Timer.schedule as its delay, which Timer reads as
     * 2000 milliseconds.
     */
    public static final int TIMEOUT                             = 2000;

    /**
     * These are exclusive ordinal caps for from_zalritro_legacy: any mapped type whose
     * ManeuverType ordinal is at or past the cap becomes unknown, so which maneuvers survive
     * depends on the enum's declaration order.
     */
    private static final ManeuverType SW_1_0_MAX                = eDestinationReached;
    private static final ManeuverType SW_1_2_MAX                = eBearLeft;
    private static final ManeuverType SW_3_5_MAX                = eHighwayEnterRight;

    /** Converts an advice to a maneuver entry, or returns null if its type has no mapping. */
    static Maneuver fromZalritroAdvice(Advice a, int[] current_tbt_dtg, int max_len_name, int sw_version) {
        ManeuverType maneuverType = fromZalritroAdviceType(a.adviceType, sw_version);

        if (maneuverType == ENUMMANEUVERTYPE_UNKNOWN) {
            return null;
        }

        // The result is the gap from the previous mapped advice, floored at zero. With 1200 stored
        // and a.dtg of 1500 the entry gets 300; with 1500 stored and a.dtg of 900 it gets 0.
        // current_tbt_dtg needs at least one element, or this throws.
        int dtg = (a.dtg - current_tbt_dtg[0]);
        dtg = (dtg < 0) ? 0 : dtg;
        // This is reached only after a successful mapping, so advice that returns null leaves the
        // stored dtg unchanged, and the next entry measures from the last mapped one.
        current_tbt_dtg[0] = a.dtg;

        // Names longer than max_len_name are cut to their first max_len_name chars, so a 12-char
        // name with a limit of 10 keeps 10. A limit of 0 gives an empty name, and a null name
        // throws on length().
        String cstreet_name = a.currentStreetName.length() > max_len_name ? a.currentStreetName.substring(0, max_len_name) : a.currentStreetName;
        String nstreet_name = a.nextStreetName.length() > max_len_name ? a.nextStreetName.substring(0, max_len_name) : a.nextStreetName;

        // The narrowing cast keeps only the low 16 bits, so exit numbers outside the short range
        // wrap.
        short exit = (short)a.roundaboutExit;

        return new Maneuver(maneuverType, dtg, exit, cstreet_name, nstreet_name);
    }

    /**
     * The checks run in order, so a version equal to SW_SCONNECT reaches the sconnect table only
     * if it is also above SW_1_2. Any version not caught by the first three branches gets the full
     * table.
     */
    static ManeuverType fromZalritroAdviceType(int type, int sw_version) {
        if (sw_version <= HarmanDeviceInfo.SW_1_0) {
            return from_zalritro_legacy(type, SW_1_0_MAX);
        } else if (sw_version <= HarmanDeviceInfo.SW_1_2) {
            return from_zalritro_legacy(type, SW_1_2_MAX);
        } else if (sw_version == HarmanDeviceInfo.SW_SCONNECT) {
            return from_zalritro_sconnect(type);
        } else {
            return from_zalritro(type);
        }
    }

    /**
     * Full table. Many advice codes collapse to one maneuver. Any unlisted code yields unknown,
     * which fromZalritroAdvice turns into null.
     */
    private static ManeuverType from_zalritro(int zalritro_type) {
        // Several codes share a result: 8 and 72 both give eDestinationApproaching, and
        // eRoundAbout comes from three ranges, 42–49, 26–33 and 58–71.
        switch (zalritro_type) {
            /* advice type -> maneuver type */
            case 7:
            case 21:
                return eContinueStraight;

            case 0:
            case 11:
            case 13:
            case 22:
            case 23:
                return eTurnLeft;

            case 3:
            case 12:
            case 14:
            case 24:
            case 25:
                return eTurnRight;

            case 5:
            case 9:
            case 16:
            case 20:
                return eBearRight;

            case 2:
            case 15:
            case 19:
                return eBearLeft;

            case 17:
            case 1:
                return eSharpLeft;

            case 18:
            case 4:
                return eSharpRight;

            case 8:
                return eDestinationApproaching;
            case 72:
                return eDestinationApproaching;

            case 6:
            case 41:
                return eTakeUTurn;

            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
                return eRoundAbout;

            case 10:
                return eHighwayEnterRight;
            case 35:
                return eHighwayEnterLeft;

            case 34:
                return eExpresswayExitOnLeft;

            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
                return eRoundAbout;

            default:
                return ENUMMANEUVERTYPE_UNKNOWN;
        }
    }

    /** Maps an advice type for older head units; types at or beyond {@code max} are reported as unknown. */
    private static ManeuverType from_zalritro_legacy(int zalritro_type, ManeuverType max) {
        ManeuverType ret;
        // Unlike the full table, this one folds codes 2, 5, 19 and 20 into eContinueStraight,
        // sends 15 left, sends 9 and 16 right, and maps 10, 34 and 35 all to
        // eExpresswayExitOnLeft. It has no bear or highway-entry result.
        switch (zalritro_type) {
            case 0:
            case 11:
            case 13:
            case 15:
            case 22:
            case 23:
                ret = eTurnLeft;
                break;
            case 3:
            case 12:
            case 14:
            case 24:
            case 25:
            case 9:
            case 16:
                ret = eTurnRight;
                break;
            case 7:
            case 21:
            case 5:
            case 20:
            case 2:
            case 19:
                ret = eContinueStraight;
                break;
            case 8:
                ret = eDestinationApproaching;
                break;
            case 72:
                ret = eDestinationApproaching;
                break;
            case 1:
            case 17:
                ret = eSharpLeft;
                break;
            case 4:
            case 18:
                ret = eSharpRight;
                break;
            case 6:
            case 41:
                ret = eTakeUTurn;

                break;
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
                ret = eRoundAbout;
                break;
            case 10:
            case 34:
            case 35:
                ret = eExpresswayExitOnLeft;
                break;

            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
                ret = eRoundAbout;
                break;
            default:
                ret = ENUMMANEUVERTYPE_UNKNOWN;
        }

        // The cap is compared by ordinal, and unknown passes through as is. Under SW_1_2_MAX even
        // a result equal to eBearLeft would be cut, though this table never produces it.
        return (ret.ordinal() >= max.ordinal()) ? ENUMMANEUVERTYPE_UNKNOWN : ret;
    }

    /**
     * This table overrides eleven codes and passes all others to from_zalritro. Code 9 becomes
     * eExpresswayExitOnRight instead of eBearRight, and 50–57 give the eight eHead* directions
     * that the full table lacks. Codes 10 and 35 give the same results as the full table.
     */
    private static ManeuverType from_zalritro_sconnect(int zalritro_type) {

        ManeuverType ret;
        switch (zalritro_type) {
            case 9:
                ret = eExpresswayExitOnRight;
                break;
            case 10:
                ret = eHighwayEnterRight;
                break;

            case 50:
                ret = eHeadNorth;
                break;
            case 51:
                ret = eHeadNorthEast;
                break;
            case 52:
                ret = eHeadEast;
                break;
            case 53:
                ret = eHeadSouthEast;
                break;
            case 54:
                ret = eHeadSouth;
                break;
            case 55:
                ret = eHeadSouthWest;
                break;
            case 56:
                ret = eHeadWest;
                break;
            case 57:
                ret = eHeadNorthWest;
                break;
            case 35:
                ret = eHighwayEnterLeft;
                break;

            default:
                ret = from_zalritro(zalritro_type);
        }

        return ret;
    }

    /**
     * Each call builds a new array, so callers may change it. Unlisted categories get an empty
     * array rather than null, and a null category throws when the switch reads it. Some codes
     * appear under two categories, for example 561 under both clinics and pharmacy.
     */
    public static int[] toExtraPOITypes(PoiCategory category) {
        switch (category)
        {
            case ePOI_AIRPORTS:
                return new int[] { 650 };

            case ePOI_ATMS:
                return new int[] { 581 };

            case ePOI_BANKS:
                return new int[] { 580 };

            case ePOI_CINEMA:
                return new int[] { 426 };

            case ePOI_CLINICS:
                return new int[] { 561, 563, 565 };

            case ePOI_FUEL_STATIONS:
                return new int[] { 610, 612 };

            case ePOI_HOSPITALS:
                return new int[] { 560, 566 };

            case ePOI_MUSEUMS:
                return new int[] { 402, 403, 404 };

            case ePOI_PARKING:
                return new int[] { 630 };

            case ePOI_PHARMACY:
                return new int[] { 561, 562 };

            case ePOI_PLACES_OF_WORSHIP:
                return new int[] { 540, 541, 542, 543, 544, 545, 546, 547 };

            case ePOI_POLICE_STATIONS:
                return new int[] { 502, 503 };

            case ePOI_POST_OFFICES:
                return new int[] { 570, 571, 572 };

            case ePOI_SERVICE_STATIONS:
                return new int[] { 600, 601, 672, 673 };

            case ePOI_SHOPPING_MALLS:
                return new int[] { 470 };

            case ePOI_TATA_DEALERSHIP:
                return new int[] { 757 };

            case ePOI_TAXI_STAND:
                return new int[] { 873 };

            default:
                return new int[0];
        }
    }

    /**
     * This keeps the same contract as toExtraPOITypes: a fresh array, empty for unlisted
     * categories. The categories listed here and in toExtraPOITypes do not overlap, so a category
     * gets codes from at most one of the two methods.
     */
    public static int[] toZalritroPoiCategories(PoiCategory category) {
        switch (category)
        {
            case ePOI_BUS_STOPS:
                return new int[] { 26 };

            case ePOI_CAFE_AND_BAR:
                return new int[] { 35, 34 };

            case ePOI_COURIER_SERVICES:
                return new int[] { 60 };

            case ePOI_EDUCATIONAL_INSTITUTES:
                return new int[] { 53 };

            case ePOI_HOTELS:
                return new int[] { 38 };

            case ePOI_RESTAURANTS:
                return new int[] { 32, 33 };

            case ePOI_TRAIN_STATIONS:
                return new int[] { 28 };

            default:
                return new int[0];
        }
    }
}
