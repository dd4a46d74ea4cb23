/*
 * Checks what the engine-facing Callback does for analytics hits, for a URL scheme it declines,
 * and for the helper objects it creates. Each test starts from a Callback made in setUp. Analytics
 * is checked through the Facebook SDK's own log lines, read back from Robolectric's ShadowLog. The
 * https proxy system properties set in setUp are cleared again after each test.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Analytics, the quick app rating and the objects the engine creates, through Callback. */
@RunWith(RobolectricTestRunner.class)
public class EngineObjectsTest {
  private Callback cb;

  @Before
  public void setUp() {
    // Facebook's servers are not reached: https goes to a closed port on this machine
    System.setProperty("https.proxyHost", "localhost");
    System.setProperty("https.proxyPort", "9");
    Callback.create();
    cb = Callback.instance();
  }

  @After
  public void tearDown() {
    // Clearing the proxy properties keeps later tests in the same JVM from sending https through
    // the closed port.
    System.clearProperty("https.proxyHost");
    System.clearProperty("https.proxyPort");
  }

  /** The app events the Facebook SDK built, as it logs them. */
  private static List<String> facebookEvents() {
    List<String> events = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogs())
      if (item.msg.startsWith("Created app event"))
        events.add(item.msg);
    return events;
  }

  @Test
  public void analyticsHitsReachTheProvidersTheEngineEnabled() {
    // Debug mode plus the APP_EVENTS logging behavior make the SDK write a log line for each event
    // it builds, which is what facebookEvents() collects.
    FacebookSdk.setIsDebugEnabled(true);
    FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
    cb.analyticsInit("facebook", "1234567890", true);
    cb.analyticsInit("google", "UA-1-1", true); // no such module in this build
    // The second provider's init is accepted without error, but its feature flag stays false
    // because its module is absent.
    assertFalse(cb.featureAvailable("google_analytics"));

    cb.analyticsEvent("search", "query", "coffee");
    cb.analyticsScreen("map");
    cb.analyticsItemEvent("purchased", "buy", "sku.maps", "Maps", 4.99, "EUR");
    cb.analyticsCampaign("utm_source=x");
    cb.analyticsDimension(1, "pro");
    // Five hits go in but only three Facebook events come out: event, screen and item map to
    // search, content view and purchase, while the campaign and the custom dimension produce no
    // event.
    List<String> events = facebookEvents();
    assertEquals(3, events.size());
    assertTrue(events.get(0).contains("fb_mobile_search") && events.get(0).contains("coffee"));
    assertTrue(events.get(1).contains("fb_mobile_content_view") && events.get(1).contains("map"));
    assertTrue(events.get(2).contains("fb_mobile_purchase") && events.get(2).contains("sku.maps"));

    // Re-initialising with the enabled flag set to false switches the provider off, so the next
    // event adds nothing and the count stays at 3.
    cb.analyticsInit("facebook", "1234567890", false);
    cb.analyticsEvent("search", "query", "tea");
    assertEquals(3, facebookEvents().size());
  }

  @Test
  public void quickAppRateTakesItsOwnPathWithoutTheStore() {
    assertFalse(cb.canOpenUrl("zalritro-quick-app-rate://"));
    assertFalse(cb.openUrl("zalritro-quick-app-rate://", null));
  }

  @Test
  public void engineGetsItsContactsCollectorAndPopups() {
    // Only the runtime types are checked; 42L is simply a handle passed through to the popup.
    assertTrue(cb.createContactsCollector() instanceof ArthurContacts);
    assertTrue(cb.createNativePopup(42L) instanceof NativePopup);
  }
}
