/*
 * Tests API requests that arrive as links: a VIEW intent to UriHandlingActivity, or a start
 * command to APIService. The request JSON travels base64-encoded in the d query parameter. It is
 * queued and handed to the engine's processRequest on the next frame tick. The helpers
 * nextRequest, apiLink and startedActivity are also used by the other API tests in this package.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import hr.zalritro.arthur.common.services.APIService;

import java.net.URLEncoder;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** API requests that come as links: a VIEW intent to UriHandlingActivity, a start intent to APIService. */
@RunWith(RobolectricTestRunner.class)
public class ApiLinkTest {
  private static final String JSON = "{\"function\":\"search\",\"params\":{\"query\":\"Ilica 1\"}}";

  @Before
  public void setUp() {
    ShadowNatives.reset();
    FrameScheduler.clearRequests();
  }

  /** Ticks the frame loop, which hands the queued requests to the engine. */
  static ShadowNatives.Call nextRequest() {
    // Schedules a frame and idles 100 ms of main-looper time so that frame runs. Returns the last
    // processRequest call, or null when none was made, which tests treat as "nothing queued".
    FrameScheduler.getInstance().scheduleNextFrame(0);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    return ShadowNatives.last("processRequest");
  }

  static Uri apiLink(String scheme, String json) throws Exception {
    // NO_WRAP keeps the base64 on one line. URL-encoding then protects the '+', '/' and '='
    // characters base64 can contain.
    String d = Base64.encodeToString(json.getBytes("UTF-8"), Base64.NO_WRAP);
    return Uri.parse(scheme + "://api?d=" + URLEncoder.encode(d, "UTF-8"));
  }

  static String startedActivity() {
    Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    // Null when no activity was started.
    return next == null ? null : next.getComponent().getClassName();
  }

  @Test
  public void viewLinkQueuesItsJsonAndBringsAppUp() throws Exception {
    Intent view = new Intent(Intent.ACTION_VIEW, apiLink("arthur", JSON));
    Robolectric.buildActivity(UriHandlingActivity.class, view).create();

    ShadowNatives.Call call = nextRequest();
    assertEquals("arthur://api?", call.args[0]);
    assertEquals(JSON, call.args[1]);
    assertEquals(0L, call.args[2]);
    assertEquals(App.class.getName(), startedActivity());
  }

  @Test
  public void malformedLinkInPackageSchemeGoesRawWithoutJson() {
    Application app = RuntimeEnvironment.getApplication();
    // The link uses the package name as its scheme, and "%zz" is not a valid percent escape.
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getPackageName() + "://api?d=%zz"));
    Robolectric.buildActivity(UriHandlingActivity.class, view).create();

    ShadowNatives.Call call = nextRequest();
    // The undecodable link is passed on as it came, with the scheme given as "arthur" and an empty
    // JSON argument.
    assertEquals("arthur://api?d=%zz", call.args[0]);
    assertEquals("", call.args[1]);
  }

  @Test
  public void apiServiceHandlesItsSchemeAndDropsOthers() throws Exception {
    // An http link is dropped even when it carries the "gmaps" extra: nothing is queued and no
    // activity starts.
    Intent unknown = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/api?d=x")).putExtra("gmaps", JSON);
    Robolectric.buildService(APIService.class, unknown).create().startCommand(0, 1);
    assertNull(nextRequest());
    assertNull(startedActivity());

    Intent request = new Intent(Intent.ACTION_VIEW, apiLink("arthur", JSON)).putExtra("gmaps", JSON);
    Robolectric.buildService(APIService.class, request).create().startCommand(0, 2);
    assertEquals(JSON, nextRequest().args[1]);
    // The app is neither active nor allowed to run in the background, so it is brought up.
    assertEquals(App.class.getName(), startedActivity());

    // With the app up, a link alone, without the "gmaps" extra, is handled too.
    StartTest.startApp(true);
    // Distinct start ids (1, 2, 3) mark separate start commands to the service.
    Robolectric.buildService(APIService.class, new Intent(Intent.ACTION_VIEW, apiLink("arthur", JSON))).create().startCommand(0, 3);
    assertEquals(JSON, nextRequest().args[1]);
  }
}
