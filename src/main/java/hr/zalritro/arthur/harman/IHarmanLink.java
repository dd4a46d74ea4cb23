package hr.zalritro.arthur.harman;

import android.util.Log;

import app.navigation.ExtendedNavigationApi;
import app.navigation.NavigationApi;

import app.taltevio.DataBuffer;
import app.taltevio.ShortPair;

import navtypes.Maneuver;
import navtypes.ParamBlock;
import navtypes.PoiCategory;

import quavarel.NavigationListener;

import app.model.HeadUnitMeta;

import hr.zalritro.arthur.common.plugins.IPluginAudio;

import java.util.ArrayList;

/**
 * One link to a head unit: both navigation APIs plus connection lifecycle, device info and audio
 * access.
 */
public interface IHarmanLink extends NavigationApi, ExtendedNavigationApi {
    String TAG = "IHarmanLink";

    /**
     * Audio transport selectors.
     */
    int AUDIO_AOAP                        = 0x00;
    int AUDIO_RAW_PCM                     = 0x01;

    /**
     * Status codes 0..4.
     */
    int AUTH_SUCCESS                      = 0x0000;
    int AUTH_FAILURE                      = 0x0001;
    int AUTH_IN_PROGRESS                  = 0x0002;
    int INVALID_PARAM                     = 0x0003;
    int INVALID_STATE                     = 0x0004;

    HarmanDeviceInfo deviceInfo();
    IPluginAudio audio();
    NavigationListener notifications();
    void destroy();

    void deviceConnected(ShortPair audio_profile, HeadUnitMeta device_meta);
    void deviceDisconnected(ShortPair audio_profile);
    void setNavigationStatus(boolean value);
    void deviceInfoChanged(Boolean aoap_supported, String device_name, String uuid);

    /** Placeholder instance that logs an error whenever it is used. */
    IHarmanLink DUMMY = new IHarmanLink()
    {
        private void error() {
            Log.e(TAG, "method called on dummy instance");
        }

        @Override
        public HarmanDeviceInfo deviceInfo() {error(); return null;}

        @Override
        public IPluginAudio audio() {error(); return null;}

        @Override
        public NavigationListener notifications() {error(); return null;}

        @Override
        public void destroy() {error();}

        @Override
        public void deviceConnected(ShortPair audio_profile, HeadUnitMeta device_meta) {error();}

        @Override
        public void deviceDisconnected(ShortPair audio_profile) {error();}

        @Override
        public void setNavigationStatus(boolean value) {error();}

        @Override
        public void deviceInfoChanged(Boolean aoap_supported, String device_name, String uuid) {error();}

        // Replaces buffer.data with an empty array so the caller reads zero bytes rather than
        // stale data. response_data is left as passed. It returns 0, not -1.
        @Override
        public int handleGenericCommand(short command, byte[] data, short[] response_data, DataBuffer buffer) {
            error();
            if (buffer != null) {
                buffer.data = new byte[0];
            }
            return 0;
        }

        @Override
        public int SetDataConfiguration(int i, int i1, int certType) {error(); return -1;}

        @Override
        public int RequestPCMAudio(byte enable) {error(); return -1;}

        @Override
        public int GetRoutePreference(int[] pref) {error(); return -1;}

        @Override
        public int StartGuidance(short timeToFirstMan, short delayBetweenMan) {error(); return -1;}

        @Override
        public int StopGuidance() {error(); return -1;}

        @Override
        public int ShowRoutePreview(byte start) {error(); return -1;}

        @Override
        public int StopGuidanceUpdate() {error(); return -1;}

        @Override
        public int GetManeuverList(int[] nav_id, ArrayList<Maneuver> hd_maneuver_list) {error(); return -1;}

        @Override
        public int GetManeuverListElements(int posZeroBase, int numMan, int[] nav_id, int[] maneuverIds, ArrayList<Maneuver> hd_maneuver_list) {error(); return -1;}

        @Override
        public int SearchDestination(ParamBlock paramBlock, short[] pairs, short[] names_length, ArrayList<String> names) {error(); return -1;}

        @Override
        public int GetPOIList(PoiCategory poiCategory, int helpFlag, short lastPair0, short lastPair1, short maxNumPois, short[] pairs, short[] length, short[] cities, ArrayList<String> names) {error(); return -1;}

        @Override
        public int SetDestination(short poiIndex, short destinationId) {error(); return -1;}

        @Override
        public int SetSavedDestination(short poiIndex, short destinationId) {error(); return -1;}

        @Override
        public int GetSavedDestinations(short startIndex, short maxDest, short maxNameLen, short[] pairs, short[] lengths, short[] cities, ArrayList<String> names) {error(); return -1;}

        @Override
        public int SetRoutePreference(int routePreference) {error(); return -1;}

        @Override
        public int MapZoom(byte enable) {error(); return -1;}

        @Override
        public int StartMapUpdate(short latCorner1, short longCorner1, short latCorner2, short longCorner2, short latCorner3) {error(); return -1;}

        @Override
        public int StopMapUpdate() {error(); return -1;}

        @Override
        public int EnableTBTVoicePrompt(int enable) {error(); return -1;}

        @Override
        public int authenticateClient(String authenticationToken, int [] verifierLength) {error(); return -1;}

        // The only method here that returns without calling error().
        @Override
        public int SetSavedViaPoint(short poiIndex, short destinationId) {return -1;}
    };
}
