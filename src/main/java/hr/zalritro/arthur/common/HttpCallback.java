/*
 * Runs HTTP requests for a native-side object through OkHttp and reports each step back through
 * Natives.dispatchState, keyed by the native handle kept in mSelf. The caller drives open, then
 * optional setRequestHeader and setProxy, then send, and may abort or destroy at any time. send
 * and setRequestHeader rely on the builders that open creates, and cleanup discards them. open
 * picks a proxy from rules parsed once from a string resource, send enqueues the call, and the
 * callback copies status and headers into ResponseHeaders before streaming the body in chunks.
 * Every dispatch runs under the mSelf lock, which destroy also takes when it zeroes the handle, so
 * no dispatch reaches a released native object.
 */
package hr.zalritro.arthur.common;

import android.text.TextUtils;

import okio.BufferedSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpMethod;

public class HttpCallback {

    /**
     * Sequence number from IdCounter, used only to tag log lines.
     */
    private final int mId;
    /**
     * The call in flight. cleanup cancels it, and the callback clears it when finished unless the
     * call was cancelled.
     */
    private Call mCall;

    /**
     * Shared base client. open derives a new builder from it each time, so a proxy set for one
     * request does not affect others, while the connection pool and dispatcher stay shared.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();

    /**
     * Created by open and cleared by cleanup. send builds the client from it, so a proxy set
     * between open and send still takes effect.
     */
    private OkHttpClient.Builder mClientBuilder;
    private Request.Builder mReq;
    private String mMethod;

    /**
     * One-element array that holds the native handle and also serves as the lock. It is final, so
     * the lock object never changes while the value can be zeroed. Zero means the native object is
     * gone.
     */
    private final long[] mSelf = { 0 };
    /**
     * Written from OkHttp callback threads and read by the getters. Every ResponseHeaders method
     * is synchronized on the instance.
     */
    private final ResponseHeaders mResponse = new ResponseHeaders();

    /**
     * Process-wide counters. allocateId returns 1, 2, 3 and so on, one value per construction, and
     * activeCount tracks live instances for the destroy log.
     */
    abstract static class IdCounter {
        private static int nextId = 0;
        private static int activeCount = 0;
        static int getActiveCount() { return activeCount; }
        static void setActiveCount(int count) { activeCount = count; }
        static int allocateId() { return ++nextId; }
    }

    // per host proxy
    private static class ProxyRule {
        final Pattern pattern;
        final String host;
        final int port;

        ProxyRule(Pattern pattern, String host, int port) {
            this.pattern = pattern;
            this.host = host;
            this.port = port;
        }
    }
    /**
     * Null until the first checkProxy call. An empty list means the resource held no usable rule.
     */
    private static ArrayList<ProxyRule> sProxyRules;

    private static ProxyRule checkProxy(String url) {
        if (sProxyRules == null) {
            loadProxyRules();
        }

        for (ProxyRule proxyRule: sProxyRules) {
            if (proxyRule.pattern.matcher(url).find()) {
                return proxyRule;
            }
        }
        return null;
    }

    private static void loadProxyRules() {
        if (sProxyRules != null) {
            return;
        }

        // The list is assigned before parsing, so a blank or fully invalid resource still counts
        // as loaded and is not read again.
        sProxyRules = new ArrayList<>();
        String rules = AppClass.getAppContext().getString(R.string.proxyRules);
        if (rules == null) {
            // no proxy configured
            return;
        }
        rules = rules.trim();
        if (rules.length() == 0) {
            return;
        }
        final String[] rulesList = rules.split(";");
        for (String proxyRuleStr: rulesList) {
            String[] partsProxyRuleStr = proxyRuleStr.split("=");
            if (partsProxyRuleStr.length == 2) {
                String[] hostPort = partsProxyRuleStr[1].split(":");

                if (hostPort.length ==2) {
                    // A bad regex or a non-numeric port throws here, and only that entry is
                    // dropped.
                    try {
                        final ProxyRule proxyRule = new ProxyRule(
                                Pattern.compile(partsProxyRuleStr[0]),
                                hostPort[0],
                                Integer.parseInt(hostPort[1]));
                        sProxyRules.add(proxyRule);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * Stores the native handle and allocates an id. The instance counts as active until destroy.
     */
    public HttpCallback(long self) {
        mSelf[0] = self;
        mId = IdCounter.allocateId();
        IdCounter.setActiveCount(IdCounter.getActiveCount() + 1);
    }

    @SuppressWarnings("unused")
    public void forceData(boolean value) {
    }

    @SuppressWarnings("unused")
    public void abort() {
        // Cancels the call and reports DONE directly, because the cancelled call's onFailure
        // returns early and does not report it.
        AppLog.log(this, AppLog.format("[%d] abort", mId));
        cleanup();
        onStateChanged(HTTP_STATE_DONE);
    }

    @SuppressWarnings("unused")
    public void destroy() {
        AppLog.verbose(this, AppLog.format("[%d %d] destroy", mId, --IdCounter.activeCount));
        cleanup();

        // Zeroing under the lock makes destroy wait for any dispatch in progress. Later dispatches
        // see zero and are dropped.
        synchronized(mSelf) {
            mSelf[0] = 0;
        }
    }

    @SuppressWarnings("unused")
    public String getAllResponseHeaders() {
        StringBuilder headers = new StringBuilder();
        // Locks the ResponseHeaders instance, the same monitor its synchronized methods use, so a
        // concurrent updateFrom cannot change the table during iteration. Output is one "name:
        // value\r\n" per header with lowercased names, e.g. "content-type: text/html\r\n".
        synchronized (mResponse) {
            for (Map.Entry<String,String> entry: mResponse.headers.entrySet()) {
                headers.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
            }
        }
        return headers.toString();
    }

    @SuppressWarnings("unused")
    public String getResponseHeader(String field) {
        // The lookup ignores case because names are stored lowercased. A missing header gives "".
        String header = mResponse.getHeader(field);
        return header == null ? "" : header;
    }

    @SuppressWarnings("unused")
    public int getStatus() {
        return 0;
    }

    @SuppressWarnings("unused")
    public String getStatusText() {
        return mResponse.getStatusText();
    }

    @SuppressWarnings("unused")
    public boolean open(String method, String url, boolean async, String user, String password) {
        AppLog.log(this, AppLog.format("[%d] open | url = %s", mId, url));

        // This is only a warning: the request still runs asynchronously through enqueue.
        if (!async) {
            AppLog.warn(this, AppLog.format("[%d] open | networking in main thread is not allowed", mId));
        }

        // Re-opening cancels any previous call and drops its headers and builders before new ones
        // are made.
        cleanup();

        mMethod = method;
        mClientBuilder = httpClient.newBuilder();
        mReq = new Request.Builder().url(url);

        ProxyRule rule = checkProxy(url);
        if (rule != null) {
            // createUnresolved does no DNS lookup here. The proxy host name is resolved when the
            // connection is made.
            mClientBuilder.proxy(
                    new Proxy(
                            Proxy.Type.HTTP,
                            InetSocketAddress.createUnresolved(rule.host, rule.port)
                    )
            );
        }

        // Basic auth is added only when both user and password are non-empty. header replaces any
        // earlier Authorization value.
        if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(password)) {
            String credentials = Credentials.basic(user, password);
            mReq.header("Authorization", credentials);
        }

        onStateChanged(HTTP_STATE_OPENED);
        return true;
    }

    @SuppressWarnings("unused")
    public void send(String content) {
        if (nativesGone()) {
            AppLog.warn(this, AppLog.format("[%d] send |  C++ object is gone", mId));
            // do not send the request
            return;
        }

        // Bodies are created with a null media type, so the body adds no Content-Type. OkHttp's
        // Request.Builder.method rejects a null body for methods that require one and rejects any
        // body for GET or HEAD. So empty content gives POST an empty body and gives GET no body.
        if (content != null && content.length() > 0) {
            mReq.method(mMethod, RequestBody.create(content, null));
        } else {
            mReq.method(mMethod, HttpMethod.requiresRequestBody(mMethod) ? RequestBody.create("", null) : null);
        }

        // The client is built here rather than in open so that setProxy calls made after open
        // apply.
        mCall = mClientBuilder.build().newCall(mReq.build());

        // Callbacks run on OkHttp dispatcher threads, not on the caller's thread.
        mCall.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                AppLog.warn(HttpCallback.this, AppLog.format("[%d] send.onFailure", mId), e);
                if (call.isCanceled()) {
                    // abort, open or destroy ended it; the state now belongs to the next call
                    return;
                }
                // The exception message becomes the status text and the headers are cleared. DONE
                // then carries status 0.
                mResponse.resetWithStatus(e.getMessage());
                onStateChanged(HTTP_STATE_DONE);
                HttpCallback.this.mCall = null;
            }

            @Override
            public void onResponse(final Call call, Response response) {
                AppLog.log(HttpCallback.this, AppLog.format("[%d] send.onResponse | url = %s", mId, response.request().url()));
                // Status and headers are stored before HEADERS_RECEIVED so the native handler can
                // query them during that dispatch.
                mResponse.updateFrom(response.message(), response.headers().toMultimap());
                if (nativesGone()) {
                    AppLog.warn(HttpCallback.this, AppLog.format("[%d] send.onResponse | C++ object is gone", mId));
                    HttpCallback.this.mCall = null;
                    return;
                }

                onStateChanged(HTTP_STATE_HEADERS_RECEIVED);

                // try-with-resources closes the body on every path, which releases the connection.
                try (
                        final ResponseBody responseBody = response.body()
                ) {
                    if (responseBody != null) {
                        BufferedSource source = responseBody.source();

                        // A reused 16 KiB buffer. Each LOADING dispatch passes it with cnt as the
                        // length, and the next read overwrites it, so its contents are valid only
                        // during the dispatch.
                        byte[] buffer = new byte[1024 * 16];
                        int cnt;
                        // Okio returns -1 at end of stream. The loop also stops once the native
                        // object is gone.
                        while ((cnt = source.read(buffer)) > 0 && !nativesGone()) {
                            onStateChanged(HTTP_STATE_LOADING, buffer, cnt);
                        }
                    }

                    // DONE carries the HTTP code, e.g. 404, as the status, with a null buffer.
                    onStateChanged(HTTP_STATE_DONE, null, response.code());
                } catch (IOException ioe) {
                    // A read error mid-body goes through onFailure. After some LOADING chunks, the
                    // native side then sees DONE with status 0 and the error message as status
                    // text.
                    onFailure(call, ioe);
                }

                // A cancelled call may already have been replaced by open, so mCall is cleared
                // only when this call was not cancelled.
                if (!call.isCanceled()) {
                    HttpCallback.this.mCall = null;
                }
            }
        });
    }

    @SuppressWarnings("unused")
    public boolean setRequestHeader(String header) {
        if (mReq == null) {
            AppLog.warn(this, AppLog.format("[%d] setRequestHeader | mReq is null", mId));
            return false;
        }

        // split only at the first colon, the value may contain colons too
        String[] parts = header.split(":", 2);
        // For "Range: bytes=0-99" the parts are "Range" and " bytes=0-99". The value keeps the
        // text after the colon exactly as written.
        if (parts.length != 2) {
            AppLog.warn(this, AppLog.format("[%d] setRequestHeader | invalid header %s", mId, header));
            return false;
        }

        // addHeader appends rather than replaces, so a name set twice is sent twice.
        mReq.addHeader(parts[0], parts[1]);
        return true;
    }

    @SuppressWarnings("unused")
    public void setProxy(final String server, final int port) {
        // Must come between open and send, and replaces any proxy chosen by the rules. new
        // InetSocketAddress resolves the host name on the calling thread.
        if (mClientBuilder != null) {
            mClientBuilder.proxy(
                    new Proxy(
                            Proxy.Type.HTTP,
                            new InetSocketAddress(server, port)
                    )
            );
        } else {
            AppLog.warn(this, AppLog.format("[%d] setProxy - invalid state", mId));
        }
    }

    /**
     * Resets all per-request state. A cancelled call may still report through onFailure, which then
     * leaves the state alone.
     */
    private void cleanup() {
        if (mCall != null) {
            mCall.cancel();
            mCall = null;
        }

        // After clearing, the getters return empty values until the next response arrives.
        mResponse.clear();
        mClientBuilder = null;
        mReq = null;
    }

    /**
     * Header names are lowercased with Locale.US, so lookups ignore case regardless of the default
     * locale. Multiple values of one name are joined with ";".
     */
    static class ResponseHeaders {
        private final Hashtable<String,String> headers = new Hashtable<>();
        private String statusText = "";

        synchronized public void clear() {
            headers.clear();
            statusText = "";
        }

        synchronized public String getHeader(String field) {
            String header = headers.get(field.toLowerCase(Locale.US));
            return header == null ? "" : header;
        }

        synchronized public void updateFrom(String status, Map<String,List<String>> from) {
            statusText = status;
            headers.clear();
            for(Map.Entry<String, List<String>> entry: from.entrySet()) {
                // Hashtable rejects null keys, so an entry with a null name is skipped.
                if (entry.getKey() == null)
                    continue;
                // For example, two Set-Cookie values "a=1" and "b=2" become "a=1;b=2".
                headers.put(entry.getKey().toLowerCase(Locale.US),
                        TextUtils.join(";", entry.getValue()));
            }
        }

        synchronized public void resetWithStatus(String status) {
            statusText = status;
            headers.clear();
        }

        synchronized public String getStatusText() {
            return statusText;
        }
    }

    private boolean nativesGone() {
        synchronized(mSelf) {
            return mSelf[0] == 0;
        }
    }

    private void onStateChanged(short state) {
        onStateChanged(state, null, 0);
    }

    /**
     * The lock is held through the native call, which is what lets destroy wait for it. Only
     * dispatches without a buffer are logged, so body chunks do not flood the log.
     */
    private void onStateChanged(short state, byte[] buffer, int status) {
        synchronized(mSelf) {
            if (mSelf[0] == 0) {
                AppLog.warn(this, AppLog.format("[%d] onStateChanged | C++ object is gone", mId));
                return;
            }

            if (buffer == null) {
                AppLog.verbose(this, AppLog.format("[%d] onStateChanged | state = %d, status = %d", mId, state, status));
            }

            Natives.dispatchState(mSelf[0], state, buffer, status);
        }
    }

    /// The HTTP content has not yet been initialized.
    private static final short HTTP_STATE_UNSENT = 0;

    /// The open() method has been successfully called.
    private static final short HTTP_STATE_OPENED = 1;

    // response headers received
    private static final short HTTP_STATE_HEADERS_RECEIVED = 2;

    // HTTP body loading in progress
    private static final short HTTP_STATE_LOADING = 3;

    /// The HTTP operation is complete.
    private static final short HTTP_STATE_DONE = 4;
}
