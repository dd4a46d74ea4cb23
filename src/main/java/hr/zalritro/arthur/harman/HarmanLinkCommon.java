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

/**
 * Default link: every Harman API method returns -1 unless a subclass overrides it.
 */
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
        // Links are created from the connection's callbacks, after its constructor has set these
        // final fields.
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
    public int SetDataConfiguration(int data_configuration, int map_section, int output_post_processing) {
        return -1;
    }

    @Override
    public int GetManeuverList(int[] max_num, ArrayList<Maneuver> data) {
        return -1;
    }

    @Override
    public int GetManeuverListElements(int start_index, int max_num, int[] max_num_out, int[] password, ArrayList<Maneuver> data) {
        return -1;
    }

    @Override
    public int RequestPCMAudio(byte request_type) {
        return -1;
    }

    @Override
    public int StartGuidance(short start_x, short start_y) {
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
    public int SetDestination(short x, short y) {
        return -1;
    }

    @Override
    public int StartMapUpdate(short upd_x_resol, short upd_y_resol, short x_coord, short y_coord, short zoom_level) {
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
    public int GetRoutePreference(int[] status) {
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
    public int GetSavedDestinations(short first_page, short x_resol, short y_resol, short[] em_dest_count, short[] dest_count, short[] recent_dest_count, ArrayList<String> data) {
        return -1;
    }

    @Override
    public int GetPOIList(PoiCategory request, int max_num, short first_page, short x_resol, short y_resol, short[] max_x, short[] max_y, short[] poi_count, ArrayList<String> data) {
        return -1;
    }

    @Override
    public int SearchDestination(ParamBlock srch_cond, short[] x_resol, short[] max_y, ArrayList<String> data) {
        return -1;
    }

    @Override
    public int SetSavedDestination(short index1, short index2) {
        return -1;
    }

    @Override
    public int SetSavedViaPoint(short index1, short index2) {
        return -1;
    }

    /**
     * Unlike the other defaults, this returns 0 and gives the caller an empty, non-null payload.
     * out_size is left as passed in.
     */
    @Override
    public int handleGenericCommand(short id, byte[] data, short[] out_size, DataBuffer data_arr) {
        Log.e(TAG, "handleGenericCommand - empty implementation called");

        if (data_arr != null) {
            data_arr.data = new byte[0];
        }
        return 0;
    }

    @Override
    public void setNavigationStatus(boolean started) {
        // Empty implementation
    }

    @Override
    public int authenticateClient(String clientPackageName, int[] outHeaderOut) {
        // Empty implementation
        return -1;
    }

    /**
     * Subclasses without device info return null, so callers must check for it.
     */
    @Override
    public HarmanDeviceInfo deviceInfo() {
        // Empty implementation
        return null;
    }

    @Override
    public void deviceInfoChanged(Boolean aBoolean, String address, String datConfig) {
        // Empty implementation
    }
}
