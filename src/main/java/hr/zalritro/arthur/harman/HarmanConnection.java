package hr.zalritro.arthur.harman;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;

import app.taltevio.TalteVioService;
import app.taltevio.ConnectionListener;
import app.taltevio.DataBuffer;
import app.taltevio.ErrorType;
import app.taltevio.ShortPair;
import app.navigation.ExtendedNavigationApi;
import app.navigation.NaviServiceListenerImpl;

import navtypes.Maneuver;
import navtypes.ParamBlock;
import navtypes.PoiCategory;

import app.model.HeadUnitMeta;

import hr.zalritro.arthur.common.plugins.IPluginAudio;
import hr.zalritro.arthur.harman.buffer.BufferLink;
import hr.zalritro.arthur.harman.mirror.MirroringLink;

import java.util.ArrayList;

/**
 * Forwards every navigation call to mImpl. mImpl starts as DUMMY and is replaced on the first
 * connect callback: connected() installs BufferLink, notifySecondaryScreenAvailability() installs
 * MirroringLink.
 */
public class HarmanConnection implements ConnectionListener, ExtendedNavigationApi {
    private static final String TAG = "HarmanConnection";
    private IHarmanLink mImpl = IHarmanLink.DUMMY;
    private static final String SERVICE_NAME = "NaviService";
    private final NaviServiceListenerImpl mNaviSvcLstnr;
    private final TalteVioService mTalteVio;
    private final HarmanCarlink mCarLinkInterface;
    /**
     * Fixed pair that GetConnectionInfo always returns; the pair passed to connected() is never
     * stored here.
     */
    private final ShortPair mServerInfo = new ShortPair((short) 1, (short) 1);
    private boolean mConnected;


    HarmanConnection(HarmanCarlink carLinkInterface, Context ctx) {
        Log.d(TAG, "create - registering service");
        mCarLinkInterface = carLinkInterface;

        mNaviSvcLstnr = new NaviServiceListenerImpl(this);
        mTalteVio = TalteVioService.getInstance(ctx);

        // Registers under id 1, which destroy() must unregister with the same id. A negative
        // result is only logged, so the object is still built and its API calls fall through to
        // DUMMY.
        int err = mTalteVio.registerService(this, mNaviSvcLstnr, 1);
        if (err < 0) {
            Log.w(TAG, "registration failed with error: " + err);
        } else {
            Log.w(TAG, "registration SUCCESS");
        }
    }

    /***
     * Navigation Listener API
     */

    @Override
    public void notifyError(ErrorType errorType) {
        Log.e(TAG, "notifyError error: " + errorType.name());
    }

    @Override
    public void notifySrvcAvlblity(Boolean aBoolean) {
        Log.d(TAG, "notifySrvcAvlblity: " + aBoolean);
    }

    @Override
    public void notifyDeviceAvlblity(Boolean aBoolean, String address, String datConfig) {
        mImpl.deviceInfoChanged(aBoolean, address, datConfig);
    }

    @Override
    public void connected(ShortPair serverInfo) {
        Log.d(TAG, "connected");
        // The implementation is chosen only while mImpl is DUMMY, so once a MirroringLink exists,
        // connected() keeps using it.
        if (mImpl == IHarmanLink.DUMMY) {
            Log.i(TAG, "creating OLD (non mirroring) interface");
            mImpl = new BufferLink(this);
        }
        // A repeated connect is first turned into a disconnect on the current link, so the link
        // always sees disconnect before the next connect.
        if (mConnected) {
            Log.e(TAG, "Already connected - disconnecting");
            mImpl.deviceDisconnected(serverInfo);
        }
        mConnected = true;
        mImpl.deviceConnected(serverInfo, null);
    }

    @Override
    public void notifySecondaryScreenMotionEvent(MotionEvent event) {
    }

    @Override
    public void notifySecondaryScreenDisconnect() {
        Log.d(TAG, "notifySecondaryScreenDisconnect");
        // No server pair exists on this path, so link implementations must accept a null
        // serverInfo.
        mConnected = false;
        mImpl.deviceDisconnected(null);
    }

    @Override
    public void disconnected(ShortPair serverInfo) {
        Log.d(TAG, "disconnected");
        mConnected = false;
        mImpl.deviceDisconnected(serverInfo);
    }

    @Override
    public void notifySecondaryScreenAvailability(HeadUnitMeta bridgeInfo) {
        Log.d(TAG, "notifySecondaryScreenAvailability");
        if(mImpl == IHarmanLink.DUMMY){
            Log.i(TAG, "creating NEW mirroring interface");
            mImpl = new MirroringLink(this);
        }
        if (mConnected) {
            Log.e(TAG, "Already connected - disconnecting");
            mImpl.deviceDisconnected(null);
        }
        mConnected = true;
        // Mirroring needs a MirroringLink. A BufferLink left by connected() is replaced after the
        // disconnect above was delivered to it.
        if(!(mImpl instanceof MirroringLink)){
            Log.e(TAG, "Implementation is not instance of mirroring interface");

            mImpl = new MirroringLink(this);
        }
        // The reverse of connected(): server pair is null and head-unit meta is set.
        mImpl.deviceConnected(null, bridgeInfo);
    }

    /**
     * The link is torn down and reset to DUMMY before unregistering, so a callback arriving
     * afterwards reaches DUMMY and a new connect builds a fresh link. Unregister failures are
     * logged and swallowed.
     */
    void destroy() {
        mImpl.destroy();
        mImpl = IHarmanLink.DUMMY;
        try {
            mTalteVio.unregisterService(this, 1);
        } catch (Exception ex) {
            Log.e(TAG, "Error in mTalteVio.UnregisterService!");
        }
    }

    @Override
    public String GetServiceClass() {
        // Must stay equal to SERVICE_NAME, which getRemoteInfo queries.
        return "NaviService";
    }

    public HarmanCarlink plugin() {
        return mCarLinkInterface;
    }

    NaviServiceListenerImpl harmanService() {
        return mNaviSvcLstnr;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public String getRemoteInfo() {
        return mTalteVio.getRemoteInfo(SERVICE_NAME);
    }

    /***
     * Harman API
     *
     */
    @Override
    public int handleGenericCommand(short cmdId, byte[] parameters, short[] resultSize,
                                    DataBuffer data) {
        // Everything below delegates to the current mImpl, so before any connect callback these
        // calls reach DUMMY.
        return mImpl.handleGenericCommand(cmdId, parameters, resultSize, data);
    }

    @Override
    public ShortPair GetConnectionInfo() {
        // Not delegated: answered the same whether or not a link exists.
        return mServerInfo;
    }

    @Override
    public int EnableTBTVoicePrompt(int enabled) {
        return mImpl.EnableTBTVoicePrompt(enabled);
    }

    @Override
    public int GetManeuverList(int[] maneuver, ArrayList<Maneuver> data) {
        return mImpl.GetManeuverList(maneuver, data);
    }

    @Override
    public int GetManeuverListElements(int startIndex, int count, int[] maneuver,
                                       int[] password, ArrayList<Maneuver> data) {
        return mImpl.GetManeuverListElements(startIndex, count, maneuver, password, data);
    }

    @Override
    public int GetPOIList(PoiCategory delta,
                          int maxItems,
                          short startPage,
                          short xRes,
                          short yRes,
                          short[] maxX,
                          short[] maxY,
                          short[] objId,
                          ArrayList<String> data) {
        return mImpl.GetPOIList(
                delta, maxItems,
                startPage, xRes, yRes,
                maxX, maxY, objId, data);
    }

    @Override
    public int GetRoutePreference(int[] rp) {
        return mImpl.GetRoutePreference(rp);
    }

    @Override
    public int GetSavedDestinations(short startPage,
                                    short xRes,
                                    short yRes,
                                    short[] maxX,
                                    short[] maxY,
                                    short[] nodeId,
                                    ArrayList<String> data) {
        return mImpl.GetSavedDestinations(startPage, xRes, yRes, maxX, maxY, nodeId, data);
    }

    @Override
    public int MapZoom(byte zoom) {
        return mImpl.MapZoom(zoom);
    }

    @Override
    public int RequestPCMAudio(byte enabled) {
        return mImpl.RequestPCMAudio(enabled);
    }

    @Override
    public int SearchDestination(ParamBlock pb,
                                 short[] maxX,
                                 short[] maxY,
                                 ArrayList<String> data) {
        return mImpl.SearchDestination(pb, maxX, maxY, data);
    }

    @Override
    public int SetDataConfiguration(int dataConfig,
                                    int mapSctn,
                                    int txtPostProc) {
        return mImpl.SetDataConfiguration(dataConfig, mapSctn, txtPostProc);
    }

    @Override
    public int SetDestination(short destId, short posId) {
        return mImpl.SetDestination(destId, posId);
    }

    @Override
    public int SetRoutePreference(int rp) {
        return mImpl.SetRoutePreference(rp);
    }

    @Override
    public int SetSavedDestination(short destId, short posId) {
        return mImpl.SetSavedDestination(destId, posId);
    }

    @Override
    public int SetSavedViaPoint(short destId, short posId) {
        return mImpl.SetSavedViaPoint(destId, posId);
    }

    @Override
    public int ShowRoutePreview(byte routeStatus) {
        return mImpl.ShowRoutePreview(routeStatus);
    }

    @Override
    public int StartGuidance(short destId, short pointId) {
        return mImpl.StartGuidance(destId, pointId);
    }

    @Override
    public int StartMapUpdate(short xRes,
                              short yRes,
                              short xCoord,
                              short yCoord,
                              short zoom) {
        return mImpl.StartMapUpdate(xRes, yRes, xCoord, yCoord, zoom);
    }

    @Override
    public int StopGuidance() {
        return mImpl.StopGuidance();
    }

    @Override
    public int StopGuidanceUpdate() {
        return mImpl.StopGuidanceUpdate();
    }

    @Override
    public int StopMapUpdate() {
        return mImpl.StopMapUpdate();
    }

    /***
     * IPlugin casters
     */

    IPluginAudio audio() {
        return mImpl.audio();
    }

    @Override
    public int authenticateClient(String s, int[] authStatus) {
        return mImpl.authenticateClient(s, authStatus);
    }
}
