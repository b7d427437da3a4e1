package com.pelnevel.appanalyzer;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shared helpers of the SDK: the preference files, persisted counters, time formatting, files on
 * disk and small conversions.
 */
class Util {
    private static final String TAG = "Util";
    static final String PREFS_NAME = "PelnevelTrafficMonitorPrefs";
    private static final String JOB_SERVICE_PREFS_NAME = "PelnevelTrafficMonitorJobServicePrefs";
    private static final String NOTIFICATION_PREFS_NAME = "PelnevelTrafficMonitorNotificationPrefs";
    private static final String RADIO_INFO_PREFS_NAME = "PelnevelTrafficMonitorRadioInfo";
    private static final String TIMESTAMP_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    static final WriteLock sharedPreferencesWriteLock = new WriteLock();
    private static SharedPreferences sharedPreferences;
    private static SharedPreferences radioInfoPreferences;

    static SharedPreferences getSharedpreferences(Context context) {
        if (sharedPreferences == null) {
            initializeSharedPreferences(context);
        }
        return sharedPreferences;
    }

    /**
     * The preferences cached by the last initialisation, or null before the first one.
     */
    static SharedPreferences getSharedpreferences() {
        return sharedPreferences;
    }

    static void initializeSharedPreferences(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sharedPreferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        radioInfoPreferences = appContext.getSharedPreferences(RADIO_INFO_PREFS_NAME, Context.MODE_PRIVATE);
    }

    static SharedPreferences getJobServicePreferences(Context context) {
        return context.getSharedPreferences(JOB_SERVICE_PREFS_NAME, Context.MODE_PRIVATE);
    }

    static SharedPreferences getNotificationPeferences(Context context) {
        return context.getSharedPreferences(NOTIFICATION_PREFS_NAME, Context.MODE_PRIVATE);
    }

    static SharedPreferences getRadioInfoPref(Context context) {
        radioInfoPreferences = context.getSharedPreferences(RADIO_INFO_PREFS_NAME, Context.MODE_PRIVATE);
        return radioInfoPreferences;
    }

    /**
     * Stores when a radio technology was first seen (µs), in the radio info preferences opened by
     * getRadioInfoPref or initializeSharedPreferences.
     */
    static void setRadioInfoPref(String tech, long micros) {
        if (radioInfoPreferences != null) {
            radioInfoPreferences.edit().putLong(tech, micros).apply();
        }
    }

    /**
     * 0 until an installation number has been stored.
     */
    static int getInstallationNumber() {
        return sharedPreferences == null ? 0 : Math.max(sharedPreferences.getInt("installationNumber", 0), 0);
    }

    static String getInstallationId() {
        return sharedPreferences == null ? "" : sharedPreferences.getString("installationId", "");
    }

    static String getLicenseKey() {
        return InternalSettings.getLicenseKey();
    }

    static int getSessionNumber() {
        return (int) nextCounterValue("sessionNumber");
    }

    static int getHostActivityId() {
        return (int) nextCounterValue("hostActivityId");
    }

    static long getBatchNumber() {
        return nextCounterValue("batchNumber");
    }

    /**
     * Returns the next value of a persisted counter, starting from 1.
     */
    private static synchronized long nextCounterValue(String key) {
        if (sharedPreferences == null) {
            return -1;
        }
        long value = sharedPreferences.getLong(key, 0) + 1;
        sharedPreferences.edit().putLong(key, value).commit();
        return value;
    }

    static long getResultsSendingTime() {
        return sharedPreferences == null ? -1 : sharedPreferences.getLong("resultsSendingTime", -1);
    }

    static void setResultsSendingTime(long millis) {
        if (sharedPreferences != null) {
            sharedPreferences.edit().putLong("resultsSendingTime", millis).apply();
        }
    }

    static long getResultsSendingFailedTime() {
        return sharedPreferences == null ? -1 : sharedPreferences.getLong("resultsSendingFailedTime", -1);
    }

    static void setResultsSendingFailedTime(long millis) {
        if (sharedPreferences != null) {
            sharedPreferences.edit().putLong("resultsSendingFailedTime", millis).apply();
        }
    }

    /**
     * A blacklisted remote-mode client asks the server at start whether it still is.
     */
    static boolean shouldCheckBlacklistStatus() {
        return !InternalSettings.localMode && (InternalSettings.isBlacklisted()
                || (sharedPreferences != null && sharedPreferences.getBoolean("blacklisted", false)));
    }

    static String getUTCTimestampStringFromMicros(long micros) {
        return getUTCTimestampStringFromMillis(micros / 1000);
    }

    static String getUTCTimestampStringFromMillis(long millis) {
        return formatUTC(TIMESTAMP_PATTERN, millis);
    }

    static String getUTCDateStringFromMicros(long micros) {
        return formatUTC(DATE_PATTERN, micros / 1000);
    }

    private static String formatUTC(String pattern, long millis) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    static String formatSpeed(double bitsPerSecond) {
        if (bitsPerSecond >= 1e9) {
            return String.format(Locale.US, "%.1f Gbps", bitsPerSecond / 1e9);
        } else if (bitsPerSecond >= 1e6) {
            return String.format(Locale.US, "%.1f Mbps", bitsPerSecond / 1e6);
        } else if (bitsPerSecond >= 1e3) {
            return String.format(Locale.US, "%.1f kbps", bitsPerSecond / 1e3);
        }
        return String.format(Locale.US, "%.0f bps", bitsPerSecond);
    }

    /**
     * Bits per second of a transfer of the given bytes in the given microseconds.
     */
    static double getBPS(int bytes, int micros) {
        if (micros <= 0) {
            return 0;
        }
        return bytes * 8.0 * 1000000.0 / micros;
    }

    static String getHexHash(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest(value.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            return "";
        }
    }

    /**
     * The whole body as a string, or null when it can't be read.
     */
    static String readResponse(InputStream in) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            return response.toString();
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            return null;
        }
    }

    /**
     * The reply broadcast that the host application's receiver for "<package>.PelnevelSDK" reads.
     */
    static Intent getReturnIntent(String packageName, String action) {
        Intent intent = new Intent(packageName + ".PelnevelSDK");
        intent.setPackage(packageName);
        intent.putExtra("action", action);
        return intent;
    }

    /**
     * Converts an address packed as DhcpInfo packs it, lowest byte first.
     */
    static InetAddress intAddressToInetAddress(int address) {
        byte[] bytes = new byte[]{(byte) address, (byte) (address >> 8), (byte) (address >> 16), (byte) (address >> 24)};
        try {
            return InetAddress.getByAddress(bytes);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Hides the host part of an address: the last IPv4 octet, or all but the first four IPv6 groups.
     */
    static String obscureIP(String address) {
        if (address == null) {
            return null;
        }
        if (address.contains(":")) {
            String[] groups = address.split(":");
            StringBuilder obscured = new StringBuilder();
            for (int i = 0; i < Math.min(4, groups.length); i++) {
                obscured.append(groups[i]).append(':');
            }
            return obscured.append(':').toString();
        }
        int lastDot = address.lastIndexOf('.');
        return lastDot < 0 ? address : address.substring(0, lastDot) + ".0";
    }

    static void createDirectories(Context context) {
        String filesDir = context.getFilesDir().toString();
        new File(filesDir + StaticSettings.DATA_DIR).mkdirs();
        new File(filesDir + StaticSettings.BATCHES_DIR).mkdirs();
        new File(filesDir + StaticSettings.ERROR_REPORTS_DIR).mkdirs();
        initializeTicketsDir(context);
        for (String report : IReportManager.reports) {
            new File(filesDir + StaticSettings.CSV_REPORTS_DIR + report).mkdirs();
        }
    }

    static void initializeTicketsDir(Context context) {
        new File(context.getFilesDir().toString() + StaticSettings.TICKETS_DIR).mkdirs();
    }

    static void saveObjectToDisk(Object object, String path) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
            out.writeObject(object);
        } catch (Exception e) {
            Log.w(TAG, "Failed to save " + path + ": " + e);
        }
    }

    static Object loadObjectFromDisk(String path) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    static boolean hasPreciseLocationPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    static int getActiveSimCount(TelephonyManager telephonyManager) {
        try {
            return telephonyManager.getActiveModemCount();
        } catch (Exception | NoSuchMethodError e) {
            return 1;
        }
    }

    static boolean isFusedLocationAvailable() {
        return getClassByName("com.google.android.gms.location.LocationServices") != null;
    }

    static String getProcessName(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
            if (info.pid == android.os.Process.myPid()) {
                return info.processName;
            }
        }
        return "";
    }

    static Class<?> getClassByName(String name) {
        try {
            return Class.forName(name);
        } catch (Exception e) {
            return null;
        }
    }

    static String getApplicationVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
