/*
 * Holds what is known about the connected head unit (its platform level, a software-version bucket
 * and its text rules) and formats navigation strings to fit them. parseDeviceInfoString() sets the
 * level and version from the unit's connection-info JSON. If that leaves the version undetermined,
 * setDataConfiguration() later guesses it from the tag-removal flag, and reset() restores the
 * defaults. The formatting methods read the stored length limit, tag flag and level, and the
 * advice methods pass the version and limit to HarmanUtils.
 */
package hr.zalritro.arthur.harman;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.Log;

import navtypes.Maneuver;
import navtypes.ManeuverType;

import quavarel.Advice;
import quavarel.Place;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class HarmanDeviceInfo {
    private static final String TAG = "HarmanDeviceInfo";

    private static final int LEVEL_A = 0;
    private static final int LEVEL_B = 1;
    static final int SW_1_2 = 2000;
    public static final int SW_1_0 = 1000;
    public static final int SW_3_5 = 3500;
    static final int SW_SCONNECT = 64 * 1024;

    // Connect next - new version
    public static final int CONNECT_NEXT_4_25_VER = 8;

    /**
     * Marker put in mConnectNextVersion by the private constructor; reset() checks it so that
     * sConnectVer keeps its fixed values.
     */
    private static final int SCONNECT = -2;


    private int mDevice = LEVEL_B;
    private int mDeviceSwVersion = SW_1_0;
    private boolean mRemoveTags = false;
    private int mMaxStringLength = MAX_STRING_LENGTH;
    private int mConnectNextVersion = -1;
    private static final int MAX_STRING_LENGTH = 9999;
    /**
     * Set true only when parseDeviceInfoString() finds a non-empty software number; while it is
     * false, setDataConfiguration() overwrites the level and version with a guess.
     */
    private boolean mDeviceSwVersion_determined = false;

    // Latest SW version
    public static final HarmanDeviceInfo sConnectVer = new HarmanDeviceInfo(SConnectTag.YES);

    private HarmanDeviceInfo(SConnectTag ignored) {
        mDevice = LEVEL_B;
        mDeviceSwVersion = SW_SCONNECT;
        mConnectNextVersion = SCONNECT;
    }

    public HarmanDeviceInfo(Context context) {
        mConnectNextVersion = -1;
        mDeviceSwVersion_determined = false;
        mRemoveTags = false;
        getConnectNextVersion(context);
    }

    /**
     * Asks the package manager for services that handle this action and stores the versionCode of
     * each matching package in turn. With several matches the last one wins, and with none the
     * value stays -1; a package that cannot be read is logged and skipped.
     */
    private void getConnectNextVersion(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        Intent intent = new Intent("org.android.service.htsService");
        List<ResolveInfo> infos = pm.queryIntentServices(intent, 0);

        for (ResolveInfo info : infos) {
            String packageName = info.serviceInfo.packageName;
            try {
                PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                mConnectNextVersion = packageInfo.versionCode;
            } catch (Exception ex) {
                Log.w(TAG, "exception in getConnectNextVersion", ex);
            }
        }
    }

    public void reset() {
        if (mConnectNextVersion == SCONNECT)
            return;
        mDevice = LEVEL_B;
        mDeviceSwVersion = SW_1_0;
        mDeviceSwVersion_determined = false;
    }

    public boolean isLevelA() {
        return mDevice == LEVEL_A;
    }

    public void setDataConfiguration(boolean removeTags, boolean useTextRule5, int max_string_len) {
        mRemoveTags = removeTags;
        // With text rule 5 the head unit's own limit applies; otherwise the fixed limit of 9999
        // does.
        mMaxStringLength = useTextRule5 ? max_string_len : MAX_STRING_LENGTH;
        Log.d(TAG, "SetDataConfiguration : remove tags " + removeTags + "max len: " + mMaxStringLength);
        if (!mDeviceSwVersion_determined) {
            // device and software version were not determined in parseDeviceInfoString
            // we need to take some guesses
            if (mRemoveTags) {
                mDevice = LEVEL_A;
                mDeviceSwVersion = SW_1_2;
            } else {
                mDevice = LEVEL_B;
                mDeviceSwVersion = SW_1_0;
            }
            Log.w(TAG, "Guessing device and software version!");
            Log.w(TAG, "Device: " + (mDevice == LEVEL_A ? "LEVEL A" : "LEVEL B"));
            Log.w(TAG, "Status: " + getEnumStatus(mDeviceSwVersion));
        }
    }

    public int deviceSwVersion() {
        return mDeviceSwVersion;
    }

    public int device() {
        return mDevice;
    }

    public int connectNextVersion() {
        return mConnectNextVersion;
    }

    private enum SConnectTag {YES}

    private static String getEnumStatus(int deviceSwVersion) {
        // Any value other than SW_1_0 and SW_1_2, including SW_3_5 and SW_SCONNECT, is reported as
        // set 3.
        if (deviceSwVersion == SW_1_0)
            return "Enum set 1: like first LEVEL B device";
        else if (deviceSwVersion == SW_1_2)
            return "Enum set 2: like first LEVEL A device";
        else
            return "Enum set 3: new devices";
    }

    public void parseDeviceInfoString(String platformInfo) {
        mDevice = LEVEL_B;
        mDeviceSwVersion = SW_1_0;
        boolean isSwInEnumSet2 = false;
        // Level and version are reset first, so a string with no braces or with invalid JSON
        // leaves level B, SW_1_0 and an undetermined version.
        mDeviceSwVersion_determined = false; // reset in case of a repeated call
        Log.d(TAG, "ConnInfo " + platformInfo);

        try {
            // Only the text from the first opening brace to the last closing brace is parsed, so
            // anything around the JSON is ignored; platformInfo must not be null.
            int startPos = platformInfo.indexOf("{");
            int endPos = platformInfo.lastIndexOf("}");
            if (startPos == -1 || endPos == -1) return;

            String str = platformInfo.substring(startPos, endPos + 1);
            JSONObject json = new JSONObject(str);
            // A missing PartNumberInfo object throws JSONException, which is caught below, before
            // mDevice is changed.
            json = json.getJSONObject("PartNumberInfo");
            mDevice = json.optInt("PLATFORM_VARIANT", LEVEL_B);
            String versionNumber = json.optString("ECU_APP_SW_NUMBER", "");

            // With no software number, the version follows the level but stays undetermined, so
            // setDataConfiguration() may still replace both with its guess.
            if (versionNumber.length() == 0) {
                if (mDevice == LEVEL_A)
                    mDeviceSwVersion = SW_1_2;
                else
                    mDeviceSwVersion = SW_1_0;
            } else {

                switch (versionNumber) {
                    case "00542416301108A":
                        isSwInEnumSet2 = true;
                        break;
                    case "00542416301108B":
                        isSwInEnumSet2 = true;
                        break;
                    case "00287016851102B":
                        isSwInEnumSet2 = true;
                        break;
                    default:
                        break;
                }

                // A listed number gives SW_1_2 on a level A unit and SW_1_0 on any other level; an
                // unlisted number gives SW_3_5 whatever the level.
                if (!isSwInEnumSet2) {
                    mDeviceSwVersion = SW_3_5;
                } else if (mDevice == LEVEL_A) {
                    mDeviceSwVersion = SW_1_2;
                } else {
                    mDeviceSwVersion = SW_1_0;
                }
                mDeviceSwVersion_determined = true;
            }
        } catch (JSONException e) {
            Log.e(TAG, "Invalid ConnectionInfo string", e);
        }

        Log.w(TAG, "Device: " + (mDevice == LEVEL_A ? "LEVEL A" : "LEVEL B"));
        Log.w(TAG, "Status: " + getEnumStatus(mDeviceSwVersion));
    }

    public String formatAddress(Place place) {
        int maxLen = maxStringLength();
        // The address is cut to the length limit first; adding the distance can lengthen it again,
        // and each level's formatter trims it back in its own way.
        String st = format_address(place, maxLen);
        // Show dist only if > 0
        if (place.distance > 0) {
            st = isLevelA() ? format_for_level_a(st, place.distance) : format_for_level_b(st, place.distance);
        }
        return st;
    }

    private String format_for_level_a(String str, int distance) {
        str = dist_str(distance) + ", " + str;
        if (str.length() > mMaxStringLength)
            return str.substring(0, mMaxStringLength);
        return str;
    }

    /**
     * Below 1000 the distance is shown in metres, otherwise in kilometres rounded to one decimal:
     * 1234 gives (1284/100)/10.0 = 1.2km, 1950 gives 2.0km, 999 gives 999m.
     */
    private String dist_str(int distance) {
        if (distance < 1000)
            return distance + "m";
        else
            return ((distance + 50) / 100) / 10.0 + "km";
    }

    private boolean stripHtmlTags() {
        return mRemoveTags;
    }


    /**
     * Appends the bare distance with no unit, and when the total is too long cuts the text and
     * adds "...". With a 40-character limit, a 50-character address and ", 1234" (6 characters)
     * keep 40-6-3 = 31 characters, plus "..." and the distance, 40 in all.
     */
    private String format_for_level_b(String str, int distance) {
        String distStr = ", " + distance;
        int tmpLen = str.length() + distStr.length();
        if (tmpLen > mMaxStringLength) {
            str = str.substring(0, mMaxStringLength - distStr.length() - 3) + "...";
        }
        str = str + distStr;
        return str;
    }

    /**
     * Joins name, POI, street, house number and city, skipping empty parts; the house number
     * follows after a space, every other part after a comma.
     */
    private String format_address(Place place, int maxLen) {
        StringBuilder sb = new StringBuilder();
        // generate name from other components
        if (!TextUtils.isEmpty(place.name)) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(place.name);
        }
        if (!TextUtils.isEmpty(place.poi)) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(place.poi);
        }
        if (!TextUtils.isEmpty(place.street)) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(place.street);
        }
        if (!TextUtils.isEmpty(place.houseNumber)) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(place.houseNumber);
        }
        if (!TextUtils.isEmpty(place.city)) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(place.city);
        }
        // generate GPS string as last resort
        if (TextUtils.isEmpty(sb)) {
            Place.ObjectPair<Double, Double> c = Place.CoordinateProjection.fromMercator(place.pixelX, place.pixelY);
            sb.append(Place.formatCoordinate(c.first, 1));
            sb.append(" ");
            sb.append(Place.formatCoordinate(c.second, 0));
        }

        return sb.length() > maxLen ? sb.substring(0, maxLen) : sb.toString();
    }

    /**
     * @param str text to format
     * @return formatted string
     */
    public String formatAdviceText(String str) {
        // Removes bold and italic tags such as <b> and </i> only when the head unit asked for tags
        // to be removed.
        return stripHtmlTags() ? str.replaceAll("</*[b,i]>", "") : str;
    }

    public ManeuverType harmanAdviceType(Advice adviceType) {
        return HarmanUtils.fromZalritroAdviceType(adviceType.adviceType, mDeviceSwVersion);
    }

    public Maneuver harmanAdvice(Advice advice, int[] data) {
        // Hands HarmanUtils the current length limit and the version bucket of this unit.
        return HarmanUtils.fromZalritroAdvice(advice, data, mMaxStringLength, deviceSwVersion());
    }

    public String trimString(String str) {
        return str.length() > maxStringLength() ? str.substring(0, maxStringLength()) : str;
    }


    //private functions

    private int maxStringLength() {
        return mMaxStringLength;
    }
}
