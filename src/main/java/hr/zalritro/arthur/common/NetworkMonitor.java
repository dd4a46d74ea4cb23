/*
 * Tracks internet-capable networks through a ConnectivityManager callback and reports a transport
 * bitmask to native code after each change. The network set is static and so shared by every
 * instance, while each instance owns its own request and callback. registerCallback and
 * unregisterCallback must therefore be called on the same instance.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.util.HashSet;

public class NetworkMonitor {
    private static final HashSet<Network> activeNetworks = new HashSet<>();

    static HashSet<Network> getActiveNetworks() {
        return activeNetworks;
    }

    static int getNetworkState() {
        return computeNetworkState();
    }

    /**
     * Bit 1 means any non-cellular network, bit 2 a cellular one; Wi-Fi plus mobile data gives 3,
     * no usable network 0. Networks whose capabilities are null are skipped.
     */
    private static int computeNetworkState() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) AppClass.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        int networkType = 0;

        for(Network network: activeNetworks) {
            final NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);

            if (capabilities == null) {
                continue;
            }

            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                // cellular
                networkType |= 2;
            }
            else {
                // any other transport
                networkType |= 1;
            }
        }

        return networkType;
    }

    /**
     * Registration matches only networks with the internet capability.
     */
    private final NetworkRequest networkRequest = new NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build();

    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(final Network network) {
            AppLog.info(this, "Network is available now: " + network);

            final ConnectivityManager connectivityManager = (ConnectivityManager) AppClass.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);

            // Only networks reporting the internet capability join the set; others are ignored
            // without updating native state.
            if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                AppLog.info(this, "Network added, caps = " + capabilities);
                getActiveNetworks().add(network);
                Natives.setNetworkState(getNetworkState());
            }
        }

        @Override
        public void onCapabilitiesChanged(final Network network, final NetworkCapabilities networkCapabilities) {
            AppLog.info(this, "Network capabilities changed: " + network);

            // Recomputes without adding the network, so a network is counted only if onAvailable
            // already added it.
            Natives.setNetworkState(getNetworkState());
        }

        @Override
        public void onLost(final Network network) {
            AppLog.info(this, "Network is lost now: " + network);

            // Removing a network that was never added changes nothing, but native state is still
            // refreshed.
            getActiveNetworks().remove(network);
            Natives.setNetworkState(getNetworkState());
        }
    };

    public void registerCallback(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
    }

    public void unregisterCallback(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.unregisterNetworkCallback(networkCallback);
    }
}
