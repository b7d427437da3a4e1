/*
 * Runs a network speed test for a React Native front end and reports it through three events:
 * CONNECTION_TEST while the connection is checked, SPEED_TEST on each progress update, and
 * SPEED_TEST_RESULTS with the final report. startSpeedTest checks the connection, then starts the
 * SpeedTest client with the stored UUID, or registers the client first when there is no UUID or
 * the start throws. The client answers through the SpeedTestListener callbacks below, which write
 * the shared speed, ping and progress fields. onTestCompleted builds the categorised result list
 * and hands ticket data to ReactModule.
 */
package org.pelnevel.pelnevel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.pelnevel.speedtest.SpeedTest;
import com.pelnevel.speedtest.SpeedTestClientException;
import com.pelnevel.speedtest.SpeedTestListener;
import com.pelnevel.speedtest.SpeedTestTicketData;

import java.text.DecimalFormat;

/**
 * Acts as the SpeedTest client's listener, so the client's callbacks drive every event after the
 * start. speedTestRunning is the flag that tells startSpeedTest, cancelSpeedTest and
 * onClientRegistered whether a run is in progress.
 */
public class SpeedTestHelper implements SpeedTestListener {

    private static final String TAG = "SpeedTestHelper";

    private static final String SPEED_TEST_EVENT = "SPEED_TEST";               //Event name for sending speed test information to javascript (React Native)
    private static final String CONNECTION_TEST_EVENT = "CONNECTION_TEST";     //Event name for sending connection test information to javascript (React Native)
    private static final String SPEED_TEST_RESULTS_EVENT = "SPEED_TEST_RESULTS"; // Event name for sending the speed test results to javascript (React Native)

    /**
     * Preference key for the UUID. onClientRegistered writes it and the constructor reads it, so a
     * device that registers once skips registration on later runs.
     */
    private static final String UUID_KEY = "speedTestUUID";

    ReactModule reactModule;                           //ReactModule instance
    SharedPreferences sharedPreferences;               //SharedPreferences

    private NetInfo netInfo;                           //NetInfo instance

    /**
     * Set by startSpeedTest once the connection check passes. Cleared by cancelSpeedTest, by a
     * failed start in onClientRegistered, and by onTestCompleted.
     */
    private boolean speedTestRunning;                  //Indicating is the speed test running or not

    /**
     * Wall-clock milliseconds at the start of the run, sent as the results timestamp and as the
     * ticket's start time.
     */
    private long speedTestStarted;
    /**
     * Set by cancelSpeedTest and reset only when a new run starts. onTestCompleted reads it to
     * report "Test cancelled" in place of the client's error.
     */
    private boolean speedTestAborted;

    /**
     * Last percentage from any status callback, kept so onPingUpdated, which gets no percentage of
     * its own, can repeat it.
     */
    private double progress;
    /**
     * Speeds are bytes per second and ping is nanoseconds. All three are reset to -1 at the start
     * of a run, and sendSpeedTestEvent shows -1 as "N/A".
     */
    private long uploadSpeed;
    private long downloadSpeed;
    private long ping;
    /**
     * Captured at the start of a run, before the connection check, and sent unchanged with every
     * progress event. tech is "WiFi" or the cell technology.
     */
    private String tech;
    private String operatorOrSSID;
    /**
     * Empty until onServerNameResolved fills it, so early progress events carry an empty server
     * name.
     */
    private String serverName;

    /**
     * Null until registration unless the preferences already hold one. With no preferences it
     * stays null, so each run registers again.
     */
    String UUID;                                       //UUID of the device

    SpeedTest speedTest;                               //SpeedTest instance

    /**
     * Reads the stored UUID and the server host and port, using the Settings defaults when the
     * preferences are missing or hold no value. The SpeedTest client is built with this object as
     * its listener.
     */
    SpeedTestHelper(ReactModule reactModule, NetInfo netInfo, ReactContext reactContext) {
        this.reactModule = reactModule;
        sharedPreferences = Util.getSharedPreferences(reactContext);
        this.UUID = sharedPreferences != null ? sharedPreferences.getString(UUID_KEY, null) : null;
        speedTest = new SpeedTest(this,
                sharedPreferences != null ? sharedPreferences.getString(Settings.SharedPreferenceKeys.SPEED_TEST_SERVER, Settings.SPEED_TEST_SERVER) : Settings.SPEED_TEST_SERVER,
                sharedPreferences != null ? sharedPreferences.getInt(Settings.SharedPreferenceKeys.SPEED_TEST_SERVER_PORT, Settings.SPEED_TEST_SERVER_PORT) : Settings.SPEED_TEST_SERVER_PORT);
        this.netInfo = netInfo;
        netInfo.refresh();
        // Loads the band tables once here, before any result can call BandCalculator.lteBand in
        // the connection info helpers.
        BandCalculator.loadBandArrays(reactContext);
        Log.d(TAG, "Instance created, UUID: " + this.UUID);
    }

    //Checks if the connection is available and sends CONNECTION_TEST event
    boolean checkConnection(Context context) {
        Log.d(TAG, "checkConnection called");
        int state = 0;
        int internet = 0;
        int dns = 0;
        boolean ok = false;
        state = NetworkConnectivity.isThereConnection(context) ? 1 : 0;
        // Emits progressively: -1 marks a check not yet done, so the front end gets one event
        // after each of the three checks. With state 1, for example, it gets (1,-1,-1), then
        // (1,1,-1), then (1,1,1).
        sendConnectionTestEvent(state, -1, -1);
        // The targets come from the preferences; null and -1 give NetworkConnectivity's defaults.
        ok = NetworkConnectivity.isAddressReachable(
                sharedPreferences != null ? sharedPreferences.getString(Settings.SharedPreferenceKeys.CONNECTION_TEST_ADDRESS, null) : null,
                sharedPreferences != null ? sharedPreferences.getInt(Settings.SharedPreferenceKeys.CONNECTION_TEST_PORT, -1) : -1);
        internet = ok ? 1 : 0;
        sendConnectionTestEvent(state, internet, -1);
        ok = NetworkConnectivity.isDNSWorking(sharedPreferences != null ? sharedPreferences.getString(Settings.SharedPreferenceKeys.CONNECTION_TEST_DNS_HOST, null) : null);
        dns = ok ? 1 : 0;
        sendConnectionTestEvent(state, internet, dns);
        // True only when all three checks returned 1. The reachability and DNS checks still run,
        // and still emit events, when no network was found.
        return state + internet + dns == 3;
    }

    //Start the speed test
    void startSpeedTest(Context context) {
        Log.d(TAG, "startSpeedTest called, UUID: " + UUID);

        // A second start while a run is active is ignored, so only one test and one set of
        // callbacks is live at a time.
        if (speedTestRunning) {
            return;
        }

        // Refreshed here so the Wi-Fi test and SSID describe the network in use at the start of
        // the run, not at construction.
        netInfo.refresh();
        if (netInfo.isWifiConnected()) {
            tech = "WiFi";
            operatorOrSSID = netInfo.getSSID();
        } else {
            tech = RadioLogic.cellTech;
            operatorOrSSID = RadioLogic.cellOperatorName;
        }

        // A failed check returns before speedTestRunning is set, so no test starts. The events
        // already sent are the only report of that failure.
        if (!checkConnection(context)) return;

        // Init the state
        speedTestRunning = true;
        // speedTestRunning is set before the start or registration call. onClientRegistered
        // depends on it being true to go on and start the test.
        RadioLogic.onSpeedTestStart();
        speedTestAborted = false;
        speedTestStarted = System.currentTimeMillis();
        // -1 means not yet measured. It keeps values from the previous run out of the first
        // progress events.
        downloadSpeed = -1;
        uploadSpeed = -1;
        ping = -1;
        serverName = "";

        // Registration runs when there is no UUID or when startTest throws with the stored one.
        // After registration, onClientRegistered makes the start attempt.
        boolean registerNeeded = true;
        if (this.UUID != null) {
            // Try to start the test with the stored UUID, register the client if that fails
            Log.d(TAG, "Starting the speed test");
            try {
                speedTest.startTest(this.UUID, LocationLogic.mLocation);
                registerNeeded = false;
            } catch (SpeedTestClientException e) {
                Log.w(TAG, "Failed to start the speed test: " + e.toString());
            }
        }
        if (registerNeeded) {
            Log.d(TAG, "Registering client");
            speedTest.registerClient("en");
        }

    }

    //Cancel the ongoing speed test
    void cancelSpeedTest() {
        // Does nothing when no run is active. Otherwise the aborted flag is set before abortTest,
        // so the completion callback sees it.
        if(!speedTestRunning) return;
        speedTestAborted = true;
        speedTestRunning = false;
        // speedTestRunning is already false at this point. onTestCompleted still ends radio
        // tracking and sends the results.
        speedTest.abortTest();
        // Result will be posted to javascript (React Native) from onTestCompleted -callback function
    }

    //Sending the connection test information to javascript (React Native)
    private void sendConnectionTestEvent(int networkAvailable, int internetAvailable, int dnsAvailable) {
        // Each value is 1 for yes, 0 for no, or -1 for not checked yet, as produced by
        // checkConnection.
        WritableMap connectionTestInfo = Arguments.createMap();

        connectionTestInfo.putInt("Network Available", networkAvailable);
        connectionTestInfo.putInt("Internet Available", internetAvailable);
        connectionTestInfo.putInt("DNS Available", dnsAvailable);
        reactModule.emitEvent(CONNECTION_TEST_EVENT, connectionTestInfo);
    }

    /**
     * Sends the full current snapshot on every progress update, so each event can replace the
     * previous one on the front end. Speeds are divided by 1,048,576: for example, 3,145,728 B/s
     * shows as "3 Mbps". Ping is divided by 1,000,000: for example, 23,500,000 ns shows as "23.5
     * ms".
     */
    private void sendSpeedTestEvent(double status, String nettest_server, String cellTech, String operatorName, long down, long up, long ping) {
        WritableMap speedTestResult = Arguments.createMap();

        speedTestResult.putDouble("status", status);
        speedTestResult.putString("uploadSpeed", up > -1 ? getValueWithUnitString(up / (1024d * 1024d), "Mbps") : "N/A");
        speedTestResult.putString("downloadSpeed", down > -1 ? getValueWithUnitString(down / (1024d * 1024d), "Mbps") : "N/A");
        speedTestResult.putString("ping", ping > -1 ? getValueWithUnitString(ping / (1000d * 1000d), "ms") : "N/A");
        speedTestResult.putString("server", nettest_server);
        speedTestResult.putString("connection", cellTech);
        speedTestResult.putString("connectionInfo", operatorName);
        reactModule.emitEvent(SPEED_TEST_EVENT, speedTestResult);
    }

    // Begin helper functions for speed test results

    private WritableMap createPairMap(String label, String value){
        WritableMap pair = Arguments.createMap();
        pair.putString("label", label);
        pair.putString("value", value);
        return pair;
    }

    /**
     * A category is a map of categoryLabel plus a "pairs" array of {label, value} maps.
     * pushToDataArray attaches the pairs and appends the category to the result list.
     */
    private WritableMap createCategoryMap(String categoryName){
        WritableMap category = Arguments.createMap();
        category.putString("categoryLabel", categoryName);
        return category;
    }

    private void pushToDataArray(WritableArray dataArray, WritableArray pairs, WritableMap category){
        category.putArray("pairs", pairs);
        dataArray.pushMap(category);
    }

    private void addPingToSpeedTestResultArray(double ping, WritableArray dataArray){
        Log.d(TAG, "Ping: " + ping);
        WritableMap category = createCategoryMap("Ping");
        WritableArray pairsArray = Arguments.createArray();
        // The ping is in nanoseconds. Dividing a double by the int product gives a fractional
        // result, so 12,345,678 ns shows as "12.35 ms".
        pairsArray.pushMap(createPairMap("Ping", getValueWithUnitString(ping / (1000 * 1000), "ms")));
        pushToDataArray(dataArray, pairsArray, category);
    }

    private void addSpeedsToSpeedTestResultArray(double downSpeed, double upSpeed, WritableArray dataArray){
        WritableMap category = createCategoryMap("Speeds");
        WritableArray pairsArray = Arguments.createArray();
        // Same 1,048,576 divisor as the progress events, but labelled "Mb/s". For example,
        // 5,242,880 B/s gives "5 Mb/s".
        pairsArray.pushMap(createPairMap("Download", getValueWithUnitString(downSpeed / (1024 * 1024), "Mb/s")));
        pairsArray.pushMap(createPairMap("Upload", getValueWithUnitString(upSpeed / (1024 * 1024), "Mb/s")));
        pushToDataArray(dataArray, pairsArray, category);
    }

    private void addDataTransferredToSpeedTestResultArray(long byteDown, long byteUp, WritableArray dataArray){
        WritableMap category = createCategoryMap("Data transferred");
        WritableArray pairsArray = Arguments.createArray();
        // Bytes are divided by 1,000,000, not 1,048,576. For example, 2,500,000 bytes gives "2.5
        // MB".
        pairsArray.pushMap(createPairMap("Download", getValueWithUnitString(byteDown / (1000d * 1000d), "MB")));
        pairsArray.pushMap(createPairMap("Upload", getValueWithUnitString(byteUp / (1000d * 1000d), "MB")));
        pushToDataArray(dataArray, pairsArray, category);
    }

    private void addSubscriptionInfoToSpeedToSpeedTestResultArray(WritableArray dataArray){
        // Added only on cellular. On Wi-Fi the Subscription category is left out of the list
        // completely.
        if(!netInfo.isWifiConnected()){
            WritableMap category = createCategoryMap("Subscription");
            WritableArray pairsArray = Arguments.createArray();
            pairsArray.pushMap(createPairMap("Operator", RadioLogic.operatorName));
            pairsArray.pushMap(createPairMap("Subscriber MCC", RadioLogic.subscriberMCC));
            pairsArray.pushMap(createPairMap("Subscriber MNC", RadioLogic.subscriberMNC));
            pushToDataArray(dataArray, pairsArray, category);
        }
    }

    /**
     * Always holds the IP address. Cellular adds the radio rows, Wi-Fi adds the Wi-Fi rows, and a
     * cellular link with an empty technology string gets no more rows.
     */
    private void addConnectionInfoToSpeedToSpeedTestResultArray(WritableArray dataArray) {
        WritableMap category = createCategoryMap("Connection");
        boolean isWifi = netInfo.isWifiConnected();

        WritableArray pairsArray = Arguments.createArray();
        pairsArray.pushMap(createPairMap("IP address", Util.getIPAddress(true)));

        if (!isWifi && !RadioLogic.cellTech.isEmpty()) {
            // Only the exact value "5G" switches the cell ID row to the long NR cell ID. "4G+5G"
            // and "4G" use the int cell ID.
            addCommonInfoToConnectionPairsArray(pairsArray, RadioLogic.cellTech.equals("5G"));

            // Only "4G+5G" and "4G" add signal rows. Any other technology, "5G" included, stops at
            // the common rows.
            switch (RadioLogic.cellTech) {
                case "4G+5G":
                    add5GSAConnectionInfoToPairsArray(pairsArray);
                    break;
                case "4G":
                    addLteConnectionInfoToPairsArray(pairsArray);
                    break;
            }
        } else if (isWifi) {
            addWifiConnectionInfoToPairsArray(pairsArray);
        }
        pushToDataArray(dataArray, pairsArray, category);
    }


    /**
     * Empty operator, MCC and MNC strings are shown as "unknown". Numeric rows are left out when
     * their value is at the type's MAX_VALUE.
     */
    private void addCommonInfoToConnectionPairsArray(WritableArray pairsArray, boolean is5G) {
        pairsArray.pushMap(createPairMap("Operator", !RadioLogic.cellOperatorName.isEmpty() ? RadioLogic.cellOperatorName : "unknown"));
        pairsArray.pushMap(createPairMap("MCC", !RadioLogic.cellMCC.isEmpty() ? RadioLogic.cellMCC : "unknown"));
        pairsArray.pushMap(createPairMap("MNC", !RadioLogic.cellMNC.isEmpty() ? RadioLogic.cellMNC : "unknown"));
        pairsArray.pushMap(createPairMap("Tech", RadioLogic.cellTech));
        pairsArray.pushMap(createPairMap("Network type", RadioLogic.getNetTypeString(RadioLogic.netType)));

        if (RadioLogic.areaCode < Integer.MAX_VALUE)
            pairsArray.pushMap(createPairMap("Cell area code", Integer.toString(RadioLogic.areaCode)));

        if (!is5G && RadioLogic.cellId < Integer.MAX_VALUE)
            pairsArray.pushMap(createPairMap("Cell ID", Integer.toString(RadioLogic.cellId)));

        if (is5G && RadioLogic.nrCellId < Long.MAX_VALUE)
            pairsArray.pushMap(createPairMap("Cell ID", Long.toString(RadioLogic.nrCellId)));
    }

    /**
     * Each row is added only when its getter returns below Integer.MAX_VALUE, so the list length
     * changes from run to run. The 4G rows come first, then NR State, then the 5G SS and CSI rows.
     */
    private void add5GSAConnectionInfoToPairsArray(WritableArray pairsArray) {
        if (RadioLogic.arfcn < Integer.MAX_VALUE)  {
            // When the lookup in the tables loaded by the constructor returns null, the raw EARFCN
            // number is shown in place of the band.
            String band = BandCalculator.lteBand(RadioLogic.arfcn);

            if (band != null)
                pairsArray.pushMap(createPairMap("4G Band", band + " Mhz"));
            else
                pairsArray.pushMap(createPairMap("4G EARFCN", Integer.toString(RadioLogic.arfcn)));
        }
        if (RadioLogic.getSpeedTestRsrp() < Integer.MAX_VALUE)
            pairsArray.pushMap(createPairMap("4G RSRP", Integer.toString(RadioLogic.rsrp) + " dBm"));
        if (RadioLogic.getSpeedTestRssi() < Integer.MAX_VALUE)
            pairsArray.pushMap(createPairMap("4G RSSI", Integer.toString(RadioLogic.rssi) + " dBm"));
        if (RadioLogic.getSpeedTestRssnr() < Integer.MAX_VALUE)
            pairsArray.pushMap(createPairMap("4G RSSNR", Integer.toString(RadioLogic.rssnr)));
        if (RadioLogic.getSpeedTestRsrq() < Integer.MAX_VALUE)
            pairsArray.pushMap(createPairMap("4G RSRQ", Integer.toString(RadioLogic.rsrq)));
        if (RadioLogic.getSpeedTestCqi() < Integer.MAX_VALUE)
            pairsArray.pushMap(createPairMap("4G CQI", Integer.toString(RadioLogic.cqi)));
        if (RadioLogic.getSpeedTestTimingAdvance() < Integer.MAX_VALUE)
            pairsArray.pushMap(createPairMap("4G Timing Advance", Integer.toString(RadioLogic.timingAdvance)));
        if (RadioLogic.getSpeedTestCarrierAggregation())
            pairsArray.pushMap(createPairMap("Carrier Aggregation", "true"));
        if (RadioLogic.nrState > -1)
            pairsArray.pushMap(createPairMap("NR State", RadioLogic.getNRStateString(RadioLogic.nrState)));
        if (RadioLogic.getSpeedTestSsRsrp() < Integer.MAX_VALUE)
            pairsArray.pushMap(createPairMap("5G SS-RSRP", Integer.toString(RadioLogic.ssRsrp) + " dBm"));
        if (RadioLogic.getSpeedTestSsSinr() < Integer.MAX_VALUE)
            pairsArray.pushMap(createPairMap("5G SS-SINR", Integer.toString(RadioLogic.ssSinr)));
        if (RadioLogic.getSpeedTestSsRsrq() < Integer.MAX_VALUE)
            pairsArray.pushMap(createPairMap("5G SS-RSRQ", Integer.toString(RadioLogic.ssRsrq)));
        if (RadioLogic.getSpeedTestCsiRsrp() < Integer.MAX_VALUE)
            pairsArray.pushMap(createPairMap("5G CSI-RSRP", Integer.toString(RadioLogic.csiRsrp) + " dBm"));
        if (RadioLogic.getSpeedTestCsiSinr() < Integer.MAX_VALUE)
            pairsArray.pushMap(createPairMap("5G CSI-SINR", Integer.toString(RadioLogic.csiSinr)));
        if (RadioLogic.getSpeedTestCsiRsrq() < Integer.MAX_VALUE)
            pairsArray.pushMap(createPairMap("5G CSI-RSRQ", Integer.toString(RadioLogic.csiRsrq)));
    }

    /**
     * Mirrors the 4G rows of the combined case with unprefixed labels. The carrier aggregation row
     * here reads RadioLogic.carrierAggregation directly, not a getter.
     */
    private void addLteConnectionInfoToPairsArray(WritableArray pairsArray) {
        if (RadioLogic.arfcn < Integer.MAX_VALUE) {
            String band = BandCalculator.lteBand(RadioLogic.arfcn);

            if (band != null)
                pairsArray.pushMap(createPairMap("Band", band + " Mhz"));
            else
                pairsArray.pushMap(createPairMap("EARFCN", Integer.toString(RadioLogic.arfcn)));
        }
        if (RadioLogic.getSpeedTestRsrp() < Integer.MAX_VALUE)
            pairsArray.pushMap(createPairMap("RSRP", Integer.toString(RadioLogic.rsrp) + " dBm"));

        if (RadioLogic.getSpeedTestRssi() < Integer.MAX_VALUE)
            pairsArray.pushMap(createPairMap("RSSI", Integer.toString(RadioLogic.rssi) + " dBm"));

        if (RadioLogic.getSpeedTestRssnr() < Integer.MAX_VALUE)
            pairsArray.pushMap(createPairMap("RSSNR", Integer.toString(RadioLogic.rssnr)));

        if (RadioLogic.getSpeedTestRsrq() < Integer.MAX_VALUE)
            pairsArray.pushMap(createPairMap("RSRQ", Integer.toString(RadioLogic.rsrq)));

        if (RadioLogic.getSpeedTestCqi() < Integer.MAX_VALUE)
            pairsArray.pushMap(createPairMap("CQI", Integer.toString(RadioLogic.cqi)));

        if (RadioLogic.getSpeedTestTimingAdvance() < Integer.MAX_VALUE)
            pairsArray.pushMap(createPairMap("Timing Advance", Integer.toString(RadioLogic.timingAdvance)));

        if (RadioLogic.carrierAggregation)
            pairsArray.pushMap(createPairMap("Carrier Aggregation", "true"));

        if (RadioLogic.nrState > -1)
            pairsArray.pushMap(createPairMap("NR State", RadioLogic.getNRStateString(RadioLogic.nrState)));
    }

    /**
     * Reads from netInfo as it was at its last refresh, which startSpeedTest does at the start of
     * each run.
     */
    private void addWifiConnectionInfoToPairsArray(WritableArray pairsArray) {
        pairsArray.pushMap(createPairMap("SSID", netInfo.getSSID()));
        pairsArray.pushMap(createPairMap("Frequency", Integer.toString(netInfo.getWifiFrequency()) + " Mhz"));
        pairsArray.pushMap(createPairMap("Link speed", Integer.toString(netInfo.getWifiLinkSpeed()) + "Mbps"));
        pairsArray.pushMap(createPairMap("Signal strength", Integer.toString(netInfo.getWifiSignalStrength()) + " dBm"));
    }

    /**
     * Build fields describe the device, not the network, so this category is the same for every
     * run on a device.
     */
    private void addDeviceInfoToSpeedToSpeedTestResultArray(WritableArray dataArray){
        WritableMap category = createCategoryMap("Device");
        WritableArray pairsArray = Arguments.createArray();
        pairsArray.pushMap(createPairMap("Vendor", Build.MANUFACTURER));
        pairsArray.pushMap(createPairMap("Model", Build.MODEL));
        pairsArray.pushMap(createPairMap("OS version", Build.VERSION.RELEASE));
        pushToDataArray(dataArray, pairsArray, category);
    }

    //End helper functions for speed test results

    //Sending the speed test results to javascript (React Native)
    private void sendSpeedTestResultsEvent(double ping, double downSpeed, double upSpeed,
                                           long byteDown, long byteUp, String error) {
        // The timestamp is the start time in milliseconds, stored as a double because the map has
        // no long type.
        WritableMap speedTestResults = Arguments.createMap();
        speedTestResults.putDouble("timestamp", speedTestStarted);

        SpeedTestTicketData speedTestData = new SpeedTestTicketData();

        // On success the result carries a "data" list in fixed order: Speeds, Ping, Data
        // transferred, Subscription (cellular only), Connection, Device. On error it carries only
        // the timestamp and the error text, and the ticket data holds just the error flag.
        if (error == null) {
            WritableArray dataArray = Arguments.createArray();
            addSpeedsToSpeedTestResultArray(downSpeed, upSpeed, dataArray);
            addPingToSpeedTestResultArray(ping, dataArray);
            addDataTransferredToSpeedTestResultArray(byteDown, byteUp, dataArray);
            addSubscriptionInfoToSpeedToSpeedTestResultArray(dataArray);
            addConnectionInfoToSpeedToSpeedTestResultArray(dataArray);
            addDeviceInfoToSpeedToSpeedTestResultArray(dataArray);
            speedTestResults.putArray("data", dataArray);

            // Data for generating ticket
            speedTestData.setDlBps(downSpeed / (1024 * 1024));
            speedTestData.setUlBps(upSpeed / (1024 * 1024));
            // Converts to MB and then truncates with longValue, so 2,500,000 bytes becomes 2 in
            // the ticket but "2.5 MB" in the displayed list.
            speedTestData.setDlTransferred(Double.valueOf(byteDown / (1000d * 1000d)).longValue());
            speedTestData.setUlTransferred(Double.valueOf(byteUp / (1000d * 1000d)).longValue());
            // Speeds and ping use the same divisors as the displayed values, so the ticket and the
            // screen agree before formatting.
            speedTestData.setPing(ping / (1000 * 1000));
            speedTestData.setIpAddress(Util.getIPAddress(true));
            speedTestData.setTimestampStart(speedTestStarted);
            speedTestData.setTimestampEnd(System.currentTimeMillis());
            speedTestData.setTech(tech);
            speedTestData.setError(false);
        } else {
            speedTestData.setError(true);
            speedTestResults.putString("error", error);
        }

        Log.d(TAG, "Speed test results: " + speedTestResults);
        reactModule.emitEvent(SPEED_TEST_RESULTS_EVENT, speedTestResults);
        // The ticket data is handed over after every run, including failed ones, where only the
        // error flag is set.
        reactModule.setSpeedTestData(speedTestData);
    }

    private String getValueWithUnitString(double value, String unit) {
        // Keeps at most two decimals and drops trailing zeros, so 1.5 becomes "1.5", 2.0 becomes
        // "2", and 1.234 becomes "1.23".
        DecimalFormat df = new DecimalFormat("#.##");
        String formatted = df.format(value);
        if (unit != null) formatted += " " + unit;
        return formatted;
    }

    // Speed test callback functions. Here you will get the UUID of this device, and the up/down/ping
    // measurements, when the measurement is finished you will get event with download bandwidth in bytes per second
    @Override
    public void onClientRegistered(String UUID) {
        Log.d(TAG, "Client registered");

        // Store the UUID into the preferences
        if (sharedPreferences != null) {
            sharedPreferences.edit().putString(UUID_KEY, UUID).apply();
        }
        // The UUID is stored in the preferences before the start, so it is kept even if this start
        // attempt fails.
        this.UUID = UUID;

        // A registration that arrives when no run is pending only stores the UUID. A start failure
        // at this point is reported as an error results event and ends the run.
        if (speedTestRunning) {
            Log.d(TAG, "Starting the speed test, UUID: " + UUID);
            try {
                speedTest.startTest(UUID, LocationLogic.mLocation);
            } catch (SpeedTestClientException e) {
                Log.w(TAG, "Failed to start the speed test: " + e.toString());
                sendSpeedTestResultsEvent(-1, -1, -1, -1, -1, "Failed to start the speed test");
                RadioLogic.onSpeedTestEnd();
                speedTestRunning = false;
            }
        }
    }

    // Callback where server name is resolved
    @Override
    public void onServerNameResolved(String name) {
        // Later progress events and the report read this field.
        this.serverName = name;
    }

    // Callbacks where upload/download/ping measurements are updated
    @Override
    public void onUploadTestStatusUpdated(long bytesPerSecond, double testDurationNs, double percentageDone) {
        Log.d(TAG, "Upload test status updated, progress: " + percentageDone);
        // Each status callback stores its own value and then emits the snapshot with the other
        // stored values, so the upload events still show the last download speed.
        progress = percentageDone;
        uploadSpeed = bytesPerSecond;
        sendSpeedTestEvent(percentageDone, serverName, tech, operatorOrSSID, downloadSpeed, bytesPerSecond, ping);
    }

    @Override
    public void onDownloadTestStatusUpdated(long bytesPerSecond, double testDurationNs, double percentageDone) {
        Log.d(TAG, "Download test status updated, progress: " + percentageDone);
        progress = percentageDone;
        downloadSpeed = bytesPerSecond;
        sendSpeedTestEvent(percentageDone, serverName, tech, operatorOrSSID, bytesPerSecond, uploadSpeed, ping);
    }

    @Override
    public void onPingTestStatusUpdated(double durationNs, double percentageDone) {
        Log.d(TAG, "Ping test status updated, progress: " + percentageDone);
        progress = percentageDone;
        sendSpeedTestEvent(percentageDone, serverName, tech, operatorOrSSID, downloadSpeed, uploadSpeed, ping);
    }

    @Override
    public void onPingUpdated(long clientNs, long serverNs) {
        // The client-side round trip in nanoseconds is the value shown. The server figure is not
        // used.
        this.ping = clientNs;
        sendSpeedTestEvent(progress, serverName, tech, operatorOrSSID, downloadSpeed, uploadSpeed, clientNs);
    }

    @Override
    public void onInitStatusUpdated(double durationNs, double percentageDone) {
        Log.d(TAG, "Init test status updated, progress: " + percentageDone);
        progress = percentageDone;
        sendSpeedTestEvent(percentageDone, serverName, tech, operatorOrSSID, downloadSpeed, uploadSpeed, ping);
    }

    // Callback for once test is completed you get an event with bandwidth
    @Override
    public void onDownloadTestCompleted(long bytesPerSecond) { }

    /**
     * The per-phase completion callbacks are left empty. The final numbers come only from
     * onTestCompleted.
     */
    @Override
    public void onPingTestCompleted(long clientNs, long serverNs) { }

    @Override
    public void onUploadTestCompleted(long bytesPerSecond) { }

    @Override
    public void onTestCompleted(double clientPingNs, double serverPingNs, double dlBps, double ulBps, long totalDownBytes, long totalUpBytes, String error) {
        Log.d(TAG, "Test completed");
        // Paired with RadioLogic.onSpeedTestStart in startSpeedTest. It runs for completed, failed
        // and cancelled runs alike.
        RadioLogic.onSpeedTestEnd();
        // For a cancelled run the client's error, even a null one, is replaced with "Test
        // cancelled", so the report always takes the error branch.
        sendSpeedTestResultsEvent(clientPingNs, dlBps, ulBps, totalDownBytes, totalUpBytes, speedTestAborted ? "Test cancelled" : error);
        // Cleared after the report is sent. From here on, startSpeedTest accepts a new run.
        speedTestRunning = false;
    }

}
