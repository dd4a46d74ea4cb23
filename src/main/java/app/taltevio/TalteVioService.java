package app.taltevio;

import android.content.Context;
import android.util.Log;

import com.quavorio.smartlink.HtsClient;
import util.HwTypeListener;

import java.util.Hashtable;

/**
 * The app's session with the HTS service: it binds the service through HtsClient, registers each
 * service class of the app with it (again on every heartbeat), keeps a ConnectionServer per
 * service class for the head unit's control messages, and answers the session queries.
 * Queries to the HTS, one string each: Register_Service,class,id / Unregister_Service,class,id /
 * Req_Remote_Info,class / Req_Auth_Data / Set_Audio_Format,format.
 */
public class TalteVioService {
    private static final String TAG = "TalteVioService";
    private static TalteVioService instance;

    private final Context context;
    private final HtsClient client;
    private final Hashtable<String, ConnectionServer> servers = new Hashtable<>();
    private final Hashtable<String, Integer> serviceIds = new Hashtable<>();
    private final Hashtable<String, ConnectionListener> listeners = new Hashtable<>();
    /** 0 while the HTS is not connected, 1 once it is. */
    private int state = 0;

    private TalteVioService(Context context) {
        this.context = context;
        client = HtsClient.getOrCreateInstance(context);
    }

    public static TalteVioService getInstance() {
        return instance;
    }

    public static synchronized TalteVioService getInstance(Context context) {
        if (instance == null)
            instance = new TalteVioService(context.getApplicationContext());
        return instance;
    }

    /** The HTS service is bound: the services registered so far are registered with it. */
    public void onHtsConnected() {
        Log.d(TAG, "HTS connected");
        state = 1;
        for (String serviceClass : listeners.keySet())
            register(serviceClass);
    }

    /**
     * Serves listener's service class; callback gets its connections. Registration with the HTS
     * happens now if it is connected, else when it connects. -1 when the HTS cannot be bound.
     */
    public int registerService(ConnectionListener listener, TalteVioCallback callback, int id) {
        if (!client.serviceBound) {
            listener.notifyError(ErrorType.eHTSNotAvailable);
            return -1;
        }
        String serviceClass = listener.GetServiceClass();
        listeners.put(serviceClass, listener);
        serviceIds.put(serviceClass, id);
        servers.put(serviceClass, new ConnectionServer(listener, callback, true, this, client, 1));
        if (client.connected)
            register(serviceClass);
        return 0;
    }

    private void register(String serviceClass) {
        ConnectionListener listener = listeners.get(serviceClass);
        String resp = client.sendSyncMessage("Register_Service," + serviceClass + "," + serviceIds.get(serviceClass));
        boolean ok = resp != null && resp.endsWith(",1");
        listener.notifySrvcAvlblity(ok);
        if (!ok) {
            listener.notifyError(ErrorType.eRegistrationFailure);
            return;
        }
        String info = getRemoteInfo(serviceClass);
        listener.notifyDeviceAvlblity(info != null && !info.startsWith("Resp_Con_Not_Available"), serviceClass, info);
    }

    public void unregisterService(ConnectionListener listener, int id) {
        String serviceClass = listener.GetServiceClass();
        ConnectionServer server = servers.remove(serviceClass);
        listeners.remove(serviceClass);
        serviceIds.remove(serviceClass);
        client.sendSyncMessage("Unregister_Service," + serviceClass + "," + id);
        if (server != null)
            server.cleanUp();
    }

    /** The HTS renews nothing by itself: the registrations are sent again. */
    public void renewRegistration() {
        if (client.connected)
            for (String serviceClass : listeners.keySet())
                register(serviceClass);
    }

    /** The head unit's description for the service class, or Resp_Con_Not_Available,... */
    public String getRemoteInfo(String serviceClass) {
        return client.sendSyncMessage("Req_Remote_Info," + serviceClass);
    }

    public String getAuthStatus() {
        return client.sendSyncMessage("Req_Auth_Data");
    }

    public int getState() {
        return state;
    }

    public Context getContext() {
        return context;
    }

    public void setAudioFormat(String format) {
        client.sendSyncMessage("Set_Audio_Format," + format);
    }

    /** The HTS dropped the service class; its server is cleaned up by the caller. */
    public void removeServer(String serviceClass, boolean acceptClients) {
        Log.d(TAG, "removeServer " + serviceClass + " accepting clients: " + acceptClients);
        servers.remove(serviceClass);
        listeners.remove(serviceClass);
        serviceIds.remove(serviceClass);
    }

    public void updateHwType(String hwType, HwTypeListener listener) {
        Log.d(TAG, "head unit hardware type: " + hwType);
    }

    public int getServiceCount() {
        return servers.size();
    }
}
