/*
 * Declares how each kind of report is handed to the report manager: as single records, arrays of
 * radio cells, lists of samples, or probe samples keyed by long in a LongSparseArray. reports
 * names every report type with the same strings the records return from getType, such as
 * "host_activity" and "host_application". One WriteLock is declared per type. As interface fields
 * these are static and final, so every implementation and caller shares the same array and the
 * same lock objects.
 */
package com.pelnevel.appanalyzer;

import android.util.LongSparseArray;

import java.util.List;

interface IReportManager {

    /**
     * Twenty-two names, matching the twenty-two locks declared below.
     */
    String[] reports = new String[]{
            "applications",
            "data_usage",
            "device",
            "host_application",
            "radio_gsm",
            "radio_lte",
            "radio_nr",
            "radio_unknown",
            "radio_wcdma",
            "radio_wifi",
            "session",
            "sim_card",
            "gnss",
            "host_activity",
            "active_app",
            "active_app_connection",
            "traffic_sample",
            "app_usage",
            "app_usage_total",
            "probe_sample",
            "missing_coverage",
            "echo_sample"};

    /**
     * Each lock is a single object created once when the interface is initialized, not one per
     * implementing instance.
     */
    WriteLock activeAppLock = new WriteLock();
    WriteLock activeAppConnectionLock = new WriteLock();
    WriteLock applicationLock = new WriteLock();
    WriteLock deviceLock = new WriteLock();
    WriteLock hostApplicationLock = new WriteLock();
    WriteLock lteRadioLock = new WriteLock();
    WriteLock gsmRadioLock = new WriteLock();
    WriteLock wcdmaRadioLock = new WriteLock();
    WriteLock nrRadioLock = new WriteLock();
    WriteLock unknownRadioLock = new WriteLock();
    WriteLock dataUsageLock = new WriteLock();
    WriteLock sessionLock = new WriteLock();
    WriteLock simCardLock = new WriteLock();
    WriteLock wifiRadioLock = new WriteLock();
    WriteLock hostActivityLock = new WriteLock();
    WriteLock gnssLock = new WriteLock();
    WriteLock trafficSampleLock = new WriteLock();
    WriteLock appUsageLock = new WriteLock();
    WriteLock appUsageTotalLock = new WriteLock();
    WriteLock probeSampleLock = new WriteLock();
    WriteLock missingCoverageLock = new WriteLock();
    WriteLock echoSampleLock = new WriteLock();


    void addActiveAppsReport(List<ActiveApp> activeAppReport);
    void addActiveAppConnectionsReport(List<ActiveAppConnection> activeAppConnectionReport);
    void addApplicationsReport(List<Applications> applicationsReport);
    void addReport(Device deviceReport);
    void addReport(HostApplication hostApplicationReport);
    void addReport(RadioLte[] radioLteReport);
    void addReport(RadioGsm[] radioGsmReport);
    void addReport(RadioNr[] radioNrReport);
    void addReport(RadioWcdma[] radioWcdmaReport);
    /**
     * Radio records of unknown technology come one at a time, unlike the typed cell arrays above.
     */
    void addReport(Radio radioUnknownReport);
    void addReport(DataUsage dataUsageReport);
    void addReport(Session sessionReport);
    void addReport(SimCard simCardReport);
    void addReport(RadioWifi radioWifiReport);
    void addReport(HostActivity hostActivityReport);
    void addReport(Gnss gnssReport);
    void addTrafficSampleReports(List<TrafficSample> trafficSamplesReport);
    void addAppUsageTotalReports(List<AppUsageTotal> appUsageTotalReports);
    void addAppUsageReports(List<AppUsage> trafficSamplesReport);
    void addReport(MissingCoverage missingCoverageReport);
    /**
     * Probe samples arrive keyed by long in a LongSparseArray instead of a List.
     */
    void addProbeSampleReports(LongSparseArray<ProbeSample> probeSamplesReport);
    void addEchoSampleReports(List<EchoSample> echoSamplesReport);
}
