package hr.zalritro.arthur.common;

import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native engine behind {@link Natives}, which is not part of this project.
 * A Robolectric shadow (robolectric.properties names it) that does plain work from its inputs:
 * an in-memory profile store, new handles for screens and renderers, 0 from the paint and input
 * calls, and a record of everything the Java side hands the engine, for a run to read back. Its
 * intro lasts a second of the frame loop's clock after start. Of navigation it keeps only what the
 * API requests tell it: the destination given and whether a route is active.
 */
@Implements(Natives.class)
public class ShadowNatives {
  /** One call the Java side made: the method's name and its arguments. */
  public static final class Call {
    public final String name;
    public final Object[] args;

    Call(String name, Object[] args) {
      this.name = name;
      this.args = args;
    }

    @Override
    public String toString() {
      return name + Arrays.deepToString(args);
    }
  }

  public static final List<Call> calls = new ArrayList<>();
  public static final Map<String, Object> profile = new HashMap<>();
  public static Object wrapper;
  /** Frame-loop ticks seen: backgroundFrame and processInputs calls. */
  public static int frames;
  /** What processInputs answers: 0 goes on; a run sets -1, -2 or 3 as the engine would. */
  public static int processInputsResult;
  /** What the API answers to a function in place of its params: a run sets it as the engine would
   * (the places a search finds). */
  public static final Map<String, JSONObject> results = new HashMap<>();
  /** The status the API answers to a function in place of 0: a run sets it when the engine fails it. */
  public static final Map<String, Integer> statuses = new HashMap<>();
  private static long nextHandle = 1;
  private static long startedAt;
  private static JSONObject destination;
  private static boolean navigating;

  public static synchronized void reset() {
    calls.clear();
    profile.clear();
    wrapper = null;
    frames = 0;
    processInputsResult = 0;
    results.clear();
    statuses.clear();
    nextHandle = 1;
    startedAt = 0;
    destination = null;
    navigating = false;
  }

  private static synchronized void record(String name, Object... args) {
    calls.add(new Call(name, args));
  }

  /** The calls of that name, oldest first. */
  public static synchronized List<Call> calls(String name) {
    List<Call> found = new ArrayList<>();
    for (Call c : calls)
      if (c.name.equals(name)) found.add(c);
    return found;
  }

  /** The most recent call of that name, or null. */
  public static synchronized Call last(String name) {
    List<Call> found = calls(name);
    return found.isEmpty() ? null : found.get(found.size() - 1);
  }

  private static synchronized long newHandle() {
    return nextHandle++;
  }

  private static String key(String name, String profileName) {
    return name + "/" + profileName;
  }

  @Implementation
  protected static synchronized int getProfileInt(String name, String profileName, int def) {
    Object v = profile.get(key(name, profileName));
    return v instanceof Integer ? (Integer) v : def;
  }

  @Implementation
  protected static synchronized String getProfileString(String name, String profileName, String def) {
    Object v = profile.get(key(name, profileName));
    return v instanceof String ? (String) v : def;
  }

  @Implementation
  protected static synchronized void setProfileInt(String name, String profileName, int value) {
    profile.put(key(name, profileName), value);
  }

  @Implementation
  protected static synchronized void setProfileString(String name, String profileName, String value) {
    profile.put(key(name, profileName), value);
  }

  @Implementation
  protected static void init(String nativeHelperContext, String storageFolder, String prefFolder, String locale,
                             String unitsLocale, Object activityContext) {
    record("init", nativeHelperContext, storageFolder, prefFolder, locale, unitsLocale, activityContext);
  }

  @Implementation
  protected static void initWrapper(Object nativeWrapper) {
    wrapper = nativeWrapper;
    record("initWrapper", nativeWrapper);
  }

  @Implementation
  protected static void clearWrapper() {
    wrapper = null;
    record("clearWrapper");
  }

  @Implementation
  protected static int start() {
    startedAt = SystemClock.uptimeMillis();
    record("start");
    return 0;
  }

  @Implementation
  protected static boolean initialized() {
    return last("start") != null;
  }

  @Implementation
  protected static void exit() {
    record("exit");
  }

  @Implementation
  protected static void onShutdown() {
    record("onShutdown");
  }

  @Implementation
  protected static long createScreen(Object screen) {
    long h = newHandle();
    record("createScreen", screen, h);
    return h;
  }

  @Implementation
  protected static long createRenderer(long wnd, Object s, int frmt) {
    long h = newHandle();
    record("createRenderer", wnd, s, frmt, h);
    return h;
  }

  @Implementation
  protected static void recreateWindow(long renderer, Object s) {
    record("recreateWindow", renderer, s);
  }

  @Implementation
  protected static void sizeChanged(long wnd, Object s) {
    record("sizeChanged", wnd, s);
  }

  @Implementation
  protected static void pauseScreen(long wnd, boolean pause) {
    record("pauseScreen", wnd, pause);
  }

  @Implementation
  protected static void destroyRenderer(long renderer) {
    record("destroyRenderer", renderer);
  }

  @Implementation
  protected static void destroyScreen(long wnd) {
    record("destroyScreen", wnd);
  }

  @Implementation
  protected static int paintFrame(long renderer, boolean force, Object surf) {
    record("paintFrame", renderer, force, surf);
    // A renderer that draws into memory gets a whole frame: the buffer filled, its size returned.
    if (!(surf instanceof java.nio.ByteBuffer))
      return 0;
    java.nio.ByteBuffer frame = (java.nio.ByteBuffer) surf;
    frame.clear();
    while (frame.hasRemaining())
      frame.put((byte) renderer);
    return frame.capacity();
  }

  @Implementation
  protected static int threadPaintFrame(long renderer, Object surf) {
    record("threadPaintFrame", renderer, surf);
    return 0;
  }

  @Implementation
  protected static void touchEvent(long wnd, long timestamp, int type, long[] mouseId, int[] x, int[] y, int count) {
    record("touchEvent", wnd, timestamp, type, mouseId, x, y, count);
  }

  @Implementation
  protected static boolean key(long wnd, int key, int modifiers, boolean pressed) {
    record("key", wnd, key, modifiers, pressed);
    return false;
  }

  @Implementation
  protected static synchronized int processInputs() {
    frames++;
    return processInputsResult;
  }

  @Implementation
  protected static boolean introFinished() {
    return initialized() && SystemClock.uptimeMillis() - startedAt >= 1000;
  }

  @Implementation
  protected static synchronized boolean routeActive() {
    return navigating;
  }

  @Implementation
  protected static synchronized int backgroundFrame() {
    frames++;
    return 0;
  }

  @Implementation
  protected static void setNetworkState(int mask) {
    record("setNetworkState", mask);
  }

  @Implementation
  protected static void setLocation(double lon, double lat, long time, float altitude, float speed, float az,
                                    double averageInaccuracy, float horizontalAccuracy) {
    record("setLocation", lon, lat, time, altitude, speed, az, averageInaccuracy, horizontalAccuracy);
  }

  @Implementation
  protected static void setGpsStatus(boolean isOn) {
    record("setGpsStatus", isOn);
  }

  @Implementation
  protected static void setResamplingFormat(int gpsFormat, int beaconFrequency, int activeGpsFrequency) {
    record("setResamplingFormat", gpsFormat, beaconFrequency, activeGpsFrequency);
  }

  @Implementation
  protected static void initBilling(Object callback) {
    record("initBilling", callback);
  }

  @Implementation
  protected static void setPaymentResult(boolean result, String product, String description, String error,
                                         String purchaseData) {
    record("setPaymentResult", result, product, description, error, purchaseData);
  }

  @Implementation
  protected static void setInfoResult(boolean result, String product, String title, String description,
                                      String priceText, double priceValue, String priceCurrency) {
    record("setInfoResult", result, product, title, description, priceText, priceValue, priceCurrency);
  }

  @Implementation
  protected static void finishRestore() {
    record("finishRestore");
  }

  @Implementation
  protected static void setCloudStatus(int status, String key) {
    record("setCloudStatus", status, key);
  }

  @Implementation
  protected static boolean webViewCheckUrl(String url, long wnd) {
    record("webViewCheckUrl", url, wnd);
    return true;
  }

  @Implementation
  protected static void dispatchState(long self, short state, byte[] buffer, int lengthOrStatus) {
    record("dispatchState", self, state, buffer == null ? null : buffer.clone(), lengthOrStatus);
  }

  @Implementation
  protected static void setMessagingDeviceToken(int service, String token) {
    record("setMessagingDeviceToken", service, token);
  }

  @Implementation
  protected static void carStateChanged(int vehicleState, int screenMode) {
    record("carStateChanged", vehicleState, screenMode);
  }

  @Implementation
  protected static void setVehicleInfo(String vehicleInfo, String appsToLaunch) {
    record("setVehicleInfo", vehicleInfo, appsToLaunch);
  }

  @Implementation
  protected static void hibernate(boolean goSleep) {
    record("hibernate", goSleep);
  }

  @Implementation
  protected static int background(boolean locked) {
    record("background", locked);
    return 0;
  }

  @Implementation
  protected static void configure_logging(int info, int warning, int error, int ftrace, int trace, boolean dump,
                                          boolean extended, String path) {
    record("configure_logging", info, warning, error, ftrace, trace, dump, extended, path);
  }

  @Implementation
  protected static String processRequest(String url, String json, long session) {
    record("processRequest", url, json, session);
    // The engine API on quavarel.ApiConstants.routeUrl: the request {"request_id":n,"function":f,
    // "params":{...}} is answered {"request_id":n,"status":0,"result":<its params>}, or the result
    // and status a run set for the function. A destination given is kept, start_navigation makes the route
    // active, end_navigation ends it and drops the destination; is_navigation_active and
    // get_final_destination (status 1 with none) answer from that. A request naming no function
    // gets status 1 and an empty result. Text that is not JSON, and other URLs, get no reply.
    if (!quavarel.ApiConstants.routeUrl.equals(url))
      return null;
    try {
      JSONObject request = new JSONObject(json);
      JSONObject params = request.optJSONObject("params");
      JSONObject result = params != null ? params : new JSONObject();
      String function = request.optString("function");
      int status = request.has("function") ? 0 : 1;
      synchronized (ShadowNatives.class) {
        switch (function) {
          case "add_destination":
          case "replace_destination":
            destination = result.optJSONObject("place");
            break;
          case "start_navigation":
            navigating = true;
            break;
          case "end_navigation":
            navigating = false;
            destination = null;
            break;
          case "is_navigation_active":
            result = new JSONObject().put("active", navigating);
            break;
          case "get_final_destination":
            status = destination != null ? 0 : 1;
            result = new JSONObject().put("place", destination);
            break;
        }
        result = results.getOrDefault(function, result);
        status = statuses.getOrDefault(function, status);
      }
      return new JSONObject().put("request_id", request.optLong("request_id"))
          .put("status", status).put("result", result).toString();
    } catch (JSONException e) {
      return null;
    }
  }
}
