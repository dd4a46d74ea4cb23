/*
 * Base for Harman link classes. The constructor builds a QuavaRel API client bound to the shared
 * response router, takes the plugin and service listener from the HarmanConnection passed in, and
 * cancels request 0. Each navigation request, the authentication call and the data configuration
 * call return -1 by default, handleGenericCommand returns 0 and the remaining callbacks do
 * nothing, so a subclass answers only the requests it overrides.
 */
package hr.zalritro.arthur.harman;

import android.util.Log;

import navtypes.Maneuver;
import navtypes.ParamBlock;
import navtypes.PoiCategory;

import app.taltevio.DataBuffer;

import app.navigation.NaviServiceListenerImpl;

import quavarel.QuavaRel;

import hr.zalritro.arthur.common.ApiResponseRouter;
import hr.zalritro.arthur.common.App;

import java.util.ArrayList;

public abstract class HarmanLinkCommon implements IHarmanLink {
    private static final String TAG = "HarmanLinkCommon";
    protected final QuavaRel mApi;
    protected final HarmanCarlink mCarLinkInterface;
    protected final HarmanConnection mHarmanConnection;
    protected final NaviServiceListenerImpl mTalteVioLstnr;

    public HarmanLinkCommon(HarmanConnection connection) {
        // API
        mApi = new QuavaRel(App.getAppName(), ApiResponseRouter.responseListener);

        // Harman connection and service
        Log.d(TAG, "create - registering service");
        // Plugin and listener come from the connection, so every link created by the same
        // connection shares them.
        mCarLinkInterface = connection.plugin();
        mHarmanConnection = connection;

        //reset
        mApi.cancelRequest(0);

        // Service listener
        mTalteVioLstnr = connection.harmanService();
    }

    /**
     * Harman API EMPTY/DEFAULT IMPLEMENTATION
     */
    @Override
    public int SetDataConfiguration(int dataConfiguration, int textRule, int maxStringLength) {
        // -1 is the common refusal for unsupported requests; output arrays and lists passed to
        // these defaults are left untouched.
        return -1;
    }

    @Override
    public int GetManeuverList(int[] total, ArrayList<Maneuver> maneuvers) {
        return -1;
    }

    @Override
    public int GetManeuverListElements(int maxItems, int offset, int[] outSize, int[] remaining, ArrayList<Maneuver> maneuvers) {
        return -1;
    }

    @Override
    public int RequestPCMAudio(byte request_type) {
        return -1;
    }

    @Override
    public int StartGuidance(short updateInterval, short updateFlags) {
        return -1;
    }

    @Override
    public int StopGuidance() {
        return -1;
    }

    @Override
    public int StopGuidanceUpdate() {
        return -1;
    }

    @Override
    public int EnableTBTVoicePrompt(int enabled) {
        return -1;
    }

    @Override
    public int SetDestination(short listRef, short index) {
        return -1;
    }

    @Override
    public int StartMapUpdate(short formatFlag, short contentFlag, short fps, short frameWidth, short frameHeight) {
        return -1;
    }

    @Override
    public int ShowRoutePreview(byte request_type) {
        return -1;
    }

    @Override
    public int StopMapUpdate() {
        return -1;
    }

    @Override
    public int GetRoutePreference(int[] preference) {
        return -1;
    }

    @Override
    public int SetRoutePreference(int pref) {
        return -1;
    }

    @Override
    public int MapZoom(byte zoom) {
        return -1;
    }

    @Override
    public int GetSavedDestinations(short maxLimit, short kind, short offset, short[] listRef, short[] outSize, short[] remaining, ArrayList<String> addressList) {
        return -1;
    }

    @Override
    public int GetPOIList(PoiCategory poiCategory, int keywordSize, short maxLimit, short flags, short offset, short[] listRef, short[] outSize, short[] remaining, ArrayList<String> addressList) {
        return -1;
    }

    @Override
    public int SearchDestination(ParamBlock paramBlock, short[] listRef, short[] outSize, ArrayList<String> addressList) {
        return -1;
    }

    @Override
    public int SetSavedDestination(short listRef, short index) {
        return -1;
    }

    @Override
    public int SetSavedViaPoint(short listRef, short index) {
        return -1;
    }

    /**
     * Unlike the other defaults, this returns 0 and gives the caller an empty, non-null payload.
     * replySize is left as passed in.
     */
    @Override
    public int handleGenericCommand(short dataSize, byte[] data, short[] replySize, DataBuffer reply) {
        Log.e(TAG, "handleGenericCommand - empty implementation called");

        // A null reply is tolerated, and the method still returns 0.
        if (reply != null) {
            reply.data = new byte[0];
        }
        return 0;
    }

    /**
     * Navigation status changes are ignored unless a subclass overrides this.
     */
    @Override
    public void setNavigationStatus(boolean started) {
        // Empty implementation
    }

    @Override
    public int authenticateClient(String vid, int[] authStatus) {
        // Empty implementation
        return -1;
    }

    @Override
    public HarmanDeviceInfo deviceInfo() {
        // Empty implementation
        return null;
    }

    @Override
    public void deviceInfoChanged(Boolean available, String serviceClass, String remoteInfo) {
        // Empty implementation
    }
}
