/*
 * Implements the report manager by writing selected report types to a local database through the
 * shared DatabaseHelperDataDB instance. Device, host application, GNSS, radio, data usage, Wi-Fi
 * and session reports are written, while the other overrides take their input and write nothing.
 * For arrays of cells, only the first entry is stored. Sessions pass a filter on their four speeds
 * first. Decimal formats are built once in the constructor for the rounding helper.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.util.LongSparseArray;

import androidx.annotation.NonNull;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

class ReportManagerDB implements IReportManager {
    private static final String TAG = "ReportManagerDB";

    /**
     * Obtained once via getInstance(context); every write in this class goes through it.
     */
    private final DatabaseHelperDataDB db;
    private final Context context;
    private final InternalSettings internalSettings;
    /**
     * Defaults to false, in which case addReport(Session) drops a session whose four speeds are
     * all zero.
     */
    private boolean shouldSaveSessionsWithoutSpeeds;

    ReportManagerDB(@NonNull Context context, @NonNull InternalSettings internalSettings){
        this.internalSettings = internalSettings;
        this.context = context;
        this.db = DatabaseHelperDataDB.getInstance(context);
        // Must run in the constructor, because getRoundedString uses the format fields without
        // checking them for null.
        createDecimalFormats();
    }

    private DecimalFormat twoDecimalFormat;
    private DecimalFormat threeDecimalFormat;
    private DecimalFormat fourDecimalFormat;
    private DecimalFormat fiveDecimalFormat;
    private DecimalFormat sixDecimalFormat;

    private void createDecimalFormats() {
        // US symbols with '.' keep the decimal separator fixed whatever the device locale is.
        DecimalFormatSymbols localizedSymbols = new DecimalFormatSymbols(Locale.US);
        localizedSymbols.setDecimalSeparator('.');

        // "0.0#" gives one or two fraction digits: 3.14159 gives "3.14", and 2.0 gives "2.0".
        twoDecimalFormat = new DecimalFormat("0.0#", localizedSymbols);
        threeDecimalFormat = new DecimalFormat("0.00#", localizedSymbols);
        fourDecimalFormat = new DecimalFormat("0.000#", localizedSymbols);
        fiveDecimalFormat = new DecimalFormat("0.0000#", localizedSymbols);
        sixDecimalFormat = new DecimalFormat("0.00000#", localizedSymbols);
    }

    @Override
    public void addReport(@NonNull Device device) {
        db.writeToDb(device);
    }

    @Override
    public void addReport(@NonNull HostApplication hostApplication) {
        db.writeToDb(hostApplication);
    }

    /**
     * This override writes nothing to the database, so active app reports passed here are not
     * stored.
     */
    @Override
    public void addActiveAppsReport(@NonNull List<ActiveApp> apps) {

    }

    @Override
    public void addActiveAppConnectionsReport(@NonNull List<ActiveAppConnection> appConnections) {

    }

    @Override
    public void addAppUsageReports(@NonNull List<AppUsage> appUsages) {

    }

    @Override
    public void addAppUsageTotalReports(@NonNull List<AppUsageTotal> appUsageTotals) {

    }

    @Override
    public void addApplicationsReport(@NonNull List<Applications> apps) {

    }

    @Override
    public void addTrafficSampleReports(@NonNull List<TrafficSample> trafficSamples) {

    }

    @Override
    public void addProbeSampleReports(@NonNull LongSparseArray<ProbeSample> probeSamples) {

    }

    @Override
    public void addEchoSampleReports(@NonNull List<EchoSample> echoSamples) {

    }

    @Override
    public void addReport(@NonNull MissingCoverage missingCoverage) {

    }

    @Override
    public void addReport(@NonNull Gnss gnss) {
        db.writeToDb(gnss);
    }

    @Override
    public void addReport(@NonNull Radio radio) {
        db.writeToDb(radio);
    }

    @Override
    public void addReport(@NonNull RadioWcdma[] cells) {
        // Only cells[0] is written and any further cells are dropped; an empty array throws
        // ArrayIndexOutOfBoundsException.
        db.writeToDb(cells[0]);
    }

    @Override
    public void addReport(@NonNull RadioLte[] cells) {
        db.writeToDb(cells[0]);
    }

    @Override
    public void addReport(@NonNull RadioGsm[] cells) {
        db.writeToDb(cells[0]);
    }

    @Override
    public void addReport(@NonNull RadioNr[] cells) {
        db.writeToDb(cells[0]);
    }

    @Override
    public void addReport(DataUsage dataUsage) {
        db.writeToDb(dataUsage);
    }

    /**
     * Writes the session report to the database, unless it has no speeds and sessions without
     * speeds are not to be saved.
     *
     * @param session The session report to be written.
     */
    @Override
    public void addReport(@NonNull Session session) {
        // don't save sessions that don't have any speeds
        if (!shouldSaveSessionsWithoutSpeeds && session.uploadConstrainedSpeed == 0 && session.downloadConstrainedSpeed == 0
                && session.uploadUnconstrainedSpeed == 0 && session.downloadUnconstrainedSpeed == 0) {
            // Skipped only when all four speeds are exactly zero; for example, an upload of 0 with
            // a download of 1.5 is still saved.
            Log.d(TAG, "Session has no speeds, will not be saved to DB");
            return;
        }
        db.writeToDb(session);
    }

    @Override
    public void addReport(@NonNull HostActivity activity) {

    }

    @Override
    public void addReport(@NonNull RadioWifi radioWifi) {
        db.writeToDb(radioWifi);
    }

    @Override
    public void addReport(@NonNull SimCard simCard) {

    }

    // Formats the value with 2 to 6 decimals, clamping the requested count to that range
    private String getRoundedString(double value, int decimals) {
        if (decimals < 2) {
            decimals = 2;
        }
        if (decimals > 6) {
            decimals = 6;
        }
        // After clamping, decimals is always 2 to 6, so one of the five cases always returns. For
        // example, 12.3456789 with 6 decimals gives "12.345679" under DecimalFormat's default
        // half-even rounding.
        switch (decimals) {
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

    private boolean isValidCellId(long cellId) {
        // Rejects negative ids and both MAX_VALUE sentinels; for example, 0 is valid and
        // 2147483647 is not.
        return cellId > -1 && cellId != Integer.MAX_VALUE && cellId != Long.MAX_VALUE;
    }
}
