package hr.zalritro.arthur.harman.mirror;

import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;

import app.navigation.NaviServiceListenerImpl;

import navtypes.ManeuverType;

import quavarel.Advice;
import quavarel.QuavaRel;
import quavarel.ListenerDefaults;
import quavarel.NavigationListener;
import quavarel.PositionData;
import quavarel.Route;

import hr.zalritro.arthur.harman.HarmanDeviceInfo;

import java.util.List;

/**
 * Navigation advice events management
 */
class Notifications implements NavigationListener {
    private static final String TAG = "HarmanMNotifications";
    private static final short NO_GUIDANCE = -1;

    private final MirroringLink mLink;
    private final QuavaRel mApi; /** Common API instance */
    private final NaviServiceListenerImpl mTalteVioLstnr; /** SCONNECT channel object */

    private int mGuidanceFlags = 0;  /** Guidance flags */
    private long mLastGuidanceTime; /** Time when the last guidance packet was sent */
    private short mGuidancePeriod = NO_GUIDANCE;  /** Guidance update period */
    private Advice mLastAdvice = null; /** Last advice */

    private boolean mStarted = false;

    /**
     * Constructor
     *
     * @param link MirroringLink instance
     * @param api Easy API instance
     */
    Notifications(MirroringLink link, QuavaRel api, NaviServiceListenerImpl taltevio) {
        mLink = link;
        mApi = api;
        mTalteVioLstnr = taltevio;
    }

    /**
     * Send route guidance update to the device
     *
     * @param advice navigation advice
     */
    private void sendAdviceUpdate(Advice advice) {
        HarmanDeviceInfo device = mLink.deviceInfo();
        ManeuverType type = device.harmanAdviceType(advice);
        if (type == ManeuverType.ENUMMANEUVERTYPE_UNKNOWN)
            return; /** Advice type is not supported */

        int signPostDistance = 0;  /** Distance to next road sign */
        short currentRoadHours = 0;
        short currentRoadSeconds = 0;
        short roundaboutAngle = (short)advice.roundaboutExit;
        int time = advice.dtg;
        Route route = advice.route;

        if (route != null) {
            signPostDistance = route.dtgToNext;
            int seconds = route.ttgToNext;
            // The seconds part keeps the minutes. For example, 3725 s gives 1 hour and 125
            // seconds.
            currentRoadHours = (short)(seconds / 3600);
            currentRoadSeconds = (short)(seconds - currentRoadHours * 3600);
        }

        /** Sanity */
        if (signPostDistance < 0)
            signPostDistance = 0;
        // A negative ttgToNext gives hours 0 and negative seconds. For example, -10 gives 0 and
        // -10, and the seconds are then clamped to 0.
        if (currentRoadHours < 0)
            currentRoadHours = 0;
        if (currentRoadSeconds < 0)
            currentRoadSeconds = 0;
        // -1 passes through unchanged. Only values below it are clamped to 0.
        if (time < -1)
            time = 0;

        String streetName;  /** Current street name */
        String turnRoad; /** Specific names of a road or trail to turn onto (ex. US 101, Interstate 1) */
        String destInfo = "";  /** Additional instructions to the current sign post data */

        /** Include advice text */
        if ((1 & mGuidanceFlags) != 0)
            destInfo = device.formatAdviceText(advice.adviceText);

        streetName = device.trimString(advice.currentStreetName);
        turnRoad = device.trimString(advice.nextStreetName);

        /**
         * Advice bitmap:
         *
         * bit 0-1   audio mode (2 is always used)
         * bit 3     set if distance units are not the default ones
         * bit 8-15  roundabout arc angle / 3
         */
        short advicesnd = (short)(advice.texts.units != 0? 2+8 : 2);
        // For example, nonzero units and an arc of 270 give 2+8 = 0x0A plus (90 << 8) = 0x5A00, so
        // 0x5A0A. Arcs of 768 or more lose their high bits to the mask.
        if (advice.roundaboutArcAngle != 0)
            advicesnd |= ((advice.roundaboutArcAngle / 3) << 8) & 0xFF00; // 3 deg exit precision

        Log.d(TAG, "Advice: audio = " + (3 & advicesnd) + " units=" + advice.texts.units + " angle=" + advice.roundaboutArcAngle);
        mTalteVioLstnr.updateRouteGuidance(type, time, signPostDistance, currentRoadHours,
                currentRoadSeconds, roundaboutAngle, advicesnd, streetName, turnRoad, destInfo);
    }

    /**
     * Determine if the advice should be sent
     *
     * @param ts current time stamp
     * @param advice current navigation advice
     * @return true if should be sent
     */
    private boolean shouldSendAdvice(long ts, Advice advice) {
        /** First advice, or i'm late */
        if (
            mLastAdvice == null ||
            ts > (mLastGuidanceTime + mGuidancePeriod)
        ) {
            // Late means more than mGuidancePeriod ms since the last send. For example, with
            // period 1000 and the last send at 5000, any advice after 6000 is resent.
            return true;
        }

        if (mLastAdvice.adviceType != advice.adviceType) {
            return true;
        }

        // The stored advice's nextStreetName must not be null.
        if (!mLastAdvice.nextStreetName.equals(advice.nextStreetName)) {
            return true;
        }

        return mLastAdvice.blowupRadius != advice.blowupRadius;
    }

    /**
     * Handle advice update.
     * This advice should be equivalent to sconnect guidance message only.
     *
     * @param advice advice used in equivalent guidance message
     */
    @Override
    public void OnAdvice(@NonNull Advice advice) {
        Log.d(TAG, "OnAdvice");
        /** Drop guidance notification if period set to disabled */
        if (mGuidancePeriod == NO_GUIDANCE)
            return;

        // Type -1 forgets the last advice, so the next real advice is sent at once.
        if (advice.adviceType == -1)
        {
            mLastAdvice = null;
            return;
        }

        long ts = SystemClock.uptimeMillis(); /** Current time */

        if (!shouldSendAdvice(ts, advice)) {
            return;
        }

        // Stored before sending. An unsupported type that sendAdviceUpdate skips still counts as
        // sent and restarts the period.
        mLastAdvice = advice;
        mLastGuidanceTime = ts;
        sendAdviceUpdate(advice);
    }

    @Override
    public void OnDisplayModeChanged(int mode, boolean nightMode) {
        ListenerDefaults.notifyDisplayModeChanged(this, mode, nightMode);
    }

    @Override
    public void OnGeoFenceEvent(@NonNull String geoId, int event, PositionData position) {
        ListenerDefaults.notifyGeoFenceEvent(this, geoId, event, position);
    }

    @Override
    public void OnPlaceChanged(@NonNull List list) {
        ListenerDefaults.notifyPlaceChanged(this, list);
    }

    @Override
    public void OnPositionData(@NonNull PositionData positionData) {
        ListenerDefaults.notifyPositionData(this, positionData);
    }

    /**
     * Directions available (or changed) - we check if navigation is going
     *
     * @param route - calculated route info, if isActive
     */
    @Override
    public void OnRoute(@NonNull Route route) {
        Log.d(TAG, "OnRoute");
        // Sends the navigation status to the device on every route event, active or not.
        mLink.setNavigationStatus(route.isActive);
        /** Reset last advice to ensure sending */
        mLastAdvice = null;
    }

    @Override
    public void OnSavedRouteChanged(@NonNull List list) {
        ListenerDefaults.notifySavedRouteChanged(this, list);
    }

    @Override
    public void OnSpeedCamera(int cameraLimit, int cameraDistance) {
        ListenerDefaults.notifySpeedCamera(this, cameraLimit, cameraDistance);
    }

    @Override
    public void OnSpeedLimit(int speedLimit) {
        ListenerDefaults.notifySpeedLimit(this, speedLimit);
    }

    @Override
    public void OnSpeedViolations(int speedLimit, int currentSpeed) {
        ListenerDefaults.notifySpeedViolations(this, speedLimit, currentSpeed);
    }

    @Override
    public int getMask() {
        return ListenerDefaults.getDefaultMask(this);
    }

    /**
     * Start navigation notifications
     */
    public void start() {
        // A second start removes the existing registration first, so the listener is not
        // registered twice.
        if (mStarted) {
            Log.d(TAG, "already started");
            stop();
        }

        mStarted = true;
        // The answer arrives later and forwards the current state to the device through
        // setNavigationStatus.
        mApi.isNavigationActive((status, active) -> {
            if (status == 0) {
                mLink.setNavigationStatus(active);
            } else {
                Log.e(TAG, "isNavigationActive FAILED : " + QuavaRel.statusName(status));
            }
        });
        mApi.requestNotification(TAG, this, (status, active) -> {
            if (status != 0) {
                Log.e( TAG, "requestNotifications FAILED: " + QuavaRel.statusName(status));
                return;
            }
            Log.d(TAG, "requestNotifications SUCCESS");
        });
    }

    void startGuidanceUpdate(short interval, short flags) {
        Log.d(TAG, "startGuidanceUpdate interval: " + interval + " flags: " + flags);
        mGuidancePeriod = interval;
        mGuidanceFlags = flags;
        // Zero makes the next advice count as late, so it goes out whatever was sent before.
        mLastGuidanceTime = 0;
    }

    public void stop() {
        // The guidance period is kept, so advice resumes with the same period after the next
        // start.
        mStarted = false;
        mApi.removeNotification(TAG, this, null);
        mLastAdvice = null;
    }

    int stopGuidanceUpdate() {
        // -1 makes OnAdvice drop all advice until startGuidanceUpdate sets a new period.
        mGuidancePeriod = NO_GUIDANCE;
        mLastGuidanceTime = 0;
        mLastAdvice = null;
        return 0;
    }
}
