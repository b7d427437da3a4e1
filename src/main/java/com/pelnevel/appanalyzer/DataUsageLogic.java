package com.pelnevel.appanalyzer;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnevel.appanalyzer.constants.Tech;

/**
 * Tracks how much the device moved over cell and over Wi-Fi, and reports it as one
 * {@link DataUsage} per technology once per {@link StaticSettings.DataUsageLogic#COLLECTION_INTERVAL}.
 *
 * The interface counters are sampled at most once per
 * {@link PowerSave#getMainDataVolumeCollectionInterval()}, and the growth between two samples is
 * added to the running totals of the period. The counters restart from zero when the device
 * restarts, so frequent samples keep the loss on a restart small. The last counters, the running
 * totals and the times are kept in private preferences so a service restart does not lose them.
 */
class DataUsageLogic {

    private static final String TAG = "DataUsageLogic";

    private static final String PREFS_NAME = "PelnevelTrafficMonitorDataUsagePrefs";
    private static final String LAST_SAMPLE_WALLCLOCK_KEY = "lastSampleWallclock";
    private static final String LAST_SAMPLE_MONOTONIC_KEY = "lastSampleMonotonic";
    private static final String LAST_SAMPLE_BOOT_TIME_KEY = "lastSampleBootTime";
    private static final String LAST_REPORT_KEY = "lastReport";

    /**
     * The estimated boot time (device clock minus time since boot) only moves with clock
     * corrections while the device keeps running. A restart moves it forward by at least the time
     * the device had run at the last sample, so only a forward move beyond both means a restart.
     */
    private static final long BOOT_TIME_TOLERANCE = 60 * 1000;

    private final Reporter reporter;
    private final SharedPreferences preferences;
    private final TechCounters cell;
    private final TechCounters wifi;

    // All in milliseconds; 0 means no sample or report yet.
    private long lastSampleWallclock;
    private long lastSampleMonotonic;
    private long lastSampleBootTime;
    private long lastReport;

    DataUsageLogic(Context context, Reporter reporter) {
        this.reporter = reporter;
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        cell = new TechCounters(Tech.CELL, "cell");
        wifi = new TechCounters(Tech.WLAN, "wifi");
        load();
        Log.d(TAG, "Created, last report: " + lastReport + ", last sample: " + lastSampleWallclock);
    }

    /**
     * Called after a session has ended. Both technologies are sampled, whatever the mode of the
     * session, because the counters cover all traffic and not just the session.
     *
     * @param mode Mode of the session that just ended, only logged.
     */
    synchronized void update(InterfaceStats.Mode mode) {
        if (!PowerSave.isMainDataVolumeCollectionAllowed()) {
            Log.d(TAG, "Data volume collection not allowed by power save");
            return;
        }

        long nowWallclock = Time.getWallClockTimeInMillis();
        long nowMonotonic = Time.getMonotonicTimeInMillis();
        long bootTime = Time.getDeviceWallClockTimeInMillis() - nowMonotonic;

        boolean sampledBefore = lastSampleWallclock > 0;
        boolean restarted = sampledBefore && (nowMonotonic < lastSampleMonotonic
                || bootTime - lastSampleBootTime > Math.max(BOOT_TIME_TOLERANCE,
                        lastSampleMonotonic - BOOT_TIME_TOLERANCE));

        // After a restart the counters are read at once, so less of the new counts is lost.
        if (sampledBefore && !restarted
                && nowMonotonic - lastSampleMonotonic < PowerSave.getMainDataVolumeCollectionInterval()) {
            return;
        }

        Log.d(TAG, "Sampling counters after " + mode + " session, device restarted: " + restarted);

        cell.sample(InterfaceStats.getCellularRxBytes(), InterfaceStats.getCellularRxPackets(),
                InterfaceStats.getCellularTxBytes(), InterfaceStats.getCellularTxPackets(), restarted);
        wifi.sample(InterfaceStats.getWifiRxBytes(), InterfaceStats.getWifiRxPackets(),
                InterfaceStats.getWifiTxBytes(), InterfaceStats.getWifiTxPackets(), restarted);

        lastSampleWallclock = nowWallclock;
        lastSampleMonotonic = nowMonotonic;
        lastSampleBootTime = bootTime;

        // The first period starts from the first sample. A clock set backwards starts a new
        // period as well, so the report is not held back until the clock catches up.
        if (lastReport <= 0 || nowWallclock < lastReport) {
            lastReport = nowWallclock;
        } else if (nowWallclock - lastReport >= StaticSettings.DataUsageLogic.COLLECTION_INTERVAL) {
            long timestamp = Time.getWallClockTimeInMicros();
            int installationNumber = Util.getInstallationNumber();
            cell.report(installationNumber, timestamp);
            wifi.report(installationNumber, timestamp);
            lastReport = nowWallclock;
        }

        save();
    }

    private void load() {
        lastSampleWallclock = preferences.getLong(LAST_SAMPLE_WALLCLOCK_KEY, 0);
        lastSampleMonotonic = preferences.getLong(LAST_SAMPLE_MONOTONIC_KEY, 0);
        lastSampleBootTime = preferences.getLong(LAST_SAMPLE_BOOT_TIME_KEY, 0);
        lastReport = preferences.getLong(LAST_REPORT_KEY, 0);
        cell.load(preferences);
        wifi.load(preferences);
    }

    private void save() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(LAST_SAMPLE_WALLCLOCK_KEY, lastSampleWallclock);
        editor.putLong(LAST_SAMPLE_MONOTONIC_KEY, lastSampleMonotonic);
        editor.putLong(LAST_SAMPLE_BOOT_TIME_KEY, lastSampleBootTime);
        editor.putLong(LAST_REPORT_KEY, lastReport);
        cell.save(editor);
        wifi.save(editor);
        editor.apply();
    }

    /**
     * Last counter values and the growth collected in the current period for one technology.
     * Download is the rx direction and upload the tx direction.
     */
    private class TechCounters {
        private final short tech;
        private final String keyPrefix;

        /**
         * False until the counters have been read once; the first read only sets the baseline.
         */
        private boolean hasBaseline;
        private long lastRxBytes;
        private long lastRxPackets;
        private long lastTxBytes;
        private long lastTxPackets;

        /**
         * True once growth has been added in the current period, even if the growth was zero.
         */
        private boolean hasData;
        private long dlBytes;
        private long dlPackets;
        private long ulBytes;
        private long ulPackets;

        TechCounters(short tech, String keyPrefix) {
            this.tech = tech;
            this.keyPrefix = keyPrefix;
        }

        /**
         * A negative value means the counter could not be read. The whole sample is then skipped
         * and the previous baseline kept, so the growth is picked up by a later sample.
         */
        void sample(long rxBytes, long rxPackets, long txBytes, long txPackets, boolean restarted) {
            if (rxBytes < 0 || rxPackets < 0 || txBytes < 0 || txPackets < 0) {
                Log.d(TAG, keyPrefix + " counters not available");
                return;
            }
            if (hasBaseline) {
                dlBytes += growth(rxBytes, lastRxBytes, restarted);
                dlPackets += growth(rxPackets, lastRxPackets, restarted);
                ulBytes += growth(txBytes, lastTxBytes, restarted);
                ulPackets += growth(txPackets, lastTxPackets, restarted);
                hasData = true;
            }
            lastRxBytes = rxBytes;
            lastRxPackets = rxPackets;
            lastTxBytes = txBytes;
            lastTxPackets = txPackets;
            hasBaseline = true;
        }

        /**
         * Sends the growth of the period and starts a new period. Nothing is sent for a
         * technology whose counters could not be read during the period.
         */
        void report(int installationNumber, long timestamp) {
            if (hasData) {
                DataUsage dataUsage = new DataUsage(installationNumber, timestamp, tech,
                        dlBytes, dlPackets, ulBytes, ulPackets);
                Log.d(TAG, dataUsage.toString());
                reporter.report(dataUsage);
            }
            hasData = false;
            dlBytes = 0;
            dlPackets = 0;
            ulBytes = 0;
            ulPackets = 0;
        }

        void load(SharedPreferences sp) {
            hasBaseline = sp.getBoolean(keyPrefix + "HasBaseline", false);
            lastRxBytes = sp.getLong(keyPrefix + "LastRxBytes", 0);
            lastRxPackets = sp.getLong(keyPrefix + "LastRxPackets", 0);
            lastTxBytes = sp.getLong(keyPrefix + "LastTxBytes", 0);
            lastTxPackets = sp.getLong(keyPrefix + "LastTxPackets", 0);
            hasData = sp.getBoolean(keyPrefix + "HasData", false);
            dlBytes = sp.getLong(keyPrefix + "DlBytes", 0);
            dlPackets = sp.getLong(keyPrefix + "DlPackets", 0);
            ulBytes = sp.getLong(keyPrefix + "UlBytes", 0);
            ulPackets = sp.getLong(keyPrefix + "UlPackets", 0);
        }

        void save(SharedPreferences.Editor editor) {
            editor.putBoolean(keyPrefix + "HasBaseline", hasBaseline);
            editor.putLong(keyPrefix + "LastRxBytes", lastRxBytes);
            editor.putLong(keyPrefix + "LastRxPackets", lastRxPackets);
            editor.putLong(keyPrefix + "LastTxBytes", lastTxBytes);
            editor.putLong(keyPrefix + "LastTxPackets", lastTxPackets);
            editor.putBoolean(keyPrefix + "HasData", hasData);
            editor.putLong(keyPrefix + "DlBytes", dlBytes);
            editor.putLong(keyPrefix + "DlPackets", dlPackets);
            editor.putLong(keyPrefix + "UlBytes", ulBytes);
            editor.putLong(keyPrefix + "UlPackets", ulPackets);
        }
    }

    /**
     * The counters only grow while the device runs. After a restart, or when a counter is lower
     * than before, it has started again from zero, so all of its current value is new traffic.
     */
    private static long growth(long current, long previous, boolean restarted) {
        if (restarted || current < previous) {
            return current;
        }
        return current - previous;
    }
}
