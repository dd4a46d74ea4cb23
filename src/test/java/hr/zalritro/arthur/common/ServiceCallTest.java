/*
 * Tests that Callback answers service calls from the engine. Only the "app" namespace is reported
 * as available. A type 2 apiMessage for an app method comes back on "svc" with its JSON result and
 * the request tag as a long. An unknown namespace gets an error message in place of a result.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine calls the app's services: Callback.apiMessage type 2, answered on "svc" with its tag. */
@RunWith(RobolectricTestRunner.class)
public class ServiceCallTest {
  @Before
  public void setUp() {
    ShadowNatives.reset();
    FrameScheduler.clearRequests();
    Callback.create();
  }

  @Test
  public void appServiceAnswersAndUnknownNamespaceGetsAnError() {
    assertTrue(Callback.instance().featureAvailable("svc:app"));
    assertFalse(Callback.instance().featureAvailable("svc:nope"));

    Callback.instance().apiMessage(2, 41, "{\"method\":\"app/getAppName\"}");
    ShadowNatives.Call call = ApiLinkTest.nextRequest();
    assertEquals("svc", call.args[0]);
    assertEquals("{\"result\":\"arthur\"}", call.args[1]);
    // The int tag 41 comes back boxed as a long.
    assertEquals(41L, call.args[2]);

    Callback.instance().apiMessage(2, 42, "{\"method\":\"nope/x\"}");
    call = ApiLinkTest.nextRequest();
    assertEquals("{\"error\":\"nope\\/x - does not exists!\"}", call.args[1]);
    assertEquals(42L, call.args[2]);
  }
}
