/*
 * Turns navigation engine callbacks into head-unit guidance and GPS status messages. start
 * registers this listener and queries the current navigation state, and startGuidanceUpdate sets
 * the period and flags that gate all advice output. An advice passes the shouldSendAdvice
 * throttle, is formatted by sendAdviceUpdate and queued as a NotificationTask on the notification
 * thread, which calls back into dispatchAdvice. When a route ends, OnRoute queues a
 * destination-reached or route-cancelled message. stopGuidanceUpdate and stop clear the stored
 * advice so the next advice is sent at once.
 */
package hr.zalritro.arthur.harman.buffer;

import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;

import app.navigation.NaviServiceListenerImpl;

import navtypes.ManeuverType;

import quavarel.Advice;
import quavarel.ListenerDefaults;
import quavarel.QuavaRel;
import quavarel.NavigationListener;
import quavarel.PlaceChange;
import quavarel.PositionData;
import quavarel.Route;
import quavarel.SavedRouteItem;

import java.util.List;

import hr.zalritro.arthur.harman.HarmanDeviceInfo;
import hr.zalritro.arthur.harman.IHarmanLink;

class Notifications implements NavigationListener {

    private static final String TAG = "HarmanBNotifications";
    private final IHarmanLink mLink;
    private final QuavaRel mApi;
    private final NaviServiceListenerImpl mTalteVioLstnr;
    private static final long GPS_UPDATE_INTERVAL_LEVEL_A = 5000;
    private static final long GPS_UPDATE_INTERVAL = 2000;
    /**
     * While mGuidancePeriod holds this value, advice and route-end messages are suppressed.
     */
    private static final short NO_GUIDANCE = -1;
    private static final short AUDIO_ON = 1;
    private static final short AUDIO_OFF = 2;
    private static final short ZERO = 0;
    private static final short GPS_OFF = 0;
    private static final short GPS_Signal_not_available = 2;
    private static final short GPS_Signal_available = 3;

    /**
     * Starts at -1, which matches none of the status constants, so the first status is always
     * sent.
     */
    private short mOldGpsStatus = -1;
    private long mLastGpsSendTime = 0;

    private short mGuidancePeriod = NO_GUIDANCE;
    private long mLastGuidanceTime = 0;
    private Advice mLastAdvice = null;
    private boolean mStarted;
    private boolean mWasInRoute;
    /**
     * Bit 0x01 enables the advice text line, and bit 0x02 allows AUDIO_ON to be reported.
     */
    private int mGuidanceFlags = 0;

    Notifications(IHarmanLink link, QuavaRel api, NaviServiceListenerImpl talteVioLstnr) {
        mLink = link;
        mApi = api;
        mTalteVioLstnr = talteVioLstnr;
    }

    /**
     * Runs on the notification thread via NotificationTask.run.
     */
    public static void sendAdvice(Notifications notification, ManeuverType maneuverType, int dtg, int dist_to_waypoint, short hrs_to_waypoint, short sec_to_waypoint, short[] roundabout_exit, short audioState, String title_line1, String title_line2, String title_line3) {
        notification.dispatchAdvice(maneuverType, dtg, dist_to_waypoint, hrs_to_waypoint, sec_to_waypoint, roundabout_exit, audioState, title_line1, title_line2, title_line3);
    }

    private Audio getAudio() {
        return (Audio) mLink.audio();
    }

    private void dispatchAdvice(ManeuverType maneuverType,
                                int dtg, int dist_to_waypoint, short hrs_to_waypoint, short sec_to_waypoint,
                                short[] roundabout_exit,
                                short audioState,
                                String title_line1, String title_line2, String title_line3)
    {
        // Only the first element of roundabout_exit is sent.
        int result = mTalteVioLstnr.updateRouteGuidance(maneuverType, dtg,
                dist_to_waypoint, hrs_to_waypoint, sec_to_waypoint,
                roundabout_exit[0],
                audioState,
                title_line1, title_line2, title_line3);
        // A negative result disconnects directly on the notification thread.
        if (result < 0) {
            Log.e(TAG, "UpdateRouteGuidance return value: " + result + " disconnecting");
            mLink.deviceDisconnected(null);
        }
    }

    /**
     * The Runnable reposts itself every 1000 ms while audio is still playing, then sends one final
     * eDestinationReached with AUDIO_OFF.
     */
    private void postFinishLastSentence() {
        Runnable finishLast = new Runnable() {
            @Override
            public void run() {
                if (getAudio().isAudioStarted()) {
                    HarmanSendHandler.notif().postDelayed(this,1000);
                } else {
                    Log.d(TAG, "sending FINAL EnumManeuverType.eDestinationReached");
                    mTalteVioLstnr.updateRouteGuidance(ManeuverType.eDestinationReached,
                            ZERO, ZERO, ZERO, ZERO,
                            ZERO,
                            AUDIO_OFF,
                            "", "", "");
                }
            }
        };
        HarmanSendHandler.notif().postDelayed(finishLast, 1000);
    }

    private void sendAdviceUpdate(Advice advice, boolean audioStarted) {
        HarmanDeviceInfo deviceInfo = mLink.deviceInfo();
        ManeuverType maneuverType = deviceInfo.harmanAdviceType(advice);
        // Advice that has no head-unit maneuver type is dropped without updating anything else.
        if (maneuverType == ManeuverType.ENUMMANEUVERTYPE_UNKNOWN)
            return;
        short[] roundabout_exit = new short[1];
        roundabout_exit[0] = (short) advice.roundaboutExit;
        Route route = advice.route;
        boolean hasRoute = route != null;
        final int dtg = advice.dtg;
        final int dist_to_waypoint = hasRoute ? route.dtgToNext : 0;
        // Example: ttgToNext 7384 gives 2 hours and 7384 - 7200 = 184 seconds, so the seconds hold
        // the whole remainder, not minutes and seconds.
        final short hrs_to_waypoint = hasRoute ? (short) (route.ttgToNext / 3600) : 0;
        final short sec_to_waypoint = hasRoute ? (short) (route.ttgToNext - hrs_to_waypoint * 3600) : ZERO;
        // Audio is reported as on only when flag 0x02 is set and audio is actually playing.
        final short audioState = (mGuidanceFlags & 0x02) != 0 && audioStarted ? AUDIO_ON : AUDIO_OFF;
        String title_line1 = (mGuidanceFlags & 0x01) != 0 ? deviceInfo.formatAdviceText(advice.adviceText) : "";
        Log.d(TAG, "Advice: " + title_line1);
        Log.d(TAG, "Advice: audioState " + audioState);

        String title_line2 = deviceInfo.trimString(advice.currentStreetName);
        String title_line3 = deviceInfo.trimString(advice.nextStreetName);
        // The street names go in as primaryText and secondaryText and the advice line as
        // adviceText, so the head unit gets current street, next street, then advice text.
        HarmanSendHandler.notif().post(new NotificationTask(this,
                maneuverType, dtg, dist_to_waypoint, hrs_to_waypoint, sec_to_waypoint, roundabout_exit,
                audioState, title_line2, title_line3, title_line1));
    }

    private void sendGpsStatusUpdate(boolean gpsOn, boolean signalAvailable) {
        // Maps onto the three status constants: GPS off, on with a signal, or on without one.
        short gpsStatus = !gpsOn ? GPS_OFF : (signalAvailable ? GPS_Signal_available : GPS_Signal_not_available);
        Log.d(TAG, "GPS status: " + gpsStatus);
        // Level A devices get every status; other devices get it only when it changes.
        if (mLink.deviceInfo().isLevelA() || mOldGpsStatus != gpsStatus) {
            mOldGpsStatus = gpsStatus;
            mTalteVioLstnr.updateGPSStatus(gpsStatus);
        }
    }

    /**
     * An advice is sent if none was sent before, the period has elapsed, the type or next street
     * changed, the distance fell by more than 50 (for example 400 to 340), or the blowup radius
     * changed. A rise in distance alone does not trigger a send.
     */
    private boolean shouldSendAdvice(long now, Advice advice) {
        return  mLastAdvice == null ||
                now > mLastGuidanceTime + mGuidancePeriod ||
                mLastAdvice.adviceType != advice.adviceType ||
                !mLastAdvice.nextStreetName.equals(advice.nextStreetName) ||
                mLastAdvice.dtg - advice.dtg > 50 ||
                mLastAdvice.blowupRadius != advice.blowupRadius;
    }

    @Override
    public void OnAdvice(@NonNull Advice advice) {
        Log.d(TAG, "OnAdvice");
        if (mGuidancePeriod == NO_GUIDANCE) return;
        // An adviceType of -1 means no current advice; clearing mLastAdvice makes the next real
        // advice bypass the throttle.
        if (advice.adviceType != -1) {
            mWasInRoute = true;
            long now = SystemClock.uptimeMillis();
            if (!shouldSendAdvice(now, advice))
                return;
            mLastAdvice = advice;
            mLastGuidanceTime = now;
            sendAdviceUpdate(advice, getAudio().isAudioStarted());
        } else {
            mLastAdvice = null;
        }
    }

    @Override
    public int getMask() {
        return 19;
    }

    @Override
    public void OnPositionData(@NonNull PositionData positionData) {
        long gpsInterval = mLink.deviceInfo().isLevelA() ? GPS_UPDATE_INTERVAL_LEVEL_A : GPS_UPDATE_INTERVAL;
        long now = SystemClock.uptimeMillis();
        // Level A devices are checked at most every 5 s, others every 2 s.
        if (now - mLastGpsSendTime > gpsInterval) {
            // A negative quality means GPS off, 0 to 8 means a signal is available, and above 8
            // means no signal.
            sendGpsStatusUpdate(positionData.quality >= 0, positionData.quality <= 8);
            mLastGpsSendTime = now;
        }
    }

    @Override
    public void OnRoute(@NonNull Route route) {
        Log.d(TAG, "OnRoute");
        // The navigation status is updated even when guidance is off.
        mLink.setNavigationStatus(route.isActive);
        if (mGuidancePeriod == NO_GUIDANCE) return;
        if (!route.isActive) {
            // Route-end messages go only to devices newer than SW_1_0, and only after a route was
            // actually followed.
            if (mLink.deviceInfo().deviceSwVersion() > HarmanDeviceInfo.SW_1_0 && mWasInRoute) {
                if (route.isCompleted) {
                    // The audio state is captured when the message is queued, not when it is sent.
                    boolean audioStarted = getAudio().isAudioStarted();
                    HarmanSendHandler.notif().post(()->{
                        Log.d(TAG, "sending EnumManeuverType.eDestinationReached");
                        mTalteVioLstnr.updateRouteGuidance(ManeuverType.eDestinationReached,
                                ZERO, ZERO, ZERO, ZERO,
                                ZERO,
                                audioStarted ? AUDIO_ON : AUDIO_OFF,
                                "", "", "");
                        // If audio was playing, a final AUDIO_OFF message is sent once the speech
                        // ends.
                        if (audioStarted)
                            postFinishLastSentence();
                    });

                } else {
                    HarmanSendHandler.notif().post(()->{
                        Log.d(TAG, "sending EnumManeuverType.eRouteCanceled");
                        mTalteVioLstnr.updateRouteGuidance(ManeuverType.eRouteCanceled,
                                ZERO, ZERO, ZERO, ZERO,
                                ZERO,
                                AUDIO_OFF,
                                "", "", "");
                    });
                }
            }
        } else {
            // A newly active route clears mLastAdvice so its first advice is sent immediately.
            mLastAdvice = null;
        }
        mWasInRoute = route.isActive;
    }

    void sendSoundNotification(boolean audioState) {
        // With no guidance or no stored advice, only an audio-off change sends anything: a dummy
        // maneuver.
        if (mGuidancePeriod == NO_GUIDANCE || mLastAdvice == null) {
            if (!audioState) {
                HarmanSendHandler.notif().post(()->{
                    Log.w(TAG, "sending dummy sendSoundNotification");
                    mTalteVioLstnr.updateRouteGuidance(ManeuverType.eDummy,
                            ZERO, ZERO, ZERO, ZERO,
                            ZERO,
                            AUDIO_OFF,
                            "", "", "");
                });
            }
            return;
        }
        // Resetting the timer makes the resend count as the latest guidance, and the stored advice
        // goes out again with the new audio state.
        mLastGuidanceTime = SystemClock.uptimeMillis();
        sendAdviceUpdate(mLastAdvice, audioState);
    }

    @Override
    public void OnSpeedCamera(int cameraLimit, int cameraDistance) {
        // This callback and the ones after it hand their events to ListenerDefaults unchanged.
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
    public void OnGeoFenceEvent(String geo_id, int event, PositionData position) {
        ListenerDefaults.notifyGeoFenceEvent(this, geo_id, event, position);
    }

    @Override
    public void OnSavedRouteChanged(List<SavedRouteItem> routes) {
        ListenerDefaults.notifySavedRouteChanged(this, routes);
    }

    @Override
    public void OnPlaceChanged(List<PlaceChange> places) {
        ListenerDefaults.notifyPlaceChanged(this, places);
    }

    @Override
    public void OnDisplayModeChanged(int mode, boolean nightMode) {
        ListenerDefaults.notifyDisplayModeChanged(this, mode, nightMode);
    }

    public void start() {
        // A repeat start first unregisters so the listener is not registered twice.
        if (mStarted) {
            Log.d(TAG, "already started");
            stop();
        }
        mStarted = true;
        // Both requests are asynchronous; status 0 means success, and any failure is only logged.
        mApi.isNavigationActive((status, isNavigationActive)->{
            if (status == 0) {
                mWasInRoute = isNavigationActive;
                mLink.setNavigationStatus(isNavigationActive);
            } else {
                Log.e(TAG, "isNavigationActive FAILED : " + QuavaRel.statusName(status));
            }
        });
        mApi.requestNotification(TAG, this, (status, result) -> {
            if (status != 0) {
                Log.e(TAG, "requestNotifications FAILED: " + QuavaRel.statusName(status));
            } else {
                Log.d(TAG, "requestNotifications SUCCESS");
            }
        });
    }

    void startGuidanceUpdate(short interval, short flags) {
        Log.d(TAG, "startGuidanceUpdate interval: " + interval + " flags: " + flags);
        // The interval is compared against uptimeMillis, so it is in milliseconds; resetting
        // mLastGuidanceTime lets the next advice pass the time check.
        mGuidancePeriod = interval;
        mGuidanceFlags = flags;
        mLastGuidanceTime = 0;
        // Without the audio flag, the audio type is set to -1.
        if ((mGuidanceFlags & 0x02) == 0) {
            getAudio().setAudioType(-1);
        }
    }

    public void stop() {
        mStarted = false;
        // stop leaves mGuidancePeriod and mGuidanceFlags unchanged; only stopGuidanceUpdate
        // disables guidance.
        mApi.removeNotification(TAG, this, null);
        mLastAdvice= null;
    }

    int stopGuidanceUpdate() {
        mGuidancePeriod = NO_GUIDANCE;
        mLastGuidanceTime = 0;
        mLastAdvice = null;
        return 0;
    }

}
