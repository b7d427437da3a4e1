/*
 * Keeps the device's network state in static fields: Wi-Fi and cellular connection flags, the
 * current cell description, network and subscriber MCC/MNC, and the last network type. An instance
 * refreshes the flags from ConnectivityManager, falling back to telephony data state, metering and
 * Wi-Fi enablement. On API 24+ it registers a default-network callback, and unforced refreshes
 * then do nothing. Other code pushes values in through the static setters and reads them through
 * getters. Telephony-based answers need setTelephonyManager first, and reset returns every static
 * field to its initial value.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings("unused")
class NetInfo {
    private static final long WIFI_UPDATE_INTERVAL = 30000; // 30s
    private static final String TAG = "NetInfo";

    /**
     * Volatile because refresh and the setters write them while other threads, such as the monitor
     * loop, read them.
     */
    static volatile boolean wifiConnected;
    static volatile boolean cellConnected;
    private static TelephonyManager telephonyManager;

    private static WifiInfo wifiInfo;
    private static WifiManager wifiManager;
    private static ConnectivityManager connectivityManager;

    static long cellInfoUpdated = 0;
    /**
     * Sentinels for unknown: -1 for area and cell ids, 0 for technology, Integer.MAX_VALUE for
     * signal and channel; reset restores these exact values.
     */
    static int areaCode = -1;
    static long cellId = -1;
    static long cellIdSecondary = -1;
    static int cellTechType = 0;
    static int signalStrength = Integer.MAX_VALUE;
    static int arfcn = Integer.MAX_VALUE;

    static String cellMCC = "";
    static String cellMNC = "";

    static String netMcc = "";
    static String netMnc = "";
    static String subMcc = "";
    static String subMnc = "";

    static String nrState = "";

    /**
     * Integer forms of the MCC/MNC strings; -1 when unset or not numeric.
     */
    private static int netMccInt = -1;
    private static int netMncInt = -1;
    private static int subMccInt = -1;
    private static int subMncInt = -1;

    private static String netMccMnc = "";
    private static String subMccMnc = "";

    /**
     * 0 means no known type. setCellInfo leaves a -1 in place, and getLastNetworkType answers -1
     * by asking TelephonyManager.
     */
    static volatile int lastNetworkType = 0; // Last known network type
    private static long lastWifiUpdate = 0;

    /**
     * Return codes of getSimCount and isRoaming; UNKNOWN is shared by both.
     */
    static final int MULTI_SIM = 2;
    static final int SINGLE_SIM = 1;
    static final int UNKNOWN = 0;

    static final int ROAMING = 2;
    static final int NOT_ROAMING = 1;

    /**
     * Instance lock held by refresh and setConnectionType while they write the static connection
     * flags.
     */
    private final ReentrantLock mutex = new ReentrantLock();

    static void setTelephonyManager(TelephonyManager _telephonyManager) {
        telephonyManager = _telephonyManager;
    }

    static void setCellInfo(int areaCode, long cellId, int techType, int arfcn, int asu, String mcc, String mnc) {
        setCellInfo(areaCode, cellId, techType, arfcn, asu, mcc, mnc, -1);
    }

    /**
     * Stamps the update in wall-clock microseconds. A techType of 0 leaves cellTechType and
     * lastNetworkType unchanged, and lastNetworkType also stays at -1 if it holds -1. Every other
     * field is overwritten; the shorter overload passes -1 as the NR cell id.
     */
    static void setCellInfo(int areaCode, long cellId, int techType, int arfcn, int asu, String mcc, String mnc, long nrCellId) {
        Log.d(TAG, "Setting cell info: areaCode:" + areaCode + ", cellId:" + cellId + ", techType:" + techType + ", arfcn:" + arfcn + ", asu:" + asu);
        cellInfoUpdated = Time.getWallClockTimeInMicros();
        NetInfo.areaCode = areaCode;
        NetInfo.cellId = cellId;
        if (techType != 0) {
            NetInfo.cellTechType = techType;
            if (lastNetworkType > -1)
                lastNetworkType = techType;
        }
        NetInfo.arfcn = arfcn;
        NetInfo.signalStrength = asu;
        NetInfo.cellMCC = mcc;
        NetInfo.cellMNC = mnc;
        NetInfo.cellIdSecondary = nrCellId;
    }

    /**
     * Null is ignored, and parsing happens only when the value differs or a part is still empty.
     * The first three characters become the MCC and the rest the MNC: "12345" gives "123"/123 and
     * "45"/45. A non-numeric part gives -1, and a string under three characters clears both
     * strings and sets both integers to 0.
     */
    static void setNetworkMccMnc(String mccMnc) {
        if (mccMnc != null && (!netMccMnc.equals(mccMnc) || netMcc.isEmpty() || netMnc.isEmpty())) {
            netMccMnc = mccMnc;
            if (mccMnc.length() >= 3) {
                netMcc = mccMnc.substring(0, 3);
                netMnc = mccMnc.substring(3);
                try {
                    netMccInt = Integer.parseInt(netMcc);
                } catch (Exception e) {
                    netMccInt = -1;
                }
                try {
                    netMncInt = Integer.parseInt(netMnc);
                } catch (Exception e) {
                    netMncInt = -1;
                }
            } else {
                netMcc = "";
                netMnc = "";
                netMccInt = 0;
                netMncInt = 0;
            }
        }
    }

    /**
     * Returns true when device subscriber MCCMNC has changed.
     */
    static boolean setSubscriberMccMnc(String mccMnc) {
        // Same split as the network version, but a short string sets the integers to -1. Returns
        // true whenever it reparses, so a repeated short value like "12" returns true each time
        // because the parts stay empty.
        if (mccMnc != null && (!subMccMnc.equals(mccMnc) || subMcc.isEmpty() || subMnc.isEmpty())) {
            subMccMnc = mccMnc;
            if (mccMnc.length() >= 3) {
                subMcc = mccMnc.substring(0, 3);
                subMnc = mccMnc.substring(3);
                try {
                    subMccInt = Integer.parseInt(subMcc);
                } catch (Exception e) {
                    subMccInt = -1;
                }
                try {
                    subMncInt = Integer.parseInt(subMnc);
                } catch (Exception e) {
                    subMncInt = -1;
                }
            } else {
                subMcc = "";
                subMnc = "";
                subMccInt = -1;
                subMncInt = -1;
            }
            return true;
        }
        return false;
    }

    /**
     * Per-instance flag, untouched by reset.
     */
    private boolean simChanged = false;

    void setSimChanged() {
        simChanged = true;
    }

    void resetSimChanged() {
        simChanged = false;
    }

    boolean getSimChanged() {
        return simChanged;
    }

    /**
     * Stores the managers in static fields, so the latest instance's managers serve every static
     * method, then forces a first refresh.
     */
    NetInfo(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= 24 && connectivityManager != null) {
            connectivityManager.registerDefaultNetworkCallback(new ConnectivityListener(this));
        }
        refresh(true);
    }

    /**
     * Flags come first from the Wi-Fi and mobile NetworkInfo, and any exception clears both flags.
     * For example, with no Wi-Fi info, telephony data disconnected, an unmetered active network
     * and Wi-Fi enabled, the result is wifiConnected true and lastNetworkType 0.
     */
    void refresh(boolean force) {
        // Use default network callback when available on API level 24+
        if (!force && Build.VERSION.SDK_INT >= 24) {
            return;
        }
        mutex.lock();
        try {
            NetworkInfo wifiNet = null;
            NetworkInfo cellNet = null;
            if (connectivityManager != null) {
                wifiNet = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                cellNet = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            }
            if (wifiNet != null)
                wifiConnected = wifiNet.isConnectedOrConnecting();
            else
                wifiConnected = false;
            if (cellNet != null) {
                cellConnected = cellNet.isConnectedOrConnecting();
            } else {
                cellConnected = false;
            }
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            wifiConnected = false;
            cellConnected = false;
            lastNetworkType = 0;
        }

        // Fallback when neither type reported a connection.
        if (!wifiConnected && !cellConnected) {
            try {
                int networkType = 0;
                if (telephonyManager != null) {
                    networkType = telephonyManager.getDataState();
                }
                // Without a TelephonyManager the state stays 0, which is neither DATA_CONNECTED
                // nor DATA_CONNECTING.
                if (networkType != TelephonyManager.DATA_CONNECTED && networkType != TelephonyManager.DATA_CONNECTING)
                    lastNetworkType = 0;
                else
                    cellConnected = true;
                if (!cellConnected && connectivityManager != null) {
                    // A metered active network counts as cellular; otherwise Wi-Fi that is merely
                    // enabled counts as Wi-Fi connected.
                    if (connectivityManager.isActiveNetworkMetered())
                        cellConnected = true;
                    else {
                        if (wifiManager != null && wifiManager.isWifiEnabled())
                            wifiConnected = true;
                        else {
                            cellConnected = false;
                            wifiConnected = false;
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, e.toString());
                lastNetworkType = 0;
            }
        }
        mutex.unlock();

        // Try to get SSID
        refreshWifiInfo();
        Log.d(TAG, "Refreshed, cell connected: " + cellConnected + ", wifi connected: " + wifiConnected);
    }

    /**
     * 1 means cellular, -1 means Wi-Fi, and any other value means neither; only the two flags
     * change.
     */
    void setConnectionType(int type) {
        String connectionType;
        mutex.lock();
        switch (type) {
            case 1:
                cellConnected = true;
                wifiConnected = false;
                connectionType = "cell";
                break;
            case -1:
                cellConnected = false;
                wifiConnected = true;
                connectionType = "wifi";
                break;
            default:
                cellConnected = false;
                wifiConnected = false;
                connectionType = "unknown";
        }
        Log.d(TAG, "Connection type: " + connectionType);
        mutex.unlock();
    }

    String getNetworkMcc() {
        return netMcc;
    }

    String getNetworkMnc() {
        return netMnc;
    }

    int getNetworkMccInteger() {
        return netMccInt;
    }

    int getNetworkMncInteger() {
        return netMncInt;
    }

    String getNetworkMccMnc() {
        return netMccMnc;
    }

    String getSubscriberMcc() {
        return subMcc;
    }

    String getSubscriberMnc() {
        return subMnc;
    }

    int getSubscriberMccInteger() {
        return subMccInt;
    }

    int getSubscriberMncInteger() {
        return subMncInt;
    }

    String getSubscriberMccMnc() {
        return subMccMnc;
    }

    String getSimOperatorName() {
        if (telephonyManager != null)
            return telephonyManager.getSimOperatorName();
        else
            return "";
    }

    /**
     * The Wi-Fi getters return null or Integer.MAX_VALUE when no connection info was obtained.
     */
    static String getSSID() {
        if (wifiInfo != null)
            return wifiInfo.getSSID();
        else
            return null;
    }

    static String getBSSID() {
        if (wifiInfo != null)
            return wifiInfo.getBSSID();
        else
            return null;
    }

    // In MHz
    static int getWifiFrequency() {
        if (wifiInfo != null)
            return wifiInfo.getFrequency();
        else
            return Integer.MAX_VALUE;
    }

    /**
     * For example, 2437 MHz gives "2.4", 5180 gives "5", and other bands or the MAX_VALUE fallback
     * give an empty string.
     */
    static String getWifiFrequencyString() {
        int frequency = getWifiFrequency();
        if (frequency >= 2400 && frequency < 2500)
            return "2.4";
        else if (frequency >= 5000 && frequency < 6000)
            return "5";
        else return "";
    }

    // In dBm
    static int getWifiSignalStrength() {
        if (wifiInfo != null)
            return wifiInfo.getRssi();
        else
            return Integer.MAX_VALUE;
    }

    // In Mbps
    static int getWifiLinkSpeed() {
        if (wifiInfo != null)
            return wifiInfo.getLinkSpeed();
        else
            return Integer.MAX_VALUE;
    }

    static void setLastWifiUpdate(long timestamp) {
        lastWifiUpdate = timestamp;
    }

    static boolean isWifiConnected() {
        return wifiConnected;
    }

    boolean isCellConnected() {
        return cellConnected;
    }

    /**
     * An exception leaves wifiInfo null, so the getters fall back.
     */
    static void refreshWifiInfo() {
        Log.d("wifireport", "netinfo refreshWifiInfo()");
        try {
            wifiInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            wifiInfo = null;
        }
    }

    /**
     * Also marks cellular connected when neither flag is set but telephony reports data connected
     * or connecting. Without a TelephonyManager the call throws inside the try and is only logged;
     * net is stored either way.
     */
    static void setLastNetworkType(int net) {
        Log.d(TAG, "Radio Setting last network type: " + net);
        try {
            int dataState = telephonyManager.getDataState();
            if (!wifiConnected && !cellConnected && (dataState == TelephonyManager.DATA_CONNECTED || dataState == TelephonyManager.DATA_CONNECTING)) {
                cellConnected = true;
            }
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
        lastNetworkType = net;
    }

    /**
     * A stored -1 with cellular connected is replaced by the live type from TelephonyManager, or 0
     * if that call throws.
     */
    static int getLastNetworkType() {
        if (lastNetworkType == -1 && cellConnected && telephonyManager != null) {
            try {
                return telephonyManager.getNetworkType();
            } catch (Exception e) {
                Log.w(TAG, e.toString());
                return 0;
            }
        }
        return lastNetworkType;
    }

    static int isRoaming() {
        if (telephonyManager != null) {
            if (telephonyManager.isNetworkRoaming())
                return ROAMING;
            else
                return NOT_ROAMING;
        } else {
            return UNKNOWN;
        }
    }

    /**
     * Multi- versus single-SIM is known only above API 23 with a TelephonyManager set.
     */
    static int getSimCount() {
        if (Build.VERSION.SDK_INT > 23 && telephonyManager != null) {
            if (telephonyManager.getPhoneCount() > 1)
                return MULTI_SIM;
            else
                return SINGLE_SIM;
        } else {
            return UNKNOWN;
        }
    }

    /**
     * Clears the managers and every static value back to its sentinel; wifiInfo and the
     * per-instance simChanged flag are left as they are.
     */
    static void reset() {
        telephonyManager = null;
        wifiManager = null;
        connectivityManager = null;

        netMccMnc = "";
        netMccInt = -1;
        netMncInt = -1;
        subMccMnc = "";
        subMccInt = -1;
        subMncInt = -1;

        lastWifiUpdate = 0;
        lastNetworkType = 0;
        wifiConnected = false;
        cellConnected = false;

        netMcc = "";
        netMnc = "";
        subMcc = "";
        subMnc = "";
        nrState = "";

        cellInfoUpdated = 0;
        areaCode = -1;
        cellId = -1;
        cellIdSecondary = -1;
        cellTechType = 0;
        signalStrength = Integer.MAX_VALUE;
        arfcn = Integer.MAX_VALUE;

        cellMCC = "";
        cellMNC = "";
    }

    static TelephonyManager getTelephonyManager() {
        return telephonyManager;
    }
}
