/*
 * Turns a requested power mode into an effective level and answers from it which costly work may
 * run: GPS, network location, data volume collection and result reporting, plus durations and
 * intervals. The levels are ordered NOOP 1, LOW 2, MEDIUM 3, HIGH 4, and the checks compare them
 * numerically. In auto mode, 0 by default, the level follows a battery reading cached for ten
 * minutes of wall-clock time. While powerConnected is true, every gate allows its work.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PowerSave {

    static int POWER_STATE_NOOP = 1;
    static int POWER_STATE_LOW = 2;
    static int POWER_STATE_MEDIUM = 3;
    static int POWER_STATE_HIGH = 4;
    static int POWER_STATE_AUTO;

    /**
     * Requested mode as passed to setPowerState; _POWER_STATE holds the effective level that the
     * checks read.
     */
    static int POWER_STATE;

    private static int _POWER_STATE = POWER_STATE_HIGH;

    static volatile boolean powerConnected;
    private static PowerManager powerManager;
    private static Context ctx;

    private static long lastBatteryUpdate;
    /**
     * Starts at 1, counted as full charge until the first reading; -1 means unknown.
     */
    private static double batteryLevel = 1;
    private static long batteryUpdateInterval = 10 * 60 * 1000;

    static void initialize(Context ctx, int powerState) {
        PowerSave.ctx = ctx;
        powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        setPowerState(powerState);
    }

    static boolean isScreenOn() {
        return powerManager.isScreenOn();
    }

    /**
     * GPS needs HIGH; network location and result reporting need MEDIUM or above, main data volume
     * LOW or above, and app data volume HIGH.
     */
    static boolean isGpsAllowed() {
        return _POWER_STATE == POWER_STATE_HIGH || powerConnected;
    }

    static boolean isNetworkLocationAllowed() {
        return _POWER_STATE > POWER_STATE_LOW || powerConnected;
    }

    static boolean isMainDataVolumeCollectionAllowed() {
        return _POWER_STATE >= POWER_STATE_LOW || powerConnected;
    }

    static boolean isAppDataVolumeCollectionAllowed() {
        return _POWER_STATE > POWER_STATE_MEDIUM || powerConnected;
    }

    /**
     * Plugged-in intervals are a quarter of the battery ones here and half of them in the app-data
     * variant.
     */
    static long getMainDataVolumeCollectionInterval() {
        return powerConnected ? 900000L : 3600000L;
    }

    static long getAppDataVolumeCollectionInterval() {
        return powerConnected ? 10800000L : 21600000L;
    }

    static boolean isResultReportingAllowed() {
        return _POWER_STATE > POWER_STATE_LOW || powerConnected;
    }

    static void setPowerState(int newState) {
        POWER_STATE = newState;
        if (POWER_STATE == POWER_STATE_AUTO) {
            updateAutoState();
        }
        else {
            _POWER_STATE = newState;
        }
    }

    /**
     * Example: a reading of 0.5 falls below 0.7 but not below 0.35, so the level becomes MEDIUM;
     * an unknown level also gives MEDIUM.
     */
    static void updateAutoState() {
        if (POWER_STATE != POWER_STATE_AUTO)
            return;

        updateBatteryLevel();

        if (batteryLevel == -1) {
            // battery level unknown
            _POWER_STATE = POWER_STATE_MEDIUM;
        }
        else if (batteryLevel < 0.1) {
            // below 10%
            _POWER_STATE = POWER_STATE_NOOP;
        }
        else if (batteryLevel < 0.35) {
            // below 35%
            _POWER_STATE = POWER_STATE_LOW;
        }
        else if (batteryLevel < 0.7) {
            // below 70%
            _POWER_STATE = POWER_STATE_MEDIUM;
        }
        else {
            _POWER_STATE = POWER_STATE_HIGH;
        }
    }

    private static void updateBatteryLevel() {
        // The first call always reads, since lastBatteryUpdate starts at 0; later calls within ten
        // minutes keep the cached level.
        if (lastBatteryUpdate + batteryUpdateInterval > Time.getWallClockTimeInMillis())
            return;

        lastBatteryUpdate = Time.getWallClockTimeInMillis();
        Intent batteryStatus = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null) {
            batteryLevel = -1;
            return;
        }
        int currLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        double scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        double newBatteryLevel;

        if (currLevel >= 0 && scale > 0) {
            newBatteryLevel = (currLevel / scale);
        }
        else {
            newBatteryLevel = -1;
        }

        batteryLevel = newBatteryLevel;
    }

    static boolean isNoOp() {
        return _POWER_STATE == POWER_STATE_NOOP && !powerConnected;
    }

    static final int ESTIMATE_MINIMAL_DURATION = 20000;

    static int getProbeLimitPerSession() {
        return 200;
    }


    /**
     * 20000 at HIGH or on power, 40000 at MEDIUM, and 80000 at LOW or NOOP.
     */
    public static long getGoodEstimationDurationThreshold() {
        if (_POWER_STATE == POWER_STATE_HIGH || powerConnected)
            return ESTIMATE_MINIMAL_DURATION;

        if (_POWER_STATE == POWER_STATE_MEDIUM)
            return 40000;

        return 80000;
    }

    static long getGoodLocationTimeInterval(){

        if (_POWER_STATE == POWER_STATE_HIGH || powerConnected)
            return 120000000;
        else
            return 60000000;
    }

    /**
     * The battery read is throttled as usual; the effective level appears only in auto mode, and
     * an unknown battery is written as -100.
     */
    public static JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        updateBatteryLevel();
        json.put("powerSaveMode", POWER_STATE);
        if (POWER_STATE == POWER_STATE_AUTO)
            json.put("powerState", _POWER_STATE);
        json.put("batteryLevel", batteryLevel * 100);

        return json;
    }
}
