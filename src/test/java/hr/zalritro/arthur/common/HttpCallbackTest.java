/*
 * Runs HttpCallback against local MockWebServer instances and reads its progress back from the
 * dispatchState calls recorded by ShadowNatives. Each call carries the request handle, a state
 * kind in which 3 is a body chunk and 4 marks the end, a byte buffer, and either the chunk length
 * or, on the last call, the HTTP status. Requests complete on background threads, so awaitDone
 * polls the recorded calls until the end state appears. The tests cover headers and basic auth,
 * chunked bodies, refused, aborted and destroyed requests, and a proxy rule read from a string
 * resource.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The engine's HTTP requests against local servers, as the engine stand-in sees their states. */
@RunWith(RobolectricTestRunner.class)
public class HttpCallbackTest {
  private final MockWebServer server = new MockWebServer();
  /**
   * Static because ProxyApp's getString reads it, and that resource lookup happens outside the
   * test instance.
   */
  private static MockWebServer proxy;

  /** The application with the proxy rule setting pointed at the local proxy server. */
  public static class ProxyApp extends TestApp {
    @Override
    public Resources getResources() {
      Resources res = super.getResources();
      return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
        @Override
        public String getString(int id) {
          // Only the proxyRules string is replaced: a URL pattern, then "=", then the local
          // proxy's host and port, so any URL containing ".invalid/" goes through it.
          return id == R.string.proxyRules ? "\\.invalid/=" + proxy.getHostName() + ":" + proxy.getPort() : super.getString(id);
        }
      };
    }
  }

  @Before
  public void setUp() {
    ShadowNatives.reset();
  }

  @After
  public void tearDown() throws Exception {
    server.shutdown();
  }

  /** The states dispatched to handle so far. */
  private static List<ShadowNatives.Call> states(long handle) {
    List<ShadowNatives.Call> found = new ArrayList<>();
    for (ShadowNatives.Call c : ShadowNatives.calls("dispatchState"))
      if ((long) c.args[0] == handle) found.add(c);
    return found;
  }

  /** The states dispatched to handle, once the last is DONE. */
  private static List<ShadowNatives.Call> awaitDone(long handle) throws InterruptedException {
    // Polls up to 250 times with 20 ms sleeps, about 5 seconds, because HttpCallback reports from
    // its own threads.
    for (int i = 0; i < 250; i++) {
      List<ShadowNatives.Call> found = states(handle);
      // args[1] is boxed as a Short, so it is cast to short before the comparison with 4, the end
      // state.
      if (!found.isEmpty() && (short) found.get(found.size() - 1).args[1] == 4) return found;
      Thread.sleep(20);
    }
    throw new AssertionError("no DONE for " + handle);
  }

  private static String kinds(List<ShadowNatives.Call> calls) {
    StringBuilder s = new StringBuilder();
    for (ShadowNatives.Call c : calls) s.append(c.args[1]);
    // Runs of 3 are collapsed so the result does not depend on the chunk count: a response in
    // seven chunks gives "1233333334", which becomes "1234".
    return s.toString().replaceAll("3+", "3");
  }

  private static int status(List<ShadowNatives.Call> calls) {
    // Reads args[3] of the last call; after awaitDone that is the end state, where the slot holds
    // the status instead of a chunk length.
    return (int) calls.get(calls.size() - 1).args[3];
  }

  private static byte[] body(List<ShadowNatives.Call> calls) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (ShadowNatives.Call c : calls)
      if ((short) c.args[1] == 3) {
        // No chunk may exceed 16 KiB, and only the first args[3] bytes of each buffer are valid,
        // so the write stops at that length.
        assertTrue((int) c.args[3] <= 16 * 1024);
        out.write((byte[]) c.args[2], 0, (int) c.args[3]);
      }
    return out.toByteArray();
  }

  @Test
  public void getAndPostCarryHeadersAndAuth() throws Exception {
    server.enqueue(new MockResponse().setBody("hello").addHeader("X-Reply", "a: b"));
    server.enqueue(new MockResponse().setResponseCode(201).setBody("made"));

    HttpCallback get = new HttpCallback(1);
    // Passing a user and password makes the request carry a basic Authorization header, checked
    // against Credentials.basic below.
    get.open("GET", server.url("/get").toString(), true, "user", "secret");
    assertTrue(get.setRequestHeader("Accept: text/plain"));
    get.send(null);
    List<ShadowNatives.Call> s = awaitDone(1);
    assertEquals("1234", kinds(s));
    assertEquals(200, status(s));
    assertEquals("hello", new String(body(s), "UTF-8"));
    // Header lookup ignores case, and getAllResponseHeaders lists names in lower case, each line
    // ending in CRLF; the header value "a: b" keeps its own colon intact.
    assertEquals("a: b", get.getResponseHeader("x-REPLY"));
    assertTrue(get.getAllResponseHeaders().contains("x-reply: a: b\r\n"));
    assertEquals("OK", get.getStatusText());
    RecordedRequest r = server.takeRequest();
    assertEquals("GET /get", r.getMethod() + " " + r.getPath());
    assertEquals("text/plain", r.getHeader("Accept"));
    assertEquals(Credentials.basic("user", "secret"), r.getHeader("Authorization"));

    HttpCallback post = new HttpCallback(2);
    // With an empty user and password no Authorization header is sent, as the null check below
    // confirms.
    post.open("POST", server.url("/post").toString(), true, "", "");
    post.setRequestHeader("Content-Type: application/json");
    post.send("{\"a\":1}");
    s = awaitDone(2);
    assertEquals(201, status(s));
    r = server.takeRequest();
    assertEquals("POST {\"a\":1}", r.getMethod() + " " + r.getBody().readUtf8());
    assertEquals("application/json", r.getHeader("Content-Type"));
    assertNull(r.getHeader("Authorization"));

    server.enqueue(new MockResponse().setResponseCode(204));
    HttpCallback empty = new HttpCallback(3);
    empty.open("POST", server.url("/empty").toString(), true, "", "");
    // An empty string body still sends a POST, with a body size of 0, rather than being treated
    // like null.
    empty.send("");
    assertEquals(204, status(awaitDone(3)));
    r = server.takeRequest();
    assertEquals("POST 0", r.getMethod() + " " + r.getBodySize());
  }

  @Test
  public void largeBodyComesInChunksAnd404KeepsItsStatus() throws Exception {
    byte[] big = new byte[100_000];
    // Multiplying by 31 gives a byte pattern that varies along the array, so a dropped or
    // reordered chunk fails assertArrayEquals.
    for (int i = 0; i < big.length; i++) big[i] = (byte) (i * 31);
    server.enqueue(new MockResponse().setBody(new Buffer().write(big)));
    server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));

    HttpCallback h = new HttpCallback(1);
    h.open("GET", server.url("/big").toString(), true, null, null);
    h.send(null);
    List<ShadowNatives.Call> s = awaitDone(1);
    // With integer division the threshold is 4 + 100000 / 16384 = 4 + 6 = 10, so the body has to
    // arrive as many separate chunks.
    assertTrue(s.size() > 4 + 100_000 / (16 * 1024));
    assertArrayEquals(big, body(s));

    h = new HttpCallback(2);
    h.open("GET", server.url("/none").toString(), true, null, null);
    h.send(null);
    s = awaitDone(2);
    assertEquals(404, status(s));
    // A 404 still ends with a normal end state holding its status, and the status text is the
    // class name "Client Error" rather than an error message.
    assertEquals("Client Error", h.getStatusText());
  }

  @Test
  public void refusedAbortedAndDestroyedRequests() throws Exception {
    int port;
    // Binding to port 0 picks a free port, and closing the socket right away leaves nothing
    // listening there, so the connection is refused.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    HttpCallback refused = new HttpCallback(1);
    refused.open("GET", "http://localhost:" + port + "/", true, null, null);
    refused.send(null);
    List<ShadowNatives.Call> s = awaitDone(1);
    // A refused connection skips straight from the first state to the end state with status 0,
    // while the status text carries a non-empty error.
    assertEquals("14", kinds(s));
    assertEquals(0, status(s));
    assertTrue(refused.getStatusText().length() > 0);

    // 16 KiB now, the rest a second later: aborted in between.
    server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[48 * 1024])).throttleBody(16 * 1024, 1, TimeUnit.SECONDS));
    HttpCallback aborted = new HttpCallback(2);
    aborted.open("GET", server.url("/slow").toString(), true, null, null);
    aborted.send(null);
    // Waits up to 250 × 5 ms for the first chunk, so the abort lands during the one-second pause
    // before the next 16 KiB.
    for (int i = 0; i < 250 && !kinds(states(2)).contains("3"); i++) Thread.sleep(5);
    aborted.abort();
    s = awaitDone(2);
    assertEquals(0, status(s));
    assertTrue(body(s).length < 48 * 1024);
    // the cancelled call ends without a second DONE
    OkHttpClient http = ReflectionHelpers.getStaticField(HttpCallback.class, "httpClient");
    for (int i = 0; i < 250 && http.dispatcher().runningCallsCount() > 0; i++) Thread.sleep(20);
    assertEquals(1, kinds(states(2)).replaceAll("[^4]", "").length());

    // The 300 ms header delay means the response cannot have arrived before destroy() runs.
    server.enqueue(new MockResponse().setBody("late").setHeadersDelay(300, TimeUnit.MILLISECONDS));
    HttpCallback destroyed = new HttpCallback(3);
    destroyed.open("GET", server.url("/late").toString(), true, null, null);
    destroyed.send(null);
    destroyed.destroy();
    // Sleeping 600 ms, twice the delay, gives the late response time to arrive; only the first
    // state is expected, so nothing is reported after destroy().
    Thread.sleep(600);
    assertEquals("1", kinds(states(3)));
  }

  @Test
  @Config(application = ProxyApp.class)
  public void proxyRuleSendsMatchingUrlsThroughTheProxy() throws Exception {
    proxy = new MockWebServer();
    try {
      proxy.enqueue(new MockResponse().setBody("via proxy"));
      server.enqueue(new MockResponse().setBody("direct"));
      // Both requests are queued before any is sent: the proxy answers the .invalid URL and the
      // server answers the direct one.
      ReflectionHelpers.setStaticField(HttpCallback.class, "sProxyRules", null); // read the setting again

      HttpCallback h = new HttpCallback(1);
      h.open("GET", "http://tiles.invalid/a.png", true, null, null);
      h.send(null);
      assertEquals("via proxy", new String(body(awaitDone(1)), "UTF-8"));
      // A request line carrying the full URL shows the request was sent to the proxy as a proxy
      // request, not resolved directly.
      assertEquals("GET http://tiles.invalid/a.png HTTP/1.1", proxy.takeRequest().getRequestLine());

      h = new HttpCallback(2);
      h.open("GET", server.url("/b").toString(), true, null, null);
      h.send(null);
      assertEquals("direct", new String(body(awaitDone(2)), "UTF-8"));
      // The second URL does not match the pattern, so the proxy's count stays at the one request
      // from before.
      assertEquals(1, proxy.getRequestCount());
    } finally {
      // Resetting the cached rules and the static server keeps this proxy setting out of later
      // tests that share the class.
      ReflectionHelpers.setStaticField(HttpCallback.class, "sProxyRules", null);
      proxy.shutdown();
      proxy = null;
    }
  }
}
