/*
 * Reporter sits between the data collectors and an IReportManager and decides whether each record
 * is passed on. Every public report method first checks the one-way stopped flag, then the dataset
 * flag for its record type, and returns false if either blocks the record. Otherwise it may write
 * the record to the local database through DatabaseHelperAppDB, depending on internalSettings,
 * then hands it to reportManager and returns true. The dataset flags are read once, when the
 * object is built. A SharedPreferences log of last-report times backs the interval check in
 * shouldReport and markReported.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.LongSparseArray;

import java.util.List;

class Reporter {
    private static final String TAG = "Reporter";
    /**
     * Maps a dataset name to the wall-clock millis at which markReported last ran for it;
     * shouldReport reads it, and a missing key reads as 0.
     */
    private SharedPreferences reportsLogSharedPreferences;
    private DatabaseHelperAppDB dbHelper;
    private IReportManager reportManager;
    /**
     * One-way switch: stop() sets it and nothing in this class clears it, so once set every report
     * method returns false for the rest of this object's life.
     */
    private boolean stopped = false;
    private InternalSettings internalSettings;

    /**
     * These flags are filled once by setDatasetsToReport from the constructor, so a settings
     * change made later is not seen by an existing Reporter.
     */
    private boolean reportDataUsage;
    private boolean reportDevice;
    private boolean reportHostApplication;
    private boolean reportRadioGsm;
    private boolean reportRadioLte;
    private boolean reportRadioNr;
    private boolean reportRadioUnknown;
    private boolean reportRadioWcdma;
    private boolean reportSession;
    private boolean reportStatus;
    private boolean reportSimCard;
    private boolean reportApplications;
    private boolean reportRadioWifi;
    private boolean reportEvent;
    private boolean reportHostActivity;
    private boolean reportActiveApp;
    private boolean reportActiveAppConnection;
    private boolean reportGnss;
    private boolean reportTrafficSample;
    private boolean reportAppUsage;
    private boolean reportAppUsageTotal;
    private boolean reportProbeSample;
    private boolean reportMissingCoverage;
    private boolean reportEchoSample;

    /**
     * The flags are set before the toString log line so that the logged state shows the real
     * dataset choices. Mode 0 is Context.MODE_PRIVATE for the report-log preference file.
     */
    public Reporter(Context context, InternalSettings internalSettings, IReportManager reportManager) {
        this.internalSettings = internalSettings;
        this.reportManager = reportManager;
        dbHelper = DatabaseHelperAppDB.getInstance(context);
        reportsLogSharedPreferences =
                context.getSharedPreferences("PelnevelTrafficMonitorReportLog", 0);
        setDatasetsToReport();
        Log.d(TAG, toString());
    }

    /**
     * Each key is the dataset name passed to InternalSettings.shouldReportDataset; a false result
     * makes the matching report method drop records of that type and return false.
     */
    private void setDatasetsToReport() {
        this.reportDataUsage = InternalSettings.shouldReportDataset("data_usage");
        this.reportDevice = InternalSettings.shouldReportDataset("device");
        this.reportHostApplication = InternalSettings.shouldReportDataset("host_application");
        this.reportRadioGsm = InternalSettings.shouldReportDataset("radio_gsm");
        this.reportRadioLte = InternalSettings.shouldReportDataset("radio_lte");
        this.reportRadioNr = InternalSettings.shouldReportDataset("radio_nr");
        this.reportRadioUnknown = InternalSettings.shouldReportDataset("radio_unknown");
        this.reportRadioWcdma = InternalSettings.shouldReportDataset("radio_wcdma");
        this.reportSession = InternalSettings.shouldReportDataset("session");
        this.reportStatus = InternalSettings.shouldReportDataset("status");
        this.reportSimCard = InternalSettings.shouldReportDataset("sim_card");
        this.reportApplications = InternalSettings.shouldReportDataset("applications");
        this.reportRadioWifi = InternalSettings.shouldReportDataset("radio_wifi");
        this.reportEvent = InternalSettings.shouldReportDataset("event");
        this.reportHostActivity = InternalSettings.shouldReportDataset("host_activity");
        this.reportActiveApp = InternalSettings.shouldReportDataset("active_app");
        this.reportActiveAppConnection = InternalSettings.shouldReportDataset("active_app_connection");
        this.reportGnss = InternalSettings.shouldReportDataset("gnss");
        this.reportTrafficSample = InternalSettings.shouldReportDataset("traffic_sample");
        this.reportAppUsage = InternalSettings.shouldReportDataset("app_usage");
        this.reportAppUsageTotal = InternalSettings.shouldReportDataset("app_usage_total");
        this.reportProbeSample = InternalSettings.shouldReportDataset("probe_sample");
        this.reportMissingCoverage = InternalSettings.shouldReportDataset("missing_coverage");
        this.reportEchoSample = InternalSettings.shouldReportDataset("echo_sample");
    }

    /**
     * Handles a single radio record by its runtime subclass: GSM, WCDMA, LTE and NR are each
     * checked against their own flag. A Radio of any other subclass passes on the stopped check
     * alone.
     */
    public boolean report(Radio radio) {
        if (stopped) {
            return false;
        }
        if (!reportRadioGsm && radio instanceof RadioGsm) {
            return false;
        }
        if (!reportRadioWcdma && radio instanceof RadioWcdma) {
            return false;
        }
        if (!reportRadioLte && radio instanceof RadioLte) {
            return false;
        }
        if (!reportRadioNr && radio instanceof RadioNr) {
            return false;
        }
        // The database write happens before the record is queued, so it still happens even if the
        // manager later drops the record; writeToDb is called once for each of the two settings
        // that is on.
        if (internalSettings.shouldWriteToAppDB()) {
            dbHelper.writeToDb(radio);
        }
        if (internalSettings.shouldWriteToDataDB()) {
            dbHelper.writeToDb(radio);
        }
        reportManager.addReport(radio);
        return true;
    }

    /**
     * The whole LTE batch goes to the manager, but only element 0 can be persisted, and only when
     * its reported flag is false. For example, a batch of three with element 0 not yet reported
     * writes one row and queues all three. The array must be non-empty because index 0 is read
     * without a check. The two log lines run before the stopped check, so they appear even for a
     * dropped batch.
     */
    public boolean report(RadioLte[] lteReports) {
        Log.w(TAG, "Build.VERSION.SDK_INT: "+Build.VERSION.SDK_INT);
        Log.d("wifireport","Reporter.report() "+ lteReports.length);
        if (stopped) {
            return false;
        }
        if (!reportRadioLte) {
            return false;
        }
        if (!lteReports[0].reported) {
            if (internalSettings.shouldWriteToAppDB()) {
                dbHelper.writeToDb(lteReports[0]);
            }
            if (internalSettings.shouldWriteToDataDB()) {
                dbHelper.writeToDb(lteReports[0]);
            }
        }
        reportManager.addReport(lteReports);
        return true;
    }

    /**
     * Same batch shape as the LTE path, but only the app-DB setting is consulted, so the data-DB
     * setting never causes a WCDMA write here. Element 0 must exist when that setting is on.
     */
    public boolean report(RadioWcdma[] reports) {
        if (stopped) {
            return false;
        }
        if (!reportRadioWcdma) {
            return false;
        }
        Log.d(TAG, "radio wcdma reported");
        Log.w(TAG, "Build.VERSION.SDK_INT: "+Build.VERSION.SDK_INT);
        if (internalSettings.shouldWriteToAppDB()) {
            if (!reports[0].reported) dbHelper.writeToDb(reports[0]);
        }
        reportManager.addReport(reports);
        return true;
    }

    /**
     * Mirrors the WCDMA path: element 0 is written only when the app-DB setting is on and it is
     * not yet flagged reported, and the full array is queued either way.
     */
    public boolean report(RadioGsm[] reports) {
        if (stopped) {
            return false;
        }
        if (!reportRadioGsm) {
            return false;
        }
        Log.d(TAG, "radio gsm reported");
        Log.w(TAG, "Build.VERSION.SDK_INT: "+Build.VERSION.SDK_INT);
        if (internalSettings.shouldWriteToAppDB()) {
            if (!reports[0].reported) dbHelper.writeToDb(reports[0]);
        }
        reportManager.addReport(reports);
        return true;
    }

    /**
     * NR batches follow the same rule: at most one row, element 0, is persisted, and the whole
     * array is passed to the manager.
     */
    public boolean report(RadioNr[] reports) {
        if (stopped) {
            return false;
        }
        if (!reportRadioNr) {
            return false;
        }
        Log.w(TAG, "Build.VERSION.SDK_INT: "+Build.VERSION.SDK_INT);
        if (internalSettings.shouldWriteToAppDB()) {
            if (!reports[0].reported) dbHelper.writeToDb(reports[0]);
        }
        reportManager.addReport(reports);
        return true;
    }

    /**
     * Host activity never touches the database; it is only queued.
     */
    public boolean report(HostActivity hostActivityReport) {
        if (stopped) {
            return false;
        }
        if (!reportHostActivity) {
            return false;
        }
        reportManager.addReport(hostActivityReport);
        return true;
    }

    /**
     * Both log lines run before the stopped and flag checks, so a Wi-Fi record shows in the log
     * even when this method returns false.
     */
    public boolean report(RadioWifi wifiReport) {
        Log.w(TAG, "Build.VERSION.SDK_INT: "+Build.VERSION.SDK_INT);
        Log.d("wifireport","Reporter.report() "+ wifiReport);
        if (stopped) return false;
        if (!reportRadioWifi) return false;
        if (internalSettings.shouldWriteToAppDB()) {
            dbHelper.writeToDb(wifiReport);
        }
        reportManager.addReport(wifiReport);
        return true;
    }

    /**
     * The record is queued through the same addReport path as the others, with no database write
     * and no branch on urgent.
     */
    public boolean report(HostApplication hostApplicationReport, boolean urgent) {
        if (stopped) {
            return false;
        }
        if (!reportHostApplication) {
            return false;
        }
        reportManager.addReport(hostApplicationReport);
        return true;
    }

    /**
     * Device records take the plain path: stopped check, device flag, then queue, with no database
     * write.
     */
    public boolean report(Device device, boolean urgent) {
        if (stopped) {
            return false;
        }
        if (!reportDevice) {
            return false;
        }
        reportManager.addReport(device);
        return true;
    }

    /**
     * Sessions are persisted only under the app-DB setting; the data-DB setting does not apply
     * here.
     */
    public boolean report(Session session) {
        if (stopped) {
            return false;
        }
        if (!reportSession) {
            return false;
        }
        if (internalSettings.shouldWriteToAppDB()) {
            dbHelper.writeToDb(session);
        }
        reportManager.addReport(session);
        return true;
    }

    /**
     * Data usage is only queued, never written to the database here.
     */
    public boolean report(DataUsage dataUsageReport) {
        if (stopped) {
            return false;
        }

        if (!reportDataUsage) {
            return false;
        }
        reportManager.addReport(dataUsageReport);
        return true;
    }

    /**
     * The list is handed over as one unit through addApplicationsReport, not record by record.
     */
    public boolean report(List<Applications> applications) {
        if (stopped) {
            return false;
        }
        if (!reportApplications) {
            return false;
        }
        reportManager.addApplicationsReport(applications);
        return true;
    }

    public boolean report(SimCard simCard) {
        if (stopped) {
            return false;
        }
        if (!reportSimCard) {
            return false;
        }
        reportManager.addReport(simCard);
        return true;
    }

    /**
     * GNSS records are only queued; there is no database write on this path.
     */
    public boolean report(Gnss gnss) {
        if (stopped) {
            return false;
        }
        if (!reportGnss) {
            return false;
        }
        reportManager.addReport(gnss);
        return true;
    }

    /**
     * The whole list goes through addActiveAppsReport in one call; an empty list is passed on as
     * is, unlike the app-usage methods below.
     */
    public boolean reportActiveApps(List<ActiveApp> activeApps) {
        if (stopped) {
            return false;
        }
        if (!reportActiveApp) {
            return false;
        }
        reportManager.addActiveAppsReport(activeApps);
        return true;
    }

    public boolean reportActiveAppConnections(List<ActiveAppConnection> activeAppConnections) {
        if (stopped) {
            return false;
        }
        if (!reportActiveAppConnection) {
            return false;
        }
        reportManager.addActiveAppConnectionsReport(activeAppConnections);
        return true;
    }

    /**
     * Traffic samples are queued as a batch, with no emptiness check and no database write.
     */
    public boolean reportTrafficSamples(List<TrafficSample> trafficSamples) {
        if (stopped) {
            return false;
        }
        if (!reportTrafficSample) {
            return false;
        }
        reportManager.addTrafficSampleReports(trafficSamples);
        return true;
    }

    /**
     * The samples arrive keyed by long in a LongSparseArray and are passed unchanged to the
     * manager.
     */
    public boolean reportProbeSamples(LongSparseArray<ProbeSample> probeSamples) {
        if (stopped) {
            return false;
        }
        if (!reportProbeSample) {
            return false;
        }
        reportManager.addProbeSampleReports(probeSamples);
        return true;
    }

    /**
     * An empty list returns false before the flag is checked, so the caller cannot tell "nothing
     * to send" from "dropped" by the result alone.
     */
    boolean reportAppUsages(List<AppUsage> appUsages) {
        if (stopped || appUsages.size() == 0) {
            return false;
        }
        if (!reportAppUsage) {
            return false;
        }
        reportManager.addAppUsageReports(appUsages);
        return true;
    }

    /**
     * Same empty-list rule as reportAppUsages: a size of 0 returns false without reaching the
     * manager.
     */
    boolean reportAppUsageTotals(List<AppUsageTotal> appUsageTotals) {
        if (stopped || appUsageTotals.size() == 0) {
            return false;
        }
        if (!reportAppUsageTotal) {
            return false;
        }
        reportManager.addAppUsageTotalReports(appUsageTotals);
        return true;
    }

    /**
     * Missing-coverage records are written under the app-DB setting before being queued.
     */
    boolean report(MissingCoverage missingCoverage) {
        if (stopped) {
            return false;
        }
        if (!reportMissingCoverage) {
            return false;
        }
        if (internalSettings.shouldWriteToAppDB()) {
            dbHelper.writeToDb(missingCoverage);
        }
        reportManager.addReport(missingCoverage);
        return true;
    }

    boolean reportEchoSamples(List<EchoSample> echoSamples) {
        if (stopped) {
            return false;
        }
        if (!reportEchoSample) {
            return false;
        }
        reportManager.addEchoSampleReports(echoSamples);
        return true;
    }

    /**
     * Only "device" and "host_application" have a throttle interval; any other type gets 0. The
     * comparison is strict, so with the default interval, last=1000 and now=1000 gives false, and
     * now=1001 gives true. A type never marked reads last=0, so the check passes whenever the
     * clock exceeds the interval.
     */
    private boolean shouldReport(String reportType) {
        long reportIntervalMillis;
        switch (reportType) {
            case "device":
                reportIntervalMillis = StaticSettings.ResultsReporter.DEVICE_REPORT_INTERVAL;
                break;
            case "host_application":
                reportIntervalMillis = StaticSettings.ResultsReporter.HOST_APPLICATION_REPORT_INTERVAL;
                break;
            default:
                reportIntervalMillis = 0;
        }
        // The default 0 stands for "never reported" and is what lets a first report through.
        long lastReportedMillis = reportsLogSharedPreferences.getLong(reportType, 0);
        long nowMillis = Time.getWallClockTimeInMillis();
        return (nowMillis - lastReportedMillis) > reportIntervalMillis;
    }

    /**
     * A null type is ignored. apply() updates the in-memory preferences at once and writes to disk
     * in the background, so a following shouldReport in this process sees the new time.
     */
    private void markReported(String reportType) {
        if (reportType == null) {
            return;
        }
        SharedPreferences.Editor e = reportsLogSharedPreferences.edit();
        long nowMillis = Time.getWallClockTimeInMillis();
        e.putLong(reportType, nowMillis);
        e.apply();
    }

    void stop() {
        this.stopped = true;
    }

    /**
     * Logs one record through its toString.
     */
    private void logReport(Report r) {
        Log.d(TAG, r.toString());
    }

    /**
     * Radio records of the four cellular types whose reported flag is already true are skipped.
     * All other records, including cellular ones not yet reported, are logged.
     */
    private void logReports(Report[] reports) {
        for (Report r : reports) {
            if ((r instanceof RadioGsm || r instanceof RadioLte
                    || r instanceof RadioWcdma || r instanceof RadioNr
                    ) && ((Radio) r).reported) {
                // Do not log repetitive radio data
            } else {
                Log.d(TAG, r.toString());
            }
        }
    }

    private void logReports(List<TrafficSample> trafficSamples) {
        for (TrafficSample ts : trafficSamples) {
            Log.d(TAG, ts.toString());
        }
    }

    /**
     * LongSparseArray cannot be used in a for-each loop, so values are read by index from 0 to
     * size()-1.
     */
    private void logProbeSampleReports(LongSparseArray<ProbeSample> probeSamples) {
        for (int i = 0; i < probeSamples.size(); i++) {
            Log.d(TAG, probeSamples.valueAt(i).toString());
        }
    }

    private void logAppUsageReports(List<AppUsage> appUsages) {
        for (AppUsage au : appUsages) {
            Log.d(TAG, au.toString());
        }
    }

    private void logAppUsageTotalReports(List<AppUsageTotal> appUsageTotals) {
        for (AppUsageTotal aut : appUsageTotals) {
            Log.d(TAG, aut.toString());
        }
    }

    private void logActiveAppReports(List<ActiveApp> activeApps) {
        for (ActiveApp ca : activeApps) {
            Log.d(TAG, ca.toString());
        }
    }

    private void logActiveAppConnectionReports(List<ActiveAppConnection> activeAppConnections) {
        for (ActiveAppConnection aac : activeAppConnections) {
            Log.d(TAG, aac.toString());
        }
    }

    private void logApplicationReports(List<Applications> applications) {
        for (Applications a : applications) {
            Log.d(TAG, a.toString());
        }
    }

    private void logEchoSampleReports(List<EchoSample> echoSamples) {
        for (EchoSample es : echoSamples) {
            Log.d(TAG, es.toString());
        }
    }

    /**
     * Lists stopped and every dataset flag, so the constructor's log line shows the complete
     * filtering state.
     */
    @Override
    public String toString() {
        return "Reporter{" +
                "stopped=" + stopped +
                ", reportDataUsage=" + reportDataUsage +
                ", reportDevice=" + reportDevice +
                ", reportHostApplication=" + reportHostApplication +
                ", reportRadioGsm=" + reportRadioGsm +
                ", reportRadioLte=" + reportRadioLte +
                ", reportRadioNr=" + reportRadioNr +
                ", reportRadioUnknown=" + reportRadioUnknown +
                ", reportRadioWcdma=" + reportRadioWcdma +
                ", reportSession=" + reportSession +
                ", reportStatus=" + reportStatus +
                ", reportSimCard=" + reportSimCard +
                ", reportApplications=" + reportApplications +
                ", reportRadioWifi=" + reportRadioWifi +
                ", reportEvent=" + reportEvent +
                ", reportHostActivity=" + reportHostActivity +
                ", reportActiveApp=" + reportActiveApp +
                ", reportActiveAppConnection=" + reportActiveAppConnection +
                ", reportGnss=" + reportGnss +
                ", reportTrafficSample=" + reportTrafficSample +
                ", reportAppUsage=" + reportAppUsage +
                ", reportAppUsageTotal=" + reportAppUsageTotal +
                ", reportProbeSample=" + reportProbeSample +
                ", reportMissingCoverage=" + reportMissingCoverage +
                ", reportEchoSample=" + reportEchoSample +
                '}';
    }
}
