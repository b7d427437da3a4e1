/*
 * Holds monitoring settings (report sending intervals for cellular and Wi-Fi, session report
 * thresholds, echo interval, location and radio sampling intervals, datasets to omit) and copies
 * them as extras onto an Intent. The time setters take seconds or minutes, convert them to
 * milliseconds and clamp through getValidValue, so stored times are ms within fixed bounds, while
 * the thresholds are clamped without conversion. injectSettingsToIntent always adds the
 * actionUpdateSettings flag and adds each other value only when it is above -1 or, for the list,
 * non-null. The getDefault methods return fixed values that read no field.
 */
package com.pelnevel.appanalyzer;

import android.content.Intent;

import java.util.ArrayList;

/**
 * Class for reading and writing settings to be injected / injected from intents.
 */

public class Settings {

    public static final int FOREGROUND_MODE = 0;
    public static final int BACKGROUND_MODE = 1;

    /**
     * Extra keys written by injectSettingsToIntent; they are package-private, so only code in this
     * package can name them when reading the extras back.
     */
    static final String REPORT_SENDING_FREQUENCY_CELL = "reportSendingFrequencyCell";
    static final String REPORT_SENDING_FREQUENCY_WIFI = "reportSendingFrequencyWifi";
    static final String SESSION_REPORT_PACKETS_THRESHOLD = "sessionReportPacketsThreshold";
    static final String SESSION_REPORT_BYTES_THRESHOLD = "sessionReportBytesThreshold";
    static final String LOCATION_UPDATE_FREQUENCY = "locationUpdateFrequency";
    static final String RADIO_SAMPLING_FREQUENCY = "radioSamplingFrequency";
    static final String ECHO_INTERVAL = "echoInterval";
    static final String REPORT_UNREGISTERED_CELLS = "reportUnregisteredCells";
    static final String DATASETS_TO_OMIT = "datasetsToOmit";


    /**
     * Dataset names; report classes return one of these from getType (SimCard returns
     * DATASET_SIM_CARD), and the list given to setDatasetsToOmit holds them as plain strings.
     */
    public static final String DATASET_ACTIVE_APP_CONNECTION = "active_app_connection";
    public static final String DATASET_ACTIVE_APP = "active_app";
    public static final String DATASET_APP_USAGE_TOTAL = "app_usage_total";
    public static final String DATASET_DATA_USAGE = "data_usage";
    public static final String DATASET_DEVICE = "device";
    public static final String DATASET_ECHO_SAMPLE = "echo_sample";
    public static final String DATASET_PROBE_SAMPLE = "probe_sample";
    public static final String DATASET_TRAFFIC_SAMPLE = "traffic_sample";
    public static final String DATASET_HOST_ACTIVITY = "host_activity";
    public static final String DATASET_HOST_APPLICATION = "host_application";
    public static final String DATASET_MISSING_COVERAGE = "missing_coverage";
    public static final String DATASET_GNSS = "gnss";
    public static final String DATASET_RADIO_GSM = "radio_gsm";
    public static final String DATASET_RADIO_LTE = "radio_lte";
    public static final String DATASET_RADIO_WIFI = "radio_wifi";
    public static final String DATASET_RADIO_NR = "radio_nr";
    public static final String DATASET_RADIO_WCDMA  = "radio_wcdma";
    public static final String DATASET_SIM_CARD = "sim_card";
    public static final String DATASET_EVENT = "event";
    public static final String DATASET_SESSION= "session";

    public static final int DEFAULT_ECHO_INTERVAL = 1000;
    public static final int DEFAULT_LOCATION_UPDATE_FREQUENCY = 120000;
    public static final int DEFAULT_RADIO_SAMPLING_FREQUENCY = 1000;
    public static final int DEFAULT_REPORT_SENDING_FREQUENCY_CELL = 3600000;
    public static final int DEFAULT_REPORT_SENDING_FREQUENCY_WIFI = 3600000;
    public static final int DEFAULT_SESSION_REPORT_BYTES_THRESHOLD = 10000;
    public static final int DEFAULT_SESSION_REPORT_PACKETS_THRESHOLD = 10;

    private static final int MAX_ECHO_INTERVAL = 30000;
    private static final int MAX_LOCATION_UPDATE_FREQUENCY = 600000;
    private static final int MAX_RADIO_SAMPLING_FREQUENCY = 3600000;
    private static final int MAX_REPORT_SENDING_FREQUENCY_CELL = 604800000;
    private static final int MAX_REPORT_SENDING_FREQUENCY_WIFI = 604800000;
    private static final int MAX_SESSION_REPORT_BYTES_THRESHOLD = 1000000;
    private static final int MAX_SESSION_REPORT_PACKETS_THRESHOLD = 1000;
    private static final int MIN_ECHO_INTERVAL = 1;
    private static final int MIN_LOCATION_UPDATE_FREQUENCY = 1000;
    private static final int MIN_RADIO_SAMPLING_FREQUENCY = 60000;
    private static final int MIN_REPORT_SENDING_FREQUENCY_CELL = 60000;
    private static final int MIN_REPORT_SENDING_FREQUENCY_WIFI = 60000;
    private static final int MIN_SESSION_REPORT_BYTES_THRESHOLD = 1;
    private static final int MIN_SESSION_REPORT_PACKETS_THRESHOLD = 1;

    /**
     * An int field still at -1 counts as not set and is skipped by injectSettingsToIntent; the
     * clamping setters can only store values of at least 1, so once one of them runs its field is
     * always written.
     */
    private int reportSendingFrequencyCell = -1;
    private int reportSendingFrequencyWifi = -1;
    private int sessionReportPacketsThreshold = -1;
    private int sessionReportBytesThreshold = -1;
    private int echoInterval = -1;
    /**
     * While null, no omit-list extra is added to the intent.
     */
    private ArrayList<String> datasetsToOmit = null;
    /**
     * -1 until setRunInForegroundMode is called, then 1 for true and 0 for false.
     */
    private int runInForegroundMode = -1;
    /**
     * These two start with values, 120000 ms and 1000 ms, so both are always written into the
     * intent; once setRadioSamplingFrequency runs, the radio value is at least 60000.
     */
    private int locationUpdateFrequency = 2*60*1000;
    private int radioSamplingFrequency = 1000;


    public void setDatasetsToOmit(ArrayList<String> datasetsToOmit) {
        // Keeps the caller's list reference, so changes made to that list before
        // injectSettingsToIntent is called end up in the intent.
        this.datasetsToOmit = datasetsToOmit;
    }

    public void setEchoInterval(int echoInterval) {
        // Stored as given, with no clamping or conversion; -1 or below keeps the echo interval out
        // of the intent.
        this.echoInterval = echoInterval;
    }

    // Allowed range for locationUpdateFrequency: 1 s - 10 min
    public void setLocationUpdateFrequency(int locationUpdateFrequencySeconds) {
        final int min = 1*1000; // 1 sec, in ms
        final int max = 10*60*1000; // 10 min, in ms

        // Seconds are turned into ms before clamping: 30 gives 30000, 900 gives 900000 which
        // clamps to 600000, and 0 gives 0 which clamps up to 1000.
        locationUpdateFrequency = getValidValue(locationUpdateFrequencySeconds*1000, min, max);
    }

    // Allowed range for radioSamplingFrequency: 1-60 min
    public void setRadioSamplingFrequency(int radioSamplingFrequencyMinutes) {
        final int min = 1*60*1000; // 1 min, in ms
        final int max = 60*60*1000; // 60 min, in ms

        // Minutes to ms, then clamp: 5 gives 300000; 0 clamps up to 60000 and 90 clamps down to
        // 3600000.
        radioSamplingFrequency = getValidValue(radioSamplingFrequencyMinutes*60*1000, min, max);
    }

    // Allowed range for reportSendingFrequencyCell: 1-10080 min (1 min - 1 week)
    public void setReportSendingFrequencyCell(int reportSendingFrequencyCellMinutes) {
        final int min = 1*60*1000; // 1 min, in ms
        final int max = 7*24*60*60*1000; // 7 days (7*24*60 minutes), in ms

        // For example 30 minutes gives 1800000 ms, while 20000 minutes gives 1200000000, above the
        // 604800000 cap of 7 days, so the cap is stored.
        reportSendingFrequencyCell = getValidValue(reportSendingFrequencyCellMinutes*60*1000, min, max);
    }

    // Allowed range for reportSendingFrequencyWifi: 1-10080 min (1 min - 1 week)
    public void setReportSendingFrequencyWifi(int reportSendingFrequencyWifiMinutes) {
        final int min = 1*60*1000; // 1 min, in ms
        final int max = 7*24*60*60*1000; // 7 days (7*24*60 minutes), in ms

        // Same conversion and bounds as the cellular interval, kept in its own field so the two
        // bearers can differ.
        reportSendingFrequencyWifi = getValidValue(reportSendingFrequencyWifiMinutes*60*1000, min, max);
    }

    public void setRunInForegroundMode(boolean runInForegroundMode) {
        this.runInForegroundMode = runInForegroundMode? 1 : 0;
    }

    // Allowed range for sessionReportBytesThreshold: 1 - 1000000
    public void setSessionReportBytesThreshold(int sessionReportBytesThreshold) {
        final int min = 1;
        final int max = 1000000;
        // No unit conversion; the value is clamped as is, so 0 becomes 1 and 2000000 becomes
        // 1000000.
        this.sessionReportBytesThreshold = getValidValue(sessionReportBytesThreshold, min, max);
    }

    // Allowed range for sessionReportPacketsThreshold: 1 - 1000
    public void setSessionReportPacketsThreshold(int sessionReportPacketsThreshold) {
        final int min = 1;
        final int max = 1000;
        this.sessionReportPacketsThreshold = getValidValue(sessionReportPacketsThreshold, min, max);
    }

    public ArrayList<String> getDataSetsToOmit() {
        // Returns the stored list itself, or null when none was set; it does not fall back to
        // getDefaultDatasetsOmit.
        return datasetsToOmit;
    }

    public int getEchoInterval() {
        return echoInterval;
    }

    public int getLocationUpdateFrequency() {
        return locationUpdateFrequency;
    }

    public int getReportSendingFrequencyCell() {
        return reportSendingFrequencyCell;
    }

    public int getReportSendingFrequencyWifi() {
        return reportSendingFrequencyWifi;
    }

    public int getRadioSamplingFrequency() {
        return radioSamplingFrequency;
    }

    public int getRunInForegroundMode() {
        return runInForegroundMode;
    }

    public int getSessionReportPacketsThreshold() {
        return sessionReportPacketsThreshold;
    }

    public int getSessionReportBytesThreshold() {
        return sessionReportBytesThreshold;
    }

    public ArrayList<String> getDefaultDatasetsOmit() {
        // A new list is built on each call with the echo, probe and traffic sample datasets; it is
        // not stored here, so it reaches an intent only after being passed to setDatasetsToOmit.
        ArrayList<String> datasets = new ArrayList<>();
        datasets.add(DATASET_ECHO_SAMPLE);
        datasets.add(DATASET_PROBE_SAMPLE);
        datasets.add(DATASET_TRAFFIC_SAMPLE);
        return datasets;
    }

    public Intent injectSettingsToIntent(Intent intent){
        // The same intent is changed and returned, so calls can be chained; this flag is set even
        // when nothing else has been set.
        intent.putExtra("actionUpdateSettings", true);
        if(reportSendingFrequencyCell > -1)
            intent.putExtra(REPORT_SENDING_FREQUENCY_CELL, reportSendingFrequencyCell);
        if(reportSendingFrequencyWifi > -1)
            intent.putExtra(REPORT_SENDING_FREQUENCY_WIFI, reportSendingFrequencyWifi);
        if(radioSamplingFrequency > -1)
            intent.putExtra(RADIO_SAMPLING_FREQUENCY, radioSamplingFrequency);
        if(locationUpdateFrequency > -1)
            intent.putExtra(LOCATION_UPDATE_FREQUENCY, locationUpdateFrequency);
        if(sessionReportPacketsThreshold > -1)
            intent.putExtra(SESSION_REPORT_PACKETS_THRESHOLD, sessionReportPacketsThreshold);
        if(sessionReportBytesThreshold > -1)
            intent.putExtra(SESSION_REPORT_BYTES_THRESHOLD, sessionReportBytesThreshold);
        if(echoInterval > -1)
            intent.putExtra(ECHO_INTERVAL, echoInterval);

        if(datasetsToOmit != null)
            intent.putStringArrayListExtra(DATASETS_TO_OMIT, datasetsToOmit);

        return intent;
    }

    /**
     * Clamps selected into the range min to max; the max test runs first, which would matter only
     * if min exceeded max, and it never does for the callers here.
     */
    private int getValidValue(int selected, int min, int max){
        if(selected > max)
            return max;
        if(selected < min)
            return min;
        return selected;
    }


    public int getDefaultLocationUpdateFrequency() {
        // Two minutes in ms, the same as the starting value of locationUpdateFrequency; note it is
        // in ms, not the seconds setLocationUpdateFrequency takes.
        return 2 * 60 * 1000; // 2 minutes
    }


    public int getDefaultRadioSamplingFrequency() {
        return 1000; // 1s
    }


    public int getDefaultReportSendingFrequencyCell() {
        return 60 * 60 * 1000; // 60 minutes
    }

    public int getDefaultReportSendingFrequencyWifi() {
        return 60 * 60 * 1000; // 60 minutes
    }


    public int getDefaultSessionReportBytesThreshold() {
        // A byte count, not a time; it lies within 1 to 1000000, so passing it to
        // setSessionReportBytesThreshold stores it unchanged.
        return 10000; // 10 000 bytes
    }


    public int getDefaultSessionReportPacketsThreshold() {
        return 10;
    }


    public int getDefaultEchoInterval() {
        return 1000; // 1s
    }
}
