/*
 * Drives the app under Robolectric and checks what reaches the engine through the calls
 * ShadowNatives records. The first test moves the main activity between foreground and background
 * while a route starts and ends. It reads which action the app last started the notification
 * service with, then runs that service by hand and inspects the notification it posts as the
 * engine sends advice. The second starts push registration with https sent to a closed local port
 * and waits for the reported token status. The third feeds message_data from a push and from a new
 * intent and checks it reaches the engine.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import hr.zalritro.arthur.common.services.NotificationService;
import hr.zalritro.arthur.services.google.FCMIntentService;

import org.json.JSONObject;
import quavarel.Place;
import quavarel.QuavaRel;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The navigation notification and push messages, as the engine and the platform drive them. */
@RunWith(RobolectricTestRunner.class)
public class PushAndNotificationTest {
  /**
   * The action the app gives the notification service when it has nothing to show; serviceAction()
   * results are compared with it.
   */
  private static final String CLOSE_NOTIFICATION = "hr.zalritro.arthur.common.services.CLOSE_NOTIFICATION";
  private Application app;

  /**
   * Recorded native calls, frame requests and the Callback instance are reached through static
   * calls, so each test resets them to start from an empty record.
   */
  @Before
  public void setUp() {
    ShadowNatives.reset();
    FrameScheduler.clearRequests();
    Callback.create();
    app = RuntimeEnvironment.getApplication();
  }

  /**
   * Collects the "function" field of the JSON in the second argument of each recorded
   * processRequest call, in call order, joined by spaces, for example "request_notifications
   * end_navigation remove_notifications". A call whose second argument lacks that field makes
   * JSONObject throw.
   */
  private static String functions() throws Exception {
    StringBuilder sb = new StringBuilder();
    for (ShadowNatives.Call c : ShadowNatives.calls("processRequest"))
      sb.append(new JSONObject((String) c.args[1]).getString("function")).append(' ');
    return sb.toString().trim();
  }

  /**
   * Notification id 43 is where the service is expected to post its navigation notification; each
   * advice update replaces it under the same id.
   */
  private Notification posted() {
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(43);
  }

  /** The action the app last started the notification service with. */
  private String serviceAction() {
    // nextRequest runs before the queue is read. The loop then drains every queued start and keeps
    // only the last, so the next call sees only starts made after this one. If nothing was
    // started, last stays null and getAction throws.
    ApiLinkTest.nextRequest();
    Intent last = null;
    for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
      last = next;
    return last.getAction();
  }

  @Test
  public void leavingTheAppOnARouteShowsTheNotificationUntilTheAppComesBackOrTheRouteEnds() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    StartTest.startApp(true);
    ActivityController<? extends Activity> main = StartTest.mainScreen;
    main.pause().stop();
    assertEquals(CLOSE_NOTIFICATION, serviceAction()); // no route: nothing to show
    main.restart().resume();
    // The result is discarded; the call only empties the started-service queue before the route
    // begins.
    serviceAction();

    // A destination and startNavigation give the engine a route, so the next stop has something to
    // show.
    QuavaRel api = new QuavaRel("test", ApiResponseRouter.responseListener);
    api.addDestination(Place.fromJson(new JSONObject("{\"name\":\"Ilica 1\"}")), null);
    api.startNavigation(null);
    ApiLinkTest.nextRequest();
    main.pause().stop();
    // Robolectric records a started service without running it, so the service is built here with
    // the action the app asked for and run with start id 1.
    ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class,
        new Intent(serviceAction())).create().startCommand(0, 1);
    Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals(app.getString(R.string.notification_default_text), foreground.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // The foreground service registers with request_notifications; its request_id is the id the
    // later notify calls are addressed to.
    JSONObject registration = new JSONObject((String) ApiLinkTest.nextRequest().args[1]);
    assertEquals("request_notifications", registration.getString("function"));
    long id = registration.getLong("request_id");

    // Type 2 carries advice. The trace in the asserts: the i18 value "#120 m" becomes the title
    // "120 m" without its '#', the <b> tags are stripped from the text, and route_dtg and
    // route_eta join as "4.2 km • 10:45 ETA".
    ApiClientTest.notify(id, 2, "{\"advice_type\":3,\"dtg\":120,\"advice_text\":\"Turn <b>left</b> onto Main St\","
        + "\"entry_course\":270,\"i18\":{\"dtg\":\"#120 m\",\"route_dtg\":\"#4.2 km\",\"route_eta\":\"10:45\"}}");
    Notification advice = posted();
    assertEquals("120 m", advice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Turn left onto Main St", advice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals("4.2 km • 10:45 ETA", advice.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
    assertNotNull(advice.getLargeIcon());
    assertEquals(1, advice.actions.length);
    // Type 1 with is_active false turns the notification back to the default text.
    ApiClientTest.notify(id, 1, "{\"route_id\":2,\"is_active\":false}");
    assertEquals(app.getString(R.string.notification_default_text), posted().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

    // back in the app: the notification goes, navigation goes on
    main.restart().resume();
    // The return to the foreground stops the foreground notification, while routeActive still
    // reports the route as running.
    service.withIntent(new Intent(serviceAction())).startCommand(0, 2);
    assertTrue(shadowOf(service.get()).isForegroundStopped());
    assertTrue(Natives.routeActive());

    // away again; the notification's cancel ends the route and the notification
    main.pause().stop();
    service.withIntent(new Intent(serviceAction())).startCommand(0, 3);
    assertFalse(shadowOf(service.get()).isForegroundStopped());
    service.withIntent(new Intent("hr.zalritro.arthur.common.services.CLOSE_NAVIGATION")).startCommand(0, 4);
    ApiLinkTest.nextRequest();
    // endsWith because earlier requests in the record precede these three.
    assertTrue(functions().endsWith("request_notifications end_navigation remove_notifications"));
    assertTrue(shadowOf(service.get()).isForegroundStopped());
    main.restart().resume();
    serviceAction();
    main.pause().stop();
    // Once the route has ended, leaving the app again gives the same close action as before any
    // route.
    assertEquals(CLOSE_NOTIFICATION, serviceAction());
  }

  @Test
  public void registrationReportsTheTokenStatusFromTheAppSettings() throws Exception {
    // Firebase's servers are not reached: https goes to a closed port on this machine
    System.setProperty("https.proxyHost", "localhost");
    // Port 9 on localhost is expected to refuse connections, so no token can be fetched.
    System.setProperty("https.proxyPort", "9");
    try {
      Callback.instance().startMessagingRegistration();
      // Polls up to 400 times at 50 ms (about 20 seconds) until setMessagingDeviceToken is
      // recorded; if it never comes, the asserts below fail on a null call.
      for (int i = 0; i < 400 && ShadowNatives.last("setMessagingDeviceToken") == null; i++) {
        Thread.sleep(50); // Firebase answers from its own threads, on the main looper
        shadowOf(Looper.getMainLooper()).idle();
      }
    } finally {
      // System properties are global to the JVM, so the proxy is cleared even when the wait
      // throws.
      System.clearProperty("https.proxyHost");
      System.clearProperty("https.proxyPort");
    }

    // the app id and key read through ConfigStore let Firebase start (else -1); its servers
    // are not reached, so no token comes (-3)
    assertEquals(app.getString(R.string.google_app_id), FirebaseApp.getInstance().getOptions().getApplicationId());
    assertEquals(-3, ShadowNatives.last("setMessagingDeviceToken").args[0]);
    // With no token, the empty string is passed as the token.
    assertEquals("", ShadowNatives.last("setMessagingDeviceToken").args[1]);
  }

  @Test
  public void messageDataOfAPushAndOfATappedNotificationReachTheEngine() {
    // The extra "other" key rides along; only the message_data value is expected as the request's
    // first argument.
    RemoteMessage message = new RemoteMessage.Builder("sender@fcm.googleapis.com")
        .addData("message_data", "arthur://api?open=news").addData("other", "x").build();
    Robolectric.buildService(FCMIntentService.class).create().get().onMessageReceived(message);
    assertEquals("arthur://api?open=news", ApiLinkTest.nextRequest().args[0]);

    Activity main = StartTest.startApp(true);
    ((App) main).onNewIntent(new Intent(Intent.ACTION_MAIN).putExtra("message_data", "arthur://api?open=offer"));
    assertEquals("arthur://api?open=offer", ApiLinkTest.nextRequest().args[0]);
    // Cleared so that the null check below cannot pick up the request from the previous intent.
    ShadowNatives.calls.clear();
    ((App) main).onNewIntent(new Intent(Intent.ACTION_MAIN));
    // An intent without message_data sends nothing to the engine.
    assertNull(ApiLinkTest.nextRequest());
  }
}
