/*
 * Keeps a single process-wide binding to a service that answers the org.android.service.htsService
 * action, and relays byte buffers, profile strings and synchronous queries to it through the
 * HtsInterface binder. Construction registers the object with MsgServer and binds at once. The
 * ServiceConnection then records the connected package, registers a callback whose package changes
 * are posted to MsgServer, and tells TalteVioService that the link is up. When the service
 * disconnects or a remote call fails, the client clears its state and rebinds to the package it
 * last used. The connected flag gates the send and query methods.
 */
package com.quavorio.smartlink;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import app.taltevio.TalteVioService;
import app.eventbus.MsgServer;
import app.eventbus.ServiceHandler;
import util.HwTypeListener;

import java.util.List;

/**
 *
 * Client of the HTS service; passes messages on to HTS / TalteVio.
 *
 */
public class HtsClient implements ServiceHandler {

    private static final String TAG = "CRPCClient";
    /**
     * Created lazily by getOrCreateInstance; getInstance returns null until then.
     */
    private static HtsClient instance;
    public boolean serviceBound;
    /**
     * True only between onServiceConnected and a disconnect or failed call; service is assigned
     * before this becomes true.
     */
    public boolean connected;
    /**
     * Package of the bound service. It is used to rebind to the same place and is compared by the
     * broadcast receiver to decide whether to rebind.
     */
    private String connectedPackage;
    private HwTypeListener hwTypeListener;
    private Context appContext;
    private HtsInterface service;
    private ServiceConnection serviceConnection;
    private MsgServer registry = MsgServer.getInstance();
    /**
     * Handed to the remote service on connect. Package changes are posted to MsgServer
     * asynchronously with 0 as the second argument, and status updates are dropped.
     */
    private HtsCallback.HtsCallbackStub callback = new HtsCallback.HtsCallbackStub() {

        @Override
        public void onPackageChanged(String packageName) {
            registry.postAsync(packageName, 0);
        }

        @Override
        public void onStatusUpdate(String packageName, String status) {
        }
    };

    private HtsClient(Context context) {

        Log.v(TAG, "Binding to the HTS ");
        serviceBound = false;
        connected = false;
        registry.setService(this);
        this.appContext = context.getApplicationContext();
        // A null package lets bindHtsService choose the target by how many matching services are
        // installed.
        this.bindHtsService(null);
        Log.v(TAG, "*******************bind HTS service " + serviceBound);
    }

    public static HtsClient getInstance() {
        return HtsClient.instance;
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their context.
     */
    public static HtsClient getOrCreateInstance(final Context context) {
        if (HtsClient.instance == null) {
            HtsClient.instance = new HtsClient(context);
        }
        return HtsClient.instance;
    }

    private ServiceConnection createServiceConnection() {

        // A new connection object is made for each bind and stored, so the next bind can unbind
        // exactly this one.
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder localBinder) {

                Log.d(TAG, "htsService Connected. pkg: "+className.getPackageName());
                connectedPackage = className.getPackageName();
                service = HtsInterface.HtsStub.asInterface(localBinder);
                // A failed callback registration is only logged; connected is still set and
                // TalteVioService is still notified.
                try {
                    service.registerCallback(callback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                connected = true;
                TalteVioService.getInstance(appContext).onHtsConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Log.d(TAG, "htsService Disconnected...");
                service = null;
                connected = false;
                serviceBound = false;
                // Notify apps about the lost connection
                Intent htsClosedIntent = new Intent("com.quavorio.smartlink.HTS_CLOSED");
                htsClosedIntent.putExtra("com.quavorio.smartlink.SOURCEAPP", appContext.getPackageName());
                Log.d(TAG, "sending broadcast..."+htsClosedIntent.getStringExtra("com.quavorio.smartlink.SOURCEAPP"));

                HtsClient.this.appContext.sendBroadcast(htsClosedIntent);
                // The rebind happens before the package is cleared so that the same package is
                // targeted. If the package was null, bindHtsService chooses a target as it does on
                // the first bind.
                bindHtsService(connectedPackage); // rebind to the same package
                connectedPackage = null; // Will be reassigned on next connection
            }
        };
        return serviceConnection;
    }

    /**
     * Shared recovery after a failed remote call: it performs the same reset and rebind as a
     * disconnect, but sends no broadcast.
     */
    private void resetConnection() {
        service = null;
        connected = false;
        serviceBound = false;
        bindHtsService(connectedPackage); // rebind to the same package
        connectedPackage = null; // Will be reassigned on next connection
    }

    @Override
    public void sendMessage(String message) {
        // The message is silently dropped when not connected.
        if (connected)
            try {
                service.applyProfile(message);
            } catch (RemoteException e) {
                e.printStackTrace();
                resetConnection();
            }
    }

    void bindHtsService(final String htsPackage) {
        Intent bindIntent = new Intent();
        // Matching services are queried before any package is set, so the list counts every
        // installed service for the action.
        bindIntent.setAction("org.android.service.htsService");
        // Get the intent into a List of ResolverInfos so that we can check the number of services available
        List<ResolveInfo> serviceList = appContext.getPackageManager().queryIntentServices(bindIntent,0);
        // If a package is given, bind to that package
        if(!TextUtils.isEmpty(htsPackage)){
            bindIntent.setPackage(htsPackage);
            Log.d(TAG, "CRPCClient: Attempting to bind with pkg "+htsPackage);
        } else if(serviceList!=null && serviceList.size()==1) {
            bindIntent.setComponent(new ComponentName(serviceList.get(0).serviceInfo.packageName,serviceList.get(0).serviceInfo.name));
            Log.d(TAG, "CRPCClient: Attempting to bind with "+ serviceList.get(0).serviceInfo.packageName);
        } else {
            bindIntent.setPackage("com.quavorio.smartlink");
            Log.d(TAG, "CRPCClient: Binding with com.quavorio.smartlink");
        }
        // The previous connection is unbound first, so only one binding exists at a time;
        // serviceConnection is then replaced by createServiceConnection.
        if (serviceConnection != null)
            appContext.unbindService(serviceConnection); // the earlier binding goes before a new one is made
        // serviceBound records whether bindService accepted the bind; connected stays false until
        // onServiceConnected runs.
        serviceBound = appContext.bindService(bindIntent, createServiceConnection(), Context.BIND_AUTO_CREATE);

        Log.v(TAG, "***bind HTS service " + serviceBound);
    }

    String getConnectedPackage() {
        return connectedPackage;
    }

    HwTypeListener getHwListener() {
        return this.hwTypeListener;
    }

    /**
     * Sets the HW type listener once.
     *
     * Subsequent sets will be ignored
     *
     */
    public void setHwListener(HwTypeListener hwTypeListener) {
        // The first non-null listener is kept; a null argument leaves the field unset, so a later
        // call can still set it.
        if(this.hwTypeListener==null)
            this.hwTypeListener = hwTypeListener;

    }

    public int sendData(int socketId, byte[] packet, int offset, int packetLength) {
        // Returns 0 without calling the service when not connected, when the length is zero or
        // negative, or when the call fails; otherwise it returns the service's value.
        if (connected && packetLength>0) {
            try {
                return service.sendBuffer(socketId, packet, offset, packetLength);
            } catch (RemoteException e) {
                e.printStackTrace();
                resetConnection();
            }
        }
        return 0;
    }

    /**
     * There are three outcomes: HTS_NOT_AVAILABLE when no bind was accepted, NOT_BINDED when bound
     * but not yet connected, and otherwise the service's answer. A failed call returns the empty
     * string after resetting the connection.
     */
    public String sendSyncMessage(String question) {
        String response = "";
        if (!serviceBound) {
            response = "HTS_NOT_AVAILABLE";
            return response;
        }

        if (connected) {
            try {
                Log.d(TAG, "sendExternalSyncMsg " + question);
                response = service.queryValue(question);
                Log.d(TAG, "reply got is " + response);
            } catch (RemoteException e) {
                e.printStackTrace();
                resetConnection();
            }
        } else {
            response = "NOT_BINDED";
        }
        return response;
    }

    /**
     * Unlike sendData there is no length check; returns 0 when not connected or when the call
     * fails.
     */
    public int sendDataWithReply(int socketId, byte[] packet, int offset, int packetLength) {
        if (connected) {
            try {
                return service.exchangeBuffer(socketId, packet, offset, packetLength);
            } catch (RemoteException e) {
                e.printStackTrace();
                resetConnection();
            }
        }
        return 0;
    }

}
