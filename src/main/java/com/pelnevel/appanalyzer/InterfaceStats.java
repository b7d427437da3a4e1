/*
 * Provides receive and transmit byte and packet counters for the whole device, the Wi-Fi
 * interface, the cellular interface or this app's UID, chosen by the shared static mode field.
 * initialize() should run first. Below API 29 it tries to look up hidden per-interface
 * TrafficStats methods by reflection. It then finds the Wi-Fi interface name, opens that
 * interface's sysfs statistics files and picks an up cellular interface. The mode getters dispatch
 * to TrafficStats, the reflected per-interface methods or the open stat files, and all state is
 * static and shared by every caller.
 */
package com.pelnevel.appanalyzer;

import android.net.TrafficStats;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;

public class InterfaceStats {

    private static final String TAG = "InterfaceStats";

    private static String wifiInterface;
    /**
     * Set only by updateCellularInterface, which finds candidates only when reflection works;
     * while it is null the cellular getters fall back to the TrafficStats mobile totals.
     */
    private static String cellInterface;

    private static final String STATS_PATH_PREFIX = "/sys/class/net/";
    private static final String STATS_PATH_SUFFIX = "/statistics/";

    /**
     * The app's own UID, used in HOSTUID mode to count only this app's traffic.
     */
    private static final int MY_UID = android.os.Process.myUid();

    /**
     * Kept open so each read needs only a seek and a readLine instead of reopening the file.
     */
    private static RandomAccessFile wifiRxBytesFile;
    private static String wifiRxBytesFileName;
    private static RandomAccessFile wifiTxBytesFile;
    private static String wifiTxBytesFileName;
    private static RandomAccessFile wifiRxPacketsFile;
    private static String wifiRxPacketsFileName;
    private static RandomAccessFile wifiTxPacketsFile;
    private static String wifiTxPacketsFileName;

    /**
     * Non-null only if the interface's rx_bytes file could be read as a non-negative number and
     * all four stat files then opened.
     */
    private static String wifiStatsFilePath = null;
    private static String wifiStatsFileFullName;

    /**
     * True only if all five hidden methods were found and each returned non-null on a test call.
     */
    private static boolean reflectionSupported = false;

    private static Method getCellularIfaces;
    private static Method getRxBytes;
    private static Method getRxPackets;
    private static Method getTxBytes;
    private static Method getTxPackets;

    public enum Mode {WIFI, CELL, HOSTUID, UNKNOWN}

    /**
     * Public and mutable; UNKNOWN falls through to the device-wide TrafficStats totals in every
     * getter.
     */
    public static Mode mode = Mode.UNKNOWN;



    public static void initialize() {

        // From API 29 reflection is not attempted and reflectionSupported keeps its false default.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            reflectionSupported = initializeReflectedMethods();

        wifiInterface = getWifiInterfaceName();

        // A null interface name, or a first read that fails or gives -1, leaves wifiStatsFilePath
        // null, so no stat files are opened.
        try {

            // Parsing statistics is done with TrafficStats methods if reflection is possible
            // or by parsing proc files / sys class files.
            if(wifiInterface == null) { }
            else if(getProcLong(new RandomAccessFile("/sys/class/net/" + wifiInterface + "/statistics/rx_bytes",
                        "r")) >= 0)
                wifiStatsFilePath = STATS_PATH_PREFIX + wifiInterface + STATS_PATH_SUFFIX;

            // Open files for parsing real time statistics faster than opening them every time
            if (wifiStatsFilePath != null) {
                wifiRxBytesFile = new RandomAccessFile(wifiStatsFilePath + "rx_bytes", "r");
                wifiTxBytesFile = new RandomAccessFile(wifiStatsFilePath + "tx_bytes", "r");

                wifiRxPacketsFile = new RandomAccessFile(wifiStatsFilePath + "rx_packets", "r");
                wifiTxPacketsFile = new RandomAccessFile(wifiStatsFilePath + "tx_packets", "r");
            }

        } catch (IOException e) {

            Log.d(TAG, "WiFi stat file(s) couldn't be opened: " + e.toString());

            // Marks the file route unusable after any open failure.
            wifiStatsFilePath = null;
        }

        InterfaceStats.updateCellularInterface();
    }

    /**
     * In CELL mode this returns per-interface or mobile totals, in WIFI mode Wi-Fi counts, in
     * HOSTUID mode only this app's UID, and otherwise device totals; the other three mode getters
     * follow the same dispatch.
     */
    public static long getRxBytes() {
        switch(mode) {
            case CELL:
                return getCellularRxBytes();
            case WIFI:
                return getWifiRxBytes();
            case HOSTUID:
                return TrafficStats.getUidRxBytes(MY_UID);
            default:
                return TrafficStats.getTotalRxBytes();
        }
    }

    public static long getTxBytes() {
        switch(mode) {
            case CELL:
                return getCellularTxBytes();
            case WIFI:
                return getWifiTxBytes();
            case HOSTUID:
                return TrafficStats.getUidTxBytes(MY_UID);
            default:
                return TrafficStats.getTotalTxBytes();
        }
    }

    public static long getRxPackets() {
        switch(mode) {
            case CELL:
                return getCellularRxPackets();
            case WIFI:
                return getWifiRxPackets();
            case HOSTUID:
                return TrafficStats.getUidRxPackets(MY_UID);
            default:
                return TrafficStats.getTotalRxPackets();
        }
    }

    public static long getTxPackets() {

        switch(mode) {
            case CELL:
                return getCellularTxPackets();
            case WIFI:
                return getWifiTxPackets();
            case HOSTUID:
                return TrafficStats.getUidTxPackets(MY_UID);
            default:
                return TrafficStats.getTotalTxPackets();
        }
    }

    /**
     * Goes through the reflected hidden method, so it depends on initializeReflectedMethods having
     * found it, and it returns -1 on access or invocation errors.
     */
    public static long getRxBytes(String iface) {
        return invokeReflectedMethod(getRxBytes,iface);
    }

    public static long getTxBytes(String iface) {
        return invokeReflectedMethod(getTxBytes,iface);
    }

    public static long getRxPackets(String iface) {
        return invokeReflectedMethod(getRxPackets,iface);
    }

    public static long getTxPackets(String iface) {
        return invokeReflectedMethod(getTxPackets,iface);
    }

    // Reflection unsupported cellular method alternatives

    public static long getCellularRxBytes() {
        // While no cellular interface is known, discovery is retried on every call, and the result
        // falls back to TrafficStats.getMobileRxBytes when it still finds none.
        if(cellInterface == null) updateCellularInterface();

        return cellInterface != null ? getRxBytes(cellInterface) : TrafficStats.getMobileRxBytes();
    }

    public static long getCellularTxBytes() {
        if(cellInterface == null) updateCellularInterface();

        return cellInterface != null ? getTxBytes(cellInterface) : TrafficStats.getMobileTxBytes();
    }

    public static long getCellularTxPackets() {
        if(cellInterface == null) updateCellularInterface();

        return cellInterface != null ? getTxPackets(cellInterface) : TrafficStats.getMobileTxPackets();
    }

    public static long getCellularRxPackets() {
        if(cellInterface == null) updateCellularInterface();

        return cellInterface != null ? getRxPackets(cellInterface) : TrafficStats.getMobileRxPackets();
    }

    // Reflection unsupported WiFi method alternatives

    static long getWifiRxBytes() {
        // From API 28 Wi-Fi is derived as total minus mobile, so it counts every non-mobile
        // interface; for example 1000 total bytes and 300 mobile bytes give 700.
        if (Build.VERSION.SDK_INT >= 28)
            return TrafficStats.getTotalRxBytes() - TrafficStats.getMobileRxBytes();
        else
            return reflectionSupported ?
                    getRxBytes(wifiInterface) :
                    getProcLong(wifiRxBytesFile);
    }

    /**
     * Same derivation as getWifiRxBytes applied to transmitted bytes; below API 28 it returns -1
     * when neither reflection nor an open stat file is available.
     */
    static long getWifiTxBytes() {
        if (Build.VERSION.SDK_INT >= 28)
            return TrafficStats.getTotalTxBytes() - TrafficStats.getMobileTxBytes();
        else
            return reflectionSupported ?
                    getTxBytes(wifiInterface) :
                    getProcLong(wifiTxBytesFile);
    }

    static long getWifiRxPackets() {
        if (Build.VERSION.SDK_INT >= 28)
            return TrafficStats.getTotalRxPackets() - TrafficStats.getMobileRxPackets();
        else
            return reflectionSupported ?
                    getRxPackets(wifiInterface) :
                    getProcLong(wifiRxPacketsFile);
    }

    static long getWifiTxPackets() {
        if (Build.VERSION.SDK_INT >= 28)
            return TrafficStats.getTotalTxPackets() - TrafficStats.getMobileTxPackets();
        else
            return reflectionSupported ?
                    getTxPackets(wifiInterface) :
                    getProcLong(wifiTxPacketsFile);
    }

    // Total Bytes and packets don't need reflection

    static long getTotalTxBytes() {
        return TrafficStats.getTotalTxBytes();
    }

    static long getTotalRxBytes() {
        return TrafficStats.getTotalRxBytes();
    }

    static long getTotalTxPackets() {
        return TrafficStats.getTotalTxPackets();
    }

    static long getTotalRxPackets() {
        return TrafficStats.getTotalRxPackets();
    }

    /**
     * Invoked as a static method with a null receiver and the result unboxed from Long; only the
     * two reflection exceptions are turned into -1.
     */
    private static long invokeReflectedMethod(Method m, String iface) {
        try {
            return (Long) m.invoke(null, iface);
        } catch (IllegalAccessException e) {
            Log.w(TAG, e.toString());
        } catch (InvocationTargetException e) {
            Log.w(TAG, e.toString());
        }
        return -1L;
    }

    /**
     * getDeclaredMethod throws NoSuchMethodException where the hidden API is absent. Each method
     * is made accessible and then test-called with an empty interface name, and support is
     * reported only if every call returns non-null.
     */
    private static boolean initializeReflectedMethods() {
        try {
            getCellularIfaces = TrafficStats.class.getDeclaredMethod("getMobileIfaces");
            getCellularIfaces.setAccessible(true);

            getRxBytes = TrafficStats.class.getDeclaredMethod("getRxBytes", String.class);
            getRxBytes.setAccessible(true);

            getTxBytes = TrafficStats.class.getDeclaredMethod("getTxBytes", String.class);
            getTxBytes.setAccessible(true);

            getRxPackets = TrafficStats.class.getDeclaredMethod("getRxPackets", String.class);
            getRxPackets.setAccessible(true);

            getTxPackets = TrafficStats.class.getDeclaredMethod("getTxPackets", String.class);
            getTxPackets.setAccessible(true);

            // make sure methods actually work
            return getRxBytes.invoke(null, "") != null &&
                    getRxPackets.invoke(null, "") != null &&
                    getTxBytes.invoke(null, "") != null &&
                    getTxPackets.invoke(null, "") != null &&
                    getCellularIfaces.invoke(null) != null;

        } catch (IllegalAccessException e) {

            Log.w(TAG, e.toString());

        } catch (InvocationTargetException e) {

            Log.w(TAG, e.toString());

        } catch (NoSuchMethodException e) {

            Log.w(TAG, e.toString());
        }

        return false;
    }

    /**
     * From API 29 the name is fixed as wlan0. Below that it reads the wifi.interface system
     * property by reflection and falls back to running getprop, keeping wlan0 only if both
     * attempts throw. A getprop run with no output makes readLine return null, so the result can
     * be null.
     */
    public static String getWifiInterfaceName() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return "wlan0";

        String result = "wlan0";
        try {
            // First try reading the system property through reflection
            Class<?> spClass = Class.forName("android.os.SystemProperties");

            Method method = spClass.getDeclaredMethod("get", new Class<?>[] { String.class });
            method.setAccessible(true);

            result = (String) method.invoke(null, "wifi.interface");

        } catch (Exception reflectionException) {
            // Using shell and output parsing here
            BufferedReader localBufferedReader = null;

            try {
                Process localProcess = Runtime.getRuntime().exec(new String[] {"/system/bin/getprop", "wifi.interface"});
                localBufferedReader = new BufferedReader(new InputStreamReader(localProcess.getInputStream()));
                result = localBufferedReader.readLine(); // wlan0
                localBufferedReader.close();

            } catch (Exception e) {
                // Maybe not supported.
                Log.w(TAG, "Failed to execute /system/bin/getprop: " + e.toString());

            } finally {
                if(localBufferedReader != null) {
                    try {
                        localBufferedReader.close();
                    } catch (Exception e) {
                        Log.w(TAG, e.toString());
                    }
                }
            }
        }

        return result;
    }

    /**
     * Takes the first reported interface that exists and is up; if none qualifies, cellInterface
     * keeps its previous value.
     */
    static void updateCellularInterface() {
        for(String iface : getCellularIfacesIfReflectionIsSupported()) {
            try {
                NetworkInterface ni = NetworkInterface.getByName(iface);
                if(ni != null && ni.isUp()) {
                    // first interface that works is used
                    cellInterface = iface;
                    break;
                }
            } catch (SocketException e) {
                Log.w(TAG, "Couldn't get interface by name: " + e.toString());
            }
        }
    }

    /**
     * Returns an empty array when reflection is unsupported or the call throws, which turns the
     * caller's loop into a no-op.
     */
    private static String[] getCellularIfacesIfReflectionIsSupported() {
        String[] cellIfaces = new String[0];
        if(reflectionSupported) {
            try {
                cellIfaces = (String[])getCellularIfaces.invoke(null);
            } catch(Exception e) {
                Log.w(TAG, "Couldn't get cellular interfaces: " + e.toString());
            }
        }
        return cellIfaces;
    }

    /**
     * Get a long value from a file
     * @param statFile File to get the long value from
     * @return  The value from the file as a long, or -1 on failure
     */
    private static long getProcLong(RandomAccessFile statFile) {
        // Seeking back to the start lets an already open sysfs file yield its current value on
        // each call. At end of file readLine gives null, Long.parseLong(null) throws
        // NumberFormatException, and -1 is returned.
        if(statFile == null) return -1L;
        long result = -1L;

        try {
            statFile.seek(0L); //start from the beginning
            result = Long.parseLong(statFile.readLine()); //read a line and parse it to long

        } catch (IOException e) {
            Log.w(TAG, "Couldn't read file: " + e.toString());

        } catch (NumberFormatException e) {
            Log.w(TAG, "Couldn't parse read value: " + e.toString());
        }
        return result;
    }

    /**
     * Maps each mode to a short label, with UNKNOWN and the default branch sharing "unknown".
     */
    public static String getModeString(InterfaceStats.Mode mod) {
        switch(mod) {
            case CELL:
                return "cell";
            case WIFI:
                return "wlan";
            case HOSTUID:
                return "hostuid";
            default:
            case UNKNOWN:
                return "unknown";
        }
    }
}
