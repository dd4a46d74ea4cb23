/*
 * Tests QuavaRel, the engine API client, wired to ApiResponseRouter.responseListener. Each call
 * builds an ApiResponse whose request JSON carries a request_id. ApiLinkTest.nextRequest ticks the
 * frame loop to hand queued requests to processRequest, and the reply with the same request_id
 * completes the response and calls its callback. Notifications are replies to a
 * request_notifications request that carry notification_type and data. Each type reaches one
 * NavigationListener method until the listener is removed. setUp resets recorded natives and
 * queued frame requests and creates the Callback whose apiMessage carries replies.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import quavarel.Advice;
import quavarel.ApiConstants;
import quavarel.ApiListener;
import quavarel.ApiResponse;
import quavarel.NavigationListener;
import quavarel.PlaceChange;
import quavarel.PositionData;
import quavarel.QuavaRel;
import quavarel.Route;
import quavarel.SavedRouteItem;

/** The app's own engine API client: requests answered by request_id, notifications to a listener. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
  private QuavaRel api;

  @Before
  public void setUp() {
    ShadowNatives.reset();
    FrameScheduler.clearRequests();
    Callback.create();
    api = new QuavaRel("test", ApiResponseRouter.responseListener);
  }

  @Test
  public void requestIsAnsweredThroughTheFrameLoop() throws Exception {
    // 99 is not a status, so finding 0 here later shows the callback actually ran.
    int[] status = {99};
    ApiResponse response = api.startNavigation(s -> status[0] = s);
    // The response stays NO_RESULT until the frame loop has passed the request to the engine.
    assertEquals(ApiResponse.NO_RESULT, response.getStatus());

    ShadowNatives.Call call = ApiLinkTest.nextRequest();
    JSONObject sent = new JSONObject((String) call.args[1]);
    // processRequest receives the target URL first and the request JSON second.
    assertEquals(ApiConstants.routeUrl, call.args[0]);
    assertEquals("start_navigation", sent.getString("function"));
    assertEquals(response.getRequest().getLong("request_id"), sent.getLong("request_id"));
    // The reply came during nextRequest's frame tick, so the response is complete with status 0
    // and the callback received 0.
    assertTrue(response.awaitResult(0));
    assertEquals(0, response.getStatus());
    assertEquals(0, status[0]);
  }

  @Test
  public void requestAnsweredBeforeSubmitReturnsStillGetsItsReply() throws Exception {
    // This listener's submit returns the request without sending it, so the test can submit the
    // request itself from another thread.
    ApiResponse request = new QuavaRel("test", new ApiListener() {
      public void onMessage(String message) {}
      public ApiResponse submit(boolean bringToForeground, ApiResponse r) { return r; }
      public void open() {}
    }).startNavigation(null);
    // Another thread submits it; the table of pending requests, held here, stops the sender there
    // while the frame loop runs.
    Thread sender = new Thread(() -> ApiResponseRouter.responseListener.submit(false, request));
    // Read by reflection because the field is private. The loop waits up to 500 rounds of 10 ms
    // for the sender to block, and goes on even if it never does.
    Object pending = ReflectionHelpers.getStaticField(ApiResponse.class, "pending");
    synchronized (pending) {
      sender.start();
      for (int i = 0; i < 500 && sender.getState() != Thread.State.BLOCKED; i++) Thread.sleep(10);
      // This frame tick runs while the sender is held, so the request is processed and answered
      // before the sender has finished submitting it.
      ApiLinkTest.nextRequest();
    }
    sender.join();
    // A second tick after the sender has finished. The request must still end up with its reply.
    ApiLinkTest.nextRequest();
    assertTrue(request.awaitResult(0));
  }

  /** Records each callback as "kind:value". */
  static class Recorder implements NavigationListener {
    /**
     * Compared in order against the expected list, so dispatch order matters.
     */
    final List<String> got = new ArrayList<>();

    /**
     * 0x1FF sets nine bits, one for each notification type from 1 to 256 sent in the test below.
     */
    public int getMask() { return 0x1FF; }
    public void OnRoute(Route route) { got.add("route:" + route.routeId); }
    public void OnAdvice(Advice advice) { got.add("advice:" + advice.dtg); }
    public void OnSpeedCamera(int limit, int distance) { got.add("camera:" + limit + "/" + distance); }
    public void OnSpeedLimit(int limit) { got.add("limit:" + limit); }
    /**
     * Longitude is rounded, so the test can compare it as an integer.
     */
    public void OnPositionData(PositionData p) { got.add("position:" + Math.round(p.longitude)); }
    public void OnSpeedViolations(int limit, int speed) { got.add("violation:" + limit + "/" + speed); }
    public void OnGeoFenceEvent(String id, int event, PositionData p) { got.add("geofence:" + id + "/" + event); }
    /**
     * Only the first item of each list is recorded.
     */
    public void OnSavedRouteChanged(List<SavedRouteItem> routes) { got.add("saved:" + routes.get(0).itemId); }
    public void OnPlaceChanged(List<PlaceChange> places) { got.add("place:" + places.get(0).place.name); }
    public void OnDisplayModeChanged(int mode, boolean night) { got.add("display:" + mode + "/" + night); }
  }

  /** The engine sends a notification as it sends any reply: Callback.apiMessage type 0, target 0. */
  static void notify(long requestId, int type, String data) {
    // Shaped like any reply: the registration's request_id, status 0, and a result holding the
    // type and data.
    Callback.instance().apiMessage(0, 0, "{\"request_id\":" + requestId + ",\"status\":0,\"result\":"
        + "{\"notification_type\":" + type + ",\"data\":" + data + "}}");
  }

  @Test
  public void notificationsOfEachKindReachTheListenerUntilRemoved() throws Exception {
    Recorder listener = new Recorder();
    int[] acked = {99};
    ApiResponse registration = api.requestNotification("test", listener, (s, active) -> acked[0] = s);
    JSONObject sent = new JSONObject((String) ApiLinkTest.nextRequest().args[1]);
    assertEquals("request_notifications", sent.getString("function"));
    assertEquals(0x1FF, sent.getJSONObject("params").getInt("mask"));
    // The registration acknowledgment came during the frame tick above, with status 0.
    assertEquals(0, acked[0]);

    long id = registration.getRequest().getLong("request_id");
    notify(id, 1, "{\"route_id\":4,\"is_active\":true}");
    notify(id, 2, "{\"advice_type\":3,\"dtg\":120}");
    notify(id, 4, "{\"speed_limit\":50}");
    notify(id, 8, "{\"camera_limit\":60,\"camera_distance\":300}");
    // x is 1073741824, which is 2^30; the expected list gives "position:90" for it.
    notify(id, 16, "{\"speed\":40,\"pt\":{\"x\":1073741824,\"y\":0}}");
    notify(id, 32, "{\"speed_limit\":50,\"speed\":70}");
    // Type 64 is sent twice, once with a position and once without; both are delivered.
    notify(id, 64, "{\"name\":\"home\",\"event\":1,\"position\":{}}");
    notify(id, 64, "{\"name\":\"gate\",\"event\":2}");
    // One changes array yields two entries. The item_id entry reaches OnSavedRouteChanged and the
    // place entry reaches OnPlaceChanged, so the array is split by kind.
    notify(id, 128, "{\"changes\":[{\"item_id\":7},{\"place\":{\"name\":\"Work\"}}]}");
    notify(id, 256, "{\"mode\":1,\"night_mode\":true}");
    // Ten notifications give eleven entries, because the type 128 notification produces two
    // callbacks.
    assertEquals(List.of("route:4", "advice:120", "limit:50", "camera:60/300", "position:90",
        "violation:50/70", "geofence:home/1", "geofence:gate/2", "saved:7", "place:Work", "display:1/true"), listener.got);

    api.removeNotification("test", listener, null);
    notify(id, 4, "{\"speed_limit\":80}");
    // After removal, the speed limit of 80 is not delivered, so the list stays at 11 entries.
    assertEquals(11, listener.got.size());
    // The removal request goes to the engine on the next frame tick.
    assertEquals("remove_notifications", new JSONObject((String) ApiLinkTest.nextRequest().args[1]).getString("function"));
  }
}
