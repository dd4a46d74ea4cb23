/*
 * Tests APIMessengerService as a client app would use it through a Messenger. The client registers
 * with what 3 and a version, then sends requests as what 0 with the JSON under "gmaps". Replies
 * come back as what 1 with the same "gmid". In these tests the recorded engine returns the
 * request's params as the result, which the assertions on "kind" and "query" rely on.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import hr.zalritro.arthur.common.services.APIMessengerService;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Another app bound to APIMessengerService: it registers, sends a request and gets the reply. */
@RunWith(RobolectricTestRunner.class)
public class ApiMessengerTest {
  /**
   * Each delivered message is copied with Message.obtain, because the looper recycles the original
   * after handleMessage returns.
   */
  private final List<Message> replies = new ArrayList<>();
  private Messenger service;
  private Messenger client;

  @Before
  public void setUp() throws Exception {
    ShadowNatives.reset();
    FrameScheduler.clearRequests();
    APIMessengerService bound = Robolectric.buildService(APIMessengerService.class).create().get();
    service = new Messenger(bound.onBind(new Intent()));
    client = new Messenger(new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        replies.add(Message.obtain(msg));
      }
    });
    Bundle register = new Bundle();
    register.putInt("version", 2);
    // Registers the client as version 2 before any test sends requests.
    send(3, register);
  }

  private void send(int what, Bundle data) throws RemoteException {
    Message msg = Message.obtain(null, what);
    // Every message is tagged with gmid 7, and the reply must carry the same value back.
    data.putLong("gmid", 7);
    msg.setData(data);
    msg.replyTo = client;
    service.send(msg);
    // Idling 100 ms of main-looper time lets the service handle the message. For requests, the
    // reply also arrives within this time, without a separate frame tick.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  @Test
  public void requestGetsItsReplyAndUnknownTypeIsIgnored() throws Exception {
    Bundle request = new Bundle();
    request.putString("gmaps", "{\"request_id\":12,\"function\":\"get_places\",\"params\":{\"kind\":2}}");
    send(99, request);
    // Type 99 is not handled, so nothing is queued for the engine and no reply is sent.
    assertNull(ApiLinkTest.nextRequest());

    send(0, request);

    assertEquals(1, replies.size());
    Message reply = replies.get(0);
    assertEquals(1, reply.what);
    assertEquals(7, reply.getData().getLong("gmid"));
    JSONObject answer = new JSONObject(reply.getData().getString("gmaps"));
    assertEquals(12, answer.getInt("request_id"));
    assertEquals(2, answer.getJSONObject("result").getInt("kind"));
    // The client's gmid is passed to the engine as processRequest's third argument.
    assertEquals(7L, ShadowNatives.last("processRequest").args[2]);
  }

  @Test
  public void oldClientFoundDeadByANotificationIsDropped() throws Exception {
    // A binder whose transact always throws DeadObjectException, so any message sent to this
    // client fails as if its process had died. Every other method returns null.
    client = new Messenger((IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[] {IBinder.class},
        (proxy, method, args) -> {
          if (method.getName().equals("transact")) throw new DeadObjectException();
          return null;
        }));
    Bundle register = new Bundle();
    register.putInt("version", 1);
    send(3, register);
    // Read after registering, so the count includes the dead client.
    int clients = APIMessengerService.getClientCount();

    // A notification (type 4) pushed to clients. Sending it to the dead client fails and removes
    // that client, so the count drops by one.
    APIMessengerService.sendRemoteResponse(7, "{\"request_id\":3,\"status\":0,\"result\":"
        + "{\"notification_type\":4,\"data\":{\"speed_limit\":50}}}");
    assertEquals(clients - 1, APIMessengerService.getClientCount());
  }

  @Test
  public void largeReplyGoesGzipped() throws Exception {
    // 30,000 characters make the reply large enough to be sent gzipped under "gmaps.compressed"
    // instead of plain "gmaps".
    String big = "x".repeat(30000);
    Bundle request = new Bundle();
    request.putString("gmaps", "{\"request_id\":13,\"function\":\"search\",\"params\":{\"query\":\"" + big + "\"}}");
    send(0, request);

    Bundle reply = replies.get(0).getData();
    assertNull(reply.getString("gmaps"));
    GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(reply.getByteArray("gmaps.compressed")));
    JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    assertEquals(big, answer.getJSONObject("result").getString("query"));
  }
}
