package com.pelnevel.appanalyzer;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects per-app traffic, driven by the session callbacks. Everything here is switched off by
 * the saveAppUsageData setting. It reports three datasets:
 * <ul>
 * <li>{@link AppUsage}: the traffic of each uid during a reported session, taken from the
 * per-uid counters of {@link TrafficStats}. From Android N on those counters are only readable for
 * this app's own uid, so the session then gets a single NO_PERMISSION entry instead.</li>
 * <li>{@link AppUsageTotal}: the traffic of each uid per network type since the previous
 * collection, from {@link NetworkStatsManager}, at most once per
 * {@link PowerSave#getAppDataVolumeCollectionInterval()}. Other apps' uids are only included
 * when usage access has been granted.</li>
 * <li>{@link Applications}: the installed applications, once per
 * {@link StaticSettings.ApplicationsLogic#REPORT_INTERVAL}.</li>
 * </ul>
 * Both traffic datasets also need {@link PowerSave#isAppDataVolumeCollectionAllowed()}. The times
 * of the last collections are kept in the given preferences, so the intervals hold across service
 * restarts.
 */
class AppUsageLogic implements InternalListener {

    private static final String TAG = "AppUsageLogic";

    /**
     * Device clock time in milliseconds up to which app usage totals have been collected.
     */
    private static final String APP_USAGE_TOTAL_COLLECTED_ON_KEY = "appUsageTotalCollectedOn";
    /**
     * Device clock time in milliseconds at which the application list was last reported.
     */
    private static final String APPLICATIONS_REPORTED_ON_KEY = "applicationsReportedOn";

    private final Context context;
    private final Reporter reporter;
    private final SharedPreferences sharedPreferences;
    private final PackageManager packageManager;
    private final int myUid = android.os.Process.myUid();
    /**
     * True when TrafficStats gives per-uid counters for other apps too. Decided once, as it only
     * depends on the Android version and the kernel.
     */
    private final boolean perUidStatsAvailable;

    // The session in progress, set by onSessionStart. sessionNumber -1 means no session is being
    // followed.
    private int sessionNumber = -1;
    private int installationNumber;
    private long sessionStartedWallclock;
    /**
     * Counters of each uid at session start, keyed by uid. Null when per-uid counters are not
     * available.
     */
    private SparseArray<AppUsage> sessionAppUsages;

    AppUsageLogic(Context context, Reporter reporter, SharedPreferences sharedPreferences) {
        this.context = context;
        this.reporter = reporter;
        this.sharedPreferences = sharedPreferences;
        this.packageManager = context.getPackageManager();
        perUidStatsAvailable = Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                && TrafficStats.getUidRxBytes(myUid) != TrafficStats.UNSUPPORTED;
        Log.d(TAG, "Created, app usage data: " + InternalSettings.saveAppUsageData
                + ", per-uid counters available: " + perUidStatsAvailable);
    }

    /**
     * Called once a session has enough traffic to be reported. The per-uid counters read here are
     * the baseline for the session's app usage.
     */
    @Override
    public synchronized void onSessionStart(Session session) {
        clearSession();
        if (!InternalSettings.saveAppUsageData || !PowerSave.isAppDataVolumeCollectionAllowed()) {
            return;
        }
        sessionNumber = session.getSessionNumber();
        installationNumber = session.getInstallationNumber();
        sessionStartedWallclock = session.getStartedWallclock();
        if (perUidStatsAvailable) {
            sessionAppUsages = readInitialUidCounters();
        }
    }

    /**
     * App usage is reported only for a session that was itself reported and whose start was seen
     * here. The periodic datasets are checked on every session end.
     */
    @Override
    public synchronized void onSessionEnd(Session session, boolean successful) {
        try {
            if (successful && sessionNumber != -1 && session.getSessionNumber() == sessionNumber) {
                reportSessionAppUsages();
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to report app usages: " + e.toString());
        }
        clearSession();

        if (!InternalSettings.saveAppUsageData) {
            return;
        }
        try {
            reportAppUsageTotalsIfDue();
        } catch (Exception e) {
            Log.w(TAG, "Failed to report app usage totals: " + e.toString());
        }
        try {
            reportApplicationsIfDue();
        } catch (Exception e) {
            Log.w(TAG, "Failed to report applications: " + e.toString());
        }
    }

    private void clearSession() {
        sessionNumber = -1;
        sessionAppUsages = null;
    }

    // ****** Per-session app usage ******//

    /**
     * Uids whose counters cannot be read are left out.
     */
    private SparseArray<AppUsage> readInitialUidCounters() {
        SparseArray<AppUsage> appUsages = new SparseArray<>();
        for (int uid : getInstalledUids()) {
            long txPackets = TrafficStats.getUidTxPackets(uid);
            long txBytes = TrafficStats.getUidTxBytes(uid);
            long rxPackets = TrafficStats.getUidRxPackets(uid);
            long rxBytes = TrafficStats.getUidRxBytes(uid);
            if (!countersAvailable(txPackets, txBytes, rxPackets, rxBytes)) {
                continue;
            }
            appUsages.put(uid, new AppUsage(installationNumber, sessionNumber,
                    sessionStartedWallclock, uid, txPackets, txBytes, rxPackets, rxBytes));
        }
        return appUsages;
    }

    private void reportSessionAppUsages() {
        List<AppUsage> appUsages = new ArrayList<>();

        if (!perUidStatsAvailable || sessionAppUsages == null) {
            // Per-uid counters of other apps cannot be read, which the marker entry tells.
            appUsages.add(new AppUsage(installationNumber, sessionNumber, sessionStartedWallclock));
            reporter.reportAppUsages(appUsages);
            return;
        }

        for (int i = 0; i < sessionAppUsages.size(); i++) {
            AppUsage appUsage = sessionAppUsages.valueAt(i);
            int uid = sessionAppUsages.keyAt(i);
            long txPackets = TrafficStats.getUidTxPackets(uid);
            long txBytes = TrafficStats.getUidTxBytes(uid);
            long rxPackets = TrafficStats.getUidRxPackets(uid);
            long rxBytes = TrafficStats.getUidRxBytes(uid);
            if (!countersAvailable(txPackets, txBytes, rxPackets, rxBytes)) {
                continue;
            }
            appUsage.addEndTraffic(txPackets, txBytes, rxPackets, rxBytes);
            // Uids without traffic in the session, or whose counters went backwards, are left
            // out.
            if (appUsage.calculateTraffic()) {
                appUsage.packageName = getPackageNameForUid(uid);
                appUsage.appName = getApplicationName(appUsage.packageName);
                appUsages.add(appUsage);
            }
        }

        setPercentsAndMaxima(appUsages);
        reporter.reportAppUsages(appUsages);
    }

    /**
     * Each app's share of the bytes of all listed apps, in whole percent, per direction. The app
     * with the most bytes in a direction gets the max flag; on a tie the first one keeps it.
     */
    private static void setPercentsAndMaxima(List<AppUsage> appUsages) {
        long txSum = 0;
        long rxSum = 0;
        for (AppUsage appUsage : appUsages) {
            txSum += appUsage.txBytes;
            rxSum += appUsage.rxBytes;
        }
        AppUsage txMaxApp = null;
        AppUsage rxMaxApp = null;
        for (AppUsage appUsage : appUsages) {
            appUsage.txPercent = txSum > 0 ? (int) Math.round(appUsage.txBytes * 100.0 / txSum) : 0;
            appUsage.rxPercent = rxSum > 0 ? (int) Math.round(appUsage.rxBytes * 100.0 / rxSum) : 0;
            if (appUsage.txBytes > 0 && (txMaxApp == null || appUsage.txBytes > txMaxApp.txBytes)) {
                txMaxApp = appUsage;
            }
            if (appUsage.rxBytes > 0 && (rxMaxApp == null || appUsage.rxBytes > rxMaxApp.rxBytes)) {
                rxMaxApp = appUsage;
            }
        }
        if (txMaxApp != null) {
            txMaxApp.txMax = true;
        }
        if (rxMaxApp != null) {
            rxMaxApp.rxMax = true;
        }
    }

    private static boolean countersAvailable(long txPackets, long txBytes, long rxPackets, long rxBytes) {
        return txPackets != TrafficStats.UNSUPPORTED && txBytes != TrafficStats.UNSUPPORTED
                && rxPackets != TrafficStats.UNSUPPORTED && rxBytes != TrafficStats.UNSUPPORTED;
    }

    // ****** Periodic app usage totals ******//

    /**
     * The collection time is moved on even when the query fails, for example without usage
     * access, so a failing query is retried only after the next interval.
     */
    private void reportAppUsageTotalsIfDue() {
        if (!PowerSave.isAppDataVolumeCollectionAllowed()) {
            return;
        }
        // NetworkStatsManager works on the device clock, so the device clock is used here too.
        long now = Time.getDeviceWallClockTimeInMillis();
        long interval = PowerSave.getAppDataVolumeCollectionInterval();
        long collectedOn = sharedPreferences.getLong(APP_USAGE_TOTAL_COLLECTED_ON_KEY, 0);
        // A collection time in the future means the clock was set back; collect at once then.
        if (collectedOn > 0 && collectedOn <= now && now - collectedOn < interval) {
            return;
        }
        // The first collection, or one after the clock was set back, covers one interval.
        long start = collectedOn > 0 && collectedOn <= now ? collectedOn : now - interval;
        putTime(APP_USAGE_TOTAL_COLLECTED_ON_KEY, now);

        NetworkStatsManager networkStatsManager =
                (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
        if (networkStatsManager == null) {
            Log.d(TAG, "NetworkStatsManager not available");
            return;
        }

        int installationNumber = Util.getInstallationNumber();
        long timestamp = Time.getWallClockTimeInMicros();
        long timestampMonotonic = Time.getMonotonicTimeInMicros();

        List<AppUsageTotal> appUsageTotals = new ArrayList<>();
        addAppUsageTotals(networkStatsManager, ConnectivityManager.TYPE_MOBILE, getSubscriberId(),
                InterfaceStats.getModeString(InterfaceStats.Mode.CELL), start, now,
                installationNumber, timestamp, timestampMonotonic, appUsageTotals);
        addAppUsageTotals(networkStatsManager, ConnectivityManager.TYPE_WIFI, null,
                InterfaceStats.getModeString(InterfaceStats.Mode.WIFI), start, now,
                installationNumber, timestamp, timestampMonotonic, appUsageTotals);

        Log.d(TAG, "App usage totals: " + appUsageTotals.size());
        reporter.reportAppUsageTotals(appUsageTotals);
    }

    /**
     * Sums the buckets of one network type per uid, over all states, and adds the uids that had
     * traffic to the list. Usage is kept in buckets of a few hours, so the window is approximate
     * at both ends.
     */
    private void addAppUsageTotals(NetworkStatsManager networkStatsManager, int networkType,
                                   String subscriberId, String networkTypeName, long start, long end,
                                   int installationNumber, long timestamp, long timestampMonotonic,
                                   List<AppUsageTotal> appUsageTotals) {
        SparseArray<AppUsageTotal> totalsByUid = new SparseArray<>();
        NetworkStats networkStats = null;
        try {
            networkStats = networkStatsManager.querySummary(networkType, subscriberId, start, end);
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            while (networkStats.hasNextBucket()) {
                if (!networkStats.getNextBucket(bucket)) {
                    break;
                }
                int uid = bucket.getUid();
                AppUsageTotal total = totalsByUid.get(uid);
                if (total == null) {
                    total = new AppUsageTotal(installationNumber, timestamp, timestampMonotonic, uid,
                            networkTypeName);
                    totalsByUid.put(uid, total);
                }
                total.addTraffic(bucket.getRxBytes(), bucket.getRxPackets(), bucket.getTxBytes(),
                        bucket.getTxPackets());
            }
        } catch (RemoteException e) {
            Log.w(TAG, "Failed to query " + networkTypeName + " usage: " + e.toString());
        } catch (RuntimeException e) {
            // SecurityException without usage access, among others.
            Log.w(TAG, "Failed to query " + networkTypeName + " usage: " + e.toString());
        } finally {
            if (networkStats != null) {
                networkStats.close();
            }
        }

        for (int i = 0; i < totalsByUid.size(); i++) {
            AppUsageTotal total = totalsByUid.valueAt(i);
            if (!total.hasTraffic()) {
                continue;
            }
            String packageName = getPackageNameForUid(total.uid);
            total.setNames(getApplicationName(packageName), packageName);
            appUsageTotals.add(total);
        }
    }

    /**
     * Mobile usage is queried per subscriber before Android Q. From Q on the id cannot be read by
     * ordinary apps, and null matches all mobile networks.
     */
    private String getSubscriberId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return null;
        }
        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager != null ? telephonyManager.getSubscriberId() : null;
        } catch (SecurityException e) {
            Log.w(TAG, "Subscriber id not readable: " + e.toString());
            return null;
        }
    }

    // ****** Installed applications ******//

    /**
     * The report time is moved on before the list is built, so a failure or a refused report does
     * not make the list be rebuilt after every session.
     */
    private void reportApplicationsIfDue() {
        long now = Time.getDeviceWallClockTimeInMillis();
        long reportedOn = sharedPreferences.getLong(APPLICATIONS_REPORTED_ON_KEY, 0);
        if (reportedOn > 0 && reportedOn <= now
                && now - reportedOn < StaticSettings.ApplicationsLogic.REPORT_INTERVAL) {
            return;
        }

        putTime(APPLICATIONS_REPORTED_ON_KEY, now);

        List<ApplicationInfo> applicationInfos = packageManager.getInstalledApplications(0);
        long timestamp = Time.getWallClockTimeInMicros();
        List<Applications> applications = new ArrayList<>();
        for (ApplicationInfo applicationInfo : applicationInfos) {
            boolean systemApp = (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            applications.add(new Applications(timestamp, getApplicationLabel(applicationInfo),
                    applicationInfo.packageName, systemApp));
        }

        Log.d(TAG, "Installed applications: " + applications.size());
        reporter.report(applications);
    }

    // ****** Helpers ******//

    private Set<Integer> getInstalledUids() {
        Set<Integer> uids = new HashSet<>();
        try {
            for (ApplicationInfo applicationInfo : packageManager.getInstalledApplications(0)) {
                uids.add(applicationInfo.uid);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to list installed applications: " + e.toString());
        }
        return uids;
    }

    /**
     * A uid held by one package gives that package. A shared uid gives its shared name. Unknown
     * uids give an empty string, never null.
     */
    private String getPackageNameForUid(int uid) {
        try {
            String[] packages = packageManager.getPackagesForUid(uid);
            if (packages != null && packages.length == 1) {
                return packages[0];
            }
            String name = packageManager.getNameForUid(uid);
            return name != null ? name : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Empty for an empty name or a package that is not installed.
     */
    private String getApplicationName(String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return "";
        }
        try {
            return getApplicationLabel(packageManager.getApplicationInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private String getApplicationLabel(ApplicationInfo applicationInfo) {
        try {
            CharSequence label = packageManager.getApplicationLabel(applicationInfo);
            return label != null ? label.toString() : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Written under the shared preferences write lock, like the other writers of these
     * preferences.
     */
    private void putTime(String key, long millis) {
        try {
            Util.sharedPreferencesWriteLock.lockWrite();
        } catch (InterruptedException e) {
            Log.w(TAG, "Interrupted while waiting to write " + key);
            Thread.currentThread().interrupt();
            return;
        }
        try {
            sharedPreferences.edit().putLong(key, millis).apply();
        } finally {
            Util.sharedPreferencesWriteLock.unlockWrite();
        }
    }
}
