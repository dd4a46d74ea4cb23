/*
 * Runs a publish/subscribe hub for string messages on one background thread with an Android
 * Looper. Callers get the single server from getInstance, register AsyncReceivers per key with
 * subscribe, and pass messages to postAsync, which blocks until the worker's Handler exists and
 * then queues the message. On the worker thread the handler uses the text before the first comma
 * as the key and passes the whole message to a copy of that key's receivers. For what codes 1 and
 * 2 it also forwards the message to the ServiceHandler, if one is set.
 */
package app.eventbus;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;

public class MsgServer implements Runnable {

    /**
     * Created at most once, inside getInstance under the class lock; postAsync waits on this
     * object.
     */
    private static MsgServer instance;

    public enum MsgType {SYNC, ASYNC}

    /**
     * Holds one key's async receivers in subscription order; the list is read and changed only
     * while holding the asyncSubscribers lock, and may hold the same receiver more than once.
     */
    public class Entry {
        public String key;
        public ArrayList receivers = new ArrayList();
    }

    private Hashtable asyncSubscribers;
    private Hashtable syncSubscribers;
    /**
     * Set by setService and read on the worker thread; while null, what codes 1 and 2 reach only
     * the local receivers.
     */
    private ServiceHandler service;
    /**
     * Becomes true once the worker's handler is assigned; it is read and written only under the
     * server's monitor.
     */
    private boolean ready = false;
    private Handler handler;
    private Thread thread;

    private MsgServer() {
        asyncSubscribers = new Hashtable();
        syncSubscribers = new Hashtable();
        // The worker starts before getInstance stores instance, so run must not rely on the static
        // field.
        thread = new Thread(this);
        thread.start();
        Log.d("CMsgServer", "Msg Server started");
    }

    public static synchronized MsgServer getInstance() {
        if (instance == null) {
            instance = new MsgServer();
            Log.d("CMsgServer", "GetInstance: Null");
        }
        return instance;
    }


    /**
     * Returns a copy of the stored list, taken under the lock subscribe and unsubscribe hold, so
     * a receiver leaving or joining while the copy is walked changes only later messages; null
     * when the key has no entry.
     */
    public ArrayList getAsyncReceivers(String key) {
        Log.d("CMsgServer", "getAsyncMsgRcvrObj " + key + " " + asyncSubscribers.size());
        synchronized (asyncSubscribers) {
            Entry e = (Entry) asyncSubscribers.get(key);
            if (e != null) {
                return new ArrayList(e.receivers);
            } else {
                Log.d("CMsgServer", "getAsyncMsgRcvrObj no entry available " + key);
                return null;
            }
        }
    }

    /**
     * Blocks the caller until the worker's handler is ready, then queues msg with what as the
     * dispatch code: 0 delivers to receivers, 1 and 2 also forward to the service, and the handler
     * drops any other code.
     */
    public void postAsync(String msg, int what) {
        Bundle bundle = new Bundle();
        bundle.putString("ASYNC_MSG", msg);
        Message message = new Message();
        message.setData(bundle);
        message.what = what;
        Log.d("CMsgServer", "postAsyncMsg " + msg);
        // wait until the worker thread has created its handler
        synchronized (instance) {
            while (ready == false) {
                try {
                    // An interrupt is printed and the wait resumes, so the loop exits only once
                    // ready is true; reading ready under the lock also makes the handler assigned
                    // before it visible here.
                    instance.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        handler.sendMessage(message);
    }

    public void setService(ServiceHandler s) {
        service = s;
    }

    /**
     * ASYNC appends the receiver to the key's list, creating the entry for the first one, so
     * adding the same receiver twice makes it get each message twice. SYNC keeps only the first
     * receiver per key and logs later ones as errors. Always returns 0.
     */
    public int subscribe(MsgType type, String key, String replyTo, String inTpc, AsyncReceiver receiver) {
        switch (type) {
            case ASYNC:
                synchronized (asyncSubscribers) {
                    Entry e = (Entry) asyncSubscribers.get(key);
                    if (e == null) {
                        e = new Entry();
                        e.key = key;
                        e.receivers.add(receiver);
                        asyncSubscribers.put(key, e);
                        Log.d("CMsgServer", "Subscribe ASYNC msg adding new entry to map " + key);
                    } else {
                        Log.d("CMsgServer", "Subscribe ASYNC msg updating subscriber element in map " + key);
                        e.receivers.add(receiver);
                    }
                }
                break;
            case SYNC:
                synchronized (syncSubscribers) {
                    Object o = syncSubscribers.get(key);
                    if (o == null) {
                        syncSubscribers.put(key, receiver);
                        Log.d("CMsgServer", "Subscribe SYNC msg adding new entry to map " + key);
                    } else
                        Log.e("CMsgServer", "Sorry somebody has already subscribed for this sync msg");
                }
                break;
            default:
                break;
        }
        return 0;

    }

    /**
     * ASYNC removes one occurrence of receiver and drops the key once its list is empty. SYNC removes
     * the key whatever receiver is given. Always returns 0.
     */
    public int unsubscribe(MsgType type, String key, AsyncReceiver receiver) {
        switch (type) {
            case ASYNC:
                synchronized (asyncSubscribers) {
                    Entry e = (Entry) asyncSubscribers.get(key);
                    if (e != null) {
                        if (e.receivers.remove(receiver)) {
                            Log.d("CMsgServer", "unSubscribeMsg ASYNC msg removing entry from subscribers list " + key);
                            if (e.receivers.size() == 0) {
                                Log.d("CMsgServer", "unSubscribeMsg ASYNC msg removing entry from Map " + key);
                                asyncSubscribers.remove(key);
                            }
                        }
                    }
                }
                break;
            case SYNC:
                synchronized (syncSubscribers) {
                    Object o = syncSubscribers.get(key);
                    if (o != null) {
                        syncSubscribers.remove(key);
                        Log.d("CMsgServer", "unSubscribeMsg SYNC msg remove new entry to map " + key);
                    }
                }
                break;
            default:
                break;
        }
        return 0;

    }

    public void run() {
        Log.d("CMsgServer", "Async thread started");
        // Handler's no-arg constructor binds to the current thread's Looper, so prepare must come
        // first; messages are then handled on this worker thread, not on the caller's.
        Looper.prepare();
        handler = new Handler() {
            public void handleMessage(Message message) {
                int what = message.what;
                Bundle bundle = message.getData();
                String msg = bundle.getString("ASYNC_MSG");
                Log.d("CMsgServer", "Async thread got msg " + msg);
                switch (what) {
                    case 0:
                        // Limit 2 splits at the first comma only: "temp,21,5" gives the key
                        // "temp", while a message with no comma is its own key; receivers always
                        // get the full text.
                        String[] strs = msg.split(",", 2);
                        if (strs.length > 0) {
                            ArrayList receivers = getAsyncReceivers(strs[0]);
                            if (receivers != null) {
                                for (int i = 0; i < receivers.size(); i++) {
                                    AsyncReceiver receiver = (AsyncReceiver) receivers.get(i);
                                    // onMessage runs on the worker thread, so a slow receiver
                                    // delays every later queued message.
                                    receiver.onMessage(msg);
                                }
                            }
                        }
                        break;
                    case 1:
                    case 2:
                        strs = msg.split(",", 2);
                        if (strs.length > 0) {
                            ArrayList receivers = getAsyncReceivers(strs[0]);
                            if (receivers != null) {
                                for (int i = 0; i < receivers.size(); i++) {
                                    AsyncReceiver receiver = (AsyncReceiver) receivers.get(i);
                                    receiver.onMessage(msg);
                                }
                            }
                        }
                        if (service != null)
                            service.sendMessage(msg);
                        else
                            Log.d("CMsgServer", "handleMessage: ignoring " +
                                    "this msg since servcie OBJ was null");
                        break;

                }//else ignore this msg

            }
        };
        // The thread starts inside the constructor, so instance can still be null here; this is
        // the server postAsync waits on, and every waiting postAsync is woken.
        synchronized (this) {
            ready = true;
            notifyAll();
        }
        // Blocks here, dispatching queued messages for as long as the looper runs.
        Looper.loop();
    }

}
