/*
 * Accepts remote client connections and screen-mirroring requests that arrive as comma-separated
 * event-bus messages, and sends its replies through the HtsClient. The constructor subscribes to
 * seven message types and starts a worker thread; onMessage and enqueueMessage split each message
 * into a type and a value and post it to a Handler that exists only after the worker's run() has
 * created it, so anything enqueued earlier is dropped. The worker dispatches on the type, adding
 * and removing Connection entries keyed by channel id and keeping shared ShortPair counters for
 * the listener. cleanUp disconnects everything, quits the worker's looper and unsubscribes, while
 * mirroring start and stop go through the MirroringController singleton.
 */
package app.taltevio;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.eventbus.AsyncReceiver;
import app.eventbus.MsgServer;
import app.exception.CodedException;
import app.exception.WrappedException;
import app.util.DeviceUtils;
import com.quavorio.smartlink.HtsClient;
import app.model.EncodeSettings;
import app.model.HeadUnitMeta;

import java.nio.ByteBuffer;
import java.util.Hashtable;
import java.util.Set;

public class ConnectionServer extends AsyncReceiver {
    private ConnectionListener listener;
    private TalteVioCallback callback;
    private HtsClient responder;
    private TalteVioService session;
    /**
     * Keyed by the first channel id passed to addConnection or startMirroring; put, remove and
     * iteration all lock on the table itself.
     */
    private Hashtable<Integer, Connection> connections = new Hashtable<Integer, Connection>();
    /**
     * When false, client connection requests are refused, and removeConnection(0) shuts the whole
     * server down instead of only clearing the table.
     */
    private boolean acceptClients = false;
    /**
     * Checked against connections.size() only when a client connection is requested; mirroring
     * connections are never refused by it but still count toward the size.
     */
    private int maxConnections;
    private Thread worker;
    /**
     * Assigned on the worker thread inside run(); until then it is null and posted messages are
     * silently skipped.
     */
    private Handler handler;
    /**
     * Counters handed to the listener: second counts every registered connection, first only those
     * whose second channel id is above 10. Example: addConnection(3, 12) then addConnection(4, 5)
     * leaves first=1, second=2.
     */
    private ShortPair stats = new ShortPair();
    /**
     * Set by the first cleanUp so that any later call returns at once.
     */
    private boolean shutdown = false;
    private MsgServer eventBus;
    /**
     * Set by startMirroring before the controller starts and cleared by stopMirroring;
     * forwardStreamData forwards nothing while it is false.
     */
    private boolean mirroring = false;

    public ConnectionServer(ConnectionListener listener, TalteVioCallback callback,
                            boolean acceptClients, TalteVioService session, HtsClient responder, int maxConnections) {
        // Subscriptions are made before the fields are assigned and before the worker exists, so
        // an early message reaches enqueueMessage while the handler is still null and is lost.
        eventBus = MsgServer.getInstance();

        eventBus.subscribe(MsgServer.MsgType.ASYNC, "Req_Remote_Client_Con", "", "", this);
        eventBus.subscribe(MsgServer.MsgType.ASYNC, "Req_Remote_Client_Discon", "", "", this);
        eventBus.subscribe(MsgServer.MsgType.ASYNC, "Req_Mirroring", "", "", this);
        eventBus.subscribe(MsgServer.MsgType.ASYNC, "Stop_mirroring", "", "", this);
        eventBus.subscribe(MsgServer.MsgType.ASYNC, "Srvc_Available", "", "", this);
        eventBus.subscribe(MsgServer.MsgType.ASYNC, "Srvc_Unavailable", "", "", this);
        eventBus.subscribe(MsgServer.MsgType.ASYNC, "HTS_Conn_Dn", "", "", this);

        this.listener = listener;
        this.callback = callback;
        this.acceptClients = acceptClients;
        this.session = session;
        this.responder = responder;
        this.maxConnections = maxConnections;

        // The worker runs this object's run(), which prepares the looper and creates the handler.
        worker = new Thread(this);
        worker.start();
    }

    //queues messages delivered by the event bus for the worker thread
    @Override
    public void onMessage(String message) {
        Log.d("CConnServer", "Message received in asyncHandler is::" + message + " enqueueMsg");
        enqueueMessage(message);
    }


    /**
     * Registers a client connection with type byte 0 and no host app channel (-1), counts it, and
     * reports it to the listener.
     */
    public void addConnection(int stdChannelId, int blkChannelId) {
        Connection connection = new Connection(callback, stdChannelId, blkChannelId,
                responder, this, (byte) 0, -1);
        synchronized(connections) {
            connections.put(stdChannelId, connection);
        }
        // Counters are updated outside the synchronized block.
        stats.second += 1;
        if (blkChannelId > 10) {
            stats.first += 1;
        }
        DeviceUtils.writeToMirrorLogFile("Added new connection");

        // The connected() callback runs on its own thread so the worker's message loop is not held
        // up by the listener.
        Thread t = new Thread(new Runnable() {
            public void run() {
                DeviceUtils.writeToMirrorLogFile("Called connected() callback");
                // The listener receives the same stats object that later additions and removals
                // keep modifying.
                listener.connected(stats);
                DeviceUtils.writeToMirrorLogFile("connected() callback returned");
            }
        });
        t.start();
    }

    /**
     * Runs at most once; order matters: connections are disconnected under the lock, SHUTDOWN is
     * queued to end the worker's loop, the worker is interrupted, counters are zeroed, all seven
     * subscriptions are dropped, and only then is the listener told. When called from the worker
     * itself, the queued SHUTDOWN is handled after the current message returns.
     */
    public void cleanUp() {
        if (shutdown == true) {
            return;
        }
        shutdown = true;
        synchronized(connections) {
            //go through list of connections and remove them
            //use keyset() iterator
            if (connections.size() != 0) {
                Set<Integer> keys = connections.keySet();
                for(int k : keys) {
                    Connection conn = connections.get(k);
                    conn.disconnect();
                }
            }
            connections.clear();
        }
        //stop worker thread as well
        Bundle bundle = new Bundle();
        // Uses the same bundle keys enqueueMessage produces; the handler only looks at the type,
        // not the value "1".
        bundle.putString("ASYNC_MSG_TYPE", "SHUTDOWN");
        bundle.putString("ASYNC_MSG_VALUE", Integer.toString(1));

        if (handler != null) {
            Message msg = new Message();
            msg.setData(bundle);
            handler.sendMessage(msg);
        }

        if (worker != null && worker.isAlive()) {
            worker.interrupt();
        }

        // Reset stats
        this.stats.first = 0;
        this.stats.second = 0;

        eventBus.unsubscribe(MsgServer.MsgType.ASYNC, "Req_Remote_Client_Con", this);
        eventBus.unsubscribe(MsgServer.MsgType.ASYNC, "Req_Remote_Client_Discon", this);
        eventBus.unsubscribe(MsgServer.MsgType.ASYNC, "Req_Mirroring", this);
        eventBus.unsubscribe(MsgServer.MsgType.ASYNC, "Stop_mirroring", this);
        eventBus.unsubscribe(MsgServer.MsgType.ASYNC, "Srvc_Available", this);
        eventBus.unsubscribe(MsgServer.MsgType.ASYNC, "Srvc_Unavailable", this);
        eventBus.unsubscribe(MsgServer.MsgType.ASYNC, "HTS_Conn_Dn", this);

        Thread t = new Thread(new Runnable() {
            public void run() {
                DeviceUtils.writeToMirrorLogFile("Called disconnected() callback");
                // Stats were zeroed above before this thread starts, so disconnected() receives
                // the reset counters.
                listener.disconnected(stats);
            }
        });
        t.start();
        DeviceUtils.writeToMirrorLogFile("Clean Up Done");
        Log.d("CConnServer", "cleanUp");
    }

    /**
     * Splits at the first comma only, e.g. "Req_Mirroring,svc,3,4" becomes type "Req_Mirroring"
     * and value "svc,3,4"; with no comma the value is empty. Returns 1 whether or not the message
     * was posted.
     */
    public int enqueueMessage(String msgTypeAndValue) {
        Bundle bundle = new Bundle();
        String delimiter = ",";
        String[] temp;
        String msgType;

        temp = msgTypeAndValue.split(delimiter, 2);
        msgType = temp[0];
        bundle.putString("ASYNC_MSG_TYPE", msgType);
        bundle.putString("ASYNC_MSG_VALUE", temp.length > 1 ? temp[1] : "");
        DeviceUtils
                .writeToMirrorLogFile("Called enqueueMsg() : " + msgTypeAndValue);

        if (handler != null) {
            Message msg = new Message();
            msg.setData(bundle);
            handler.sendMessage(msg);
        }

        return 1;
    }


    public boolean isMirroring() {

        return mirroring;
    }

    /**
     * Decodes a touch packet with the buffer's default big-endian order: short x at offset 0,
     * short y at 2, int action at 4, int pointer id at 8. Arrays shorter than 12 bytes make the
     * absolute gets throw IndexOutOfBoundsException. The event time is passed as 0.
     */
    public void forwardStreamData(byte[] pktData)
    {
        if(listener!=null && mirroring)
        {
            short x,y;
            int action,pointerId;
            ByteBuffer buf=ByteBuffer.wrap(pktData,0,pktData.length);
            x=buf.getShort(0);
            y=buf.getShort(2);

            action=buf.getInt(4);
            pointerId=buf.getInt(8);
            MirroringController.getInstance().sendTouchEvent(listener, 0L, pointerId, action, x, y);

        }
    }


    /**
     * Channel id 0 means every connection: with acceptClients false it triggers a full cleanUp,
     * otherwise every connection is disconnected and the table and counters reset while the server
     * stays subscribed. Any other id removes just that entry and undoes its counter changes;
     * unknown ids are ignored.
     */
    public void removeConnection(int stdChannelId) {
        synchronized(connections) {
            Connection connection = null;
            if (stdChannelId == 0) {
                if (acceptClients == false) {
                    //send disconnect message to all apps
                    DeviceUtils.writeToMirrorLogFile("Clean Up from remove connection");
                    cleanUp();
                } else {
                    DeviceUtils.writeToMirrorLogFile("removeConnection: " + connections.size());
                    if (connections.size() != 0) {
                        Set<Integer> keys = connections.keySet();
                        for(int k : keys) {
                            connection = this.connections.get(k);
                            connection.disconnect();
                        }
                    }
                    connections.clear();
                    stats.first = 0;
                    stats.second = 0;
                }
            } else {
                connection = connections.remove(stdChannelId);
                if (connection != null) {
                    // Applies the same above-10 test used when the entry was counted, against the
                    // connection's bulkChannel value.
                    if (connection.bulkChannel > 10) {
                        stats.first -= 1;
                    }
                    stats.second -= 1;
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Registers the stream connection with type byte 1 and the host app channel, counts it and
     * marks mirroring active before starting the controller. Returns the controller status on
     * normal completion, -4 on WrappedException, or the exception's own code on CodedException,
     * removing the connection in each failure case.
     */
    public int startMirroring(int streamChannelId, int infoChannelId, HeadUnitMeta meta, EncodeSettings encodeSettings,int hostAppChannelId) {

        Connection connection = new Connection(callback, streamChannelId, infoChannelId,
                responder, this, (byte) 1, hostAppChannelId);
        synchronized (connections) {
            connections.put(streamChannelId, connection);
        }
        stats.second += 1;
        if (infoChannelId > 10) {
            stats.first += 1;
        }
        this.mirroring = true;

        try {
            TalteVioService service = TalteVioService.getInstance();
            if (service == null) {
                // This exception is not caught in this method. The Req_Mirroring branch of the
                // handler catches it and replies with status 0; the connection goes first.
                removeConnection(streamChannelId);
                throw new NullPointerException("taltevio is null");
            }
            Log.d("CConnServer", "Creating CTaltevioMirroring instance");
            int sts = MirroringController.getInstance().start(service.getContext(), meta,encodeSettings, this, connection);
            DeviceUtils.writeToMirrorLogFile(
                    "Mirroring INIT returned. RespCode: " + sts);
            // Only -1, -2 and -3 tear mirroring down here, with the connection. Any other status,
            // negative or not, goes on to set the audio format and notify the listener.
            if (sts < 0 && (sts == -3 || sts == -2 || sts == -1)) {
                removeConnection(streamChannelId);
                return sts;
            }
            Log.d("CConnServer", "startMirroring: audio format:: " + meta.getAudioFormat() );
            // Reached for every status except -1, -2 and -3, so the audio format is set and the
            // listener notified even for other negative codes.
            session.setAudioFormat(meta.getAudioFormat());

            listener.notifySecondaryScreenAvailability(meta);
            DeviceUtils.writeToMirrorLogFile("Notified SSA");

            return sts;

        } catch (WrappedException e) {
            e.printStackTrace();
            removeConnection(streamChannelId);
            // -4 keeps wrapped failures distinct from the -1 to -3 codes the controller can
            // return.
            return -4;
        } catch (CodedException e) {
            e.printStackTrace();
            DeviceUtils.writeToMirrorLogFile(
                    "Mirroring INIT failed. ErrorCode: " + e.getCode());
            removeConnection(streamChannelId);
            return e.getCode();
        }

    }


    /**
     * Clears the flag first so forwardStreamData stops forwarding before the controller is
     * destroyed, then notifies the listener and tells the remote side. The connections table is
     * left unchanged here.
     */
    public void stopMirroring() {
        Log.d("CConnServer", "Stop Mirroring called");
        DeviceUtils.writeToMirrorLogFile("Stop mirroring called");
        //notify on secondary screen
        this.mirroring = false;
        listener.notifySecondaryScreenDisconnect();
        MirroringController.getInstance().destroy();
        responder.sendSyncMessage("Discon_Mirroring");

    }


    //generic to allocate handler instance within worker thread
    @Override
    public void run() {
        // Looper.prepare must precede creating the Handler, whose no-argument constructor binds to
        // the current thread's looper; Looper.loop then blocks until a SHUTDOWN message quits it.
        Log.d("CConnServer", "Worker thread started");
        Looper.prepare();

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    handleAsyncMessage(msg);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    Log.e("CConnServer", "Malformed message ignored", e);
                    DeviceUtils.writeToMirrorLogFile("Malformed message ignored");
                }
            }

            private void handleAsyncMessage(Message msg) {
                Bundle b = msg.getData();
                String delimiter = ",";
                String msgtype = b.getString("ASYNC_MSG_TYPE");
                String msgData = b.getString("ASYNC_MSG_VALUE");
                String[] temp;

                Log.d("CConnServer", "Worker thread started ASYNC_MSG_TYPE " + msgtype + " ASYNC_MSG_VALUE " + msgData);
                DeviceUtils
                        .writeToMirrorLogFile("ASYNC_MSG_TYPE : " + msgtype + " ASYNC_MSG_VALUE : " + msgData);
                // Every request type checks that its first field equals the listener's service
                // class; other requests are ignored without a reply.
                if (msgtype.contentEquals("Req_Remote_Client_Con")) {
                    temp = msgData.split(delimiter);
                    if (temp[0].contentEquals(listener.GetServiceClass())) {

                        String resp;
                        // Expected value is "serviceClass,stdId,bulkId"; the reply ends in 1 when
                        // accepted and 0 when refused or full.
                        if (acceptClients == true && connections.size() < maxConnections) {
                            //add a new connection to list of connections
                            int stdChId = Integer.parseInt(temp[1]);
                            int blkChId = Integer.parseInt(temp[2]);
                            addConnection(stdChId, blkChId);

                            resp = "Resp_Remote_Client_Con,"
                                    + listener.GetServiceClass() + "," + '1';
                        } else {
                            resp = "Resp_Remote_Client_Con,"
                                    + listener.GetServiceClass() + "," + '0';
                        }
                        Log.d("CConnServer", "Con response sent is:" + resp);
                        responder.sendSyncMessage(resp);
                        //send response to the sender
                    }
                } else if (msgtype.contentEquals("Req_Remote_Client_Discon")) {
                    temp = msgData.split(delimiter);
                    if (temp[0].contentEquals(listener.GetServiceClass())) {
                        int stdChId = Integer.parseInt(temp[1]);
                        String resp = "Resp_Remote_Client_Discon,"
                                + listener.GetServiceClass();
                        Log.d("CConnServer", "Discon response sent is:" + resp);
                        // The reply is sent before the connection is removed.
                        responder.sendSyncMessage(resp);
                        removeConnection(stdChId);
                    }
                } else if (msgtype.contentEquals("Srvc_Available")) {
                    temp = msgData.split(delimiter);
                } else if (msgtype.contentEquals("Srvc_Unavailable")) {
                    temp = msgData.split(delimiter);
                    if (temp[0].contentEquals(listener.GetServiceClass())) {
                        // cleanUp queues SHUTDOWN, so this worker ends its loop after finishing
                        // this message.
                        session.removeServer(listener.GetServiceClass(), acceptClients);
                        DeviceUtils
                                .writeToMirrorLogFile("Clean Up from SRVC_UNAVAILABLE event");
                        cleanUp();

                    }
                } else if (msgtype.contentEquals("SHUTDOWN")) {
                    Log.d("CConnServer", "Need to shutdown");
                    // Ends Looper.loop in run() so the worker thread can finish; messages still
                    // queued are discarded.
                    Looper.myLooper().quit();
                } else if (msgtype.contentEquals("HTS_Conn_Dn")) {
                    Log.d("CConnServer", "Remote device disconnected");
                    DeviceUtils
                            .writeToMirrorLogFile("HTS_CONN_DN received. Remove conn");

                    // Link loss is treated as removal of every connection, with the outcome
                    // depending on acceptClients as in removeConnection.
                    removeConnection(0);
                } else if (msgtype.contentEquals("Req_Mirroring")) {
                    Log.d("CConnServer", "REQ_MIRRORING msg rcvd");
                    // Fields 0 to 6 are required: service class, stream id, info id, width,
                    // height, density, audio format; fields 7 to 16 are optional.
                    temp = msgData.split(delimiter);

                    if (temp[0].contentEquals(listener.GetServiceClass())) {
                        int stdChId = Integer.parseInt(temp[1]);
                        int blkChId = Integer.parseInt(temp[2]);
                        int width = Integer.parseInt(temp[3]);
                        int height = Integer.parseInt(temp[4]);
                        int density = Integer.parseInt(temp[5]);
                        String audioFormat = temp[6];


                        int dataChannelId = -1;
                        int bitrate=-1, fps=-1, iframe=-9,profile=-1,level=-1,packetType=-1;
                        boolean enableProfile,enableLevel;

                        // Absent numeric fields default to -1, iframe to -9. Absent enable flags
                        // become -1, which is not 0 and so reads true; multiProfile is true only
                        // for an explicit 1. Example: a seven-field request gives enableProfile
                        // true and multiProfile false.
                        dataChannelId = (temp.length > 7) ? (Integer.parseInt(temp[7])) : -1;
                        bitrate = (temp.length > 8) ? (Integer.parseInt(temp[8])) : -1;
                        fps = (temp.length > 9) ? (Integer.parseInt(temp[9])) : -1;
                        iframe = (temp.length > 10) ? (Integer.parseInt(temp[10])) : -9;
                        enableProfile = ((temp.length > 11) ? Integer.parseInt(temp[11]) : -1) != 0;
                        enableLevel = ((temp.length > 12) ? Integer.parseInt(temp[12]) : -1) != 0;
                        profile = (temp.length > 13) ? (Integer.parseInt(temp[13])) : -1;
                        level = (temp.length > 14) ? (Integer.parseInt(temp[14])) : -1;
                        packetType= (temp.length > 15) ? (Integer.parseInt(temp[15])) : -1;
                        boolean multiProfile = ((temp.length > 16) ? Integer.parseInt(temp[16]) : -1) == 1;


                        Log.d("CConnServer", "stdChId=" + stdChId);
                        Log.d("CConnServer", "blkChId=" + blkChId);
                        Log.d("CConnServer", "genDataChId=" + dataChannelId
                                +" bitrate=" + bitrate
                                +" fps=" + fps
                                +" iframe=" + iframe
                                +" enableProfile=" + enableProfile
                                +" enableLevel=" + enableLevel
                                +" profile=" + profile
                                +" level=" + level
                        );
                        String resp;
                        try {
                            // Reply status is 2 when overlay permission is missing and mirroring
                            // is not attempted, the negative status on failure, 1 on success, and
                            // 0 when startMirroring throws NullPointerException.
                            if(DeviceUtils.checkOverlayPermission(session.getContext())==false) {
                                Log.d("CConnServer", "cannot draw overlays, needs permission");
                                resp = "Resp_Mirroring," + listener.GetServiceClass() + "," + 2;
                            }
                            else {
                                Log.d("CConnServer", "start mirroring called");
                                HeadUnitMeta headUnitMeta = new HeadUnitMeta(width,height,density,audioFormat,packetType);
                                EncodeSettings encodeSettings=new EncodeSettings();
                                encodeSettings.setBitrate(bitrate);
                                encodeSettings.setFps(fps);
                                encodeSettings.setIFrameInterval(iframe);
                                encodeSettings.setEnableProfile(enableProfile);
                                encodeSettings.setEnableLevel(enableLevel);
                                encodeSettings.setProfile(profile);
                                encodeSettings.setLevel(level);
                                encodeSettings.setMultiProfile(multiProfile);
                                int sts = startMirroring(stdChId, blkChId, headUnitMeta, encodeSettings,dataChannelId);
                                // Any status of 0 or more is reported as 1.
                                if (sts < 0) {
                                    Log.d("CConnServer", "start mirroring failed");
                                    resp = "Resp_Mirroring," + listener.GetServiceClass() + "," + sts;
                                } else {
                                    Log.d("CConnServer", "start mirroring completed");
                                    resp = "Resp_Mirroring," + listener.GetServiceClass() + "," + 1;
                                }
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            resp = "Resp_Mirroring," + listener.GetServiceClass() + "," + 0;
                        }
                        responder.sendSyncMessage(resp);
                    }
                } else if (msgtype.contentEquals("Stop_mirroring")) {
                    temp = msgData.split(delimiter);
                    Log.d("CConnServer", "stop mirroring called" + temp[0]);
                    // Only removes the connection for the given channel id; stopMirroring is not
                    // called from this branch.
                    if (temp[0].contentEquals(listener.GetServiceClass())) {
                        int stdChId = Integer.parseInt(temp[1]);
                        removeConnection(stdChId);
                    }
                }
            }
        };
        Looper.loop();
        Log.d("CConnServer", "Worker thread stopping ");
    }
}
