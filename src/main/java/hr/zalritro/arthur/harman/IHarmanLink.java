/*
 * Declares the link to a head unit. It joins the two navigation APIs with accessors for device
 * info, audio and notifications, lifecycle callbacks for connect, disconnect and info changes, and
 * status code constants. DUMMY stands in where no real link exists. All but one of its methods log
 * an error under TAG and return a neutral value, so calls on it do nothing except leave a trace in
 * the log.
 */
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

public interface IHarmanLink extends NavigationApi, ExtendedNavigationApi {
    String TAG = "IHarmanLink";

    int AUDIO_AOAP                        = 0x00;
    int AUDIO_RAW_PCM                     = 0x01;

    /**
     * These are status values 0 through 4, with 0 meaning success. DUMMY never returns them: its
     * command methods return -1 instead.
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

    void deviceConnected(ShortPair serverInfo, HeadUnitMeta headUnitMeta);
    void deviceDisconnected(ShortPair serverInfo);
    void setNavigationStatus(boolean value);
    /**
     * available is a boxed Boolean, so unlike the primitive flag of setNavigationStatus it can
     * arrive as null.
     */
    void deviceInfoChanged(Boolean available, String serviceClass, String remoteInfo);

    /** Placeholder instance that logs an error whenever it is used. */
    IHarmanLink DUMMY = new IHarmanLink()
    {
        // Every override except SetSavedViaPoint calls this, so each call on the dummy leaves one
        // log line under TAG.
        private void error() {
            Log.e(TAG, "method called on dummy instance");
        }

        // The three getters return null, so a caller that dereferences the result without a check
        // will throw.
        @Override
        public HarmanDeviceInfo deviceInfo() {error(); return null;}

        @Override
        public IPluginAudio audio() {error(); return null;}

        @Override
        public NavigationListener notifications() {error(); return null;}

        @Override
        public void destroy() {error();}

        @Override
        public void deviceConnected(ShortPair serverInfo, HeadUnitMeta headUnitMeta) {error();}

        @Override
        public void deviceDisconnected(ShortPair serverInfo) {error();}

        @Override
        public void setNavigationStatus(boolean value) {error();}

        @Override
        public void deviceInfoChanged(Boolean available, String serviceClass, String remoteInfo) {error();}

        // Replaces reply.data with an empty array so the caller reads zero bytes rather than
        // stale data. replySize is left as passed. It returns 0, not -1.
        @Override
        public int handleGenericCommand(short dataSize, byte[] data, short[] replySize, DataBuffer reply) {
            error();
            // The null check lets callers pass no reply buffer without this throwing.
            if (reply != null) {
                reply.data = new byte[0];
            }
            return 0;
        }

        // Each int command method from here on returns -1 and writes nothing to its array or list
        // out-parameters, so callers keep whatever those held before the call.
        @Override
        public int SetDataConfiguration(int dataConfiguration, int textRule, int maxStringLength) {error(); return -1;}

        @Override
        public int RequestPCMAudio(byte enable) {error(); return -1;}

        @Override
        public int GetRoutePreference(int[] pref) {error(); return -1;}

        @Override
        public int StartGuidance(short updateInterval, short updateFlags) {error(); return -1;}

        @Override
        public int StopGuidance() {error(); return -1;}

        @Override
        public int ShowRoutePreview(byte start) {error(); return -1;}

        @Override
        public int StopGuidanceUpdate() {error(); return -1;}

        @Override
        public int GetManeuverList(int[] total, ArrayList<Maneuver> maneuvers) {error(); return -1;}

        @Override
        public int GetManeuverListElements(int maxItems, int offset, int[] outSize, int[] remaining, ArrayList<Maneuver> maneuvers) {error(); return -1;}

        @Override
        public int SearchDestination(ParamBlock paramBlock, short[] listRef, short[] outSize, ArrayList<String> addressList) {error(); return -1;}

        @Override
        public int GetPOIList(PoiCategory poiCategory, int keywordSize, short maxLimit, short flags, short offset, short[] listRef, short[] outSize, short[] remaining, ArrayList<String> addressList) {error(); return -1;}

        @Override
        public int SetDestination(short listRef, short index) {error(); return -1;}

        @Override
        public int SetSavedDestination(short listRef, short index) {error(); return -1;}

        @Override
        public int GetSavedDestinations(short maxLimit, short kind, short offset, short[] listRef, short[] outSize, short[] remaining, ArrayList<String> addressList) {error(); return -1;}

        @Override
        public int SetRoutePreference(int routePreference) {error(); return -1;}

        @Override
        public int MapZoom(byte enable) {error(); return -1;}

        @Override
        public int StartMapUpdate(short formatFlag, short contentFlag, short fps, short frameWidth, short frameHeight) {error(); return -1;}

        @Override
        public int StopMapUpdate() {error(); return -1;}

        @Override
        public int EnableTBTVoicePrompt(int enable) {error(); return -1;}

        @Override
        public int authenticateClient(String vid, int[] authStatus) {error(); return -1;}

        // This returns -1 like the others but skips error(), so calls to it leave no log line.
        @Override
        public int SetSavedViaPoint(short listRef, short index) {return -1;}
    };
}
