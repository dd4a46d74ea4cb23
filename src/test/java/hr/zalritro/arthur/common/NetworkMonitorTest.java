/*
 * Checks the transport bit mask that NetworkMonitor passes to setNetworkState as
 * ConnectivityManager reports networks appearing and disappearing. Networks are built through
 * Robolectric shadows with one transport each and, optionally, the internet capability. The test
 * fires the registered network callback by hand and reads the mask from the last recorded
 * setNetworkState call.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The transport mask the engine gets as networks come and go. */
@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {
  private ConnectivityManager cm;

  @Before
  public void setUp() {
    ShadowNatives.reset();
    cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
  }

  private Network network(int id, int transport, boolean internet) {
    // Each network gets a single transport, and the internet capability only when asked for, so
    // each one stands for one bit or none.
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    shadowOf(caps).addTransportType(transport);
    if (internet) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    Network network = ShadowNetwork.newInstance(id);
    shadowOf(cm).setNetworkCapabilities(network, caps);
    return network;
  }

  private int mask() {
    // The mask is the first argument of the most recent setNetworkState call, so it reflects only
    // the latest change.
    return (int) ShadowNatives.last("setNetworkState").args[0];
  }

  @Test
  public void maskFollowsConnectivity() {
    NetworkMonitor monitor = new NetworkMonitor();
    monitor.registerCallback(RuntimeEnvironment.getApplication());
    assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
    ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();

    Network wifi = network(1, NetworkCapabilities.TRANSPORT_WIFI, true);
    Network cell = network(2, NetworkCapabilities.TRANSPORT_CELLULAR, true);
    Network local = network(3, NetworkCapabilities.TRANSPORT_ETHERNET, false);
    // Worked through: Wi-Fi alone gives 1, adding cellular gives 1 | 2 = 3, losing Wi-Fi leaves 2,
    // and losing cellular leaves 0.
    callback.onAvailable(wifi);
    assertEquals(1, mask());
    callback.onAvailable(cell);
    assertEquals(3, mask());
    // An Ethernet network without the internet capability produces no new call at all, so the call
    // count stays at 2.
    callback.onAvailable(local);
    assertEquals(2, ShadowNatives.calls("setNetworkState").size());
    callback.onLost(wifi);
    assertEquals(2, mask());
    callback.onLost(cell);
    assertEquals(0, mask());

    // Unregistering must remove the callback the monitor added, leaving ConnectivityManager with
    // none.
    monitor.unregisterCallback(RuntimeEnvironment.getApplication());
    assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
  }
}
