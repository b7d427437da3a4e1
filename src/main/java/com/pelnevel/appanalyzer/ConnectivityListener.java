package com.pelnevel.appanalyzer;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

/**
 * Default network callback registered by NetInfo on API 24+. It keeps NetInfo's connection flags
 * in step with the default network: 1 for cellular, -1 for Wi-Fi and 0 for anything else or no
 * network, and refreshes the cached Wi-Fi info on every change. Callbacks arrive one at a time on
 * the ConnectivityManager thread.
 */
class ConnectivityListener extends ConnectivityManager.NetworkCallback {
    private static final String TAG = "ConnectivityListener";

    private static final int TYPE_CELL = 1;
    private static final int TYPE_WIFI = -1;
    private static final int TYPE_NONE = 0;

    private final NetInfo netInfo;
    /**
     * The current default network, so that a late onLost for a replaced network does not clear
     * the state of its successor.
     */
    private volatile Network currentNetwork;

    ConnectivityListener(NetInfo netInfo) {
        this.netInfo = netInfo;
    }

    @Override
    public void onAvailable(Network network) {
        Log.d(TAG, "Default network available");
        currentNetwork = network;
        // From API 26 onCapabilitiesChanged always follows onAvailable and sets the type. Before
        // that it is not guaranteed, so the flags are read from ConnectivityManager instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            netInfo.refresh(true);
        }
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        currentNetwork = network;
        int type = TYPE_NONE;
        if (networkCapabilities != null) {
            // Wi-Fi is checked first, matching MonitorThread, which prefers Wi-Fi over cell.
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                type = TYPE_WIFI;
            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                type = TYPE_CELL;
            }
        }
        netInfo.setConnectionType(type);
        refreshWifiInfo();
    }

    @Override
    public void onLost(Network network) {
        if (currentNetwork != null && !currentNetwork.equals(network)) {
            Log.d(TAG, "Lost a network that is no longer the default, ignored");
            return;
        }
        Log.d(TAG, "Default network lost");
        currentNetwork = null;
        netInfo.setConnectionType(TYPE_NONE);
        refreshWifiInfo();
    }

    private static void refreshWifiInfo() {
        NetInfo.refreshWifiInfo();
        NetInfo.setLastWifiUpdate(Time.getWallClockTimeInMillis());
    }
}
