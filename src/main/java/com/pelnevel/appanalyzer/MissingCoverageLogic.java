/*
 * Decides when the device has neither mobile data nor cellular service, and if so sends one
 * MissingCoverage report per distinct rounded location through the Reporter. Telephony callbacks
 * feed setDataConnectionState and setServiceState, which store the latest values with a monotonic
 * timestamp. reportMissingCoverageIfShould counts a state only if it was set less than 15 seconds
 * earlier, so the setters must run shortly before the check for a report to happen. A report also
 * needs a location from ILocationLogic, and it is skipped in airplane mode or when the rounded
 * position matches the last one reported.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import java.util.List;

/**
 * Detects missing coverage (no data connection while out of service) and reports it.
 *
 */
class MissingCoverageLogic {

    private static final String TAG = "MissingCoverageLogic";

    private ILocationLogic locationLogic;
    private Context context;
    private Reporter reporter;

    // data we detect

    private int dataConnectionNetworkType;
    /**
     * These timestamps come from Time.getMonotonicTimeInMillis, the same clock used for "now" in
     * reportMissingCoverageIfShould, so each age is measured on one clock.
     */
    private int dataConnectionState;
    private long dataConnectionStateUpdated;
    private int serviceState;
    private long serviceStateUpdated;
    private CellLocation cellLocation;
    private long cellLocationUpdated;

    boolean dataConnected = false;
    boolean radioOutOfService = false;

    /**
     * Latitude and longitude of the last report, multiplied by 10000 and truncated; they are used
     * only to suppress repeat reports and both start at 0.
     */
    int lastReportedLatitude;
    int lastReportedLongitude;
    int missingCoverageCount;

    MissingCoverageLogic(Context context, ILocationLogic locationLogic, Reporter reporter) {
        this.context = context;
        this.locationLogic = locationLogic;
        this.reporter = reporter;
    }

    /**
     * Builds a report stamped with device wall-clock time in microseconds and the subscriber and
     * network MCC/MNC held in NetInfo, then copies the location in. location must not be null,
     * because setLocation calls its getters directly.
     */
    MissingCoverage createMissingCoverage(String type, Location location) {
        MissingCoverage missingCoverage = new MissingCoverage();
        missingCoverage.timestamp = Time.getDeviceWallClockTimeInMicros();
        missingCoverage.subscriberMCC = NetInfo.subMcc;
        missingCoverage.subscriberMNC = NetInfo.subMnc;
        missingCoverage.networkMCC = NetInfo.netMcc;
        missingCoverage.networkMNC = NetInfo.netMnc;
        missingCoverage.type = type;
        setLocation(missingCoverage, location);
        return missingCoverage;
    }

    void reportNoCells() {
        Log.d(TAG, "Reporting no cells");

        if (isAirplaneModeOn()) {
            Log.d(TAG, "Reporting no cells - airplane mode is on");
        }
    }

    void reportOutOfService() {
        Log.d(TAG, "Reporting out of service");

        if (isAirplaneModeOn()) {
            Log.d(TAG, "Reporting out of service - airplane mode is on");
        }
    }

    void reportNoData(boolean voiceAvailable, int cellTech, List<CellInfo> cellInfos) {
        Log.d(TAG, "Reporting no data - voiceAvailable:" + voiceAvailable + " cellTech:" + cellTech);

        if (isAirplaneModeOn()) {
            Log.d(TAG, "Reporting no data - mobile data is off");
        }

    }

    boolean isAirplaneModeOn() {
        // Reads the global airplane-mode setting and treats a missing setting as off, through the
        // default of 0.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    boolean isMobileDataOn() {
        return true;
    }

    /**
     * Copies each optional Location attribute only if the fix has it, otherwise keeps the -1 or
     * negative-infinity sentinel. Vertical accuracy is only queried on Android O and later, where
     * that API exists. tileId is derived from the copied latitude and longitude.
     */
    private MissingCoverage setLocation(MissingCoverage missingCoverage, Location location) {
        missingCoverage.hasLocation = true;
        missingCoverage.latitude = location.getLatitude();
        missingCoverage.longitude = location.getLongitude();
        missingCoverage.locationTime = Time.getLocationWallClockTimeInMicros(location);
        missingCoverage.altitude = location.hasAltitude() ? location.getAltitude() : Double.NEGATIVE_INFINITY;
        missingCoverage.altitudeAccuracy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && location.hasVerticalAccuracy() ? location.getVerticalAccuracyMeters() : -1F;
        missingCoverage.locationSpeed = location.hasSpeed() ? location.getSpeed() : -1D;
        missingCoverage.locationAccuracy = location.hasAccuracy() ? location.getAccuracy() : -1F;
        missingCoverage.tileId = Tile.calculateTileId(missingCoverage.latitude, missingCoverage.longitude);
        return missingCoverage;
    }

    /**
     * Records the latest data connection state and network type with the time of the update;
     * reportMissingCoverageIfShould ignores them once they are 15 seconds old or older.
     */
    void setDataConnectionState(int state, int networkType) {
        Log.d(TAG, "Setting data connection state: " + state + " - " + networkType);
        dataConnectionState = state;
        dataConnectionNetworkType = networkType;
        dataConnectionStateUpdated = Time.getMonotonicTimeInMillis();
    }

    void setServiceState(int state) {
        Log.d(TAG, "Setting service state: " + state);
        serviceState = state;
        serviceStateUpdated = Time.getMonotonicTimeInMillis();
    }

    void setCellLocation(CellLocation location) {
        cellLocation = location;
        cellLocationUpdated = Time.getMonotonicTimeInMillis();
    }

    void reportMissingCoverageIfShould(List<CellInfo> cellInfos) {
        Log.d(TAG, "reportMissing coverage called");

        // Airplane mode is checked first, so no location lookup or report happens while the radios
        // are deliberately off.
        if (isAirplaneModeOn()) {
            // do not report anything in airplane mode
            return;
        }

        boolean noData;
        boolean noVoice;

        long now = Time.getMonotonicTimeInMillis();
        // No data requires a data-state update less than 15000 ms old, a state of disconnected or
        // suspended, and an unknown network type. For example, an update from 20 s ago never
        // counts, whatever its state.
        noData = now - dataConnectionStateUpdated < 15000
            && (dataConnectionState == TelephonyManager.DATA_DISCONNECTED || dataConnectionState == TelephonyManager.DATA_SUSPENDED)
            && dataConnectionNetworkType == TelephonyManager.NETWORK_TYPE_UNKNOWN;

        noVoice = now - serviceStateUpdated < 15000
                && serviceState == ServiceState.STATE_OUT_OF_SERVICE;
        // A report needs both conditions at once; if either is false, the else branch only logs.
        if (noData && noVoice) {
            Location location = locationLogic.getGoodLocation();
            if (location == null) {
                Log.d(TAG, "No location");
                return;
            }

            // Multiplying by 10000 and truncating groups fixes into steps of 0.0001 degrees:
            // 52.123456 becomes 521234, and 52.12349 also becomes 521234, so both count as the
            // same place.
            int latitude = (int)(location.getLatitude() * 10000);
            int longitude = (int)(location.getLongitude() * 10000);

            // Only the most recent reported position is remembered, so returning to an earlier
            // place after reporting somewhere else produces a new report.
            if (lastReportedLatitude == latitude && lastReportedLongitude == longitude) {
                // do not report twice same location
                return;
            }
            // The position is stored before the report is built, so a later call at the same spot
            // returns early even before reporter.report has run for this one.
            lastReportedLatitude = latitude;
            lastReportedLongitude = longitude;

            MissingCoverage missingCoverage = createMissingCoverage("NEW", location);
            missingCoverage.outOfService = true;
            missingCoverage.dataAvailable = false;

            // A null list leaves every cell count at zero. Each cell is tested against every type,
            // but a CellInfo belongs to one subclass, so it adds to at most one technology; other
            // types, such as CellInfoCdma, are not counted.
            if (cellInfos != null) {
                for (CellInfo cell : cellInfos) {
                    if (cell instanceof CellInfoNr) {
                        missingCoverage.cells5G++;
                        if(cell.isRegistered()) {
                            missingCoverage.registeredCells5G++;
                        }
                    }
                    if (cell instanceof CellInfoLte) {
                        missingCoverage.cells4G++;
                        if(cell.isRegistered()) {
                            missingCoverage.registeredCells4G++;
                        }
                    }
                    if (cell instanceof CellInfoWcdma) {
                        missingCoverage.cells3G++;
                        if(cell.isRegistered()) {
                            missingCoverage.registeredCells3G++;
                        }
                    }
                    if (cell instanceof CellInfoGsm) {
                        missingCoverage.cells2G++;
                        if(cell.isRegistered()) {
                            missingCoverage.registeredCells2G++;
                        }
                    }
                }
            }

            Log.d(TAG, "Reporting missing coverage:\n" + missingCoverage.toString());
            reporter.report(missingCoverage);
        } else {
            Log.d(TAG, "noDataConnection: " + noData + ", noService: " + noVoice);
        }

    }

}
