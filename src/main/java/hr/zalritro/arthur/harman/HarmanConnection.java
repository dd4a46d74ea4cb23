/*
 * Connects the TalteVio head-unit service to the app's navigation code. The constructor registers
 * this object, wrapped in a NaviServiceListenerImpl, as service 1; connection callbacks then pick
 * and drive one IHarmanLink held in mImpl, and every navigation API call is passed on to whichever
 * link is current. mImpl starts as the DUMMY link: connected() installs a BufferLink, and
 * notifySecondaryScreenAvailability() installs a MirroringLink, replacing any other kind.
 * mConnected records a connect that has not yet been matched by a disconnect, and destroy() puts
 * the DUMMY link back and unregisters the service.
 */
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

public class HarmanConnection implements ConnectionListener, ExtendedNavigationApi {
    private static final String TAG = "HarmanConnection";
    /**
     * Until a connection callback arrives, device and API calls go to the DUMMY link; destroy()
     * restores it so that later callbacks never reach a destroyed link.
     */
    private IHarmanLink mImpl = IHarmanLink.DUMMY;
    private static final String SERVICE_NAME = "NaviService";
    private final NaviServiceListenerImpl mNaviSvcLstnr;
    private final TalteVioService mTalteVio;
    private final HarmanCarlink mCarLinkInterface;
    /**
     * Fixed value returned by GetConnectionInfo() whatever the connection state; it is not updated
     * from the serverInfo passed to connected().
     */
    private final ShortPair mServerInfo = new ShortPair((short) 1, (short) 1);
    private boolean mConnected;


    HarmanConnection(HarmanCarlink carLinkInterface, Context ctx) {
        Log.d(TAG, "create - registering service");
        mCarLinkInterface = carLinkInterface;

        // Created before registerService, so the registration and every link built later through
        // harmanService() share this one listener instance.
        mNaviSvcLstnr = new NaviServiceListenerImpl(this);
        mTalteVio = TalteVioService.getInstance(ctx);

        // Service id 1 must match the id given to unregisterService in destroy(). A negative
        // result is only logged: the object is still built, and nothing retries the registration.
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
    public void notifyDeviceAvlblity(Boolean available, String serviceClass, String remoteInfo) {
        // Goes to whichever link is current, which is the DUMMY link if no connection callback has
        // arrived yet.
        mImpl.deviceInfoChanged(available, serviceClass, remoteInfo);
    }

    @Override
    public void connected(ShortPair serverInfo) {
        Log.d(TAG, "connected");
        // A plain connect creates a BufferLink only when nothing is installed; an existing
        // MirroringLink is kept and receives this connect.
        if (mImpl == IHarmanLink.DUMMY) {
            Log.i(TAG, "creating OLD (non mirroring) interface");
            mImpl = new BufferLink(this);
        }
        // A second connect without a disconnect in between first closes the current session, so
        // the link sees a disconnect before the new connect.
        if (mConnected) {
            Log.e(TAG, "Already connected - disconnecting");
            mImpl.deviceDisconnected(serverInfo);
        }
        mConnected = true;
        // The plain path passes server info and no head-unit metadata; the mirroring path below
        // does the reverse.
        mImpl.deviceConnected(serverInfo, null);
    }

    @Override
    public void notifySecondaryScreenMotionEvent(MotionEvent event) {
    }

    @Override
    public void notifySecondaryScreenDisconnect() {
        Log.d(TAG, "notifySecondaryScreenDisconnect");
        mConnected = false;
        // This callback carries no server info, so null is passed to the link.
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
        // The disconnect goes to the link installed before the type check below, so a BufferLink
        // left by an earlier connected() is told of the disconnect before it is swapped out.
        if (mConnected) {
            Log.e(TAG, "Already connected - disconnecting");
            mImpl.deviceDisconnected(null);
        }
        mConnected = true;
        // Makes the mirroring callback end with a MirroringLink even when connected() had
        // installed a BufferLink first.
        if(!(mImpl instanceof MirroringLink)){
            Log.e(TAG, "Implementation is not instance of mirroring interface");

            mImpl = new MirroringLink(this);
        }
        mImpl.deviceConnected(null, bridgeInfo);
    }

    void destroy() {
        // The link is destroyed and replaced before unregistering, so callbacks that arrive during
        // or after unregistration reach the DUMMY link.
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
        return SERVICE_NAME;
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
        // Looks up the remote info the service holds under the same name that GetServiceClass()
        // reports.
        return mTalteVio.getRemoteInfo(SERVICE_NAME);
    }

    /***
     * Harman API
     *
     */
    @Override
    public int handleGenericCommand(short dataSize, byte[] data, short[] replySize,
                                    DataBuffer reply) {
        // Each Harman API method below is a pure pass-through: its return code and any filled
        // output arrays or lists come from the current link, so results change when mImpl is
        // replaced.
        return mImpl.handleGenericCommand(dataSize, data, replySize, reply);
    }

    @Override
    public ShortPair GetConnectionInfo() {
        return mServerInfo;
    }

    @Override
    public int EnableTBTVoicePrompt(int enabled) {
        return mImpl.EnableTBTVoicePrompt(enabled);
    }

    @Override
    public int GetManeuverList(int[] total, ArrayList<Maneuver> maneuvers) {
        return mImpl.GetManeuverList(total, maneuvers);
    }

    @Override
    public int GetManeuverListElements(int maxItems, int offset, int[] outSize,
                                       int[] remaining, ArrayList<Maneuver> maneuvers) {
        return mImpl.GetManeuverListElements(maxItems, offset, outSize, remaining, maneuvers);
    }

    @Override
    public int GetPOIList(PoiCategory poiCategory,
                          int keywordSize,
                          short maxLimit,
                          short flags,
                          short offset,
                          short[] listRef,
                          short[] outSize,
                          short[] remaining,
                          ArrayList<String> addressList) {
        return mImpl.GetPOIList(
                poiCategory, keywordSize,
                maxLimit, flags, offset,
                listRef, outSize, remaining, addressList);
    }

    @Override
    public int GetRoutePreference(int[] rp) {
        return mImpl.GetRoutePreference(rp);
    }

    @Override
    public int GetSavedDestinations(short maxLimit,
                                    short kind,
                                    short offset,
                                    short[] listRef,
                                    short[] outSize,
                                    short[] remaining,
                                    ArrayList<String> addressList) {
        return mImpl.GetSavedDestinations(maxLimit, kind, offset, listRef, outSize, remaining, addressList);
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
                                 short[] listRef,
                                 short[] outSize,
                                 ArrayList<String> addressList) {
        return mImpl.SearchDestination(pb, listRef, outSize, addressList);
    }

    @Override
    public int SetDataConfiguration(int dataConfig,
                                    int textRule,
                                    int maxStringLength) {
        return mImpl.SetDataConfiguration(dataConfig, textRule, maxStringLength);
    }

    @Override
    public int SetDestination(short listRef, short index) {
        return mImpl.SetDestination(listRef, index);
    }

    @Override
    public int SetRoutePreference(int rp) {
        return mImpl.SetRoutePreference(rp);
    }

    @Override
    public int SetSavedDestination(short listRef, short index) {
        return mImpl.SetSavedDestination(listRef, index);
    }

    @Override
    public int SetSavedViaPoint(short listRef, short index) {
        return mImpl.SetSavedViaPoint(listRef, index);
    }

    @Override
    public int ShowRoutePreview(byte routeStatus) {
        return mImpl.ShowRoutePreview(routeStatus);
    }

    @Override
    public int StartGuidance(short updateInterval, short updateFlags) {
        return mImpl.StartGuidance(updateInterval, updateFlags);
    }

    @Override
    public int StartMapUpdate(short formatFlag,
                              short contentFlag,
                              short fps,
                              short frameWidth,
                              short frameHeight) {
        return mImpl.StartMapUpdate(formatFlag, contentFlag, fps, frameWidth, frameHeight);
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
        // Returns the audio plugin of the link that is current at call time; a value kept across a
        // connection change can belong to a link that has since been replaced.
        return mImpl.audio();
    }

    @Override
    public int authenticateClient(String vid, int[] authStatus) {
        return mImpl.authenticateClient(vid, authStatus);
    }
}
