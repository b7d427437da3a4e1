package org.pelnevel.pelnevel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public abstract class NetworkConnectivity {

    private static final String TAG = "NetworkConnectivity";

    private NetworkConnectivity() { }

    /**
     * Check if DNS lookup is working (network is connected)
     * @param host Host name to look up (String), null for www.google.com
     * @return true if the lookup was successful, otherwise false
     */
    public static boolean isDNSWorking(String host) {
        try {
            if(host == null) {
                host = "www.google.com";
            }
            // The address is discarded; only whether resolution throws matters. This blocks, so on
            // Android it must not run on the main thread.
            InetAddress.getByName(host);
            return true;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Check if there is a connection to a specific IP address
     * @param addr IP address (String)
     * @param port Port   (int)
     * @return true if the network is connected, otherwise false
     */
    public static boolean isAddressReachable(String addr, int port) {
        try {
            if(addr == null) {
                addr = "8.8.8.8";
            }
            if(port < 0) {
                port = 53;
            }
            InetSocketAddress socketAddress = new InetSocketAddress(addr, port);
            try (Socket socket = new Socket()) {
                int timeoutMs = 5000;
                // Waits up to 5000 ms. The socket is closed right after connecting, and any
                // IOException, including a timeout or failed lookup, gives false.
                socket.connect(socketAddress, timeoutMs);
            }
            return true;
        } catch (IOException e) {
            Log.d(TAG, e.toString());
            return false;
        }
    }

    /**
     * Get the network information provided by Android
     * @param context the application context
     * @return connected if there is a network
     */
    public static boolean isThereConnection(Context context) {
        int activeNetwork = getActiveNetworkType(context);
        return activeNetwork == ConnectivityManager.TYPE_WIFI ||
                activeNetwork == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Only TYPE_WIFI or TYPE_MOBILE are returned as such; every other type, and no active network,
     * becomes Integer.MIN_VALUE.
     */
    public static int getActiveNetworkType(Context context) {
        int activeNetworkType = Integer.MIN_VALUE;
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                activeNetworkType = activeNetworkInfo.getType();
            }
        }
        switch (activeNetworkType) {
            case ConnectivityManager.TYPE_WIFI:
                return ConnectivityManager.TYPE_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return ConnectivityManager.TYPE_MOBILE;
            default:
                return Integer.MIN_VALUE;
        }
    }

}
