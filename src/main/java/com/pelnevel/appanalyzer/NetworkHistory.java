package com.pelnevel.appanalyzer;

import java.util.ArrayList;

/**
 * Static in-memory history shared by the whole process. Only cellular signal entries are
 * throttled, the lists are not synchronized, and the getters return the live lists rather than
 * copies.
 */
class NetworkHistory {

    private static ArrayList<CellHistoryEntry> cellHistory = new ArrayList<>();
    private static ArrayList<WifiHistoryEntry> wifiHistory = new ArrayList<>();
    private static ArrayList<SignalStrengthHistoryEntry> signalStrengthHistory = new ArrayList<>();

    public static void addCellMeasurement(String rat, String provider, double downloadSpeed, double uploadSpeed, double lte_rsrp, double lte_sinr, double lte_rsrq, double lte_pci) {
        CellHistoryEntry entry = new CellHistoryEntry(rat, provider, downloadSpeed, uploadSpeed, lte_rsrp, lte_sinr, lte_rsrq, lte_pci );
        cellHistory.add(entry);
    }

    public static void addWifiMeasurement(double rssi, double txSpeed, double rxSpeed, double linkSpeed, double freq, double rxBytes) {
        WifiHistoryEntry entry = new WifiHistoryEntry(rssi, txSpeed, rxSpeed, linkSpeed, freq, rxBytes );
        wifiHistory.add(entry);
    }

    /**
     * This method is for cellular networks to add signal strength to list.
     * If entry is not empty and no more than 60 seconds have passed from last entry, new entry will be not added
     * @param rat radio access technology
     * @param provider network provider
     * @param rsrq reference signal received quality
     * @param rsrp reference signal received power
     */
    public static void addSignalStrength(String rat, String provider, int rsrq, int rsrp) {

        // Skips the entry if the last one of any kind is 60 s old or newer. For example, with the
        // last entry at 100,000 ms, 160,000 is dropped (difference 60,000) and 160,001 is added.
        // This compares against monotonic time, so entry timestamps must use the same clock.
        if (signalStrengthHistory.size() != 0 && Time.getMonotonicTimeInMillis() - signalStrengthHistory.get(signalStrengthHistory.size()-1).timestamp <= 60*1000) {
            return;
        }

        SignalStrengthHistoryEntry entry = new SignalStrengthHistoryEntry(rat, provider, rsrq, rsrp);
        signalStrengthHistory.add(entry);
    }

    /**
     * This method is for W-LAN networks to add signal strength to list
     * @param rssi received signal strength indication
     */
    public static void addWifiSignalStrength( int rssi ) {
        // Wi-Fi entries are never throttled. They use null rat/provider and rsrq -1, store rssi in
        // the rsrp slot, and also restart the 60 s window for cellular entries.
        SignalStrengthHistoryEntry entry = new SignalStrengthHistoryEntry(null, null, -1, rssi);
        signalStrengthHistory.add(entry);
    }

    /**
     * Returns the signal strength history kept in local memory.
     */
    public static ArrayList<SignalStrengthHistoryEntry> getSignalStrengthHistory() {
        return signalStrengthHistory;
    }

    public static ArrayList<CellHistoryEntry> getCellHistory() {
        return cellHistory;
    }

    public static ArrayList<WifiHistoryEntry> getWifiHistory () {
        return wifiHistory;
    }


}
