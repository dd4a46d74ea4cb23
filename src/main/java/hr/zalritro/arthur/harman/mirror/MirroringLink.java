package hr.zalritro.arthur.harman.mirror;

import android.location.Location;
import android.util.Log;

import app.taltevio.DataBuffer;
import app.taltevio.ShortPair;

import app.location.LocationStatus;

import quavarel.ApiResponse;
import quavarel.QuavaRel;
import quavarel.NavigationListener;

import app.model.HeadUnitMeta;

import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.plugins.IPluginAudio;
import hr.zalritro.arthur.harman.AppGLDialogView;
import hr.zalritro.arthur.harman.HarmanConnection;
import hr.zalritro.arthur.harman.HarmanDeviceInfo;
import hr.zalritro.arthur.harman.HarmanLinkCommon;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mirroring client.
 */
public class MirroringLink extends HarmanLinkCommon {
    private static final String TAG = "HarmanMirroringLink";

    private boolean mNavigationActive = false;   /** Current navi state */

    /** Media sink device information (version, capabilities) */
    private final HarmanDeviceInfo mDeviceInfo = HarmanDeviceInfo.sConnectVer;

    /** Audio management */
    private final Audio mAudio;

    /** Event notifications management */
    private final Notifications mNotifications;

    /**
     * Constructor
     *
     * @param connector connection class
     */
    public MirroringLink(HarmanConnection connector) {
        super(connector);
        mAudio = new Audio(mTalteVioLstnr);
        mNotifications = new Notifications(this, mApi, mTalteVioLstnr);
    }

    /**
     * Handle GPS fix.
     * SConnect returns GPS fixes as JSON.
     *
     * @param packet GenericCommand byte buffer
     * @return Error code (0 - OK, -1 - corrupt data)
     */
    private int handleSconnectGPS(ByteBuffer packet) {
        // Skips the 4-byte int after the command id. The JSON text starts after it.
        packet.getInt();

        try {
            CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
            // Decodes from the current position up to bcount. Invalid UTF-8 throws, and the
            // command fails with -1.
            String json = decoder.decode(packet.slice()).toString();

            JSONObject loc = new JSONObject(json);
            Location location;

            // Missing keys read as 0, or NaN for doubles. A missing DataValidity reads as 0 and
            // fails the check below.
            long timestamp = loc.optLong("TimeStamp");
            double latitude = loc.optDouble("Latitude");
            double longitude = loc.optDouble("Longitude");
            float altitude = (float)loc.optDouble("Altitude");
            float speed = (float)loc.optDouble("Speed");
            float bearing = (float)loc.optDouble("Heading");
            float accuracy = (float)loc.optDouble("Accuracy");
            int validity = loc.optInt("DataValidity");

            // All required validity bits (0-2 and 4-6) must be set
            if ((validity & REQUIRED_DATA_VALIDITY) == REQUIRED_DATA_VALIDITY) {
                location = new Location("SConnect");
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                location.setTime(timestamp);
                location.setAltitude(altitude);
                location.setSpeed(speed);
                location.setBearing(bearing);
                location.setAccuracy(accuracy);
                mCarLinkInterface.setLocation(location);
                LocationStatus.setAvailable(true);
            } else {
                Log.e(TAG, "handleGenericCommand: GPS DataValidity is not good enough: " + validity);
                // A fix that fails the check clears the location rather than keeping the previous
                // one.
                mCarLinkInterface.setLocation(null);
            }
        }
        catch (CharacterCodingException ex) {
            Log.e(TAG, "handleGenericCommand: GPS JSON CharacterCodingException!");
            return -1;
        }
        catch (JSONException ex) {
            Log.e(TAG, "handleGenericCommand: GPS JSONException!");
            ex.printStackTrace();
            // NOTE no "return -1;" here (handled as succeeded GenericCommand).
        }
        return 0; // Error code
    }

    /**
     * Handle GNSS time update
     *
     * @param packet Generic command byte buffer
     * @return Error code (0 - OK)
     */
    private int handleSconnectTime(ByteBuffer packet) {
        // Reads 26 bytes after the command id. A shorter packet throws BufferUnderflowException
        // out of handleGenericCommand.
        GPSTime t = new GPSTime(packet);
        // An invalid time is still answered with 0 but leaves the location timestamp alone.
        if (t.isValid()) {
            long ts = t.utcTimestamp();
            Log.d(TAG, "GNSS_time_update : timestamp = " + ts);
            mCarLinkInterface.overrideLocationTimestamp(ts);
        }

        return 0; // Error code
    }

    /**
     * Updates navigation status
     *
     * @param nstate current navigation state
     */
    private void updateNavigationStatus(boolean nstate) {
        // The body is the 4-byte id 1450 followed by one status byte. Active gives 00 00 05 AA 01,
        // and 5 is that body length.
        ByteBuffer statusBody = ByteBuffer.wrap(new byte[5]).order(ByteOrder.BIG_ENDIAN);
        statusBody.putInt(Update_Navigation_Status);
        statusBody.put(nstate? (byte)1 : (byte)0);
        mTalteVioLstnr.postGenericNotification((short)5, statusBody.array());
    }

    /**
     * Start navigation and guidance updates.
     *
     * @param interval [in] Navigation guidance update interval, -1 - off
     * @param flag [in] Combination of flags
     * @return 0 - success
     */
    @Override
    public int StartGuidance(short interval, short flag) {
        Log.d(TAG, "StartGuidance interval: " + interval + " flags: " + flag);
        // When navigation is already active, only the guidance interval and flags are updated.
        if (mNavigationActive) {
            Log.d(TAG, "StartGuidance SUCCESS: navigation is already active");
            mNotifications.startGuidanceUpdate(interval, flag);
            return 0;
        }

        // The callback runs later. mNavigationActive becomes true only on success, and 0 is
        // returned either way.
        mApi.startNavigation( (status) -> {
            if (status == 0) {
                Log.d(TAG, "StartGuidance SUCCESS");
                mNavigationActive = true;
            } else {
                Log.e(TAG, "StartGuidance FAIL:" + QuavaRel.statusName(status));
            }
        });

        mNotifications.startGuidanceUpdate(interval, flag);
        return 0;
    }

    /**
     * Stop guidance updates and the navigation.
     *
     * @return 0 - success
     */
    @Override
    public int StopGuidance() {
        Log.d(TAG, "StopGuidance");
        // Guidance updates stop even when no navigation is active.
        mNotifications.stopGuidanceUpdate();

        if (mNavigationActive) {
            mApi.endNavigation( (status) -> {
                if (status == 0) {
                    Log.d(TAG, "StopGuidance SUCCESS");
                    mNavigationActive = false;
                } else {
                    Log.d(TAG, "StopGuidance FAIL:" + QuavaRel.statusName(status));
                }
            });

            // Cleared at once rather than in the callback. A repeated StopGuidance therefore does
            // not call endNavigation again, even if the first call failed.
            mNavigationActive = false;
        }
        return 0;
    }

    /**
     * Stop only the guidance updates, not the navigation.
     *
     * @return 0 on success
     */
    @Override
    public int StopGuidanceUpdate() {
        return mNotifications.stopGuidanceUpdate();
    }

    /**
     * Get audio interface
     *
     * @return Audio instance
     */
    @Override
    public IPluginAudio audio() {
        return mAudio;
    }

    /**
     * Destroy link
     */
    @Override
    public void destroy() {
        Log.d(TAG, "destroy - deregistering service");
        mNotifications.stop();
    }

    /**
     * Activate availability event
     *
     * @param serverInfo the server's connection counts
     * @param headUnitMeta Secondary screen meta
     */
    @Override
    public void deviceConnected(ShortPair serverInfo, HeadUnitMeta headUnitMeta) {
        Log.d(TAG, "notifySecondaryScreenAvailability");

        if (headUnitMeta == null) {
            Log.e(TAG, "notifySecondaryScreenAvailability - headUnitMeta is NULL!");
            return;
        }

        int fps = headUnitMeta.getFps();
        // For example, 30 fps gives 1000 / 30 = 33 ms. An fps of 0, a negative value, or 60 and
        // above gives 0.
        AppGLDialogView.minFrameTimeMs = fps > 0 && fps < 60? 1000 / fps : 0;

        // Before the intro finishes, startMirroring is not called, and audio and notifications
        // start anyway. After that, they start only if startMirroring returns true.
        if (!Natives.introFinished() || mCarLinkInterface.startMirroring()) {
            int sconnectType = headUnitMeta.getSconnectType();
            mAudio.setSconnectType(sconnectType);
            mNotifications.start();
        }
    }

    /**
     * Stop link.
     * Stops mirroring and sconnect.
     *
     * @param serverInfo the server's connection counts
     */
    @Override
    public void deviceDisconnected(ShortPair serverInfo) {
        Log.d(TAG, "screen disconnected");
        // Resampling goes back to 16000 Hz and notifications are removed before the location is
        // cleared and mirroring stops.
        mAudio.stop();
        mNotifications.stop();
        mCarLinkInterface.setLocation(null);
        mCarLinkInterface.stopMirroring();
    }

    /**
     * Get Harman device information.
     *
     * @return Harman device information
     */
    @Override
    public HarmanDeviceInfo deviceInfo() {
        return mDeviceInfo;
    }

    /**
     * Process generic command packets.
     * Commands not handled here are forwarded to the Easy API as "sconnect_api".
     *
     * @param bcount bytes in the packet
     * @param recvData packet data
     * @param replyLength reply length (out)
     * @param sendData reply data
     * @return 0 - OK, -1 - error
     */
    @Override
    public int handleGenericCommand(short bcount, byte[] recvData, short[] replyLength, DataBuffer sendData) {
        // The reply is cleared first, so every early return answers with no data.
        replyLength[0] = 0;
        sendData.data = new byte[0];

        // change byte array to a BE Byte Buffer for easier traversal of bytes
        ByteBuffer packet = ByteBuffer.wrap(recvData, 0, bcount).order(ByteOrder.BIG_ENDIAN);
        int command = packet.getInt();

        switch (command) {
            // Acknowledged with 0 without any other action.
            case Start_Guidance_Command:
                Log.e(TAG, "  Start_Guidance_Command received");
                return 0;

            case Stop_Guidance_Command:
                Log.e(TAG, "  Stop_Guidance_Command received");
                return 0;

            case GNSS_time_update:
                return handleSconnectTime(packet);

            case GNSS_data:
                return handleSconnectGPS(packet);

            // The status goes out as a separate generic notification. The direct reply stays
            // empty.
            case Get_Navigation_Status:
                Log.d(TAG, "  Get_Navigation_Status received");
                updateNavigationStatus(mNavigationActive);
                return 0;

            default:
                // Handle as sconnect command
                Log.d(TAG, "  handleGenericCommand cmd = " + command);
                JSONArray outbuf = new JSONArray();
                for (int i = 0; i < bcount; i++) {
                    // Each byte of the packet is sent as an unsigned value from 0 to 255. For
                    // example, (byte)0xF0 becomes 240.
                    outbuf.put(recvData[i] & 0xff);
                }
                JSONObject ev = new JSONObject();
                try {
                    ev.put("bytes", outbuf);
                } catch (JSONException ex) {
                    Log.e(TAG, "handleGenericCommand: JSON error!");
                    return -1;
                }
                mApi.cancelRequest(0);
                ApiResponse resp = mApi.callCustomApiQuiet("sconnect_api", ev);

                // Get_Navigation_Status is handled above, so only HW_Button_Event reaches the
                // synchronous branch.
                if (isAsyncCommand(command)) {
                    // Asynchronous command: reply immediately with empty data
                    sendData.data = new byte[0];
                    replyLength[0] = 0x00;
                    return 0;
                } else {
                    // Synchronous command: wait for the reply and pass it on
                    resp.awaitResult(2000);
                    // A nonzero status returns -1 with the empty reply set at the start.
                    int status = resp.getStatus();
                    if (status != 0) {
                        Log.e(TAG, "handleGenericCommand: error!");
                        return -1;
                    }

                    Byte[] outbytes = resp.getBytes("out");
                    // Without an "out" field, the reply stays empty with length 0.
                    if (outbytes != null) {
                        sendData.data = new byte[outbytes.length];
                        for (int i=0; i<outbytes.length; ++i) {
                            sendData.data[i] = outbytes[i];
                        }
                        // The length is cast to short, so a reply over 32767 bytes would wrap
                        // negative.
                        replyLength[0] = (short)sendData.data.length;
                    }
                }
                return 0;
        }
    }

    @Override
    public NavigationListener notifications() {
        return mNotifications;
    }

    /**
     * Set the navigation status and notify the device (update_nav_status: 0 - off, 1 - on).
     *
     * @param nstate current navigation state
     */
    @Override
    public void setNavigationStatus(boolean nstate) {
        if (mNavigationActive && !nstate) {
            Log.d(TAG, "Was active, finished");
        }

        // The notification goes out on every call, even when the state is unchanged.
        mNavigationActive = nstate;
        updateNavigationStatus(nstate);
    }

    /**
     * Synchronous commands wait for the reply from sconnect
     *
     * @param command connect command id
     * @return true if command is asynchronous
     */
    private boolean isAsyncCommand(int command){
        // Only these two ids wait for the Easy API reply. Every other id is answered at once with
        // empty data.
        return command != HW_Button_Event && command != Get_Navigation_Status;
    }

    /**
     * Device info change; not handled.
     *
     * @param available
     * @param commonServiceId
     * @param details
     */
    @Override
    public void deviceInfoChanged(Boolean available, String commonServiceId, String details) {
    }

    /**
     * Mirroring (SConnect) timestamp
     */
    private static class GPSTime {
        final long timestamp;
        final short year;
        final byte month;
        final byte day;
        final byte hour;
        final byte minute;
        final byte second;
        final short millisecond;
        final int timeScale;
        final byte leapSecond;
        final int validityMask;  // bits 0-1: time is valid, bits 2-3: time scale is valid

        /**
         * The field order and sizes form the big-endian layout: 8+2+1+1+1+1+1+2+4+1+4 = 26 bytes.
         */
        GPSTime(ByteBuffer packet) {
            timestamp      = packet.getLong();
            year           = packet.getShort();
            month          = packet.get();
            day            = packet.get();
            hour           = packet.get();
            minute         = packet.get();
            second         = packet.get();
            millisecond    = packet.getShort();
            timeScale      = packet.getInt();
            leapSecond     = packet.get();
            validityMask   = packet.getInt();
        }

        /**
         * @return true if valid
         */
        boolean isValid() {
            // Bits 0 and 1 must both be set. Either one alone counts as invalid.
            return (validityMask & 0x03) == 0x03;
        }

        /**
         * @return true if scale is valid
         */
        boolean timescaleValid() {
            // Bits 2 and 3 must both be set.
            return (validityMask & 0x0C) == 0x0C;
        }

        /**
         * @return UTC timestamp, 0 if not valid
         */
        long utcTimestamp() {
            if (isValid()) {
                Calendar tmp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                // The unit counts months from 1, Calendar from 0.
                tmp.set(year, month - 1, day, hour, minute, second);
                // set(year, ...) keeps the current time's milliseconds, so they are overwritten
                // here.
                tmp.set(Calendar.MILLISECOND, millisecond);
                if (timescaleValid()) {
                    // Leap seconds are subtracted only when the scale is valid and nonzero.
                    // Calendar is lenient, so second 5 with leapSecond 18 becomes -13 and rolls
                    // back to second 47 of the previous minute.
                    if (timeScale != 0)
                        tmp.set(Calendar.SECOND, second - leapSecond);
                }
                return tmp.getTimeInMillis();
            }
            return 0;
        }
    }

    // Available fields
    //
    private static final int Start_Guidance_Command = 7;  // start_nav_guidance_commands*:High
    private static final int Stop_Guidance_Command = 8;  // stop_nav_guidance_commands*:High
    private static final int Day_Night_Mode_Info = 510;
    private static final int Time_Format_Info = 520;  // time format info
    private static final int GNSS_data = 530;  // gps data request
    private static final int GNSS_time_update = 570;  // gps time update
    private static final int Get_Navigation_Status = 550;  // nav status request
    private static final int Start_Guidance_To_Dest = 555;

    private static final int GYRO_data = 540;
    private static final int Switch_Screen = 560;

    private static final int Update_Navigation_Status = 1450;
    private static final int HW_Button_Event = 500;
    /**
     * 119 is 0x77, binary 1110111, which covers bits 0-2 and 4-6. Bit 3 and bits above 6 are
     * ignored.
     */
    private static final int REQUIRED_DATA_VALIDITY = 119;
    private static final int Low_fuel_Condition = 565;
    private static final int Stat_Bar_Show_Notif = 1500;
}
