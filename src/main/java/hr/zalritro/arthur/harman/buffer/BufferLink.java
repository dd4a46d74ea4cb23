/*
 * Adapts head-unit navigation requests onto the QuavaRel API held in mApi. Most requests make one
 * API call and block for up to 2000 ms on awaitResult, so that the callback's answer can be
 * written into the caller's out arrays before returning. Search, POI and saved-place results are
 * kept as ListRef objects whose ids the head unit sends back; paging and later destination
 * selection are resolved against those lists. Map frames, PCM audio and guidance updates are
 * delegated to MapDrawing, Audio and Notifications, which the connect, disconnect and destroy
 * callbacks start and stop. mNavigationActive and mLastDestination are shared between request
 * methods and asynchronous API callbacks.
 */
package hr.zalritro.arthur.harman.buffer;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.taltevio.ShortPair;
import navtypes.Maneuver;
import navtypes.ParamBlock;
import navtypes.PoiCategory;
import app.model.HeadUnitMeta;

import quavarel.ApiResponse;
import quavarel.Advice;
import quavarel.QuavaRel;
import quavarel.NavigationListener;
import quavarel.Place;

import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.carlink.CarLinks;
import hr.zalritro.arthur.common.plugins.IPluginAudio;
import hr.zalritro.arthur.harman.HarmanConnection;
import hr.zalritro.arthur.harman.HarmanDeviceInfo;
import hr.zalritro.arthur.harman.HarmanLinkCommon;
import hr.zalritro.arthur.harman.HarmanUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BufferLink extends HarmanLinkCommon {

    private static final String TAG = "HarmanBufferLink";

    /**
     * Interval in milliseconds between connection checks in the watchdog started by
     * deviceConnected.
     */
    private static final int WATCHDOG_DELAY = 3000;
    /**
     * Set by successful start, by a final destination found on connect, and by
     * setNavigationStatus. While false, the maneuver queries return DESTINATION_NOT_SET and
     * StartGuidance asks the API to start navigation.
     */
    private boolean mNavigationActive = false;
    private int mRoutePref = DEF_ROUTE_PREF;
    /**
     * Non-null means a route destination exists, so a new destination replaces it and a via point
     * is added as a waypoint. StopGuidance clears it.
     */
    private Place mLastDestination;
    /**
     * Latest result list of each kind, matched by list_id() when the head unit selects an entry.
     */
    private ListRef mSearchItemsList, mPoiItemsList, mSavedItemsList;

    private final MapDrawing mDrawing;
    private final Audio mAudio;
    private final Notifications mNotifications;
    private final HarmanDeviceInfo mDeviceInfo;

    /**
     * All three helpers share the base class's mApi and mTalteVioLstnr.
     */
    public BufferLink(HarmanConnection connection) {
        super(connection);
        mDeviceInfo = new HarmanDeviceInfo(AppClass.getContext());
        mDrawing = new MapDrawing(this, mApi, mTalteVioLstnr);
        mAudio = new Audio(this, mTalteVioLstnr);
        mNotifications = new Notifications(this, mApi, mTalteVioLstnr);
    }

    /**
     * Shared route-change callback that only logs failures. Callers read the outcome from the
     * returned ApiResponse status instead.
     */
    private final QuavaRel.DataCallback mRouteModifyCheck = (status, unused) -> {
        if (status != 0)
            Log.e(TAG, "address result FAILED: " + QuavaRel.statusName(status));
    };

    private ApiResponse add_destination_req(Place place) {
        // With a destination already set, the new place replaces it rather than being appended.
        if (mLastDestination != null) {
            return mApi.replaceDestination(place, mRouteModifyCheck);
        } else {
            return mApi.addDestination(place, mRouteModifyCheck);
        }
    }

    private ApiResponse add_via_point_req(Place place) {
        // Without a current destination, a via point becomes the destination. try_add_destination
        // still leaves mLastDestination unchanged for via points.
        if (mLastDestination != null) {
            return mApi.addWaypoint(place, true, mRouteModifyCheck);
        } else {
            return mApi.addDestination(place, mRouteModifyCheck);
        }
    }

    private boolean checkConnected() {
        if (mHarmanConnection.isConnected()) {
            // The connection can report itself connected while its remote info starts with this
            // marker. In that case disconnected(null) is forced so that the connection state
            // agrees with the link before false is returned.
            if (mHarmanConnection.getRemoteInfo().startsWith("Resp_Con_Not_Available")) {
                Log.w(TAG, "Link is disconnected but disconnected() was NOT called!");
                mHarmanConnection.disconnected(null);
                return false;
            }
        }
        return mHarmanConnection.isConnected();
    }

    /**
     * Resolves a (listId, index) pair sent by the head unit back to a Place and adds it to the
     * route. It returns 0 or one of the error codes at the end of the class.
     */
    private int do_set_destination(short listId, short index, boolean isViaPoint) {
        ListRef listRef;
        // find the search, poi or saved places list the reference belongs to
        if (mSearchItemsList != null && listId == mSearchItemsList.list_id()) {
            listRef = mSearchItemsList;
        } else if (mPoiItemsList != null && listId == mPoiItemsList.list_id()) {
            listRef = mPoiItemsList;
        } else if (mSavedItemsList != null && listId == mSavedItemsList.list_id()) {
            listRef = mSavedItemsList;
        } else {
            Log.d(TAG, "Invalid list reference: " + listId);
            return INVALID_LIST_REFERENCE;
        }
        // For an empty list size() - 1 is -1, so every non-negative index is rejected. With 5
        // places, indices 0 to 4 pass.
        if (index > (listRef.size() - 1)) {
            Log.d(TAG, "Invalid array index: " + index);
            return INVALID_ARRAY_INDEX;
        } else {
            Place place = listRef.get(index);
            if (try_add_destination(place, isViaPoint)) {
                // On level-A devices choosing a final destination also starts guidance, with
                // interval 1000 and flags 3. Via points never do.
                if (!isViaPoint && mDeviceInfo.isLevelA()) {
                    StartGuidance((short) 1000, (short) 3);
                }
                return 0;
            } else {
                return DESTINATION_NOT_SET;
            }
        }
    }

    @Override
    public int EnableTBTVoicePrompt(int enable) {
        // A zero argument mutes voice prompts and any other value unmutes them.
        mApi.setMute(enable == 0, null);
        return 0;
    }

    /**
     * Maneuvers from the last advice fetch. GetManeuverListElements pages through it.
     */
    private ArrayList<Maneuver> mCachedManeuverList;

    @Override
    public int GetManeuverList(int[] total, ArrayList<Maneuver> maneuvers) {
        Log.d(TAG, "GetManeuverList");
        total[0] = 0;
        if (!mNavigationActive) {
            return DESTINATION_NOT_SET;
        }
        // clear previous list and create new
        maneuvers.clear();
        // The callback appends to this field, so it is replaced before the request to drop
        // maneuvers from an earlier fetch.
        mCachedManeuverList = new ArrayList<>();
        ApiResponse ap = mApi.getAdviceList(100, (status, adviceList) -> {
            if (status != 0) {
                Log.e(TAG, "getAdviceList error: " + status);
                return;
            }

            if (adviceList != null) {
                // One state cell is shared across all advices in this fetch, so harmanAdvice can
                // carry context from one advice to the next. Advices that it maps to null are
                // dropped.
                int[] state = new int[1];
                for (Advice advice : adviceList) {
                    Maneuver maneuver = mDeviceInfo.harmanAdvice(advice, state);
                    if (maneuver != null) {
                        mCachedManeuverList.add(maneuver);
                    }
                }
            }
        });
        // Blocks up to two seconds. Whatever the callback has added by then is copied out, and
        // total[0] is that count.
        ap.awaitResult(2000L);

        maneuvers.addAll(mCachedManeuverList);
        total[0] = maneuvers.size();
        return 0;
    }

    @Override
    public int GetManeuverListElements(int maxItems, int offset, int[] outSize, int[] remaining, ArrayList<Maneuver> maneuvers) {
        Log.d(TAG, "GetManeuverListElements");
        outSize[0] = 0;

        if (!mNavigationActive) {
            return DESTINATION_NOT_SET;
        }
        if (offset == 0 || mCachedManeuverList == null) {
            mCachedManeuverList = new ArrayList<>();
            GetManeuverList(outSize, mCachedManeuverList);
        }

        Log.d(TAG, "   list size: " + mCachedManeuverList.size() + " offset " + offset + " maxItems: " + maxItems);
        // Example: 25 cached, offset 20, maxItems 10 gives min(5, 10) = 5 items and 0 remaining.
        // Offset 30 gives -5, which is reported as INVALID_ARRAY_INDEX.
        int itemsToReturn = Math.min(mCachedManeuverList.size() - offset, maxItems);
        if (itemsToReturn >= 0) {
            remaining[0] = mCachedManeuverList.size() - offset - itemsToReturn;
            outSize[0] = itemsToReturn;
        } else {
            outSize[0] = 0;
            remaining[0] = 0;
            Log.e(TAG, "   invalid array index");
            return INVALID_ARRAY_INDEX;
        }
        Log.d(TAG, "   out size: " + outSize[0] + " remaining: " + remaining[0]);
        for (int n = 0; n < itemsToReturn; n++) {
            Maneuver maneuver = mCachedManeuverList.get(n + offset);
            maneuvers.add(maneuver);
            Log.d(TAG, String.format(Locale.US, "   icon: %d dist: %d cs: %s ns: %s",
                    maneuver.getIcon().ordinal(), maneuver.getDistance(), maneuver.getCurrentStreet(), maneuver.getNextStreet()));
        }

        return 0;
    }

    @Override
    public int GetPOIList(PoiCategory poiCategory, int keywordSize, short maxLimit, short flags, short offset, short[] listRef, short[] outSize, short[] outOffset, ArrayList<String> addressList) {
        Log.d(TAG, String.format(Locale.US, "GetPOIList max: %d flags: %d offset : %d", maxLimit, flags, offset));
        outOffset[0] = 0;
        outSize[0] = 0;
        if (should_load_new_list(mPoiItemsList, offset)) {
            // A category that maps to neither API categories nor extra POI types cannot be
            // searched.
            int[] categories = HarmanUtils.toZalritroPoiCategories(poiCategory);
            int[] types = HarmanUtils.toExtraPOITypes(poiCategory);
            if (categories.length == 0 && types.length == 0) {
                Log.e(TAG, "GetPOIList error: Invalid POI type mapping");
                addressList.clear();
                addressList.add("<<empty>>");
                return -1;
            }
            // A null position is passed when bit 0 is clear or no destination is known.
            Place position = null;
            listRef[0] = -1;

            // bit 0 of flags: search near the last destination
            if ((flags & 0x01) > 0 && mLastDestination != null) {
                position = mLastDestination;
            }
            mPoiItemsList = null; // a failed search leaves no list
            // Asks for up to 100 results. Only a successful callback within the wait assigns a new
            // list.
            ApiResponse ap = mApi.findClosestPoi(position, categories, types, 100, false, (status, list) -> {
                if (status != 0) {
                    Log.e(TAG, "findClosestPoi FAILED: " + QuavaRel.statusName(status));
                    return;
                }
                mPoiItemsList = new ListRef(list);
            });
            ap.awaitResult(2000L);
            if (mPoiItemsList == null || !mPoiItemsList.valid()) {
                Log.e(TAG, "GetPOIList error");
                addressList.clear();
                addressList.add("<<empty>>");
                return -1;
            }
        }
        process_list_result(mPoiItemsList, maxLimit, offset, listRef, outSize, outOffset, addressList);
        return 0;
    }

    @Override
    public int GetRoutePreference(int[] preference) {
        Log.d(TAG, "GetRoutePreference");
        // Reset first so that a failed or timed-out query reports 0.
        mRoutePref = 0;
        ApiResponse response = mApi.getRouteSettings((status, settings) -> {
            if (status != 0) {
                Log.e(TAG, "getRouteSettings FAILED: " + QuavaRel.statusName(status));
                return;
            }
            mRoutePref = 0;
            if ((settings.avoidMask & 1) != 0) {
                mRoutePref |= 8;
            }
            if ((settings.avoidMask & 4) != 0) {
                mRoutePref |= 2;
            }
            if ((settings.avoidMask & 8) != 0) {
                mRoutePref |= 4;
            }
            if (settings.routeType == 1)
                mRoutePref |= 1;
        });
        response.awaitResult(2000L);
        preference[0] = mRoutePref;
        return 0;
    }

    @Override
    public int GetSavedDestinations(short maxLimit, short limitType, short offset, short[] listRef, short[] outSize, short[] outTotal, ArrayList<String> addressList) {
        Log.d(TAG, String.format(Locale.US, "GetSavedDestinations max: %d flags: %d offset : %d",
                maxLimit, limitType, offset));
        outTotal[0] = 0;
        outSize[0] = 0;
        if (should_load_new_list(mSavedItemsList, offset)) {
            listRef[0] = -1;
            mSavedItemsList = null; // a failed query leaves no list
            ApiResponse ap = mApi.getPlaces(limitType, (status, list) -> {
                if (status != 0) {
                    Log.e(TAG, "getPlaces FAILED: " + status);
                    return;
                }
                mSavedItemsList = new ListRef(list);
            });
            ap.awaitResult(2000L);
            if (mSavedItemsList == null || !mSavedItemsList.valid()) {
                Log.e(TAG, "get_places error");
                return -1;
            }
        }
        process_list_result(mSavedItemsList, maxLimit, offset, listRef, outSize, outTotal, addressList);
        return 0;
    }

    @Override
    public int MapZoom(byte mapZoom) {
        return mDrawing.zoom(mapZoom);
    }

    @Override
    public int RequestPCMAudio(byte audioType) {
        mAudio.setAudioType(audioType);
        return 0;
    }

    @Override
    public int SearchDestination(ParamBlock destination, short[] listRef, short[] outSize, ArrayList<String> addressList) {
        Log.d(TAG, "SearchDestination");
        listRef[0] = -1;
        outSize[0] = 0;
        mSearchItemsList = null; // a failed search leaves no list
        ApiResponse ap = mApi.search(destination.getStreet() + ", " + destination.getCity(), destination.getPostalCode(), 30, false, (status, list) -> {
            if (status != 0) {
                Log.e(TAG, "search FAILED: " + status);
                return;
            }
            mSearchItemsList = new ListRef(list);
        });
        ap.awaitResult(2000L);

        if (mSearchItemsList == null || !mSearchItemsList.valid()) {
            Log.e(TAG, "search error");
            return -1;
        }
        // The remaining count is always 0 here because the limit covers the whole list. It is not
        // passed back to the caller.
        short[] outTotal = {0}; // remaining
        process_list_result(mSearchItemsList, Short.MAX_VALUE, (short) 0, listRef, outSize, outTotal, addressList);
        return 0;
    }

    @Override
    public int SetDataConfiguration(int dataConfiguration, int textRule, int maxStringLength) {
        // dataConfiguration 0 and any nonzero textRule are passed as true.
        mDeviceInfo.setDataConfiguration(dataConfiguration == 0, textRule != 0, maxStringLength);
        return 0;
    }

    @Override
    public int SetDestination(short listRef, short index) {
        Log.d(TAG, "SetDestination index: " + index + " listRef: " + listRef);
        return do_set_destination(listRef, index, false);
    }

    @Override
    public int SetRoutePreference(int preference) {
        Log.d(TAG, "SetRoutePreference");
        int avoid;

        if ((preference & 0x10) != 0)
            avoid = 1;
        else
            avoid = 0;

        if ((preference & 8) != 0)
            avoid |= 1;
        if ((preference & 2) != 0)
            avoid |= 4;
        if ((preference & 4) != 0)
            avoid |= 8;

        // Route type 1 is always sent. The call is not awaited, and mRoutePref takes the requested
        // value right away whatever the outcome.
        mApi.setRouteSettings(1, avoid, (status) -> {
            Log.e(TAG, "setRouteSettings: " + QuavaRel.statusName(status));
        });
        mRoutePref = preference;
        return 0;
    }

    @Override
    public int SetSavedDestination(short listRef, short index) {
        Log.d(TAG, "SetSavedDestination index: " + index + " listRef: " + listRef);
        return do_set_destination(listRef, index, false);
    }

    @Override
    public int SetSavedViaPoint(short listRef, short index) {
        Log.d(TAG, "SetSavedViaPoint index: " + index + " listRef: " + listRef);
        return do_set_destination(listRef, index, true);
    }

    @Override
    public int ShowRoutePreview(byte show) {
        Log.e(TAG, "ShowRoutePreview is not implemented");
        return 0;
    }

    @Override
    public int StartGuidance(short updateInterval, short updateFlags) {
        Log.d(TAG, "StartGuidance interval: " + updateInterval + " flags: " + updateFlags);
        if (mNavigationActive) {
            Log.d(TAG, "StartGuidance SUCCESS: navigation is already active");
            mNotifications.startGuidanceUpdate(updateInterval, updateFlags);
            return 0;
        }

        // Waits up to two seconds for the start. Guidance updates are started even when the start
        // failed or timed out.
        mApi.startNavigation((status) -> {
            if (status == 0) {
                mNavigationActive = true;
                Log.d(TAG, "StartGuidance SUCCESS");
            } else {
                Log.e(TAG, "StartGuidance FAIL:" + QuavaRel.statusName(status));
            }
        }).awaitResult(2000L);
        mNotifications.startGuidanceUpdate(updateInterval, updateFlags);
        return 0;
    }

    @Override
    public int StartMapUpdate(short formatFlag, short contentFlag, short fps, short frameWidth, short frameHeight) {
        return mDrawing.startMapUpdate(formatFlag, contentFlag, fps, frameWidth, frameHeight);
    }

    @Override
    public int StopGuidance() {
        Log.d(TAG, "StopGuidance");
        mLastDestination = null;
        mNotifications.stopGuidanceUpdate();
        if (mNavigationActive) {
            mApi.endNavigation((status) -> {
                if (status == 0) {
                    Log.d(TAG, "StopGuidance SUCCESS");
                    mNavigationActive = false;
                } else {
                    Log.d(TAG, "StopGuidance FAIL:" + QuavaRel.statusName(status));
                }
            }).awaitResult(2000L);
            // The flag ends up false even if ending failed or the wait timed out.
            mNavigationActive = false; // make sure it is set to false
        }
        return 0;
    }

    @Override
    public int StopGuidanceUpdate() {
        return mNotifications.stopGuidanceUpdate();
    }

    @Override
    public int StopMapUpdate() {
        return mDrawing.stopMapUpdate();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // Methods from Abstract or Interface Classes
    ////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public int authenticateClient(String rawVid, int[] result) {
        // AUTH_IN_PROGRESS is returned while authentication is still pending. The final result
        // arrives later through sendAuthResult.
        result[0] = AUTH_IN_PROGRESS;
        // A VID needs at least 17 characters. Only the first 17 are registered, and any extra
        // characters are ignored.
        if (rawVid == null || rawVid.length() < 17) {
            Log.e(TAG, "authenticateClient: Invalid VID=" + rawVid);
            sendAuthResult(AUTH_FAILURE);
            result[0] = AUTH_FAILURE;
            return 0;
        }
        String vid = rawVid.substring(0, 17);
        Log.d(TAG, "authenticateClient: VID=" + vid);

        // The callback reports success or failure asynchronously through sendAuthResult.
        mApi.registerActivationCode(vid, (status) -> {
            if (status != 0) {
                Log.d(TAG, "Authentication failed");
                sendAuthResult(AUTH_FAILURE);
                return;
            }

            Log.d(TAG, "Authentication succeeded");
            sendAuthResult(AUTH_SUCCESS);
        });
        return 0;
    }

    @Override
    public void destroy() {
        Log.d(TAG, "destroy - deregistering service");
        if (mDrawing.started())
            mDrawing.stopMapUpdate();
        mNotifications.stop();
    }

    @Override
    public void deviceConnected(ShortPair shortPair, HeadUnitMeta headUnitMeta) {
        CarLinks.getInstance().setActiveLink(mCarLinkInterface);
        // get initial device info
        if (mDeviceInfo.connectNextVersion() >= HarmanDeviceInfo.CONNECT_NEXT_4_25_VER) {
            Log.d(TAG, "ConnectNextVersion >= 4.25 checking device info");
            String info = mHarmanConnection.getRemoteInfo();
            mDeviceInfo.parseDeviceInfoString(info);
        } else {
            Log.w(TAG, "ConnectNextVersion < 4.25 (8): " + mDeviceInfo.connectNextVersion());
        }

        mNotifications.start();
        // check if navigation is active
        mApi.getFinalDestination((status, place) -> {
            if (status != 0) {
                return;
            }
            mNavigationActive = true;
            mLastDestination = place;
        });
        if (mDeviceInfo.connectNextVersion() >= HarmanDeviceInfo.CONNECT_NEXT_4_25_VER) {
            // The calling thread has no looper of its own and ends after this call, so the
            // watchdog runs on the main thread's looper.
            final Handler connectionWatchdog = new Handler(Looper.getMainLooper());
            // The runnable reposts itself every WATCHDOG_DELAY ms while checkConnected holds. The
            // first failed check ends the loop.
            connectionWatchdog.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isLinkConnected(BufferLink.this))
                        connectionWatchdog.postDelayed(this, WATCHDOG_DELAY);
                }
            }, WATCHDOG_DELAY);
        }
    }

    /**
     * Static entry point for the watchdog runnable to reach the private connection check.
     */
    static boolean isLinkConnected(BufferLink buffer) {
        return buffer.checkConnected();
    }

    @Override
    public void deviceDisconnected(ShortPair shortPair) {
        Log.d(TAG, "disconnected");
        CarLinks.getInstance().setActiveLink(null);
        mDeviceInfo.reset();
        StopMapUpdate();
        mNotifications.stop();
    }

    @Override
    public HarmanDeviceInfo deviceInfo() {
        return mDeviceInfo;
    }

    @Override
    public void deviceInfoChanged(Boolean available, String serviceClass, String deviceInfoString) {
        Log.d(TAG, "notifyDeviceAvlblity: " + available + " s: " + serviceClass + " s2: " + deviceInfoString);
        if (available) {
            if (deviceInfoString != null)
                mDeviceInfo.parseDeviceInfoString(deviceInfoString);
        }
    }

    @Override
    public IPluginAudio audio() {
        return mAudio;
    }

    @Override
    public NavigationListener notifications() {
        return mNotifications;
    }

    @Override
    public void setNavigationStatus(boolean active) {
        if (mNavigationActive && !active) {
            Log.d(TAG, "Was active, finished");
        }
        mNavigationActive = active;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////
    // HelperMethods
    ////////////////////////////////////////////////////////////////////////////////////////////

    private boolean should_load_new_list(ListRef listRef, short offset) {
        // Offset 0 always reloads. A nonzero offset reuses the held list, if there is one.
        return offset == 0 /* initial load*/ || listRef == null;
    }

    /**
     * Blocks up to two seconds for the route change and returns true only for status 0. Only final
     * destinations update mLastDestination.
     */
    private boolean try_add_destination(Place place, boolean isViaPoint) {
        Log.d(TAG, "try add destination: isViaPoint = " + isViaPoint);
        ApiResponse ap;
        if (isViaPoint) {
            ap = add_via_point_req(place);
        } else {
            ap = add_destination_req(place);
        }
        ap.awaitResult(2000);
        if (ap.getStatus() == 0) {
            Log.d(TAG, "add_destination successful");
            if (!isViaPoint) {
                mLastDestination = place;
            }
            return true;
        }
        return false;
    }

    /**
     * Writes formatted addresses from offset up to maxLimit entries, and returns the list id and
     * the count left after the page. Example: size 25, maxLimit 10, offset 10 gives toOffset 20,
     * 10 addresses and 5 remaining.
     */
    private void process_list_result(ListRef listRef, short maxLimit, short offset, short[] listId, short[] outSize, short[] outOffset, ArrayList<String> addressList) {

        addressList.clear();
        int toOffset = Math.min(listRef.size(), maxLimit + offset);
        for (int i = offset; i < toOffset; i++) {
            addressList.add(mDeviceInfo.formatAddress(listRef.get(i)));
        }

        listId[0] = listRef.list_id();
        outSize[0] = (short) addressList.size();
        outOffset[0] = (short) (listRef.size() - toOffset); // remaining
        Log.d(TAG, String.format(Locale.US, "List returned - ref: %d,  %d places, %d remaining",
                listId[0],
                outSize[0],
                outOffset[0]));
    }

    private void sendAuthResult(int result) {
        // The auth result is posted to the handler returned by HarmanSendHandler.notif() instead
        // of being delivered on the API callback's thread.
        HarmanSendHandler.notif().post(() -> mTalteVioLstnr.updateAuthResult(result));
    }


    /**
     * Pairs a result list with a short id that the head unit uses to refer back to it. A null list
     * is invalid and reports size 0.
     */
    private static class ListRef {
        private final List<Place> mList;
        private final short mListId;

        /**
         * Shared counter for all ListRef instances. Ids start at 1.
         */
        private static short sListId;

        ListRef(List<Place> list) {
            mList = list;
            // The counter stops at Short.MAX_VALUE. After 32767 lists, each new list gets id 0.
            mListId = (sListId < Short.MAX_VALUE) ? ++sListId : 0;
        }

        public Place get(int i) {
            return mList.get(i);
        }

        short list_id() {
            return mListId;
        }

        public int size() {
            return valid() ? mList.size() : 0;
        }

        boolean valid() {
            return mList != null;
        }
    }

    /**
     * Error codes returned to the head unit by the destination and maneuver requests.
     */
    private static final int INVALID_ARRAY_INDEX = 1400;
    private static final int INVALID_LIST_REFERENCE = 1401;
    private static final int DESTINATION_NOT_SET = 1402;
    /**
     * Starting value of mRoutePref. The route preference getter and setter overwrite it.
     */
    private static final int DEF_ROUTE_PREF = 5;
}
