/*
 * Keeps a context and PowerManager set by initialize, which must run before the other methods, and
 * caches the battery charge as a fraction, read from the sticky battery broadcast at most once
 * every 600000 ms of wall-clock time.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

class PowerLogic {

    private static PowerManager powerManager;
    private static double batteryLevel;
    private static final long BATTERY_LEVEL_UPDATE_INTERVAL = 600000;
    private static long lastBatteryLevelUpdate = 0;
    private static Context context;


    public static void initialize(Context ctx) {
        context = ctx;
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    public static void updateBatteryLevel() {
        long timestamp = Time.getWallClockTimeInMillis();
        if (timestamp - lastBatteryLevelUpdate < BATTERY_LEVEL_UPDATE_INTERVAL)
            return;

        lastBatteryLevelUpdate = timestamp;
        // Registering a null receiver for this sticky action only returns the last battery intent,
        // without a lasting registration.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        double batteryLevel = -1;
        if (batteryStatus != null) {
            int currLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            double scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (currLevel >= 0 && scale > 0) {
                // Example: level 45 on scale 100 gives 0.45, which getBatteryLevel reports as 45;
                // missing or invalid extras leave -1, reported as -100.
                batteryLevel = (currLevel / scale);
            }
        }

        PowerLogic.batteryLevel = batteryLevel;
    }

    public static boolean isScreenOn() {
        return  powerManager.isInteractive();
    }

    public static double getBatteryLevel() {
        return batteryLevel * 100;
    }
}
