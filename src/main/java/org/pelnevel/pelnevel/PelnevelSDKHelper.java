/*
 * Builds the intent that configures the Pelnevel SDK monitoring service and hands it to
 * PelnevelSDK.start, reading HUD placement, aggressive mode, license key, notification choice and
 * endpoints from shared preferences with fixed fallbacks. startSDK takes endpoints and probe port
 * from preferences, while startSDKOld asks for default endpoints with fixed addresses and sends
 * fewer extras. isPelnevelProcess tells whether code runs in the process whose name ends with
 * "QoEMonitor", and getLicenseKey drops a stored key whose validity date has passed.
 */
package org.pelnevel.pelnevel;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.pelnevel.appanalyzer.PelnevelSDK;
import com.pelnevel.appanalyzer.PelnevelServiceHandler;

/**
 * Starts the Pelnevel SDK in the background service with settings taken from shared preferences.
 */
public class PelnevelSDKHelper {
    private static final String TAG = "PelnevelSDKHelper";

    // start SDK with parameters read from shared preferences
    static boolean startSDK(Application application) {
        Log.d(TAG, "Starting SDK...");
        Context context = application.getApplicationContext();
        // Preferences may be null; every read below then falls back, so the service still starts
        // with HUD 0, an empty license key and the notification disabled.
        SharedPreferences sharedPreferences = Util.getSharedPreferences(application.getApplicationContext());
        boolean aggressiveMode = false;
        int hud = 0;
        String licenseKey = "";
        if(sharedPreferences != null) {
            aggressiveMode = sharedPreferences.getBoolean("aggressiveMode", false);
            hud = getHudPlacement(sharedPreferences);
            licenseKey = sharedPreferences.getString("licenseKey", "");
            // A key beginning with "test-" is replaced by an empty string, so the SDK starts as if
            // no key were stored.
            if (licenseKey.startsWith("test-")) {
                licenseKey = "";
            }
        }
        Log.d(TAG, "Hud placement: " + hud);
        boolean notificationEnabled = sharedPreferences != null && sharedPreferences.getBoolean("notificationEnabled", false);
        // PelnevelSDK.start takes the inverted flag; the notification stays off unless
        // notificationEnabled is stored as true.
        boolean notificationDisabled = !notificationEnabled;
        Intent serviceIntent = PelnevelServiceHandler.getServiceIntent(context);
        serviceIntent.putExtra("settingsChanged", true);
        serviceIntent.putExtra("hud", hud);
        serviceIntent.putExtra("licenseKey", licenseKey);
        serviceIntent.putExtra("monitoringEnabled", true);
        serviceIntent.putExtra("apiKey", "YOUR_API_KEY");
        // Endpoint and probe port come from the Settings keys, falling back to the same fixed
        // addresses and port 4500 when absent or when no preferences exist.
        serviceIntent.putExtra("apiURL", sharedPreferences != null ? sharedPreferences.getString(Settings.SharedPreferenceKeys.LICENSE_API_ADDRESS, "https://api.service.example/csv") : "https://api.service.example/csv");
        serviceIntent.putExtra("probeURL", sharedPreferences != null ? sharedPreferences.getString(Settings.SharedPreferenceKeys.LICENSE_PROBE_ADDRESS, "probe.service.example") : "probe.service.example");
        serviceIntent.putExtra("probePort", sharedPreferences != null ? sharedPreferences.getInt(Settings.SharedPreferenceKeys.LICENSE_PROBE_PORT, 4500) : 4500);
        serviceIntent.putExtra("saveExceptions", true);
        serviceIntent.putExtra("reportUnregisteredCells", true);
        serviceIntent.putExtra("aggressiveMode", aggressiveMode);
        serviceIntent.putExtra("aggressiveModeEnabledOn", Long.MAX_VALUE);
        serviceIntent.putExtra("ticketsEnabled", true); // get information of ticket sending
        serviceIntent.putExtra("saveToDb", true);
        serviceIntent.putExtra("saveTrafficSamples", true);
        serviceIntent.putExtra("saveProbeSamples", true);
        serviceIntent.putExtra("saveEchoSamples", true);
        serviceIntent.putExtra("saveProbeSamples", true);
        serviceIntent.putExtra("saveActiveAppData", true);
        serviceIntent.putExtra("saveAppUsageData", true);
        // A failing start is only logged and the method still returns true, so callers cannot tell
        // whether the service started.
        try {
            PelnevelSDK.start(application, serviceIntent, notificationDisabled);
        } catch (Exception e) {
            android.util.Log.w(TAG, e.toString());
        }
        return true;
    }

    /**
     * Expects non-null preferences. Returns 0 when showHUD is off; otherwise the stored
     * placeOfHUD, for example showHUD true with no placeOfHUD saved gives 3.
     */
    static int getHudPlacement(SharedPreferences sharedPreferences) {
        boolean showHud = sharedPreferences.getBoolean("showHUD", false);
        return showHud ? sharedPreferences.getInt("placeOfHUD", 3) : 0;
    }

    // start SDK with default endpoints
    static boolean startSDKOld(Application application) {
        Log.d(TAG, "Starting SDK...");
        Context context = application.getApplicationContext();
        SharedPreferences sharedPreferences = Util.getSharedPreferences(application.getApplicationContext());
        int hud = 0;
        String licenseKey = "";
        if(sharedPreferences != null) {
            boolean showHud = sharedPreferences.getBoolean("showHUD", false);
            hud = showHud ? sharedPreferences.getInt("placeOfHUD", 3) : 0;
            licenseKey = sharedPreferences.getString("licenseKey", "");
            if (licenseKey.startsWith("test-")) {
                licenseKey = "";
            }
        }
        Log.d(TAG, "Hud placement: " + hud);
        boolean notificationEnabled = sharedPreferences != null && sharedPreferences.getBoolean("notificationEnabled", false);
        boolean notificationDisabled = !notificationEnabled;
        Intent serviceIntent = PelnevelServiceHandler.getServiceIntent(context);
        serviceIntent.putExtra("settingsChanged", true);
        serviceIntent.putExtra("hud", hud);
        serviceIntent.putExtra("licenseKey", licenseKey);
        // Unlike startSDK, this path requests the default endpoints, passes fixed api and probe
        // addresses, and sends no probePort, aggressiveMode, aggressiveModeEnabledOn or
        // reportUnregisteredCells extras.
        serviceIntent.putExtra("useDefaultEndpoints", true);
        serviceIntent.putExtra("monitoringEnabled", true);
        serviceIntent.putExtra("apiKey", "YOUR_API_KEY");
        serviceIntent.putExtra("apiURL", "https://api.service.example/csv");
        serviceIntent.putExtra("probeURL", "probe.service.example");
        serviceIntent.putExtra("saveExceptions", true);
        serviceIntent.putExtra("ticketsEnabled", true); // get information of ticket sending
        serviceIntent.putExtra("saveToDb", true);
        serviceIntent.putExtra("saveTrafficSamples", true);
        serviceIntent.putExtra("saveProbeSamples", true);
        serviceIntent.putExtra("saveEchoSamples", true);
        serviceIntent.putExtra("saveProbeSamples", true);
        serviceIntent.putExtra("saveActiveAppData", true);
        serviceIntent.putExtra("saveAppUsageData", true);
        try {
            PelnevelSDK.start(application, serviceIntent, notificationDisabled);
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
        return true;
    }

    static boolean isPelnevelProcess(Context context) {
        final String str = getRunningProcessName(context);
        Log.d(TAG,"Running process name: " + str);
        // An empty name from getRunningProcessName gives false.
        return str.endsWith("QoEMonitor");
    }

    private static String getRunningProcessName(Context context) {
        // From API 28 the name comes straight from Application.getProcessName; older versions
        // search the running processes for the entry whose pid matches this process.
        if (Build.VERSION.SDK_INT >= 28) {
            return Application.getProcessName();
        }
        final ActivityManager mActivityManager;
        int pid = android.os.Process.myPid();
        mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()){
            if(appProcess.pid == pid){return appProcess.processName;}
        }
        // No matching entry yields an empty string rather than null, so the endsWith check in
        // isPelnevelProcess can run on it.
        return "";
    }

    /**
     * Returns the stored key, or an empty string when its validity date is already past; a null or
     * empty stored key is returned unchanged.
     */
    private String getLicenseKey(Context context){
        String lk = Settings.getLicenseKey(context);
        if (lk != null && !lk.isEmpty()) {
            // check dates
            String validUntil = Settings.getLicenseValidUntil(context);
            if (validUntil != null && !validUntil.isEmpty()) {
                long now = System.currentTimeMillis();
                long expiredOn = Util.dateStringToUnixTimestamp(validUntil);
                // A negative difference means the expiry lies before now, for example an expiry
                // one hour ago gives about -3600000 ms and empties the key.
                long diff = expiredOn - now;
                if(diff < 0) {
                    Log.d(TAG, "License expired on " + validUntil);
                    lk = ""; // return empty license key
                }
            } else {
                // With a key but no validity date, the date from Util.getDate(90) is saved under
                // licenseValidUntil and the key is still returned, so later calls check against
                // that date.
                String newValidUntil = Util.getDate(90);
                Log.d(TAG, "No valid until info for license key, setting to " + newValidUntil);
                SharedPreferences sharedPreferences = Util.getSharedPreferences(context);
                if (sharedPreferences != null) {
                    sharedPreferences.edit().putString("licenseValidUntil", newValidUntil).apply();
                }
            }
        }
        return lk;
    }

}
