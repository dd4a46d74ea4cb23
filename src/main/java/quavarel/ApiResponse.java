package quavarel;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One API request and, once the engine answers, its reply. Registered requests are found by their
 * request_id when a reply comes in; a notification registration stays registered and takes every
 * later message under its id.
 */
public class ApiResponse {
    /**
     * The status while no reply has come.
     */
    public static final int NO_RESULT = -1;

    /**
     * Handles each reply: its status and its "result" object (null when absent).
     */
    interface ResultHandler {
        void onResult(int status, JSONObject result);
    }

    private static final HashMap<Long, ApiResponse> pending = new HashMap<>();
    private static long lastId;

    private final long id;
    private final JSONObject request;
    private final ResultHandler handler;
    private final boolean persistent;
    private final CountDownLatch answered = new CountDownLatch(1);
    private volatile int status = NO_RESULT;
    private volatile JSONObject result;

    /**
     * Ids count up from 1, so a reply without request_id (read as 0) matches nothing.
     */
    ApiResponse(JSONObject request, ResultHandler handler, boolean persistent) {
        synchronized (pending) {
            this.id = ++lastId;
        }
        this.request = request;
        this.handler = handler;
        this.persistent = persistent;
        try {
            request.put("request_id", id);
        } catch (JSONException ignored) {
        }
    }

    long getId() {
        return id;
    }

    public JSONObject getRequest() {
        return request;
    }

    public ApiResponse register() {
        synchronized (pending) {
            pending.put(id, this);
        }
        return this;
    }

    void unregister() {
        synchronized (pending) {
            pending.remove(id);
        }
    }

    public static ApiResponse findPending(long requestId) {
        synchronized (pending) {
            return pending.get(requestId);
        }
    }

    /**
     * Takes a reply {"request_id":n,"status":s,"result":{...}}; a missing status reads as 0. The
     * first reply sets the status and result; the handler runs before a waiting awaitResult
     * returns.
     */
    public void setResult(JSONObject reply) {
        if (!persistent)
            unregister();
        int replyStatus = reply.optInt("status");
        JSONObject replyResult = reply.optJSONObject("result");
        if (answered.getCount() > 0) {
            result = replyResult;
            status = replyStatus;
        }
        if (handler != null)
            handler.onResult(replyStatus, replyResult);
        answered.countDown();
    }

    /**
     * Waits up to timeoutMs for the first reply; true when it came.
     */
    public boolean awaitResult(long timeoutMs) {
        try {
            return answered.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public int getStatus() {
        return status;
    }

    /**
     * The result's array under key as bytes (each entry 0..255), or null without one.
     */
    public Byte[] getBytes(String key) {
        JSONObject res = result;
        JSONArray array = res == null ? null : res.optJSONArray(key);
        if (array == null)
            return null;
        Byte[] bytes = new Byte[array.length()];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) array.optInt(i);
        return bytes;
    }
}
