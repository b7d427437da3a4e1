/*
 * Turns collected measurement objects into CSV rows and appends each row to a file chosen by its
 * report type. Each public add method builds a String[] row, or a list of rows, through a matching
 * get...Line helper. It then passes the result to writeLine or writeLines with a type string. That
 * string selects a shared static lock from IReportManager and the file path, whose name carries a
 * per-type version from getVersion. Absent values arrive as markers in the source objects (-1, 0,
 * Integer.MAX_VALUE, infinities, null) and are written as empty fields. Each write opens a fresh
 * appending writer and closes it while the lock is held; exceptions are logged, not thrown.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.util.LongSparseArray;

import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Handles creating CSV reports from gathered values
 * Files are stored into directory
 * <files dir>/pelnevel_qoe_monitor/reports/<report type>/<report type version>-<report type>.csv
 */
class ReportManagerCSV implements IReportManager {

    /**
     * Tag passed to every Log call in this class, both the warnings from the write methods and NR
     * row building and the debug line printed for each file path.
     */
    private static final String TAG = "CSVReportManager";
    /**
     * Number of leading columns, indices 0 to 17, that createBaseRadioLine fills for every
     * cellular radio row. Each createRadioLine sizes its array as this plus its own column count
     * and starts its own fields at index 18, e.g. 18 + 18 = 36 columns for GSM.
     */
    private static final int BASE_RADIO_ELEMENTS = 18;

    private InternalSettings internalSettings;
    /**
     * Read only when building a file path, to resolve getFilesDir(), the app's internal files
     * directory on Android.
     */
    private Context context;
    /**
     * Five formatters that differ only in how many fraction digits they keep; getRoundedString
     * picks one by precision, and all rows built by this instance share them.
     */
    private DecimalFormat twoDecimalFormat;
    private DecimalFormat threeDecimalFormat;
    private DecimalFormat fourDecimalFormat;
    private DecimalFormat fiveDecimalFormat;
    private DecimalFormat sixDecimalFormat;

    /**
     * The formats must exist before any row is built, because getRoundedString uses them without a
     * null check; building them here guarantees that for every add call.
     */
    ReportManagerCSV(Context context, InternalSettings internalSettings) {
        this.internalSettings = internalSettings;
        this.context = context;
        createDecimalFormats();
    }

    /**
     * Create all decimal formats here. Note: format has dot as fractional separator
     */
    private void createDecimalFormats() {
        // Fixed US symbols keep the output independent of the device locale, so 3.5 is never
        // written as 3,5, which would collide with the comma that CSVWriter uses between fields by
        // default.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setDecimalSeparator('.');
        // Pattern 0.0# keeps at least one and at most two fraction digits, so 3.14159 becomes 3.14
        // and 2 becomes 2.0. Each longer pattern raises both limits by one; the last one turns
        // 52.5 into 52.50000 and 52.1234567 into 52.123457. No grouping is defined, so large
        // values get no thousands separators.
        twoDecimalFormat = new DecimalFormat("0.0#", symbols);
        threeDecimalFormat = new DecimalFormat("0.00#", symbols);
        fourDecimalFormat = new DecimalFormat("0.000#", symbols);
        fiveDecimalFormat = new DecimalFormat("0.0000#", symbols);
        sixDecimalFormat = new DecimalFormat("0.00000#", symbols);
    }

    @Override
    public void addReport(Device report) {
        // Single-object reports are written under the type string the object returns itself; that
        // string must match a case in getLock, otherwise writeLine returns and the row is dropped
        // without any log.
        writeLine(getDeviceLine(report), report.getType());
    }

    @Override
    public void addReport(HostApplication report) {
        writeLine(getHostApplicationLine(report), report.getType());
    }

    @Override
    public void addReport(MissingCoverage report) {
        writeLine(getMissingCoverageLine(report), report.getType());
    }

    @Override
    public void addReport(Radio report) {
        // Unlike the array overloads, this path does not read the reported flag, so the row is
        // written whatever that flag holds; the subtype conversion is chosen by getType in
        // getRadioLine.
        writeLine(getRadioLine(report), report.getType());
    }

    @Override
    public void addReport(RadioWcdma[] report) {
        // The lock and file come from the first element's type, so the array must hold at least
        // one element and all rows go into that type's file. Each element is still converted
        // according to its own getType, so a mixed array would put differently shaped rows into
        // one file.
        writeLines(getRadioLines(report), report[0].getType());
    }

    @Override
    public void addReport(RadioGsm[] report) {
        writeLines(getRadioLines(report), report[0].getType());
    }

    @Override
    public void addReport(RadioNr[] report) {
        writeLines(getRadioLines(report), report[0].getType());
    }

    @Override
    public void addReport(RadioLte[] report) {
        writeLines(getRadioLines(report), report[0].getType());
    }

    @Override
    public void addReport(DataUsage report) {
        writeLine(getDataUsageLine(report), report.getType());
    }

    @Override
    public void addReport(Session report) {
        writeLine(getSessionLine(report), report.getType());
    }

    @Override
    public void addReport(SimCard report) {
        writeLine(getSimCardLine(report), report.getType());
    }

    @Override
    public void addReport(RadioWifi report) {
        // Wi-Fi radio rows use their own flat builder, not createBaseRadioLine, so they do not
        // share the 18-column cellular prefix.
        writeLine(getRadioWifiLine(report), report.getType());
    }

    @Override
    public void addApplicationsReport(List<Applications> report) {
        // List reports pass a literal type string instead of reading an element, so an empty list
        // still reaches writeLines, which opens and closes the file without adding rows.
        writeLines(getApplicationLines(report), "applications");
    }

    @Override
    public void addReport(HostActivity report) {
        writeLine(getHostActivityLine(report), report.getType());
    }

    @Override
    public void addReport(Gnss report) {
        writeLine(getGnssLine(report), report.getType());
    }

    @Override
    public void addActiveAppsReport(List<ActiveApp> report) {
        writeLines(getActiveAppLines(report), "active_app");
    }

    @Override
    public void addActiveAppConnectionsReport(List<ActiveAppConnection> report) {
        writeLines(getActiveAppConnectionLines(report), "active_app_connection");
    }

    @Override
    public void addTrafficSampleReports(List<TrafficSample> reports) {
        // Samples whose report flag is not set are filtered out in getTrafficSampleLines, so the
        // number of rows written can be smaller than the list size.
        writeLines(getTrafficSampleLines(reports), "traffic_sample");
    }

    @Override
    public void addAppUsageReports(List<AppUsage> reports) {
        writeLines(getAppUsageLines(reports), "app_usage");
    }

    @Override
    public void addAppUsageTotalReports(List<AppUsageTotal> reports) {
        writeLines(getAppUsageTotalLines(reports), "app_usage_total");
    }

    @Override
    public void addProbeSampleReports(LongSparseArray<ProbeSample> reports) {
        // Probe samples arrive keyed in a LongSparseArray rather than a list; getProbeSampleLines
        // walks it by index.
        writeLines(getProbeSampleLines(reports), "probe_sample");
    }

    @Override
    public void addEchoSampleReports(List<EchoSample> reports) {
        // As with traffic samples, only entries with the report flag set become rows.
        writeLines(getEchoSampleLines(reports), "echo_sample");
    }

    /**
     * One row per element in list order, with no filtering; an empty list gives an empty result.
     */
    private List<String[]> getAppUsageLines(List<AppUsage> reports) {
        List<String[]> lines = new ArrayList<>();
        for (AppUsage r : reports) {
            lines.add(getAppUsageLine(r));
        }
        return lines;
    }

    private List<String[]> getAppUsageTotalLines(List<AppUsageTotal> reports) {
        List<String[]> lines = new ArrayList<>();
        for (AppUsageTotal r : reports) {
            lines.add(getAppUsageTotalLine(r));
        }
        return lines;
    }

    /**
     * Counters below zero become empty fields, and the two max flags write true or nothing, never
     * false. The uid column depends only on hasUid, so a uid of 0 with hasUid set is written as 0.
     * Example: rxBytes -1 and txBytes 2048 give an empty rx byte column and 2048 in the tx one.
     */
    private String[] getAppUsageLine(AppUsage report) {
        return new String[]{
                Integer.toString(report.installationNumber),
                Integer.toString(report.sessionNumber),
                report.appName,
                report.packageName,
                Util.getUTCTimestampStringFromMicros(report.timeStamp),
                report.rxBytes >= 0 ? Long.toString(report.rxBytes) : "",
                report.rxPackets >= 0 ? Long.toString(report.rxPackets) : "",
                report.rxPercent >= 0 ? Integer.toString(report.rxPercent) : "",
                report.rxMax ? "true" : "",
                report.txBytes >= 0 ? Long.toString(report.txBytes) : "",
                report.txPackets >= 0 ? Long.toString(report.txPackets) : "",
                report.txPercent >= 0 ? Integer.toString(report.txPercent) : "",
                report.txMax ? "true" : "",
                report.hasUid ? Integer.toString(report.uid) : ""
        };
    }

    /**
     * Eleven columns with no absent-value checks, so a -1 counter is written as -1. Only timestamp
     * goes through Util; timestampMonotonic is written as a raw long.
     */
    private String[] getAppUsageTotalLine(AppUsageTotal report) {
        return new String[]{
                Integer.toString(report.installationNumber),
                report.appName,
                report.packageName,
                Util.getUTCTimestampStringFromMicros(report.timestamp),
                Long.toString(report.timestampMonotonic),
                Long.toString(report.rxBytes),
                Long.toString(report.rxPackets),
                Long.toString(report.txBytes),
                Long.toString(report.txPackets),
                report.networkType,
                Integer.toString(report.uid)
        };
    }

    /**
     * Entries without the report flag are skipped but stay in the caller's list, since this method
     * only reads it.
     */
    private List<String[]> getEchoSampleLines(List<EchoSample> reports) {
        List<String[]> lines = new ArrayList<>();
        for (EchoSample r : reports) {
            //make sure we only report those items which are ready
            if (r.report) {
                lines.add(getEchoSampleLine(r));
            }
        }
        return lines;
    }

    /**
     * Fourteen columns, all written unconditionally. sessionStartedWallClock is the only time
     * passed through Util; seq, rtt, sentAt, receivedAt and the server timestamp are raw longs.
     */
    private String[] getEchoSampleLine(EchoSample report) {
        return new String[]{
                Integer.toString(report.installationNumber),
                Integer.toString(report.sessionNumber),
                Util.getUTCTimestampStringFromMicros(report.sessionStartedWallClock),
                Long.toString(report.seq),
                Long.toString(report.rtt),
                Long.toString(report.sentAt),
                Long.toString(report.receivedAt),
                Long.toString(report.srvReceiveTimestamp),
                Integer.toString(report.serverProcessingOffset),
                Integer.toString(report.sentNetworkType),
                Integer.toString(report.receivedNetworkType),
                Integer.toString(report.sentState),
                report.ipAddress,
                report.type
        };
    }

    /**
     * Iterates by index with valueAt; LongSparseArray keeps its keys sorted, so rows come out in
     * ascending key order, not insertion order. Every entry is written, since probe samples have
     * no report flag here.
     */
    private List<String[]> getProbeSampleLines(LongSparseArray<ProbeSample> reports) {
        List<String[]> lines = new ArrayList<>();
        for (int i = 0; i < reports.size(); i++) {
            ProbeSample r = reports.valueAt(i);
            // Eight columns. relativeOWD equal to Long.MIN_VALUE becomes an empty field, while
            // relativeToMinimumOWD is written whatever its value.
            lines.add(new String[]{
                    Integer.toString(r.installationNumber),
                    Integer.toString(r.sessionNumber),
                    Long.toString(r.seq),
                    Long.toString(r.sendAt),
                    Long.toString(r.receivedAt),
                    (r.relativeOWD > Long.MIN_VALUE ? Long.toString(r.relativeOWD) : ""),
                    Util.getUTCTimestampStringFromMicros(r.sessionStartedWallclock),
                    Long.toString(r.relativeToMinimumOWD)
            });
        }
        return lines;
    }

    /**
     * Same filtering rule as the echo samples: only entries whose report flag is true are turned
     * into rows.
     */
    private List<String[]> getTrafficSampleLines(List<TrafficSample> reports) {
        List<String[]> lines = new ArrayList<>();
        for (TrafficSample r : reports) {
            //make sure we only report those items which are ready
            if (r.report) {
                lines.add(getTrafficSampleLine(r));
            }
        }
        return lines;
    }

    /**
     * Seventeen columns: eight measured values, eight fields that are always empty, then the
     * wall-clock start. The empty fields hold their positions in the column layout, so removing
     * them would move the timestamp into another column.
     */
    private String[] getTrafficSampleLine(TrafficSample report) {
        return new String[]{
                Integer.toString(report.installationNumber),
                Integer.toString(report.sessionNumber),
                Integer.toString(report.sample),
                report.directionString,
                Long.toString(report.startedMonotonic),
                Long.toString(report.duration),
                Long.toString(report.bytes),
                Long.toString(report.packets),
                "", "", "", "", "", "", "", "",
                Util.getUTCTimestampStringFromMicros(report.startedWallclock)
        };
    }

    /**
     * Fourteen columns in a fixed order; string getters are placed in the row as returned, with no
     * replacement of null or empty values here.
     */
    private String[] getDeviceLine(Device report) {
        return new String[]{
                Integer.toString(report.getInstallationNumber()),
                Integer.toString(report.getDeviceId()),
                Integer.toString(report.getAndroidSdkVersion()),
                report.getVendor(),
                report.getModel(),
                report.getOsVersion(),
                report.getPlatform(),
                report.getLanguage(),
                Util.getUTCTimestampStringFromMicros(report.getTimeStamp()),
                report.getFirmwareVersion(),
                report.getBootloader(),
                report.getRadioFirmwareVersion(),
                report.getSocManufacturer(),
                report.getSocModel()
        };
    }

    /**
     * Eight columns ending with the timestamp; the license key and core SDK version are written as
     * returned by their getters.
     */
    private String[] getHostApplicationLine(HostApplication report) {
        return new String[]{
                Integer.toString(report.getInstallationNumber()),
                Integer.toString(report.getHostApplicationId()),
                report.getVersion(),
                report.getPackageName(),
                report.getName(),
                report.getLicenseKey(),
                report.getCoreSdkVersion(),
                Util.getUTCTimestampStringFromMicros(report.getTimeStamp())
        };
    }

    /**
     * Booleans are written as true or false, never blank. Latitude, longitude and tileId depend on
     * hasLocation. Location time, speed, accuracy, altitude and altitude accuracy each use only
     * their own marker (-1 or negative infinity) and ignore hasLocation. Speed uses six places
     * (1.5 becomes 1.50000), altitude and its accuracy two, while latitude, longitude and accuracy
     * use the full Double or Float text.
     */
    private String[] getMissingCoverageLine(MissingCoverage report) {
        return new String[]{
                Integer.toString(report.installationNumber),
                Util.getUTCTimestampStringFromMicros(report.timestamp),
                Integer.toString(report.cellTech),
                report.networkMCC,
                report.networkMNC,
                report.subscriberMCC,
                report.subscriberMNC,
                report.voiceAvailable ? "true" : "false",
                Integer.toString(report.cells2G),
                Integer.toString(report.registeredCells2G),
                Integer.toString(report.cells3G),
                Integer.toString(report.registeredCells3G),
                Integer.toString(report.cells4G),
                Integer.toString(report.registeredCells4G),
                Integer.toString(report.cells5G),
                Integer.toString(report.registeredCells5G),
                report.hasLocation ? Double.toString(report.latitude) : "",
                report.hasLocation ? Double.toString(report.longitude) : "",
                report.hasLocation ? Long.toString(report.tileId) : "",
                report.locationTime > -1 ? Util.getUTCTimestampStringFromMicros(report.locationTime) : "",
                report.locationSpeed > -1 ? getRoundedString(report.locationSpeed, 6) : "",
                report.locationAccuracy > -1 ? Float.toString(report.locationAccuracy) : "",
                report.altitude > Double.NEGATIVE_INFINITY ? getRoundedString(report.altitude, 2) : "",
                report.altitudeAccuracy > -1 ? getRoundedString(report.altitudeAccuracy, 2) : "",
                report.type,
                report.dataAvailable ? "true" : "false",
                report.outOfService ? "true" : "false",
                report.sdkVersion
        };
    }

    /**
     * Dispatches on the type string, not the runtime class, and casts accordingly, so an object
     * reporting radio_lte must really be a RadioLte or the cast throws ClassCastException. Any
     * other type string is cast to RadioUnknown and produces a row with no fields.
     */
    private String[] getRadioLine(Radio report) {
        switch (report.getType()) {
            case "radio_gsm":
                return createRadioLine((RadioGsm) report);
            case "radio_lte":
                return createRadioLine((RadioLte) report);
            case "radio_wcdma":
                return createRadioLine((RadioWcdma) report);
            case "radio_nr":
                return createRadioLine((RadioNr) report);
            default:
                return createRadioLine((RadioUnknown) report);
        }
    }

    /**
     * Taking Radio[] lets each subtype array be passed in through Java array covariance. Elements
     * whose reported flag is already set are skipped; the flag is only read here, not set.
     */
    private List<String[]> getRadioLines(Radio[] reports) {
        List<String[]> lines = new ArrayList<>();
        for (int i = 0; i < reports.length; i++) {
            Radio r = reports[i];
            //skip items that were already reported
            if (!r.reported) {
                lines.add(getRadioLine(r));
            }
        }
        return lines;
    }

    /**
     * Fills columns 18 to 35 for an array of 36. If a column is added, the added count in the size
     * must grow with it, or the store throws ArrayIndexOutOfBoundsException; a slot left
     * unassigned stays null. Signal fields use Integer.MAX_VALUE as the absent marker, e.g. rssi
     * 2147483647 gives an empty field. connectionNumber is written whatever its value.
     */
    private String[] createRadioLine(RadioGsm radio) {
        String[] array = createBaseRadioLine(BASE_RADIO_ELEMENTS + 18, radio);
        array[18] = radio.rssi < Integer.MAX_VALUE ? Integer.toString(radio.rssi) : "";
        array[19] = radio.ber < Integer.MAX_VALUE ? Integer.toString(radio.ber) : "";
        array[20] = radio.receivePower < Integer.MAX_VALUE ? Integer.toString(radio.receivePower)
                : "";
        array[21] = radio.arfcn < Integer.MAX_VALUE ? Integer.toString(radio.arfcn) : "";
        array[22] = radio.asu < Integer.MAX_VALUE ? Integer.toString(radio.asu) : "";
        // Requires both a location and a positive request time, so a request time of 0 is treated
        // the same as no location.
        array[23] = (radio.hasLocation && radio.locationRequestTime > 0 ) ?
                Util.getUTCTimestampStringFromMicros(radio.locationRequestTime) : "";
        array[24] = radio.firstNRSA;
        array[25] = radio.firstNR;
        array[26] = radio.first4G;
        array[27] = radio.subscriberMCC;
        array[28] = radio.subscriberMNC;
        array[29] = radio.cellMCC;
        array[30] = radio.cellMNC;
        // A cell info timestamp of 0 or below gives an empty field instead of a formatted time.
        array[31] = (radio.cellInfoTimestamp > 0) ? Util.getUTCTimestampStringFromMicros(radio.cellInfoTimestamp) : "";
        array[32] = Integer.toString(radio.connectionNumber);
        // deviceId and hostApplicationId use -1 as their absent marker, and registered is always
        // written as true or false.
        array[33] = (radio.deviceId > -1) ? Integer.toString(radio.deviceId) : "";
        array[34] = (radio.hostApplicationId > -1) ? Integer.toString(radio.hostApplicationId) : "";
        array[35] = radio.registered ? "true" : "false";
        return array;
    }

    /**
     * Fills columns 18 to 60 for an array of 61. The ints carrierAggregation, endcAvailable,
     * nrAvailable and primaryCell are tri-state: 0 writes false, 1 writes true, and any other
     * value, such as -1, writes an empty field.
     */
    private String[] createRadioLine(RadioLte radio) {
        String[] array = createBaseRadioLine(BASE_RADIO_ELEMENTS + 43, radio);
        array[18] = radio.asu < Integer.MAX_VALUE ? Integer.toString(radio.asu) : "";
        array[19] = radio.rsrq < Integer.MAX_VALUE ? Integer.toString(radio.rsrq) : "";
        array[20] = radio.rsrp < Integer.MAX_VALUE ? Integer.toString(radio.rsrp) : "";
        array[21] = radio.cqi < Integer.MAX_VALUE ? Integer.toString(radio.cqi) : "";
        array[22] = radio.rssnr < Integer.MAX_VALUE ? Integer.toString(radio.rssnr) : "";
        array[23] = radio.dbm < Integer.MAX_VALUE ? Integer.toString(radio.dbm) : "";
        array[24] = radio.earfcn < Integer.MAX_VALUE ? Integer.toString(radio.earfcn) : "";
        switch (radio.carrierAggregation) {
            case 0:
                array[25] = "false";
                break;
            case 1:
                array[25] = "true";
                break;
            default:
                array[25] = "";
        }
        // This row places the location request time at column 26, after carrier aggregation, while
        // the GSM, WCDMA and NR rows place it elsewhere; each type has its own column order.
        array[26] = (radio.hasLocation && radio.locationRequestTime > 0 ) ?
                Util.getUTCTimestampStringFromMicros(radio.locationRequestTime) : "";
        array[27] = radio.timingAdvance < Integer.MAX_VALUE ? Integer.toString(radio.timingAdvance)
                : "";
        switch (radio.endcAvailable) {
            case 0:
                array[28] = "false";
                break;
            case 1:
                array[28] = "true";
                break;
            default:
                array[28] = "";
        }
        switch (radio.nrAvailable) {
            case 0:
                array[29] = "false";
                break;
            case 1:
                array[29] = "true";
                break;
            default:
                array[29] = "";
        }
        array[30] = radio.nrState;
        array[31] = radio.sectorId < Integer.MAX_VALUE ? Integer.toString(radio.sectorId) : "";
        array[32] = radio.firstNRSA;
        array[33] = radio.firstNR;
        array[34] = radio.first4G;
        array[35] = radio.subscriberMCC;
        array[36] = radio.subscriberMNC;
        array[37] = radio.cellMCC;
        array[38] = radio.cellMNC;
        array[39] = (radio.cellInfoTimestamp > 0) ? Util.getUTCTimestampStringFromMicros(radio.cellInfoTimestamp) : "";
        // Bandwidth and band slots use -1 as the absent marker, unlike the signal fields above
        // that use Integer.MAX_VALUE, so a bandwidth of 0 is written as 0.
        array[40] = radio.bandwidth1 > -1 ? Integer.toString(radio.bandwidth1) : "";
        array[41] = radio.bandwidth2 > -1 ? Integer.toString(radio.bandwidth2) : "";
        array[42] = radio.bandwidth3 > -1 ? Integer.toString(radio.bandwidth3) : "";
        array[43] = radio.bandwidth4 > -1 ? Integer.toString(radio.bandwidth4) : "";
        array[44] = radio.bandwidth5 > -1 ? Integer.toString(radio.bandwidth5) : "";
        array[45] = radio.bandwidthSum > -1 ? Integer.toString(radio.bandwidthSum) : "";
        array[46] = radio.bandwidthCount > -1 ? Integer.toString(radio.bandwidthCount) : "";
        array[47] = (radio.pci < Integer.MAX_VALUE) ? Integer.toString(radio.pci) : "";
        switch (radio.primaryCell) {
            case 0:
                array[48] = "false";
                break;
            case 1:
                array[48] = "true";
                break;
            default:
                array[48] = "";
        }
        // connectionNumber is blank only below 0 here; the GSM row always writes it and the WCDMA
        // row also blanks 0.
        array[49] = (radio.connectionNumber > -1 ) ? Integer.toString(radio.connectionNumber) : "";
        array[50] = (radio.cellBand1 > -1 ) ? Integer.toString(radio.cellBand1) : "";
        array[51] = (radio.cellBand2 > -1 ) ? Integer.toString(radio.cellBand2) : "";
        array[52] = (radio.cellBand3 > -1 ) ? Integer.toString(radio.cellBand3) : "";
        array[53] = (radio.cellBand4 > -1 ) ? Integer.toString(radio.cellBand4) : "";
        array[54] = (radio.cellBand5 > -1 ) ? Integer.toString(radio.cellBand5) : "";
        array[55] = radio.bandwidth < Integer.MAX_VALUE ? Integer.toString(radio.bandwidth) : "";
        array[56] = (radio.displayInfo > -1) ? Integer.toString(radio.displayInfo) : "";
        array[57] = (radio.overrideDisplayInfo > -1 ) ? Integer.toString(radio.overrideDisplayInfo) : "";
        array[58] = (radio.deviceId > -1 ) ? Integer.toString(radio.deviceId) : "";
        array[59] = (radio.hostApplicationId > -1 ) ? Integer.toString(radio.hostApplicationId) : "";
        array[60] = radio.registered ? "true" : "false";
        return array;
    }

    /**
     * Fills columns 18 to 33 for an array of 34, with the same Integer.MAX_VALUE markers for its
     * signal fields as the GSM row.
     */
    private String[] createRadioLine(RadioWcdma radio) {
        String[] array = createBaseRadioLine(BASE_RADIO_ELEMENTS + 16, radio);
        array[18] = radio.asu < Integer.MAX_VALUE ? Integer.toString(radio.asu) : "";
        array[19] = radio.receivePower < Integer.MAX_VALUE ? Integer.toString(radio.receivePower)
                : "";
        array[20] = radio.uarfcn < Integer.MAX_VALUE ? Integer.toString(radio.uarfcn) : "";
        array[21] = (radio.hasLocation && radio.locationRequestTime > 0 ) ?
                Util.getUTCTimestampStringFromMicros(radio.locationRequestTime) : "";
        array[22] = radio.firstNRSA;
        array[23] = radio.firstNR;
        array[24] = radio.first4G;
        array[25] = radio.subscriberMCC;
        array[26] = radio.subscriberMNC;
        array[27] = radio.cellMCC;
        array[28] = radio.cellMNC;
        array[29] = (radio.cellInfoTimestamp > 0) ? Util.getUTCTimestampStringFromMicros(radio.cellInfoTimestamp) : "";
        // A connectionNumber of 0 gives an empty field in this row type.
        array[30] = radio.connectionNumber > 0 ? Integer.toString(radio.connectionNumber) : "";
        array[31] = (radio.deviceId > -1 ) ? Integer.toString(radio.deviceId) : "";
        array[32] = (radio.hostApplicationId > -1 ) ? Integer.toString(radio.hostApplicationId) : "";
        array[33] = radio.registered ? "true" : "false";
        return array;
    }

    /**
     * An unknown radio contributes a zero-length row, so none of the shared base columns are
     * produced for it.
     */
    private String[] createRadioLine(RadioUnknown radio) {
        return new String[0];
    }

    /**
     * Fills columns 18 to 55 for an array of 56. nci is a long and uses Long.MAX_VALUE as its
     * absent marker; the other signal fields use Integer.MAX_VALUE.
     */
    private String[] createRadioLine(RadioNr radio) {
        // Both ids are logged at warning level on every NR row, before the row is built; they are
        // the same values that go into columns 53 and 54.
        Log.w(TAG, "DEVICE ID: " + radio.deviceId);
        Log.w(TAG, "HOST_APP_ID: " + radio.hostApplicationId);
        String[] array = createBaseRadioLine(BASE_RADIO_ELEMENTS + 38, radio);
        array[18] = radio.nci < Long.MAX_VALUE ? Long.toString(radio.nci) : "";
        array[19] = radio.asu < Integer.MAX_VALUE ? Integer.toString(radio.asu) : "";
        array[20] = radio.csiRsrp < Integer.MAX_VALUE ? Integer.toString(radio.csiRsrp) : "";
        array[21] = radio.csiRsrq < Integer.MAX_VALUE ? Integer.toString(radio.csiRsrq) : "";
        array[22] = radio.csiSinr < Integer.MAX_VALUE ? Integer.toString(radio.csiSinr) : "";
        array[23] = radio.ssRsrp < Integer.MAX_VALUE ? Integer.toString(radio.ssRsrp) : "";
        array[24] = radio.ssRsrq < Integer.MAX_VALUE ? Integer.toString(radio.ssRsrq) : "";
        array[25] = radio.ssSinr < Integer.MAX_VALUE ? Integer.toString(radio.ssSinr) : "";
        array[26] = radio.dbm < Integer.MAX_VALUE ? Integer.toString(radio.dbm) : "";
        array[27] = radio.nrarfcn < Integer.MAX_VALUE ? Integer.toString(radio.nrarfcn) : "";
        array[28] = (radio.hasLocation && radio.locationRequestTime > 0 ) ?
                Util.getUTCTimestampStringFromMicros(radio.locationRequestTime) : "";
        array[29] = radio.firstNRSA;
        array[30] = radio.firstNR;
        array[31] = radio.first4G;
        array[32] = radio.subscriberMCC;
        array[33] = radio.subscriberMNC;
        array[34] = radio.cellMCC;
        array[35] = radio.cellMNC;
        array[36] = (radio.cellInfoTimestamp > 0) ? Util.getUTCTimestampStringFromMicros(radio.cellInfoTimestamp) : "";
        // Same tri-state mapping as in the LTE row: 0 is false, 1 is true, anything else is empty.
        switch (radio.primaryCell) {
            case 0:
                array[37] = "false";
                break;
            case 1:
                array[37] = "true";
                break;
            default:
                array[37] = "";
        }
        array[38] = radio.connectionNumber > -1 ? Integer.toString(radio.connectionNumber)
                : "";
        array[39] = radio.bandwidth1 > -1 ? Integer.toString(radio.bandwidth1) : "";
        array[40] = radio.bandwidth2 > -1 ? Integer.toString(radio.bandwidth2) : "";
        array[41] = radio.bandwidth3 > -1 ? Integer.toString(radio.bandwidth3) : "";
        array[42] = radio.bandwidth4 > -1 ? Integer.toString(radio.bandwidth4) : "";
        array[43] = radio.bandwidth5 > -1 ? Integer.toString(radio.bandwidth5) : "";
        array[44] = radio.bandwidthSum > -1 ? Integer.toString(radio.bandwidthSum) : "";
        array[45] = radio.bandwidthCount > -1 ? Integer.toString(radio.bandwidthCount) : "";
        array[46] = radio.cellBand1 > -1 ? Integer.toString(radio.cellBand1) : "";
        array[47] = radio.cellBand2 > -1 ? Integer.toString(radio.cellBand2) : "";
        array[48] = radio.cellBand3 > -1 ? Integer.toString(radio.cellBand3) : "";
        array[49] = radio.cellBand4 > -1 ? Integer.toString(radio.cellBand4) : "";
        array[50] = radio.cellBand5 > -1 ? Integer.toString(radio.cellBand5) : "";
        array[51] = (radio.displayInfo > -1) ? Integer.toString(radio.displayInfo) : "";
        array[52] = (radio.overrideDisplayInfo > -1 ) ? Integer.toString(radio.overrideDisplayInfo) : "";
        array[53] = (radio.deviceId > -1 ) ? Integer.toString(radio.deviceId) : "";
        array[54] = (radio.hostApplicationId > -1 ) ? Integer.toString(radio.hostApplicationId) : "";
        array[55] = radio.registered ? "true" : "false";
        return array;
    }

    /**
     * Allocates the full row for the caller and fills only columns 0 to 17. Columns 3, 4, 5 and 7
     * are written only for values from 0 up to Integer.MAX_VALUE - 1, so both -1 and
     * Integer.MAX_VALUE become empty. Columns 10 to 17 all require hasLocation; latitude and
     * longitude use six places (52.1234567 gives 52.123457), accuracy, speed and altitude two.
     */
    private String[] createBaseRadioLine(int size, Radio radio) {
        String[] array = new String[size];
        array[0] = Integer.toString(radio.installationNumber);
        array[1] = (radio.sessionNumber > -1) ? Integer.toString(radio.sessionNumber) : "";
        array[2] = Util.getUTCTimestampStringFromMicros(radio.timeStamp);
        array[3] = (radio.baseStationId > -1 && radio.baseStationId < Integer.MAX_VALUE) ? Integer
                .toString(radio.baseStationId) : "";
        array[4] = (radio.cellId > -1 && radio.cellId < Integer.MAX_VALUE) ? Integer.toString
                (radio.cellId) : "";
        array[5] = (radio.areaCode > -1 && radio.areaCode < Integer.MAX_VALUE) ? Integer.toString
                (radio.areaCode) : "";
        array[6] = radio.netType > -1 ? Integer.toString(radio.netType) : "";
        array[7] = (radio.signalStrength > -1 && radio.signalStrength < Integer.MAX_VALUE) ?
                Integer
                        .toString(radio.signalStrength) : "";
        array[8] = radio.networkMCC;
        array[9] = radio.networkMNC;
        array[10] = radio.hasLocation ? getRoundedString(radio.latitude, 6) : "";
        array[11] = radio.hasLocation ? getRoundedString(radio.longitude, 6) : "";
        array[12] =
                radio.hasLocation && radio.locationAccuracy > -1 ? getRoundedString(radio
                        .locationAccuracy, 2) : "";
        // The location time needs only hasLocation, with no check on its own value, unlike speed,
        // accuracy and altitude, which also test their markers.
        array[13] = radio.hasLocation ? Util.getUTCTimestampStringFromMicros(radio.locationTime) : "";
        array[14] = radio.hasLocation && radio.locationSpeed > -1 ? getRoundedString(radio
                .locationSpeed, 2) : "";
        array[15] =
                radio.hasLocation && radio.altitude > Double.NEGATIVE_INFINITY ?
                        getRoundedString(radio
                        .altitude, 2) : "";
        array[16] = radio.hasLocation && radio.altitudeAccuracy > -1 ? getRoundedString(radio
                .altitudeAccuracy, 2) : "";
        array[17] = radio.hasLocation ? Long.toString(radio.tileId) : "";
        return array;
    }

    /**
     * Seven columns with raw download and upload counters and no absent-value checks; the
     * technology is written as the string the report supplies.
     */
    private String[] getDataUsageLine(DataUsage report) {
        return new String[]{
                Integer.toString(report.getInstallationNumber()),
                Util.getUTCTimestampStringFromMicros(report.getTimestamp()),
                report.getTechString(),
                Long.toString(report.getDlBytes()),
                Long.toString(report.getDlPackets()),
                Long.toString(report.getUlBytes()),
                Long.toString(report.getUlPackets())
        };
    }

    /**
     * Fixed 99-column row indexed by position; every index from 0 to 98 is assigned below. Adding
     * a column means enlarging the array and assigning the new index, and getVersion names session
     * files v8, separate from other versions.
     */
    private String[] getSessionLine(Session report) {
        String[] array = new String[99];
        array[0] = Integer.toString(report.getInstallationNumber());
        array[1] = Integer.toString(report.getSessionNumber());
        array[2] = Integer.toString(report.getUserSession());
        // Columns 3 to 11 are empty without hasLocation, and speed, accuracy, altitude and
        // altitude accuracy also need their own markers to pass. These use Double or Float
        // toString rather than the rounding formats, so full precision is kept.
        array[3] = report.hasLocation ? Double.toString(report.latitude) : "";
        array[4] = report.hasLocation ? Double.toString(report.longitude) : "";
        array[5] = report.hasLocation ? report.locationSource : "";
        array[6] = report.hasLocation ? Util.getUTCTimestampStringFromMicros(report.locationTime)
                : "";
        array[7] =
                report.hasLocation && report.locationSpeed > -1 ? Float.toString(report
                        .locationSpeed) : "";
        array[8] =
                report.hasLocation && report.locationAccuracy > -1 ? Float.toString(report
                        .locationAccuracy) : "";
        array[9] = report.hasLocation && report.altitude > Double.NEGATIVE_INFINITY ? Double.toString
                (report.altitude) : "";
        array[10] =
                report.hasLocation && report.altitudeAccuracy > -1 ? Float.toString(report
                        .altitudeAccuracy) : "";
        array[11] = report.hasLocation ? Long.toString(report.tileId) : "";

        // Duration and monotonic start are written as raw longs; only the wall-clock start goes
        // through Util.
        array[12] = Long.toString(report.getDuration());
        array[13] = Long.toString(report.getStartedMonotonic());
        array[14] = Util.getUTCTimestampStringFromMicros(report.getStartedWallclock());
        // These getters return objects, and null means the value is absent and gives an empty
        // field. Speeds are rounded to two places, so 12.345678 becomes 12.35; durations and byte
        // totals are written as whole numbers.
        array[15] =
                report.getDownloadConstrainedSpeed() != null ? getRoundedString(
                        report.getDownloadConstrainedSpeed(), 2) : "";
        array[16] =
                report.getDownloadConstrainedDuration() != null ? Long.toString(report
                        .getDownloadConstrainedDuration()) : "";
        array[17] =
                report.getDownloadUnconstrainedSpeed() != null ? getRoundedString(
                        report.getDownloadUnconstrainedSpeed(), 2) : "";
        array[18] =
                report.getDownloadUnconstrainedDuration() != null ? Long.toString(report
                        .getDownloadUnconstrainedDuration()) : "";
        array[19] =
                report.getDownloadTotalBytes() != null ? Long.toString(report
                        .getDownloadTotalBytes()) : "";

        array[20] =
                report.getUploadConstrainedSpeed() != null ? getRoundedString(report
                        .getUploadConstrainedSpeed(), 2) : "";
        array[21] =
                report.getUploadConstrainedDuration() != null ? Long.toString(report
                        .getUploadConstrainedDuration()) : "";
        array[22] =
                report.getUploadUnconstrainedSpeed() != null ? getRoundedString(report
                        .getUploadUnconstrainedSpeed(), 2) : "";
        array[23] =
                report.getUploadUnconstrainedDuration() != null ? Long.toString(report
                        .getUploadUnconstrainedDuration()) : "";
        array[24] =
                report.getUploadTotalBytes() != null ? Long.toString(
                        report.getUploadTotalBytes()) : "";

        // Latency and its average deviation are rounded to two places, while the maximum latency
        // is written as a whole number; each is empty when its getter returns null.
        array[25] =
                report.getLatency() != null ? getRoundedString(report.getLatency(), 2) : "";
        array[26] =
                report.getLatencyAverageDeviation() != null ? getRoundedString(report
                        .getLatencyAverageDeviation(), 2) : "";
        array[27] =
                report.getLatencyMax() != null ? Long.toString(report.getLatencyMax()) : "";

        array[28] = report.getIpAddress();
        array[29] = report.getProbeServerIpAddress();
        // The battery level is always written through Double.toString, with no absent marker or
        // rounding.
        array[30] = Double.toString(report.getBatteryLevel());
        array[31] = report.getTechType();
        array[32] = Integer.toString(report.getCellTech());
        array[33] = report.getSsid();
        array[34] = report.getBssid();
        array[35] = report.isHostApplicationActive() ? "true" : "false";
        array[36] = report.isScreenOn() ? "true" : "false";
        array[37] = Integer.toString(report.getDeviceId());
        array[38] = Integer.toString(report.getHostApplicationId());
        array[39] = (report.simCardId > -1) ? Integer.toString(report.simCardId) : "";
        array[40] = report.isSimChanged() ? "true" : "false";
        array[41] = report.isJobService() ? "true" : "false";

        // Column 42 is always empty; it keeps its place so that every later column stays at its
        // fixed index.
        array[42] = "";

        // isRoaming and multiSim use 1 for false and 2 for true, and 0 or any other value writes
        // an empty field; this differs from the radio rows, where 0 means false.
        switch (report.isRoaming) {
            case 1:
                array[43] = "false";
                break;
            case 2:
                array[43] = "true";
                break;
            default:
                array[43] = "";
        }

        switch (report.multiSim) {
            case 1:
                array[44] = "false";
                break;
            case 2:
                array[44] = "true";
                break;
            default:
                array[44] = "";
        }

        array[45] = report.networkMCC;
        array[46] = report.networkMNC;
        array[47] = report.optional1;
        array[48] = report.optional2;
        array[49] = report.optional3;

        //Here ignore cellID if id is max value
        array[50] = isValidCellId(report.cellId) ? Long.toString(report.cellId) : "";

        // Area code and ARFCN are written only from 0 up to Integer.MAX_VALUE - 1, so both -1 and
        // the maximum give empty fields.
        array[51] = (report.areaCode > -1 && (report.areaCode < Integer.MAX_VALUE)) ? Integer.toString
                (report.areaCode) : "";
        array[52] = (report.arfcn > -1 && (report.arfcn < Integer.MAX_VALUE)) ? Integer.toString
                (report.arfcn) : "";
        // Only the upper marker is checked, so negative readings such as -95 are written as they
        // are.
        array[53] = (report.signalStrength < Integer.MAX_VALUE) ? Integer.toString(report
                .signalStrength) : "";
        array[54] = report.deviceModel;
        array[55] = report.deviceOsVersion;
        array[56] = report.deviceVendor;
        array[57] = report.hostApplicationName;
        array[58] = report.hostApplicationPackageName;
        array[59] = report.hostApplicationVersion;
        array[60] = report.sdkVersion;
        array[61] = report.licenceKey;

        // Packet totals of 0 or below are written as empty fields, while the probe and echo counts
        // below are written even when 0.
        array[62] = report.downloadTotalPackets > 0 ? Long.toString(report.downloadTotalPackets)
                : "";
        array[63] = report.uploadTotalPackets > 0 ? Long.toString(report.uploadTotalPackets) : "";
        array[64] = Integer.toString(report.probesReceived);
        array[65] = Integer.toString(report.probesLost);
        array[66] = Integer.toString(report.echosSent);
        array[67] = Integer.toString(report.echosReceived);

        // Average speeds have no absent marker and are always rounded to two places, e.g. 0.125
        // becomes 0.12 under DecimalFormat's half-even rounding.
        array[68] = getRoundedString(report.downloadAverageSpeed, 2);
        array[69] = getRoundedString(report.uploadAverageSpeed, 2);
        array[70] = report.nrState;
        array[71] = (report.hasLocation && report.locationRequestTime > 0 ) ?
                Util.getUTCTimestampStringFromMicros(report.locationRequestTime) : "";
        array[72] = report.subscriberMCC;
        array[73] = report.subscriberMNC;
        array[74] = report.simCardName;
        array[75] = Long.toString(report.serviceUptime);
        array[76] = Long.toString(report.serviceStartedOn);
        array[77] = report.endReason;
        // Blank when latencyMin is at Integer.MAX_VALUE or above; the average deviations below are
        // blank only under -1, so 0 is written as 0.0.
        array[78] = report.latencyMin < Integer.MAX_VALUE ? Long.toString(report.latencyMin) : "";
        array[79] = report.dlSpeedAverageDeviation > -1 ? getRoundedString(report
                .dlSpeedAverageDeviation, 2) : "";
        array[80] = report.ulSpeedAverageDeviation > -1 ? getRoundedString(report
                .ulSpeedAverageDeviation, 2) : "";
        array[81] = report.dlBytesAverageDeviation > -1 ? getRoundedString(report
                .dlBytesAverageDeviation, 2) : "";
        array[82] = report.ulBytesAverageDeviation > -1 ? getRoundedString(report
                .ulBytesAverageDeviation, 2) : "";
        array[83] = report.dlPacketsAverageDeviation > -1 ? getRoundedString(report
                .dlPacketsAverageDeviation, 2) : "";
        array[84] = report.ulPacketsAverageDeviation > -1 ? getRoundedString(report
                .ulPacketsAverageDeviation, 2) : "";
        // A voice call value of 0 or below gives an empty field.
        array[85] = report.voiceCall > 0 ? Long.toString(report.voiceCall) : "";

        // The OWD average and its deviation are empty at Double.MAX_VALUE, the minimum at
        // Long.MAX_VALUE and the maximum at Long.MIN_VALUE, so each column stays empty while its
        // field still holds that extreme.
        array[86] = report.probeRelativeOWDAvg < Double.MAX_VALUE ? getRoundedString(report
                .probeRelativeOWDAvg, 2) : "";
        array[87] = report.probeRelativeOWDAverageDeviation < Double.MAX_VALUE ?
                getRoundedString
                        (report
                                .probeRelativeOWDAverageDeviation, 2) : "";
        array[88] = report.probeRelativeOWDMin < Long.MAX_VALUE ? Long.toString(report
                .probeRelativeOWDMin) : "";
        array[89] = report.probeRelativeOWDMax > Long.MIN_VALUE ? Long.toString(report
                .probeRelativeOWDMax) : "";
        // Out-of-order and duplicate echo counts are written from 0 upward and blank only when
        // negative.
        array[90] = report.echosOutOfOrder >= 0 ? Integer.toString(report.echosOutOfOrder) : "";
        array[91] = report.echosJitter > -1 ? getRoundedString(report.echosJitter, 2) : "";
        array[92] = report.echoDuplicates >= 0 ? Integer.toString(report.echoDuplicates) : "";
        // The minimum offset is blank at Integer.MAX_VALUE and the maximum at Integer.MIN_VALUE,
        // while the average uses -1.
        array[93] = report.echoServerProcessingOffsetMin < Integer.MAX_VALUE ?
                Integer.toString(report.echoServerProcessingOffsetMin) : "";
        array[94] = report.echoServerProcessingOffsetMax > Integer.MIN_VALUE ?
                Integer.toString(report.echoServerProcessingOffsetMax) : "";
        array[95] = report.echoServerProcessingOffsetAvg > -1 ?
                getRoundedString(report.echoServerProcessingOffsetAvg, 2) : "";
        array[96] = report.cellMCC;
        array[97] = report.cellMNC;
        // The secondary cell id uses the same validity test as the primary one in column 50.
        array[98] = isValidCellId(report.cellIdSecondary) ?
                Long.toString(report.cellIdSecondary) : "";
        return array;
    }

    /**
     * Takes a long so that both int-sized and long-sized ids can be tested. It rejects negatives
     * and the two maximum values used as markers: -1, 2147483647 and 9223372036854775807 give
     * false, while 12345 gives true.
     */
    private boolean isValidCellId(long cellId) {
        return cellId > -1
                && cellId != Integer.MAX_VALUE
                && cellId != Long.MAX_VALUE;
    }

    /**
     * Session number and timestamp have their own markers (-1, and 0 or below). CN0 values, the
     * AGC maximum, average and variance are blank at negative infinity, while minAgcLevelDb is
     * blank at positive infinity. All are rounded to two places.
     */
    private String[] getGnssLine(Gnss report) {
        return new String[]{
                Integer.toString(report.installationNumber),
                report.sessionNumber > -1 ? Integer.toString(report.sessionNumber) : "",
                report.timestamp > 0 ? Util.getUTCTimestampStringFromMicros(report.timestamp) : "",
                Integer.toString(report.satelliteCount),
                Integer.toString(report.satelliteCountAll),
                report.maxCn0DbHz > Double.NEGATIVE_INFINITY ? getRoundedString(report.maxCn0DbHz, 2) : "",
                report.avgCn0DbHz > Double.NEGATIVE_INFINITY ? getRoundedString(report.avgCn0DbHz, 2) : "",
                report.avgCn0DbHzAll > Double.NEGATIVE_INFINITY ? getRoundedString(report.avgCn0DbHzAll, 2) : "",
                report.minAgcLevelDb < Double.POSITIVE_INFINITY ? getRoundedString(report.minAgcLevelDb, 2) : "",
                report.maxAgcLevelDb > Double.NEGATIVE_INFINITY ? getRoundedString(report.maxAgcLevelDb, 2) : "",
                report.avgAgcLevelDb > Double.NEGATIVE_INFINITY ? getRoundedString(report.avgAgcLevelDb, 2) : "",
                report.agcLevelDbVariance > Double.NEGATIVE_INFINITY ? getRoundedString(report.agcLevelDbVariance, 2) : "",
                report.type,
        };
    }

    /**
     * Six columns with the SIM id, name and subscriber codes, and no absent-value checks.
     */
    private String[] getSimCardLine(SimCard report) {
        return new String[]{
                Integer.toString(report.installationNumber),
                Integer.toString(report.simCardId),
                report.simCardName,
                report.subscriberMCC,
                report.subscriberMNC,
                Util.getUTCTimestampStringFromMicros(report.timestamp),
        };
    }

    /**
     * Wi-Fi rows have their own 19-column layout. Location fields need hasLocation and use Double
     * or Float toString rather than the rounding formats. Signal strength, link speed and
     * frequency are blank only at Integer.MAX_VALUE, so negative signal values are written.
     */
    private String[] getRadioWifiLine(RadioWifi report) {
        return new String[]{
                Integer.toString(report.installationNumber),
                (report.sessionNumber > -1) ? Integer.toString(report.sessionNumber) : "",
                Util.getUTCTimestampStringFromMicros(report.timeStamp),
                report.hasLocation ? Double.toString(report.latitude) : "",
                report.hasLocation ? Double.toString(report.longitude) : "",
                report.hasLocation && report.locationAccuracy > -1 ?
                        Double.toString(report.locationAccuracy) : "",
                report.hasLocation ? Util.getUTCTimestampStringFromMicros(report.locationTime) : "",
                report.hasLocation && report.locationSpeed > -1 ?
                        Float.toString(report.locationSpeed) : "",
                report.hasLocation && report.altitude > Double.NEGATIVE_INFINITY ? Double.toString
                        (report.altitude) : "",
                report.hasLocation && report.altitudeAccuracy > -1 ?
                        Double.toString
                                (report.altitudeAccuracy) : "",
                report.hasLocation ? Long.toString(report.tileId) : "",
                (report.signalStrength < Integer.MAX_VALUE)
                        ? Integer.toString(report.signalStrength) : "",
                report.SSID,
                report.BSSID,
                report.linkSpeed < Integer.MAX_VALUE ?
                        Integer.toString(report.linkSpeed) : "",
                report.frequency < Integer.MAX_VALUE ? Integer.toString(report.frequency) : "",
                (report.hasLocation && report.locationRequestTime > 0 )  ?
                        Util.getUTCTimestampStringFromMicros(report.locationRequestTime) : "",
        };
    }

    /**
     * One five-column row per application in list order, with the system flag written as true or
     * false.
     */
    private List<String[]> getApplicationLines(List<Applications> reports) {
        List<String[]> lines = new ArrayList<>();
        for (Applications r : reports) {
            lines.add(new String[]{
                    Integer.toString(r.getInstallationNumber()),
                    Util.getUTCTimestampStringFromMicros(r.getTimestamp()),
                    r.getName(),
                    r.getPackage_name(),
                    r.isSystemApp() ? "true" : "false"
            });
        }
        return lines;
    }

    /**
     * Coordinates, tileId and firstSession are written only when greater than -1. The other fields
     * are written unconditionally, with booleans as true or false and the start time passed
     * through Util.
     */
    private String[] getEventLine(Event report) {
        return new String[]{
                Integer.toString(report.installationNumber),
                report.name,
                Integer.toString(report.id),
                report.networkMcc,
                Integer.toString(report.techType),
                report.latitude > -1 ? Double.toString(report.latitude) : "",
                report.longitude > -1 ? Double.toString(report.longitude) : "",
                report.tileId > -1 ? Long.toString(report.tileId) : "",
                report.firstSession > -1 ? Integer.toString(report.firstSession) : "",
                Long.toString(report.duration),
                Util.getUTCTimestampStringFromMicros(report.startTime),
                Long.toString(report.dlBytes),
                Long.toString(report.ulBytes),
                Long.toString(report.timeoutTime),
                report.timeout ? "true" : "false",
                Integer.toString(report.hostApplicationId),
                Integer.toString(report.deviceId),
                report.orphaned ? "true" : "false",
        };
    }

    /**
     * The timestamp is blank only below 0. Latitude, longitude and tileId are written only when
     * greater than -1, and duration is always written.
     */
    private String[] getHostActivityLine(HostActivity report) {
        return new String[]{
                Integer.toString(report.installationNumber),
                Integer.toString(report.hostActivityId),
                Integer.toString(report.hostApplicationId),
                Integer.toString(report.deviceId),
                report.timeStamp > -1 ? Util.getUTCTimestampStringFromMicros(report.timeStamp) : "",
                Long.toString(report.duration),
                report.latitude > -1 ? Double.toString(report.latitude) : "",
                report.longitude > -1 ? Double.toString(report.longitude) : "",
                report.tileId > -1 ? Long.toString(report.tileId) : "",
        };
    }

    /**
     * One row per element in list order, with no filtering; an empty list gives an empty result.
     */
    private List<String[]> getActiveAppLines(List<ActiveApp> objects) {
        List<String[]> lines = new ArrayList<>();
        for (ActiveApp o : objects) {
            lines.add(getActiveAppLine(o));
        }
        return lines;
    }

    /**
     * Same shape as getActiveAppLines: one row per connection in list order, no filtering.
     */
    private List<String[]> getActiveAppConnectionLines(List<ActiveAppConnection> objects) {
        List<String[]> lines = new ArrayList<>();
        for (ActiveAppConnection o : objects) {
            lines.add(getActiveAppConnectionLine(o));
        }
        return lines;
    }

    /**
     * A uid of 0 or below gives an empty field, and null names become empty strings. The max flags
     * write true or nothing, while the queue sums and percentages are always written.
     */
    private String[] getActiveAppLine(ActiveApp report) {
        return new String[]{
                Integer.toString(report.installationNumber),
                Integer.toString(report.sessionNumber),
                report.uid > 0 ? Integer.toString(report.uid) : "",
                report.name != null ? report.name : "",
                report.packageName != null ? report.packageName : "",
                Integer.toString(report.txQueueSum),
                report.txMax ? "true" : "",
                Integer.toString(report.txPercent),
                Integer.toString(report.rxQueueSum),
                report.rxMax ? "true" : "",
                Integer.toString(report.rxPercent),
                Util.getUTCTimestampStringFromMicros(report.startedWallclock),
        };
    }

    /**
     * Sixteen columns. Retransmit timeout, congestion window and slow-start threshold use -1 as
     * the absent marker; queue figures and the port are always written.
     */
    private String[] getActiveAppConnectionLine(ActiveAppConnection report) {
        return new String[]{
                Integer.toString(report.installationNumber),
                Integer.toString(report.sessionNumber),
                Integer.toString(report.uid),
                report.type,
                report.address,
                Integer.toString(report.port),
                report.state,
                Integer.toString(report.txQueueMax),
                Integer.toString(report.txQueueSum),
                Integer.toString(report.rxQueueMax),
                Integer.toString(report.rxQueueSum),
                report.retransmitTimeout > -1 ? Integer.toString(report.retransmitTimeout) : "",
                report.congestionWindow > -1 ? Integer.toString(report.congestionWindow) : "",
                report.slowStartThreshold > -1 ? Integer.toString(report.slowStartThreshold) : "",
                Util.getUTCTimestampStringFromMicros(report.startedWallclock),
                Integer.toString(report.connectionNumber)
        };
    }


    /**
     * Clamps precision into 2 to 6, then picks the formatter with that many maximum fraction
     * digits, so precision 8 acts as 6 and precision 0 as 2. Rounding is DecimalFormat's default
     * half-even, e.g. 0.125 at two places gives 0.12.
     */
    private String getRoundedString(double value, int precision) {
        if (precision < 2) {
            precision = 2;
        }

        if (precision > 6) {
            precision = 6;
        }

        switch (precision) {
            case 2:
                return twoDecimalFormat.format(value);
            case 3:
                return threeDecimalFormat.format(value);
            case 4:
                return fourDecimalFormat.format(value);
            case 5:
                return fiveDecimalFormat.format(value);
            case 6:
                return sixDecimalFormat.format(value);
            default:
                return "";
        }
    }

    /**
     * Float overload with the same clamping. The float is widened to double for formatting, so
     * 0.1f, held as 0.100000001490116..., still prints as 0.1 at two places.
     */
    private String getRoundedString(float value, int precision) {
        if (precision < 2) {
            precision = 2;
        }

        if (precision > 6) {
            precision = 6;
        }

        switch (precision) {
            case 2:
                return twoDecimalFormat.format(value);
            case 3:
                return threeDecimalFormat.format(value);
            case 4:
                return fourDecimalFormat.format(value);
            case 5:
                return fiveDecimalFormat.format(value);
            case 6:
                return sixDecimalFormat.format(value);
            default:
                return "";
        }
    }

    /**
     * Resolves the lock first, and an unsupported type returns before touching any file. The lock
     * is held across open, write and close, so rows from concurrent writers of one type do not
     * interleave in the file. Any exception, such as FileWriter failing to open the path, is
     * logged under TAG and swallowed, so the caller is not told and the row is not written.
     */
    private void writeLine(String[] values, String reportType) {
        WriteLock lock = getLock(reportType);
        //if lock is null exit since report type was not supported
        if (lock == null) {
            return;
        }
        try {
            lock.lockWrite();
            CSVWriter csvWriter = getCSVWriter(reportType);
            // Passing false quotes only fields that contain the separator, a quote, an escape or a
            // line break, rather than every field.
            csvWriter.writeNext(values, false);
            // Closing flushes the row and closes the FileWriter inside, so nothing stays buffered
            // or open once the lock is released.
            csvWriter.close();
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        } finally {
            // The lock is released on every path after the null check, including when opening or
            // writing the file fails.
            lock.unlockWrite();
        }
    }

    /**
     * Same steps as writeLine, but the whole list goes through one writer in a single locked
     * section, so a batch is never split by rows of another call. An empty list still opens and
     * closes the file and adds nothing.
     */
    private void writeLines(List<String[]> values, String reportType) {
        WriteLock lock = getLock(reportType);
        //if lock is null exit since report type was not supported
        if (lock == null) {
            return;
        }
        try {
            lock.lockWrite();
            CSVWriter csvWriter = getCSVWriter(reportType);
            csvWriter.writeAll(values, false);
            csvWriter.close();
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        } finally {
            lock.unlockWrite();
        }
    }

    /**
     * The locks are fields of the IReportManager interface and therefore static, so every instance
     * of this class shares one lock per report type. A type without a case here returns null, and
     * both write methods then skip the data without logging.
     */
    static WriteLock getLock(String reportType) {
        switch (reportType) {
            case "device":
                return IReportManager.deviceLock;
            case "host_application":
                return IReportManager.hostApplicationLock;
            case "host_activity":
                return IReportManager.hostActivityLock;
            case "missing_coverage":
                return IReportManager.missingCoverageLock;
            case "radio_gsm":
                return IReportManager.gsmRadioLock;
            case "radio_wcdma":
                return IReportManager.wcdmaRadioLock;
            case "radio_unknown":
                return IReportManager.unknownRadioLock;
            case "radio_lte":
                return IReportManager.lteRadioLock;
            case "radio_nr":
                return IReportManager.nrRadioLock;
            case "data_usage":
                return IReportManager.dataUsageLock;
            case "applications":
                return IReportManager.applicationLock;
            case "traffic_sample":
                return IReportManager.trafficSampleLock;
            case "session":
                return IReportManager.sessionLock;
            case "radio_wifi":
                return IReportManager.wifiRadioLock;
            case "sim_card":
                return IReportManager.simCardLock;
            case "gnss":
                return IReportManager.gnssLock;
            case "active_app":
                return IReportManager.activeAppLock;
            case "active_app_connection":
                return IReportManager.activeAppConnectionLock;
            case "app_usage":
                return IReportManager.appUsageLock;
            case "app_usage_total":
                return IReportManager.appUsageTotalLock;
            case "probe_sample":
                return IReportManager.probeSampleLock;
            case "echo_sample":
                return IReportManager.echoSampleLock;
            default:
                return null;
        }
    }

    /**
     * Each call opens a new writer; the caller must close the returned CSVWriter, which also
     * closes the FileWriter it wraps.
     */
    private CSVWriter getCSVWriter(String reportType) throws IOException {
        File newCSV = this.createNewCSVFile(reportType);
        // Append mode adds each row after the existing content and creates the file when it does
        // not exist yet, provided its directory is present.
        FileWriter writer = new FileWriter(newCSV, true);
        return new CSVWriter(writer);
    }

    /**
     * Only builds the path; nothing is created on disk here. Example: type "session" gives <files
     * dir>/pelnevel_qoe_monitor/reports/session/v8-session.csv.
     */
    private File createNewCSVFile(String reportType) {
        // The type appears twice, once as the folder name and once after the version prefix; for
        // example, radio_lte gives .../reports/radio_lte/v4-radio_lte.csv.
        String fileName =
        this.context.getFilesDir() + "/pelnevel_qoe_monitor/reports/" + reportType + "/"
                + this.getVersion(reportType)
                + "-"
                + reportType + ".csv";
        // Logged at debug level on every write, because a path is built for each call.
        Log.d(TAG, "Writing CSV file " + fileName);
        return new File(fileName);
    }

    /**
     * Versions are kept per type. Changing one sends all later rows to a new file name, and rows
     * already in the old file stay there. Types without a case, such as device, gnss or
     * probe_sample, get v1.
     */
    private String getVersion(String type) {
        switch (type) {
            case "radio_gsm":
            case "active_app":
                return "v3";
            case "radio_wcdma":
            case "radio_wifi":
                return "v2";
            case "active_app_connection":
            case "radio_lte":
                return "v4";
            case "session":
                return "v8";
            default:
                return "v1";

        }
    }
}
