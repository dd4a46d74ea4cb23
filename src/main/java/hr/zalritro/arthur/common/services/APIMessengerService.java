/*
 * Bridges client apps and the app over Android Messenger IPC. IncomingHandler receives each
 * incoming Message, reads the client id from the long "gmid" extra and dispatches on msg.what to
 * queue requests, register or drop clients, or hibernate. Registered clients live in the static
 * clients table keyed by that id, together with their protocol version and reply Messenger, so a
 * client must register before sendRemoteResponse can reach it. sendRemoteResponse looks the client
 * up, reshapes notifications for clients below version 2, gzips large payloads, and drops the
 * client when its process has died.
 */
package hr.zalritro.arthur.common.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import hr.zalritro.arthur.common.FrameScheduler;
import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.AppLog;
import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.inapp.BillingManager;
import quavarel.ApiConstants;
import quavarel.GzipCompressor;
import media.BackgroundExecutor;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that handles messages from client applications.
 */
public class APIMessengerService extends Service {
    /**
     * Every bound client gets the binder of this one Messenger, and its handler holds the service
     * only through a weak reference.
     */
    final Messenger messenger = new Messenger(new IncomingHandler(this));
    /**
     * Static so that sendRemoteResponse can reach clients without a service instance; Hashtable
     * synchronizes each individual call.
     */
    private static final Hashtable<Integer, ClientInfo> clients = new Hashtable<>();

    static Hashtable<Integer, ClientInfo> getClients() {
        return clients;
    }

    public static int getClientCount() {
        return clients.size();
    }

    // Sends message to client application based on the client id
    public static void sendRemoteResponse(long clientId, final String message) {

        // Returns silently when no client is registered at all, while an id missing from the table
        // is logged and dropped below.
        if (getClientCount() == 0)
            return;
        ClientInfo clientInfo = clients.get((int) clientId);

        // responseMessage and gmid start as the raw message and the client id, and they are
        // replaced only for notifications sent to old clients.
        String responseMessage = message;
        // Old clients get a notification under its type instead of their id.
        long gmid = clientId;
        int what;
        if (clientInfo == null) {
            AppLog.error("sendRemoteResponse- unknown client");
            return;
        }
        boolean isNotification = false;


        // For version 0 or 1 clients, a message containing a notification_type key is unpacked:
        // result.notification_type becomes gmid and only result.data is sent, or just its changes
        // array when the type is 128 and that field exists. For example, type 5 with data {"a":1}
        // goes out as {"a":1} under gmid 5, and a parse failure drops the message.
        if (clientInfo.version < 2) {
            isNotification = message.contains("\"notification_type\"");
            if (isNotification) {
                try {
                    JSONObject reply = new JSONObject(message);
                    JSONObject result = reply.getJSONObject("result");

                    JSONObject data = result.getJSONObject("data");
                    gmid = result.getInt("notification_type");
                    if (gmid == 128 && data.has("changes"))
                        responseMessage = data.getJSONArray("changes").toString();
                    else
                        responseMessage = data.toString();
                } catch (JSONException e) {
                    AppLog.error("Sending notification to old client failed", e);
                    return;
                }
            }
        }
        // message type 2 carries a notification, 1 a regular response
        what = isNotification ? 2 : 1;
        Message msg = Message.obtain(null, what);
        Bundle bundle = new Bundle();
        // Payloads under 20480 characters go as the plain string "gmaps". Longer ones are gzipped
        // into "gmaps.compressed", and the plain string is the fallback when compression returns
        // null; the log reports twice the character count as the original size.
        if (responseMessage.length() < 10240 * 2) {
            bundle.putString("gmaps", responseMessage);
        }
        else {
            byte [] compressed = GzipCompressor.compressToGzip(responseMessage);
            if (compressed != null) {
                bundle.putByteArray("gmaps.compressed", compressed);
                AppLog.info("sendRemoteResponse-payload too big - compressing: original = " + responseMessage.length() * 2 + " compressed = " + compressed.length );
            }
            else {
                AppLog.error("sendRemoteResponse error during compression");
                bundle.putString("gmaps", responseMessage);
            }
        }
        // gmid carries the client id for normal responses, or the notification type for old
        // clients.
        bundle.putLong("gmid", gmid);

        msg.setData(bundle);
        try {
            // Send failures are only logged. The exception is DeadObjectException, which removes
            // the client from the table and releases its background work, so later sends to that
            // id stop early as unknown.
            clientInfo.replyTo.send(msg);
        } catch (TransactionTooLargeException e) {
            AppLog.error("sendRemoteResponse- TRANSACTION IS TOO LARGE");
        } catch (DeadObjectException d) {
            AppLog.error("sendRemoteResponse- DeadObjectException - client is dead");
            clients.remove((int) clientId);
            BackgroundExecutor.releaseClient((int) clientId);
        } catch (RemoteException e) {
            AppLog.error("sendRemoteResponse- unknown RemoteException");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        // Initialization and billing setup run only when the app isn't initialized yet, so
        // recreating the service does not repeat them.
        if (!AppClass.getInstance().isInitialized()) {
            AppClass.getInstance().initialize();

            BillingManager.create();
        }
    }

    @Override
    public void onDestroy() {
        // Free all remote calls
        for (Integer i : clients.keySet()) {
            BackgroundExecutor.releaseClient(i);
        }
    }


    static class IncomingHandler extends Handler {
        /**
         * The weak reference lets the service be collected while messages are still queued;
         * handleMessage then logs and ignores those messages.
         */
        private final WeakReference<APIMessengerService> serviceRef;

        IncomingHandler(APIMessengerService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {

            APIMessengerService service = serviceRef.get();
            if (service == null) {
                AppLog.error("APIMessengerService is gone");
                return;
            }

            AppLog.info(service, "Handling API request");

            Bundle bundle = msg.getData();
            // Every message carries the client id as a long extra, narrowed to int to key the
            // clients table.
            int id = (int) bundle.getLong("gmid");

            switch (msg.what) {
                case 0: // API request

                    // Queues the request for this client. When bring_to_foreground is set, the app
                    // is restarted only if it isn't running, and nothing more happens here if it
                    // already runs; otherwise the background executor processes the client.
                    String gmaps = bundle.getString("gmaps");
                    FrameScheduler.enqueueRequest(id, ApiConstants.MESSENGER, gmaps);

                    if (bundle.getBoolean("bring_to_foreground", false)) {
                        if (!AppClass.getInstance().isAppRunning()) {
                            // App not alive
                            App.restartApp(service);
                        }
                    } else {
                        BackgroundExecutor.processClient(id);
                    }
                    break;
                case 3: // register client

                    // Registering again with the same id replaces the earlier entry, including its
                    // reply Messenger.
                    int version = bundle.getInt("version");
                    getClients().put(id, new ClientInfo(version, msg.replyTo));
                    break;
                case 4: // unregister client
                    getClients().remove(id);
                    BackgroundExecutor.releaseClient(id);
                    break;
                case 6:
                    BackgroundExecutor.processClient(id);
                    break;
                case 7:
                    BackgroundExecutor.releaseClient(id);
                    break;
                case 5: // hibernate
                    // The hibernate message reuses the "gmaps" key as a boolean screen-off flag,
                    // and pending requests are cleared before hibernating.
                    boolean screenOff = bundle.getBoolean("gmaps", false);
                    FrameScheduler.clearRequests();
                    Natives.hibernate(screenOff);
                    break;
            }
        }
    }

    /**
     * Per-client record: the version decides the notification shape in sendRemoteResponse, and
     * replyTo is where every response is sent.
     */
    private static class ClientInfo {
        final int version;
        final Messenger replyTo;

        private ClientInfo(int version, Messenger replyTo) {
            this.version = version;
            this.replyTo = replyTo;
        }
    }

}
