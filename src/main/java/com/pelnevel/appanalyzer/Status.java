package com.pelnevel.appanalyzer;

import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Snapshot of the service state, built by StatusLogic and uploaded by ReportsSender.sendStatus as
 * one line of the "status" v1 dataset. The installation number is not a column, because the upload
 * URL already carries it. Unknown numeric values are written as empty fields.
 */
class Status {

    static final String SDK_VERSION = "2.6.14";

    static final String CONNECTION_WIFI = "wifi";
    static final String CONNECTION_CELL = "cell";
    static final String CONNECTION_UNKNOWN = "unknown";

    /**
     * Wall-clock time in microseconds.
     */
    long timestamp;
    int deviceId;
    int hostApplicationId;
    String sdkVersion = SDK_VERSION;
    boolean monitoringEnabled;
    boolean jobService;
    boolean hostApplicationActive;
    boolean screenOn;
    boolean powerConnected;
    /**
     * Requested PowerSave mode, 0 (auto) to 4 (high).
     */
    int powerSaveMode;
    /**
     * Percent, or a negative value when unknown.
     */
    double batteryLevel = -1;
    /**
     * One of the CONNECTION_ constants.
     */
    String connectionType = CONNECTION_UNKNOWN;
    /**
     * TelephonyManager network type, 0 when unknown.
     */
    int networkType;
    /**
     * Technology of the last reported cell, 0 when unknown.
     */
    int cellTech;
    /**
     * Last reported cell signal strength, Integer.MAX_VALUE when unknown.
     */
    int signalStrength = Integer.MAX_VALUE;

    /**
     * Column order: timestamp, device id, host application id, SDK version, monitoring enabled, job
     * service, host application active, screen on, power connected, power save mode, battery level,
     * connection type, network type, cell tech, signal strength. The line ends with a newline, as
     * the rows of the report files do.
     */
    String toCsv() {
        String[] values = new String[]{
                timestamp > 0 ? getUTCTimestampString(timestamp) : "",
                Integer.toString(deviceId),
                Integer.toString(hostApplicationId),
                sdkVersion != null ? sdkVersion : "",
                Boolean.toString(monitoringEnabled),
                Boolean.toString(jobService),
                Boolean.toString(hostApplicationActive),
                Boolean.toString(screenOn),
                Boolean.toString(powerConnected),
                Integer.toString(powerSaveMode),
                batteryLevel >= 0 ? String.format(Locale.US, "%.1f", batteryLevel) : "",
                connectionType != null ? connectionType : CONNECTION_UNKNOWN,
                Integer.toString(networkType),
                Integer.toString(cellTech),
                signalStrength != Integer.MAX_VALUE ? Integer.toString(signalStrength) : ""
        };
        StringWriter stringWriter = new StringWriter();
        CSVWriter csvWriter = new CSVWriter(stringWriter);
        // As in ReportManagerCSV, fields are quoted only when they need it.
        csvWriter.writeNext(values, false);
        try {
            csvWriter.close();
        } catch (IOException e) {
            // A StringWriter does not fail, so this is not expected.
            Log.w("Status", e.toString());
        }
        return stringWriter.toString();
    }

    /**
     * Microseconds to "yyyy-MM-dd'T'HH:mm:ss.SSSZ" in UTC, e.g. "2024-01-31T12:00:00.000+0000".
     */
    private static String getUTCTimestampString(long micros) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(micros / 1000));
    }

    @Override
    public String toString() {
        return "Status{" +
                "timestamp=" + timestamp +
                ", deviceId=" + deviceId +
                ", hostApplicationId=" + hostApplicationId +
                ", sdkVersion='" + sdkVersion + '\'' +
                ", monitoringEnabled=" + monitoringEnabled +
                ", jobService=" + jobService +
                ", hostApplicationActive=" + hostApplicationActive +
                ", screenOn=" + screenOn +
                ", powerConnected=" + powerConnected +
                ", powerSaveMode=" + powerSaveMode +
                ", batteryLevel=" + batteryLevel +
                ", connectionType='" + connectionType + '\'' +
                ", networkType=" + networkType +
                ", cellTech=" + cellTech +
                ", signalStrength=" + signalStrength +
                '}';
    }
}
