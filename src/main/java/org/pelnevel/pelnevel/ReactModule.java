package org.pelnevel.pelnevel;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.pelnevel.appanalyzer.PelnevelSDK;
import com.pelnevel.appanalyzer.Ticket;
import com.pelnevel.speedtest.SpeedTestTicketData;

import java.util.List;

/**
 * The native module the JavaScript UI calls. Each @ReactMethod hands on to the app's helpers or
 * the SDK; results go back through the Promise, or as device events (speed test, connection test,
 * cell status, ticket result).
 */
public class ReactModule extends ReactContextBaseJavaModule implements MeasurementReporter {
    private static final String TAG = "ReactModule";
    private static final String CELL_STATUS_EVENT = "CELL_STATUS";  //Event name for sending the cell status to javascript (React Native)
    private static final String DB_NOT_READY = "DB_NOT_READY";

    /**
     * Follows the activity's resumed state (MainActivity); cell status events are sent only while
     * it is true.
     */
    static boolean appIsActive = false;

    private final ReactApplicationContext reactContext;
    private final SpeedTestHelper speedTestHelper;
    private final RadioLogicN radioLogic;

    // Results of the last speed test, set from the speed test's thread and put in the next ticket.
    private volatile SpeedTestTicketData speedTestData;

    ReactModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        NetInfo netInfo = new NetInfo(reactContext);
        speedTestHelper = new SpeedTestHelper(this, netInfo, reactContext);
        TelephonyManager telephonyManager = (TelephonyManager) reactContext.getSystemService(Context.TELEPHONY_SERVICE);
        radioLogic = new RadioLogicN(reactContext, telephonyManager, this);
        radioLogic.start();
        PelnevelSDKBroadcastReceiver.ticketLogic = new TicketLogic(this);
    }

    @Override
    public String getName() {
        return "ReactModule";
    }

    void emitEvent(String eventName, WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    void setSpeedTestData(SpeedTestTicketData speedTestData) {
        this.speedTestData = speedTestData;
    }

    /**
     * Sends the maps of the reported cells under "cellStatus". A null list (no service) is sent as
     * a map without "cellStatus".
     */
    @Override
    public void reportCellStatus(List<CellStatus> cellStatus) {
        if (!appIsActive) return;
        WritableMap cellStatusInfo = Arguments.createMap();
        if (cellStatus != null) {
            WritableArray cells = Arguments.createArray();
            for (CellStatus status : cellStatus) {
                cells.pushMap(status.getWritableMap(reactContext));
            }
            cellStatusInfo.putArray("cellStatus", cells);
        }
        emitEvent(CELL_STATUS_EVENT, cellStatusInfo);
    }

    // Speed test: progress and results come as SPEED_TEST, CONNECTION_TEST and SPEED_TEST_RESULTS
    // events from SpeedTestHelper.

    @ReactMethod
    public void startSpeedTest() {
        speedTestHelper.startSpeedTest(reactContext);
    }

    @ReactMethod
    public void cancelSpeedTest() {
        speedTestHelper.cancelSpeedTest();
    }

    @ReactMethod
    public void checkConnection(Promise promise) {
        promise.resolve(speedTestHelper.checkConnection(reactContext));
    }

    // Queries of the SDK database. Each rejects with DB_NOT_READY until the SDK has confirmed its
    // database version.

    private PelnevelSDKDatabaseHelper getDatabase(Promise promise) {
        PelnevelSDKDatabaseHelper databaseHelper = PelnevelSDKDatabaseHelper.getInstance(reactContext);
        if (databaseHelper == null) {
            promise.reject(DB_NOT_READY, "The SDK database is not ready");
        }
        return databaseHelper;
    }

    /**
     * Speeds in the tile of the last location (LocationLogic).
     */
    @ReactMethod
    public void getLocationDlSpeeds(Promise promise) {
        PelnevelSDKDatabaseHelper databaseHelper = getDatabase(promise);
        if (databaseHelper != null) promise.resolve(databaseHelper.getLocationDlSpeeds(LocationLogic.mTileId));
    }

    @ReactMethod
    public void getMapTileCounts(Promise promise) {
        PelnevelSDKDatabaseHelper databaseHelper = getDatabase(promise);
        if (databaseHelper != null) promise.resolve(databaseHelper.getMapTileCounts());
    }

    @ReactMethod
    public void getSignalStrengthTiles(String technologies, double zoomLevel,
                                       double latitude1, double longitude1,
                                       double latitude2, double longitude2, Promise promise) {
        PelnevelSDKDatabaseHelper databaseHelper = getDatabase(promise);
        if (databaseHelper != null) promise.resolve(databaseHelper.getSignalStrengthTiles(technologies, zoomLevel, latitude1, longitude1, latitude2, longitude2));
    }

    @ReactMethod
    public void getSpeedTiles(double zoomLevel,
                              double latitude1, double longitude1,
                              double latitude2, double longitude2, Promise promise) {
        PelnevelSDKDatabaseHelper databaseHelper = getDatabase(promise);
        if (databaseHelper != null) promise.resolve(databaseHelper.getSpeedTiles(zoomLevel, latitude1, longitude1, latitude2, longitude2));
    }

    @ReactMethod
    public void getSessionCount(Promise promise) {
        PelnevelSDKDatabaseHelper databaseHelper = getDatabase(promise);
        if (databaseHelper != null) promise.resolve(databaseHelper.getSessionCount());
    }

    /**
     * startDate in epoch seconds.
     */
    @ReactMethod
    public void getLicenseTrends(String trend, double startDate, Promise promise) {
        PelnevelSDKDatabaseHelper databaseHelper = getDatabase(promise);
        if (databaseHelper != null) promise.resolve(databaseHelper.getLicenseTrends(trend, (long) startDate));
    }

    /**
     * time in epoch seconds; only data after it counts.
     */
    @ReactMethod
    public void getLicenseStats(double time, Promise promise) {
        PelnevelSDKDatabaseHelper databaseHelper = getDatabase(promise);
        if (databaseHelper != null) promise.resolve(databaseHelper.getLicenseStats(Arguments.createMap(), (long) time));
    }

    @ReactMethod
    public void getCellSpeedHistory(Promise promise) {
        PelnevelSDKDatabaseHelper databaseHelper = getDatabase(promise);
        if (databaseHelper != null) promise.resolve(databaseHelper.getCellSpeedHistory());
    }

    @ReactMethod
    public void getWifiSpeedHistory(Promise promise) {
        PelnevelSDKDatabaseHelper databaseHelper = getDatabase(promise);
        if (databaseHelper != null) promise.resolve(databaseHelper.getWifiSpeedHistory());
    }

    @ReactMethod
    public void getMockSpeedHistory(Promise promise) {
        PelnevelSDKDatabaseHelper databaseHelper = getDatabase(promise);
        if (databaseHelper != null) promise.resolve(databaseHelper.getMockSpeedHistory());
    }

    @ReactMethod
    public void getOneWeekSpeedHistory(Promise promise) {
        PelnevelSDKDatabaseHelper databaseHelper = getDatabase(promise);
        if (databaseHelper != null) promise.resolve(databaseHelper.getOneWeekSpeedHistory());
    }

    // License settings

    @ReactMethod
    public void getLicenseKey(Promise promise) {
        promise.resolve(Settings.getLicenseKey(reactContext));
    }

    /**
     * Epoch seconds, -1 when never activated.
     */
    @ReactMethod
    public void getLicenseActivatedOn(Promise promise) {
        promise.resolve((double) Settings.getLicenseActivatedOn(reactContext));
    }

    @ReactMethod
    public void getLicenseDescription(Promise promise) {
        promise.resolve(Settings.getLicenseDescription(reactContext));
    }

    @ReactMethod
    public void getLicenseTicketingEnabled(Promise promise) {
        promise.resolve(Settings.getLicenseTicketingEnabled(reactContext));
    }

    @ReactMethod
    public void getLicenseValidUntil(Promise promise) {
        promise.resolve(Settings.getLicenseValidUntil(reactContext));
    }

    /**
     * Stores the license and hands key and addresses to the SDK.
     */
    @ReactMethod
    public void setLicense(String key, String description, boolean ticketingEnabled,
                           String validUntil, double activatedOn,
                           String apiAddress, String probeAddress, int probePort) {
        Settings.setLicense(reactContext, key, description, ticketingEnabled, validUntil, (long) activatedOn,
                apiAddress, probeAddress, probePort);
        PelnevelSDK.setLicenceKey(reactContext, sdkLicenseKey(key), apiAddress, probeAddress, probePort);
    }

    @ReactMethod
    public void removeLicense() {
        Settings.removeLicense(reactContext);
    }

    @ReactMethod
    public void checkAndUpdateLicense() {
        Settings.checkAndUpdateLicense(reactContext);
    }

    // Tickets: the result comes as a TICKET_ADDED event (TicketLogic).

    /**
     * Sends a ticket with the issue and, when a speed test has been run, its results.
     */
    @ReactMethod
    public void sendTicket(String issueType, int criticality, String description) {
        // The ticket timestamp is in microseconds.
        Ticket ticket = new Ticket(System.currentTimeMillis() * 1000);
        ticket.setIssue(issueType, criticality, description);
        SpeedTestTicketData data = speedTestData;
        if (data != null) {
            ticket.setSpeedTestRun(true);
            ticket.setRadioTech(data.getTech());
            if (data.hasError()) {
                ticket.setSpeedTestStatus(Ticket.SPEED_TEST_STATUS_FAILED);
            } else {
                ticket.setSpeedTestResults(true, data.getPing(), data.getDlBps(), data.getDlTransferred(),
                        data.getUlBps(), data.getUlTransferred(), data.getIpAddress());
            }
        }
        PelnevelSDK.sendTicket(reactContext, ticket);
    }

    // Preferences read by PelnevelSDKHelper.startSDK at the next launch; the running SDK takes each
    // change through its own call, notifications (which have none) through a restart.

    @ReactMethod
    public void setAggressiveMode(boolean aggressiveMode) {
        SharedPreferences preferences = Util.getSharedPreferences(reactContext);
        if (preferences != null && preferences.edit().putBoolean("aggressiveMode", aggressiveMode).commit()) {
            PelnevelSDK.setAggressiveMode(reactContext, aggressiveMode);
        }
    }

    @ReactMethod
    public void setShowHUD(boolean showHUD) {
        SharedPreferences preferences = Util.getSharedPreferences(reactContext);
        if (preferences != null && preferences.edit().putBoolean("showHUD", showHUD).commit()) {
            PelnevelSDK.showHud(reactContext, PelnevelSDKHelper.getHudPlacement(preferences));
        }
    }

    @ReactMethod
    public void setPlaceOfHUD(int placeOfHUD) {
        SharedPreferences preferences = Util.getSharedPreferences(reactContext);
        if (preferences != null && preferences.edit().putInt("placeOfHUD", placeOfHUD).commit()) {
            PelnevelSDK.showHud(reactContext, PelnevelSDKHelper.getHudPlacement(preferences));
        }
    }

    @ReactMethod
    public void setLicenseKey(String licenseKey) {
        SharedPreferences preferences = Util.getSharedPreferences(reactContext);
        if (preferences != null && preferences.edit().putString("licenseKey", licenseKey).commit()) {
            PelnevelSDK.setLicenceKey(reactContext, sdkLicenseKey(licenseKey));
        }
    }

    @ReactMethod
    public void setNotificationEnabled(boolean notificationEnabled) {
        SharedPreferences preferences = Util.getSharedPreferences(reactContext);
        if (preferences != null && preferences.edit().putBoolean("notificationEnabled", notificationEnabled).commit()) restartSDK();
    }

    /** As in PelnevelSDKHelper.startSDK, a key starting with "test-" goes to the SDK as an empty key. */
    private static String sdkLicenseKey(String key) {
        return key != null && key.startsWith("test-") ? "" : key;
    }

    private void restartSDK() {
        PelnevelSDKHelper.startSDK((Application) reactContext.getApplicationContext());
    }
}
