package org.pelnevel.pelnevel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * Network Information class
 * Provides some information of the network.
 */
class NetInfo {

    /** Telephony Manager */
    private static TelephonyManager telephonyManager;

    /**
     * Replaces the telephony manager shared by all instances; every constructor call overwrites it
     * again. The MCC/MNC, SIM name and cell tech getters read this field.
     */
    public static void setTelephonyManager(TelephonyManager tm) {
        telephonyManager = tm;
    }

    /** Wifi manager */
    private static WifiManager wifiManager;

    /** ConnectivityManager for checking active network */
    private static ConnectivityManager connectivityManager;

    /** NetworkInfo for wifi connection */
    private static NetworkInfo networkInfoWifi;

    /** NetworkInfo for cellular connection */
    private static NetworkInfo networkinfoCell;

    /** WifiInfo for retrieving current connection parameters */
    private WifiInfo wifiInfo;

    /**
     * Both flags are snapshots from the last refresh() and do not follow later network changes.
     */
    private boolean cellConnected;
    private boolean wifiConnected;

    /**
     * Network information constructor
     * @param context Application context
     */
    public NetInfo(Context context) {

        telephonyManager = (TelephonyManager)context.
                getSystemService(Context.TELEPHONY_SERVICE);

        // Taken from the application context rather than the given one, so the manager is not tied
        // to a shorter-lived context.
        wifiManager = (WifiManager)context.
                getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        connectivityManager = (ConnectivityManager)context.
                getSystemService(Context.CONNECTIVITY_SERVICE);

        // Fills the flags and wifiInfo so the getters have data before any explicit refresh.
        refresh();
    }

    /**
     * Refresh network information
     */
    public void refresh() {
        // Cleared first because these fields are static and shared: with no ConnectivityManager
        // both flags end up false instead of keeping another refresh's results.
        networkInfoWifi = null;
        networkinfoCell = null;

        // Check connectivity
        if (connectivityManager != null) {
            networkInfoWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            networkinfoCell = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        }

        // A connecting network also counts as connected here.
        wifiConnected = networkInfoWifi != null && networkInfoWifi.isConnectedOrConnecting();
        cellConnected = networkinfoCell != null && networkinfoCell.isConnectedOrConnecting();

        // WiFi details are read only while WiFi is connected or connecting; otherwise the WiFi
        // getters return null or -1.
        wifiInfo = wifiConnected ? wifiManager.getConnectionInfo() : null;
    }

    /**
     * Get network MCC;
     * Taken from the MCC+MNC (mobile country code + mobile network code)
     * of the provider of the network registered by the phone.
     * @return MCC if exists, otherwise null
     */
    public String getNetworkMcc() {
        // The operator string is the 3-digit MCC followed by the MNC, e.g. "12345" gives MCC
        // "123".
        String networkOperator = telephonyManager.getNetworkOperator();
        if (networkOperator.length() >= 3) {
            return networkOperator.substring(0, 3);
        }
        else {
            return null;
        }
    }

    /**
     * Get network MNC;
     * Taken from the MCC+MNC (mobile country code + mobile network code)
     * of the provider of the network registered by the phone.
     * @return MNC if exists, otherwise null
     */
    public String getNetworkMnc() {
        String networkOperator = telephonyManager.getNetworkOperator();
        if (networkOperator.length() >= 3) {
            // Everything after the MCC, e.g. "12345" gives "45"; a string of exactly 3 characters
            // gives "", not null.
            return networkOperator.substring(3);
        }
        else {
            return null;
        }
    }

    /**
     * Get subscriber MCC;
     * Taken from the MCC+MNC for the current home service provider.
     * @return MCC if exists, otherwise null
     */
    public String getSubscriberMcc() {
        // Same split as getNetworkMcc, but for the SIM's home provider.
        String simOperator = telephonyManager.getSimOperator();
        if (simOperator.length() >= 3) {
            return simOperator.substring(0, 3);
        }
        else {
            return null;
        }
    }

    /**
     * Get subscriber MNC;
     * Taken from the MCC+MNC for the current home service provider.
     * @return MNC if exists, otherwise null
     */
    public String getSubscriberMnc() {
        String simOperator = telephonyManager.getSimOperator();
        if (simOperator.length() >= 3) {
            // A SIM operator of exactly 3 characters gives "", not null.
            return simOperator.substring(3);
        }
        else {
            return null;
        }
    }

    /**
     * Get telephone manager SIM operator name.
     * @return SIM operator name
     */
    public String getSimOperatorName() {
        return telephonyManager.getSimOperatorName();
    }

    /**
     * Get SSID
     * @return WiFi Service Set Identifier (SSID) if exists, otherwise null
     */
    public String getSSID() {
        return wifiInfo != null ? wifiInfo.getSSID() : null;
    }

    /**
     * Get BSSID
     * @return WiFi Basic Service Set Identifier (BSSID) if exists, otherwise null
     */
    public String getBSSID() {
        return wifiInfo != null ? wifiInfo.getBSSID() : null;
    }

    /**
     * Get WiFi Frequency
     * @return Frequency if exists, otherwise -1
     */
    public int getWifiFrequency() {
        return wifiInfo != null ? wifiInfo.getFrequency() : -1;
    }

    /**
     * Get WiFi Signal Strength
     * @return Signal strength if exists, otherwise -1
     */
    public int getWifiSignalStrength() {
        return wifiInfo != null ? wifiInfo.getRssi() : -1;
    }

    /**
     * Get WiFi Link Speed
     * @return Link speed if exists, otherwise -1
     */
    public int getWifiLinkSpeed() {
        return wifiInfo != null ? wifiInfo.getLinkSpeed() : -1;
    }

    /**
     * Returns the current cell network type tech
     * @return Cell tech
     */
    public int getCellTech() {
        // If the call throws, for example for lack of permission, 0 is returned, the same value
        // TelephonyManager uses for an unknown network type.
        int cellTech = 0;
        try {
            cellTech = telephonyManager.getNetworkType();
        }
        catch (Exception ignored) {}
        return cellTech;
    }

    /**
     * Detect if wi-fi is connected
     * @return true if connected, otherwise false
     */
    public boolean isWifiConnected() {
        return wifiConnected;
    }

    /**
     * Detect if cellular network is connected
     * @return true if connected, otherwise false
     */
    public boolean isCellConnected() {
        return cellConnected;
    }

}
