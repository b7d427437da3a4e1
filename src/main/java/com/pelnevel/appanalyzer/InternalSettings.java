/*
 * Holds the analyzer's runtime configuration, mostly in static fields, and keeps it in step with
 * Android SharedPreferences. Settings arrive in Bundles: loadSettings(Bundle) writes each
 * recognized key into the preferences under Util.sharedPreferencesWriteLock, using a default for
 * any key the bundle lacks, commits, and then rereads everything through
 * loadSettings(SharedPreferences). That reread fills the fields and derives the dataset flags. The
 * licence key, API key and endpoint addresses are written through Crypto.encrypt and read back
 * through Crypto.decrypt, so the constructor initializes Crypto before its first load. Narrower
 * setters such as those for aggressive mode, blacklist, notification and database limits persist
 * one value and update its field directly, so getters return the last loaded or set value.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Most state is static and therefore shared by every instance and by the static helpers. Instance
 * methods such as setLicenceKeyAndAddress and loadSettings also write static fields, so a second
 * instance overwrites what the first loaded.
 */
class InternalSettings {

    /**
     * Fallback port, used when no positive port is stored in the preferences or supplied by
     * setLicenceKeyAndAddress.
     */
    private static final int DEFAULT_PROBE_PORT = 4500;
    private static final String DEFAULT_API_KEY = "";
    private static final String DEFAULT_PROBE_URL = "";
    private static final String DEFAULT_PRODUCTION_API_URL = "";
    private static final String DEFAULT_DEVELOPMENT_API_URL = "";
    private static final String TAG = "InternalSettings";
    /**
     * Package names for which loadSettings calls loadDefaultUrlsIfEmpty(true) after every load.
     * The check compares against the host's own package name, taken from the Context in the
     * constructor.
     */
    private static final List<String> defaultApps = new ArrayList<>(Arrays.asList("org.pelnevel.space",
                    "org.pelnevel.beta",
                    "org.pelnevel.pelnevel",
                    "com.pelnevel.pelnevel_sdk",
                    "fi.retkipaikka.mobile",
                    "uk.co.broadbandspeedchecker"));
    /**
     * The optional1..3 strings live in a preferences file opened by this name through
     * getApplicationContext().getSharedPreferences. The other settings go through
     * Util.getSharedpreferences.
     */
    private static final String OPTIONAL_SP_NAME = "PelnevelTrafficMonitorOptionalData";
    private static final String OPTIONAL1_KEY = "optional1";
    private static final String OPTIONAL2_KEY = "optional2";
    private static final String OPTIONAL3_KEY = "optional3";
    static String serviceMode = "";
    static String optional1 = "";
    static String optional2 = "";
    static String optional3 = "";
    /**
     * Null means no list has been stored under the indexed datasetToOmit keys. In that case
     * shouldReportDataset omits nothing, and loadSettings reads the save flags from their own
     * boolean keys.
     */
    static ArrayList<String> datasetsToOmit = null;
    static boolean debugMode = false;
    static boolean extendedNotification = false;
    static boolean saveActiveAppData = true;
    static boolean saveAppUsageData = true;
    static boolean saveTrafficSamples = false;
    static boolean saveEchoSamples = false;
    /**
     * The thresholds and intervals below are overwritten by loadSettings and updateSettings, which
     * use the same defaults as these initializers when a key is missing.
     */
    static int sessionReportPacketsThreshold = 10;
    static int sessionReportBytesThreshold = 10000;
    static int reportSendingFrequencyCell = 3600000;
    static int reportSendingFrequencyWifi = 3600000;
    /**
     * Interval in milliseconds (120000 ms, 2 min). loadSettings and the aggressive-mode methods
     * replace it with 10000 ms while aggressive mode is on.
     */
    static int locationUpdateFrequency = 1000 * 120;
    static int radioSamplingFrequency = 1000;
    static boolean ticketsEnabled = false;
    static boolean saveExceptions = false;
    static boolean localMode = false;
    static boolean collectRadioData = true;
    static int databaseAgeLimit = (1000 * 60 * 60 * 24 * 7);        // 1 week
    static int databaseSizeLimit = 50000000;                        // 50 MB
    /**
     * Wall-clock start of aggressive mode in milliseconds, with -1 meaning no start recorded.
     * loadSettings stamps the current time when aggressive mode is on but this is still -1.
     */
    static long aggressiveModeEnabledOn = -1;
    static long aggressiveModeDuration = -1;
    static boolean collectRadioWifiData = false;
    protected static boolean isJobService = false;
    static boolean aggressiveMode;
    static boolean reportUnregisteredCells;
    /**
     * These static fields are assigned through "this." in instance methods, so every instance
     * reads the same values.
     */
    private static String apiURL = DEFAULT_PRODUCTION_API_URL;
    private static String probeURL = DEFAULT_PROBE_URL;
    private static String apiKey = DEFAULT_API_KEY;
    private static String licenseKey = "";
    private static boolean monitoringEnabled = false;
    private static boolean blacklisted = false;
    private static boolean showNotification = false;
    private static boolean saveProbeSamples = false;
    private static int hudPlacement = 0;
    private static boolean reportDevice = false;
    private static boolean reportHostApplication = false;
    private static boolean reportSimCard = false;
    /**
     * Holds 0 until loadSettings reads the stored port or DEFAULT_PROBE_PORT.
     */
    private static int probePort;
    private static int notificationIcon = 0;
    private static boolean logRadios = false;
    private final List<String> licenseKeys = new ArrayList<>(Arrays.asList(
            "706c838e54b25f32868d8bb61f2551a560bd02281add1f8e789dc93283fb9",
            "321bd97bb833485aaca332c611853546a5287818293d1b46d946afdaf32ed67",
            "8c3cbe409418424ed326a091d983acc6857439fbf11196aa6958763ed7f9c2d",
            "d6aaa14fffbdefb26f708dec5cb6b0364b31423442fc6969923fb267ca331f4",
            "7a81f0974b8a6270b3b0fe1214143ca064a8c26e5492f0ae347cfc7a9ffe6e24"
    ));
    int deviceId = -1;
    int hostApplicationId = -1;
    boolean useAIDL = false;
    /**
     * Set by loadSettings from the licence and API keys; see the trace there for which
     * combinations make it true.
     */
    boolean validateLicenseKey = false;
    private boolean gnss = true;
    private Context serviceContext;
    private boolean serviceEnabled = true;
    private boolean rapidSending;
    private boolean bandwidthStatsEnabled = false;
    private String notificationTitle;
    private int notificationType;
    private String settingsClass;
    private int rapidSendingInterval;
    private boolean writeToAppDB;
    private boolean writeToDataDB;
    private String packageName = "";
    private boolean reportAllRadios = false;
    private boolean keepAwake = false;

    /**
     * Crypto.init runs before loadSettings because loadSettings passes the stored keys and
     * addresses through Crypto.decrypt. packageName must be set first as well, since loadSettings
     * compares it with defaultApps and prints it via toString.
     */
    InternalSettings(Context context, SharedPreferences sharedPreferences) {
        serviceContext = context;
        packageName = context.getPackageName();
        Crypto.init(null);
        loadOptionalValues(context);
        loadSettings(sharedPreferences);
    }

    /**
     * Does nothing unless the bundle carries a "settings" key. Otherwise the values go to the
     * preferences with apply, which writes asynchronously, and the matching static fields change
     * at once.
     */
    static void updateSettings(Bundle bundle, Context context) {
        Log.d(TAG, "Updating settings");
        if (bundle != null && bundle.containsKey("settings")) {

            SharedPreferences sharedPreferences = Util.getSharedpreferences(context);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            updateSettings(bundle, edit);
            edit.apply();

        }
    }

    /**
     * For each interval and threshold, the value is written to the editor and also assigned to the
     * static field, so callers see it before the editor is applied. A key absent from the bundle
     * stores and assigns the default. For example, a missing "radioSamplingFrequency" yields 1000
     * in both places.
     */
    private static void updateSettings(Bundle bundle, SharedPreferences.Editor sharedPreferences) {
        putIntegerToSharedPreferences(sharedPreferences, bundle, "locationUpdateFrequency", 1000 * 120);
        locationUpdateFrequency = bundle.getInt("locationUpdateFrequency", 1000 * 120);
        putIntegerToSharedPreferences(sharedPreferences, bundle, "radioSamplingFrequency", 1000);
        radioSamplingFrequency = bundle.getInt("radioSamplingFrequency", 1000);
        putIntegerToSharedPreferences(sharedPreferences, bundle, "reportSendingFrequencyWifi", 3600000);
        putIntegerToSharedPreferences(sharedPreferences, bundle, "reportSendingFrequencyCell", 3600000);
        reportSendingFrequencyCell = bundle.getInt("reportSendingFrequencyCell", 3600000);
        reportSendingFrequencyWifi = bundle.getInt("reportSendingFrequencyWifi", 3600000);
        putIntegerToSharedPreferences(sharedPreferences, bundle, "sessionReportPacketsThreshold", 10);
        sessionReportPacketsThreshold = bundle.getInt("sessionReportPacketsThreshold", 10);
        putIntegerToSharedPreferences(sharedPreferences, bundle, "sessionReportBytesThreshold", 10000);
        sessionReportBytesThreshold = bundle.getInt("sessionReportBytesThreshold", 10000);
        processDatasetsToOmit(bundle, sharedPreferences);
    }

    /**
     * The list changes only when the bundle holds the key with a non-null list. A missing key or a
     * null list leaves both the static field and the stored entries untouched.
     */
    private static void processDatasetsToOmit(Bundle bundle, SharedPreferences.Editor sharedPreferences) {
        if (!bundle.containsKey("datasetsToOmit")) return;
        ArrayList<String> datasets = bundle.getStringArrayList("datasetsToOmit");
        if (datasets != null) {
            datasetsToOmit = datasets;
            putDatasetsToOmitToSP(sharedPreferences, bundle.getStringArrayList("datasetsToOmit"));
        }
    }

    /**
     * Reads all three optional strings, with "" for a missing key. Any exception is swallowed,
     * leaving the previous values in place.
     */
    private static void loadOptionalValues(Context context) {
        try {
            SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(OPTIONAL_SP_NAME, Context.MODE_PRIVATE);
            optional1 = sharedPreferences.getString(OPTIONAL1_KEY, "");
            optional2 = sharedPreferences.getString(OPTIONAL2_KEY, "");
            optional3 = sharedPreferences.getString(OPTIONAL3_KEY, "");
        } catch (Exception e) {
        }
    }

    /**
     * Writes only keys the bundle contains, so an optional value left out of the bundle keeps its
     * stored value.
     */
    private static void setStringValueToSPFromBundle(SharedPreferences.Editor sharedPreferences, String key, Bundle bundle) {
        if (bundle.containsKey(key)) {
            sharedPreferences.putString(key, bundle.getString(key));
        }
    }

    /**
     * commit runs before loadOptionalValues so the reload sees the new strings; apply gives no
     * such ordering. Failures are logged and the static fields keep their old values.
     */
    static void setOptionalValues(Context context, Bundle bundle) {
        try {
            SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(OPTIONAL_SP_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            setStringValueToSPFromBundle(edit, OPTIONAL1_KEY, bundle);
            setStringValueToSPFromBundle(edit, OPTIONAL2_KEY, bundle);
            setStringValueToSPFromBundle(edit, OPTIONAL3_KEY, bundle);
            edit.commit();
            loadOptionalValues(context);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * A non-empty key is stored encrypted because loadSettings decrypts any non-empty stored
     * "licenseKey". An empty key is stored as is, so the next load falls back to DEFAULT_API_KEY.
     */
    void setLicenceKey(Context context, Bundle bundle) {
        try {
            String licenceKey = bundle.getString("actionSetLicenceKey", "");
            boolean encrypt = licenceKey.isEmpty() ? false : true;
            SharedPreferences sharedPreferences = Util.getSharedpreferences(context);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            String key = encrypt ? Crypto.encrypt(licenceKey) : licenceKey;
            edit.putString("licenseKey", key);
            edit.commit();
            this.licenseKey = licenceKey;
            Log.d(TAG, "Setting licence key (empty: " + this.licenseKey.isEmpty() + ")");
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
    }

    /**
     * Reads the key, API address, probe address and probe port from the bundle; an absent port
     * comes back as -1. When it proceeds, it persists all four with commit and then mirrors them
     * into the fields. It returns true on success and false on an early refusal or an exception.
     */
    boolean setLicenceKeyAndAddress(Context context, Bundle bundle) {
        Log.d(TAG, "setLicenceKeyAndAddress (before): apiURL=" + apiURL + ", probeURL=" + probeURL + ", probePort=" + probePort);
        try {
            String licenceKey = bundle.getString("actionSetLicenceKey", "");
            String apiURL = bundle.getString("actionSetLicenceKeyAddress", "");
            String probeURL = bundle.getString("actionSetLicenceKeyProbeAddress", "");
            int probePort = bundle.getInt("actionSetLicenceKeyProbePort", -1);
            Log.d(TAG, "setLicenceKeyAndAddress (set): apiURL=" + apiURL + ", probeURL=" + probeURL + ", probePort=" + probePort);
            boolean cleanKey = licenceKey.isEmpty();
            boolean cleanApi = apiURL.isEmpty();
            // an api-url is only accepted together with a valid licence key
            if (!cleanApi && !keyIsValid(licenseKey)) {
                Log.d(TAG, "Not clearing the address and key is not valid, aborting...");
                return false;
            }
            // Every non-empty string is encrypted before storing, matching how loadSettings
            // decrypts them. An empty key or address is stored as is, so the entry clears on the
            // next load.
            SharedPreferences sharedPreferences = Util.getSharedpreferences(context);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString("licenseKey", cleanKey ? "" : Crypto.encrypt(licenceKey));
            edit.putString("apiURL", cleanApi ? "" : Crypto.encrypt(apiURL));
            // The probe address and port are kept only together with a non-empty API address;
            // otherwise their entries are removed. For example, an API address with port -1
            // removes "probePort", and the field then becomes DEFAULT_PROBE_PORT (4500).
            boolean setProbeURL = !probeURL.isEmpty() && !apiURL.isEmpty();
            boolean setProbePort = probePort > 0 && !apiURL.isEmpty();
            if (setProbeURL) {
                edit.putString("probeURL", Crypto.encrypt(probeURL));
            } else {
                edit.remove("probeURL");
            }
            if (setProbePort) {
                edit.putInt("probePort", probePort);
            } else {
                edit.remove("probePort");
            }
            edit.commit();
            // The fields are updated only after commit succeeds, so an exception during the write
            // leaves the in-memory values unchanged.
            this.apiURL = cleanApi ? "" : apiURL;
            this.licenseKey = cleanKey ? "" : licenceKey;
            this.probeURL = setProbeURL ? probeURL : DEFAULT_PROBE_URL;
            this.probePort = setProbePort ? probePort : DEFAULT_PROBE_PORT;
            Log.d(TAG, "setLicenceKeyAndAddress (after): apiURL=" + this.apiURL + ", probeURL=" + this.probeURL + ", probePort=" + this.probePort);
            return true;
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            return false;
        }

    }

    /**
     * Stores the list as datasetToOmit0..datasetToOmit(n-1), then removes index n so
     * readDatasetsToOmitFromSP stops there. For example, if four entries were stored and two are
     * now written, indexes 0 and 1 are overwritten and index 2 is removed. The reader therefore
     * returns two items, even though index 3 still exists. An empty list removes index 0, which
     * reads back as null.
     */
    private static void putDatasetsToOmitToSP(SharedPreferences.Editor sharedPreferences, ArrayList<String> array) {
        for (int i = 0; i < array.size(); i++) {
            sharedPreferences.putString("datasetToOmit" + i, array.get(i));
        }
        sharedPreferences.remove("datasetToOmit" + array.size());
    }

    /**
     * Reads consecutive indexes from 0 until the first missing one. It returns null, not an empty
     * list, when datasetToOmit0 is absent.
     */
    private ArrayList<String> readDatasetsToOmitFromSP(SharedPreferences sharedPreferences) {
        ArrayList<String> array = null;
        for (int i = 0; sharedPreferences.contains("datasetToOmit" + i); i++) {
            if (array == null) array = new ArrayList<>();
            array.add(sharedPreferences.getString("datasetToOmit" + i, ""));
        }
        return array;
    }

    /**
     * Rebuilds the whole configuration from the preferences, applying the same defaults as the
     * writers for missing keys. It is called by the constructor and at the end of
     * loadSettings(Bundle).
     */
    private void loadSettings(SharedPreferences sharedPreferences) {
        notificationTitle = sharedPreferences.getString("notificationTitle", "Pelnevel Traffic Monitor");
        monitoringEnabled = sharedPreferences.getBoolean("monitoringEnabled", false);
        bandwidthStatsEnabled = sharedPreferences.getBoolean("bandwidthStatistics", false);
        notificationIcon = sharedPreferences.getInt("notificationIcon", -1);
        rapidSending = sharedPreferences.getBoolean("rapidSending", false);
        rapidSendingInterval = sharedPreferences.getInt("rapidSendingInterval", 1000 * 120);
        settingsClass = sharedPreferences.getString("settingsActivity", null);
        notificationType = sharedPreferences.getInt("notificationType", 0);
        useAIDL = sharedPreferences.getBoolean("useAIDL", false);
        writeToAppDB = sharedPreferences.getBoolean("saveToDb", false);
        blacklisted = sharedPreferences.getBoolean("blacklisted", false);
        saveExceptions = sharedPreferences.getBoolean("saveExceptions", false);
        debugMode = sharedPreferences.getBoolean("debugMode", false);
        showNotification = sharedPreferences.getBoolean("showNotification", false);
        hudPlacement = sharedPreferences.getInt("hud", 0);
        reportDevice = sharedPreferences.getBoolean("reportDevice", false);
        reportHostApplication = sharedPreferences.getBoolean("reportHostApplication", false);
        reportSimCard = sharedPreferences.getBoolean("reportSimCard", false);
        probePort = sharedPreferences.getInt("probePort", DEFAULT_PROBE_PORT);
        extendedNotification = sharedPreferences.getBoolean("extendedNotification", false);
        localMode = sharedPreferences.getBoolean("localMode", false);
        collectRadioData = sharedPreferences.getBoolean("collectRadioData", true);
        collectRadioWifiData = sharedPreferences.getBoolean("collectRadioWifiData", false);
        aggressiveMode = sharedPreferences.getBoolean("aggressiveMode", false);
        aggressiveModeEnabledOn = sharedPreferences.getLong("aggressiveModeEnabledOn", -1);
        aggressiveModeDuration = sharedPreferences.getLong("aggressiveModeDuration", -1);
        logRadios = sharedPreferences.getBoolean("logRadios", false);
        // If aggressive mode is flagged but has no start time, now becomes the start. The time is
        // persisted so that later loads keep the same start instead of restarting it.
        if (aggressiveMode && aggressiveModeEnabledOn == -1) {
            aggressiveModeEnabledOn = Time.getWallClockTimeInMillis();
            sharedPreferences.edit().putLong("aggressiveModeEnabledOn", aggressiveModeEnabledOn).apply();
        }
        // In aggressive mode both intervals are forced to 10000 ms whatever is stored. Otherwise
        // the stored values or their defaults (120000 ms and 1000 ms) apply.
        locationUpdateFrequency = aggressiveMode ? 1000 * 10 : sharedPreferences.getInt("locationUpdateFrequency", 1000 * 120);
        radioSamplingFrequency = aggressiveMode ? 1000 * 10 : sharedPreferences.getInt("radioSamplingFrequency", 1000);
        reportUnregisteredCells = sharedPreferences.getBoolean("reportUnregisteredCells", false);
        sessionReportPacketsThreshold = sharedPreferences.getInt("sessionReportPacketsThreshold", 10);
        sessionReportBytesThreshold = sharedPreferences.getInt("sessionReportBytesThreshold", 10000);
        reportSendingFrequencyCell = sharedPreferences.getInt("reportSendingFrequencyCell", 3600000);
        reportSendingFrequencyWifi = sharedPreferences.getInt("reportSendingFrequencyWifi", 3600000);

        Log.d(TAG, "Aggressive mode enabled: " + aggressiveMode +
                ", aggressiveModeEnabledOn: " + aggressiveModeEnabledOn +
                ", radioSamplingFrequency: " + radioSamplingFrequency +
                ", locationUpdateFrequency: " + locationUpdateFrequency);

        ticketsEnabled = sharedPreferences.getBoolean("ticketsEnabled", false);
        // The dataset list decides how the save flags below are derived, so it must be read before
        // them.
        datasetsToOmit = readDatasetsToOmitFromSP(sharedPreferences);
        Log.d(TAG, datasetsToOmit != null ? datasetsToOmit.toString() : "datasetsToOmit is null");
        databaseAgeLimit = sharedPreferences.getInt("dbMaxAge", 1000 * 60 * 60 * 24 * 7);
        databaseSizeLimit = sharedPreferences.getInt("dbMaxSize", 50000000);
        // With no stored list, each flag comes from its own boolean key.
        if (datasetsToOmit == null) {
            gnss = sharedPreferences.getBoolean("gnss", false);
            saveTrafficSamples = sharedPreferences.getBoolean("saveTrafficSamples", false);
            saveProbeSamples = sharedPreferences.getBoolean("saveProbeSamples", false);
            saveEchoSamples = sharedPreferences.getBoolean("saveEchoSamples", false);
            saveActiveAppData = sharedPreferences.getBoolean("saveActiveAppData", true);
            saveAppUsageData = sharedPreferences.getBoolean("saveAppUsageData", true);


        } else {
            // With a list, each flag is true unless its dataset name appears in the list,
            // regardless of the boolean keys. For example, the list ["gnss"] turns gnss off and
            // every other flag here on, including saveTrafficSamples. Either "active_app" or
            // "active_app_connection" turns saveActiveAppData off.
            gnss = datasetsToOmit.contains("gnss") ? false : true;
            saveTrafficSamples = datasetsToOmit.contains("traffic_sample") ? false : true;
            saveProbeSamples = datasetsToOmit.contains("probe_sample") ? false : true;
            saveEchoSamples = datasetsToOmit.contains("echo_sample") ? false : true;
            saveActiveAppData = datasetsToOmit.contains("active_app") || datasetsToOmit.contains("active_app_connection") ? false : true;
            saveAppUsageData = datasetsToOmit.contains("app_usage_total") ? false : true;
        }


        // Each of the four stored strings below goes through Crypto.decrypt only when it is
        // non-empty. A missing or empty entry puts the corresponding DEFAULT_ constant in the
        // field instead.
        String decryptedKey = sharedPreferences.getString("licenseKey", "");
        if (decryptedKey != null && !decryptedKey.equals("")) {
            this.licenseKey = Crypto.decrypt(decryptedKey);
            Log.d(TAG, "License key loaded");
        } else {
            this.licenseKey = DEFAULT_API_KEY;
        }

        String decryptedApiKey = sharedPreferences.getString("apiKey", "");
        if (decryptedApiKey != null && !decryptedApiKey.equals("")) {
            this.apiKey = Crypto.decrypt(decryptedApiKey);
            Log.d(TAG, "API key loaded");
        } else {
            this.apiKey = DEFAULT_API_KEY;
        }

        String decryptedApiURL = sharedPreferences.getString("apiURL", "");
        if (decryptedApiURL != null && !decryptedApiURL.equals("")) {
            this.apiURL = Crypto.decrypt(decryptedApiURL);
            Log.d(TAG, "API url: " + this.apiURL);
        } else {
            this.apiURL = DEFAULT_API_KEY;
        }

        String decryptedProbeURL = sharedPreferences.getString("probeURL", "");
        if (decryptedProbeURL != null && !decryptedProbeURL.equals("")) {
            this.probeURL = Crypto.decrypt(decryptedProbeURL);
            Log.d(TAG, "PROBE url: " + this.probeURL);
        } else {
            this.probeURL = DEFAULT_PROBE_URL;
        }

        // keyIsValid accepts any non-null, non-empty string, so each result here is true exactly
        // when that key is non-empty.
        boolean licenceKeyIsValid = !licenseKey.isEmpty() && keyIsValid(licenseKey);
        boolean apiKeyIsValid = !apiKey.isEmpty() && keyIsValid(apiKey);

        // Traced cases: with a non-empty licence key the result is false. With an empty licence
        // key and a non-empty API key it is also false. Only when both are empty does it become
        // true.
        validateLicenseKey = !licenseKey.isEmpty() ? !licenceKeyIsValid :
                !apiKeyIsValid;
        Log.d(TAG, "API key is valid: " + apiKeyIsValid);
        Log.d(TAG, "License key is valid: " + licenceKeyIsValid);
        Log.d(TAG, "Validate key: " + validateLicenseKey);

        if (debugMode) {
            Log.enable();
        }

        // This runs after the decrypted values are in place, so only values still empty are
        // replaced by the DEFAULT_ constants, and stored ones win.
        if (defaultApps.contains(packageName)) {
            Log.d(TAG, "useDefaultEndpoints:false");
            loadDefaultUrlsIfEmpty(true);
        }

        Log.d(TAG, "API key is set: " + !getApiKey().isEmpty());
        Log.d(TAG, toString());
    }

    /**
     * A positive duration enables aggressive mode starting now, with 10 s intervals. Zero or a
     * negative duration disables it, clears the start time and duration, and restores 1000 ms
     * radio sampling and 120000 ms (2 min) location updates.
     */
    static void setAggressiveMode(Context context, long duration) {
        Log.d(TAG, "setAggressiveMode: " + duration);
        if (duration > 0) {
            aggressiveModeDuration = duration;
            aggressiveMode = true;
            aggressiveModeEnabledOn = Time.getWallClockTimeInMillis();
            radioSamplingFrequency = 1000 * 10;
            locationUpdateFrequency = 1000 * 10;
        } else {
            aggressiveMode = false;
            aggressiveModeEnabledOn = -1;
            aggressiveModeDuration = -1;
            radioSamplingFrequency = 1000;
            locationUpdateFrequency = 1000 * 120;
        }
        Log.d(TAG, "aggressiveMode status, enabled: " + aggressiveMode + ", enabledOn: " + aggressiveModeEnabledOn + ", duration: " + aggressiveModeDuration +
                ", radioSamplingFrequency: " + radioSamplingFrequency +
                ", locationUpdateFrequency: " + locationUpdateFrequency);
        // The state is persisted after the fields change so that the next loadSettings restores
        // the same mode, start time and duration.
        saveAggressiveModeState(context);
    }

    /**
     * Starts aggressive mode at the current wall-clock time and persists it.
     */
    static void enableAggressiveMode(Context context) {
        long enabledOn = Time.getWallClockTimeInMillis();
        enableAggressiveMode(context, enabledOn);
    }

    /**
     * A start time of zero or less is replaced by the current time. The stored duration is not
     * changed here; only setAggressiveMode sets it.
     */
    static void enableAggressiveMode(Context context, long enabledOn) {
        aggressiveMode = true;
        aggressiveModeEnabledOn = enabledOn > 0 ? enabledOn : Time.getWallClockTimeInMillis();
        radioSamplingFrequency = 1000 * 10;
        locationUpdateFrequency = 1000 * 10;
        Log.d(TAG, "Aggressive mode enabled: " + "radioSamplingFrequency: " + radioSamplingFrequency +
                ", locationUpdateFrequency: " + locationUpdateFrequency);
        saveAggressiveModeState(context);
    }

    /**
     * Restores 1000 ms radio sampling and 120000 ms location updates, and clears the start time to
     * -1. aggressiveModeDuration keeps its value.
     */
    static void disableAggressiveMode(Context context) {
        aggressiveMode = false;
        aggressiveModeEnabledOn = -1;
        radioSamplingFrequency = 1000;
        locationUpdateFrequency = 1000 * 120;
        Log.d(TAG, "Aggressive mode disabled: " + "radioSamplingFrequency: " + radioSamplingFrequency +
                ", locationUpdateFrequency: " + locationUpdateFrequency);
        saveAggressiveModeState(context);
    }

    /**
     * A null context falls back to the no-argument Util.getSharedpreferences. The three
     * aggressive-mode entries are written together, using apply, while the shared write lock is
     * held.
     */
    private static void saveAggressiveModeState(Context context) {
        try {
            SharedPreferences sharedPreferences;
            if (context != null) {
                sharedPreferences = Util.getSharedpreferences(context);
            } else {
                sharedPreferences = Util.getSharedpreferences();
            }
            // The lock serializes this edit with the other writers that take
            // Util.sharedPreferencesWriteLock, such as loadSettings(Bundle) and
            // setMonitoringEnabled. It is released in the finally block.
            Util.sharedPreferencesWriteLock.lockWrite();
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putBoolean("aggressiveMode", aggressiveMode);
            edit.putLong("aggressiveModeEnabledOn", aggressiveModeEnabledOn);
            edit.putLong("aggressiveModeDuration", aggressiveModeDuration);
            edit.apply();
            Log.d(TAG, "Aggressive mode state saved: aggressiveMode: " + aggressiveMode + ", aggressiveModeEnabledOn: " + aggressiveModeEnabledOn);
        } catch (Exception e) {
            Log.w(TAG, "Failed to save aggressive mode state: aggressiveMode: " + aggressiveMode + ", aggressiveModeEnabledOn: " + aggressiveModeEnabledOn + "\n\n" + e.toString());
        } finally {
            Util.sharedPreferencesWriteLock.unlockWrite();
        }
    }

    /**
     * Replaces only values that are empty. The API key is replaced only when useDefaultKey is
     * true; loadSettings always passes true.
     */
    private void loadDefaultUrlsIfEmpty(boolean useDefaultKey) {
        if (apiURL.isEmpty())
            apiURL = DEFAULT_PRODUCTION_API_URL;
        if (probeURL.isEmpty())
            probeURL = DEFAULT_PROBE_URL;
        if (apiKey.isEmpty() && useDefaultKey)
            apiKey = DEFAULT_API_KEY;
    }


    /**
     * Returns true for any non-null, non-empty string. The content of the key is not inspected.
     */
    private boolean keyIsValid(String key) {
        return key != null && !key.isEmpty() ? true : false;
    }

    /**
     * With a null bundle nothing is written, and the method only reloads from the preferences.
     */
    void loadSettings(Bundle bundle) {
        SharedPreferences sharedPreferences = Util.getSharedpreferences(serviceContext);

        if (bundle != null) {
            try {
                Util.sharedPreferencesWriteLock.lockWrite();
                SharedPreferences.Editor edit = sharedPreferences.edit();
                // Only a bundle with settingsChanged set rewrites the settings. Each put helper
                // stores the bundle's value or the given default, so a key left out of such a
                // bundle is reset to its default rather than kept.
                if (bundle.getBoolean("settingsChanged", false)) {

                    Log.d(TAG, "Updating settings from bundle");

                    // When useDefaultEndpoints is true, the stored addresses and port are left as
                    // they are.
                    boolean useDefaultEndpoints = bundle.getBoolean("useDefaultEndpoints", false);
                    Log.d(TAG, "useDefaultEndpoints:" + useDefaultEndpoints);
                    if (!useDefaultEndpoints) {
                        putStringToSharedPreferences(edit, bundle, "apiURL", DEFAULT_PRODUCTION_API_URL, true);
                        putStringToSharedPreferences(edit, bundle, "probeURL", DEFAULT_PROBE_URL, true);
                        putIntegerToSharedPreferences(edit, bundle, "probePort", DEFAULT_PROBE_PORT);
                    }
                    // Both keys are encrypted by the helper unless they equal the default,
                    // matching the decryption in loadSettings.
                    putStringToSharedPreferences(edit, bundle, "licenseKey", DEFAULT_API_KEY, true);
                    putStringToSharedPreferences(edit, bundle, "apiKey", DEFAULT_API_KEY, true);

                    putBooleanToSharedPreferences(edit, bundle, "showNotification", false);
                    putBooleanToSharedPreferences(edit, bundle, "extendedNotification", false);
                    putIntegerToSharedPreferences(edit, bundle, "hud", 0);
                    putBooleanToSharedPreferences(edit, bundle, "debugMode", false);
                    putBooleanToSharedPreferences(edit, bundle, "monitoringEnabled", false);
                    putBooleanToSharedPreferences(edit, bundle, "rapidSending", false);
                    putIntegerToSharedPreferences(edit, bundle, "rapidSendingInterval", 1000 * 120);
                    putBooleanToSharedPreferences(edit, bundle, "bandwidthStatistics", false);
                    putIntegerToSharedPreferences(edit, bundle, "notificationIcon", -1);
                    putStringToSharedPreferences(edit, bundle, "notificationTitle", "Pelnevel Traffic Monitor");
                    putStringToSharedPreferences(edit, bundle, "settingsActivity", null);
                    putBooleanToSharedPreferences(edit, bundle, "useAIDL", false);
                    putIntegerToSharedPreferences(edit, bundle, "notificationType", 0);
                    putBooleanToSharedPreferences(edit, bundle, "saveToDb", false);
                    putBooleanToSharedPreferences(edit, bundle, "useDefaultEndpoints", false);
                    putBooleanToSharedPreferences(edit, bundle, "blacklisted", false);

                    putBooleanToSharedPreferences(edit, bundle, "localMode", false);
                    putBooleanToSharedPreferences(edit, bundle, "collectRadioData", true);
                    putBooleanToSharedPreferences(edit, bundle, "saveExceptions", false);
                    putBooleanToSharedPreferences(edit, bundle, "collectRadioWifiData", false);
                    putBooleanToSharedPreferences(edit, bundle, "saveTrafficSamples", true);
                    putIntegerToSharedPreferences(edit, bundle, "dbMaxAge", 1000 * 60 * 60 * 24 * 7);
                    putIntegerToSharedPreferences(edit, bundle, "dbMaxSize", 50000000);
                    putBooleanToSharedPreferences(edit, bundle, "ticketsEnabled", false);
                    putBooleanToSharedPreferences(edit, bundle, "logRadios", false);

                    // The flag is written from the bundle, but the start time and duration are
                    // handled separately below.
                    putBooleanToSharedPreferences(edit, bundle, "aggressiveMode", false);
                    boolean aggressiveFlag = bundle.getBoolean("aggressiveMode", false);
                    long aggressiveEnabledOn = bundle.getLong("aggressiveModeEnabledOn", -1);
                    long aggressiveModeDuration = bundle.getLong("aggressiveModeDuration", -1);
                    // The bundle's start time and duration are written only when the flag is set
                    // and the start time is later than the stored one. For example, with 1000
                    // stored, a bundle value of 2000 is written, but 500 leaves 1000 in place.
                    long currentValue = sharedPreferences.getLong("aggressiveModeEnabledOn", -1);
                    if (aggressiveFlag && aggressiveEnabledOn > currentValue) {
                        edit.putLong("aggressiveModeEnabledOn", aggressiveEnabledOn);
                        edit.putLong("aggressiveModeDuration", aggressiveModeDuration);
                    }

                    // With "actionUpdateSettings", updateSettings writes the intervals and
                    // thresholds and also assigns their static fields. The else branch writes
                    // defaults for the flags as well.
                    if (bundle.containsKey("actionUpdateSettings")) {
                        updateSettings(bundle, edit);
                    } else {
                        putIntegerToSharedPreferences(edit, bundle, "radioSamplingFrequency", 1000);
                        putIntegerToSharedPreferences(edit, bundle, "locationUpdateFrequency", 1000 * 120);
                        putIntegerToSharedPreferences(edit, bundle, "reportSendingFrequencyCell", 3600000);
                        putIntegerToSharedPreferences(edit, bundle, "reportSendingFrequencyWifi", 3600000);
                        putIntegerToSharedPreferences(edit, bundle, "sessionReportPacketsThreshold", 10);
                        // defaults
                        putBooleanToSharedPreferences(edit, bundle, "saveTrafficSamples", false);
                        putBooleanToSharedPreferences(edit, bundle, "saveProbeSamples", false);
                        putBooleanToSharedPreferences(edit, bundle, "saveEchoSamples", false);
                        putBooleanToSharedPreferences(edit, bundle, "gnss", true);
                        putBooleanToSharedPreferences(edit, bundle, "saveActiveAppData", true);
                        putBooleanToSharedPreferences(edit, bundle, "saveAppUsageData", true);
                        putBooleanToSharedPreferences(edit, bundle, "reportUnregisteredCells", false);
                    }

                    // Runs on both branches. With "actionUpdateSettings" it runs a second time
                    // inside updateSettings, with the same result.
                    processDatasetsToOmit(bundle, edit);
                }
                // not run in background
                putBooleanToSharedPreferences(edit, bundle, "run_in_background", false);
                // commit writes synchronously, so the loadSettings call below reads the values
                // just written.
                edit.commit();
            } catch (Exception e) {
            } finally {
                Util.sharedPreferencesWriteLock.unlockWrite();
            }
        }

        // The fields are always rebuilt from the preferences, even when nothing was written or the
        // edit threw.
        loadSettings(sharedPreferences);
    }

    Context getServiceContext() {
        return serviceContext;
    }

    /**
     * When the licence key matches either of two specific values, ignoring case, a fixed receiver
     * address is returned in place of the stored apiURL. getApiURL applies the same rule.
     */
    static String getApiURLStatic() {
        if (InternalSettings.getLicenseKey().equalsIgnoreCase("LICENSE_KEY_PLACEHOLDER_1")) {
            return "https://receiver-one.example/csv";
        }

        if (InternalSettings.getLicenseKey().equalsIgnoreCase("LICENSE_KEY_PLACEHOLDER_2")) {
            return "https://receiver-two.example/csv";
        }
        return apiURL;
    }

    /**
     * Same selection as getApiURLStatic, reached through an instance.
     */
    String getApiURL() {
        if (getLicenseKey().equalsIgnoreCase("LICENSE_KEY_PLACEHOLDER_1")) {
            return "https://receiver-one.example/csv";
        }
        if (getLicenseKey().equalsIgnoreCase("LICENSE_KEY_PLACEHOLDER_2")) {
            return "https://receiver-two.example/csv";
        }
        return apiURL;
    }

    String getProbeURL() {
        return probeURL;
    }

    static boolean isMonitoringEnabled() {
        return monitoringEnabled;
    }

    /**
     * The static field changes before the write, so it keeps the new value even if persisting
     * fails. Exceptions are swallowed.
     */
    void setMonitoringEnabled(boolean enabled) {
        monitoringEnabled = enabled;
        try {
            Util.sharedPreferencesWriteLock.lockWrite();
            SharedPreferences sharedPreferences = Util.getSharedpreferences(serviceContext);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putBoolean("monitoringEnabled", monitoringEnabled).apply();
        } catch (Exception e) {
        } finally {
            Util.sharedPreferencesWriteLock.unlockWrite();
        }
    }

    boolean isServiceEnabled() {
        return serviceEnabled;
    }

    boolean isRapidSendingEnabled() {
        return rapidSending;
    }

    boolean areBandwidthStatsEnabled() {
        return bandwidthStatsEnabled;
    }

    static String getLicenseKey() {
        return licenseKey;
    }

    /**
     * A non-empty licence key takes precedence over the API key.
     */
    static String getApiKey() {
        Log.d(TAG, "Api key empty: " + apiKey.isEmpty() + ", licence key empty: " + licenseKey.isEmpty());
        return licenseKey.isEmpty() ? apiKey : licenseKey;
    }

    String getNotificationTitle() {
        return notificationTitle;
    }

    String getSettingsClass() {
        return settingsClass;
    }

    int getNotificationType() {
        return notificationType;
    }

    static int getNotificationIcon() {
        return notificationIcon;
    }

    int getRapidSendingInterval() {
        return rapidSendingInterval;
    }

    boolean shouldWriteToAppDB() {
        return writeToAppDB;
    }

    boolean shouldWriteToDataDB() {
        return writeToDataDB;
    }

    static boolean shouldCollectRadioWifiData() {
        return collectRadioWifiData;
    }

    static boolean shouldSaveProbeSamples() {
        return saveProbeSamples;
    }

    boolean shouldKeepAwake() {
        return keepAwake;
    }

    boolean shouldReportAllRadios() {
        return reportAllRadios;
    }

    static boolean shouldLogRadios() {
        return logRadios;
    }

    static boolean shouldShowNotification() {
        return showNotification;
    }

    /**
     * Returns false regardless of any setting.
     */
    static boolean shouldReportNoCoverage() {
        return false;
    }

    static int getHUDPlacement() {
        return hudPlacement;
    }

    static int getProbePort() {
        return probePort;
    }

    /**
     * The write uses apply under the shared lock. The field is set afterwards even if the write
     * threw.
     */
    static void setShowNotification(Context context, boolean show) {
        try {
            Util.sharedPreferencesWriteLock.lockWrite();
            Util.getSharedpreferences(context).edit().putBoolean("showNotification", show).apply();
        } catch (Exception e) {
        } finally {
            Util.sharedPreferencesWriteLock.unlockWrite();
        }
        showNotification = show;
    }

    static void setHUDPlacement(Context context, int placement) {
        try {
            Util.sharedPreferencesWriteLock.lockWrite();
            SharedPreferences preferences = Util.getSharedpreferences(context);
            preferences.edit().putInt("hud", placement).apply();
        } catch (Exception e) {
        } finally {
            Util.sharedPreferencesWriteLock.unlockWrite();
        }
        hudPlacement = placement;
    }

    static boolean isBlacklisted() {
        return blacklisted;
    }

    /**
     * The result is true if either the stored flag or the in-memory field is set. A failure to
     * read the preferences counts as not stored.
     */
    static boolean isBlacklisted(Context context) {
        boolean value = false;
        try {
            value = Util.getSharedpreferences(context).getBoolean("blacklisted", false);
        } catch (Exception e) {
        }
        return value || blacklisted;
    }

    /**
     * The bundle's "actionBlacklist" value, defaulting to false, is set in memory and then
     * committed. The method returns the new value, or false if an exception occurred.
     */
    static boolean setBlacklisted(Context context, Bundle bundle) {
        try {
            boolean value = bundle.getBoolean("actionBlacklist", false);
            Log.d(TAG, "Setting blacklisted status: " + value);
            SharedPreferences sp = Util.getSharedpreferences(context);
            blacklisted = value;
            setBlacklisted(value, sp);
            return blacklisted;
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            return false;
        }
    }

    /**
     * The no-argument Util.getSharedpreferences may return null. In that case only the in-memory
     * flag changes.
     */
    static boolean setBlacklisted(boolean value) {
        blacklisted = value;
        SharedPreferences sp = Util.getSharedpreferences();
        if (sp != null) setBlacklisted(value, sp);
        return blacklisted;
    }

    /**
     * commit runs before the field is assigned. The same pattern holds for the host-application
     * and SIM-card setters below.
     */
    static void setReportDevice(boolean reportDevice, Context context) {
        Util.getSharedpreferences(context).edit().putBoolean("reportDevice", reportDevice).commit();
        InternalSettings.reportDevice = reportDevice;
    }

    static boolean shouldReportDevice() {
        return reportDevice;
    }

    static void setReportHostApplication(boolean reportHostApplication, Context context) {
        Util.getSharedpreferences(context).edit().putBoolean("reportHostApplication", reportHostApplication).commit();
        InternalSettings.reportHostApplication = reportHostApplication;
    }

    static boolean shouldReportHostApplication() {
        return reportHostApplication;
    }

    static void setReportSimCard(boolean reportSimCard, Context context) {
        Util.getSharedpreferences(context).edit().putBoolean("reportSimCard", reportSimCard).commit();
        InternalSettings.reportSimCard = reportSimCard;
    }

    static boolean shouldReportSimCard() {
        return reportSimCard;
    }

    /**
     * Write failures are logged and swallowed. The method returns the requested value either way.
     */
    private static boolean setBlacklisted(boolean value, SharedPreferences sp) {
        try {
            sp.edit().putBoolean("blacklisted", value).commit();
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
        return value;
    }

    boolean gnss() {
        return gnss;
    }

    /**
     * If the bundle lacks the name, the default is stored, which overwrites any earlier value
     * under that key.
     */
    private static void putBooleanToSharedPreferences(SharedPreferences.Editor sharedPreferences, Bundle bundle, String name, boolean defaultValue) {
        sharedPreferences.putBoolean(name, bundle.getBoolean(name, defaultValue));
    }

    /**
     * Encrypts only when isCryptable is set and the value differs from the default, so a default
     * value is stored in plain form. Because && short-circuits, a null default such as
     * "settingsActivity" is passed through the non-encrypting overload without calling equals.
     */
    private static void putStringToSharedPreferences(SharedPreferences.Editor sharedPreferences, Bundle bundle, String name, String defaultValue, boolean isCryptable) {
        String value = bundle.getString(name, defaultValue);
        if (isCryptable && !value.equals(defaultValue)) value = Crypto.encrypt(value);
        sharedPreferences.putString(name, value);
    }

    private static void putStringToSharedPreferences(SharedPreferences.Editor sharedPreferences, Bundle bundle, String name, String defaultValue) {
        putStringToSharedPreferences(sharedPreferences, bundle, name, defaultValue, false);
    }

    private static void putIntegerToSharedPreferences(SharedPreferences.Editor sharedPreferences, Bundle bundle, String name, int defaultValue) {
        sharedPreferences.putInt(name, bundle.getInt(name, defaultValue));
    }

    private static void putLongToSharedPreferences(SharedPreferences.Editor sharedPreferences, Bundle bundle, String name, int defaultValue) {
        sharedPreferences.putLong(name, bundle.getInt(name, defaultValue));
    }

    private void clearLicenseKey() {
    }

    /**
     * Radio datasets are reported only while collectRadioData is true, and any dataset named in
     * datasetsToOmit is suppressed. For example, with collectRadioData false, "radio_lte" returns
     * false. With a null list and radio collection on, "radio_lte" and "gnss" both return true.
     */
    static boolean shouldReportDataset(String dataset) {
        boolean tmp = true;
        switch (dataset) {
            case "radio_gsm":
            case "radio_lte":
            case "radio_wcdma":
            case "radio_nr":
            case "radio_wifi":
                tmp = collectRadioData;
                break;
        }
        if (tmp && (datasetsToOmit == null || !datasetsToOmit.contains(dataset)))
            return true;
        else return false;
    }

    /**
     * The value is persisted with commit under "dbMaxAge", the key loadSettings reads, and then
     * mirrored into the field. setDatabaseSizeLimit does the same for "dbMaxSize".
     */
    static void setDatabaseAgeLimit(Context context, int ageMillisec) {
        Log.d(TAG, "Setting database age limit to " + ageMillisec);
        Util.getSharedpreferences(context).edit().putInt("dbMaxAge", ageMillisec).commit();
        databaseAgeLimit = ageMillisec;
    }

    public static int getDatabaseAgeLimit() {
        return databaseAgeLimit;
    }

    static void setDatabaseSizeLimit(Context context, int maxBytes) {
        Log.d(TAG, "Setting database size limit to " + maxBytes);
        Util.getSharedpreferences(context).edit().putInt("dbMaxSize", maxBytes).commit();
        databaseSizeLimit = maxBytes;
    }

    /**
     * Only the stored value changes. The static field picks it up on the next loadSettings, and
     * only when aggressive mode is off at that point.
     */
    static void setLocationUpdateFrequency(Context context, int frequency) {
        Log.w(TAG, "Setting location update frequency " + frequency);
        Util.getSharedpreferences(context).edit().putInt("locationUpdateFrequency", frequency).commit();
        return;
    }

    public static int getDatabaseSizeLimit() {
        return databaseSizeLimit;
    }

    /**
     * Non-empty API and licence keys are printed as "***" so that the loadSettings debug log does
     * not show them. Addresses and optional strings are printed in full.
     */
    @Override
    public String toString() {
        return "InternalSettings{" +
                "apiURL='" + apiURL + '\'' +
                ", probeURL='" + probeURL + '\'' +
                ", apiKey='" + (apiKey.isEmpty() ? "" : "***") + '\'' +
                ", probePort=" + probePort +
                ", monitoringEnabled=" + monitoringEnabled +
                ", licenseKey='" + (licenseKey.isEmpty() ? "" : "***") + '\'' +
                ", blacklisted=" + blacklisted +
                ", isJobService=" + isJobService +
                ", collectRadioWifiData=" + collectRadioWifiData +
                ", optional1='" + optional1 + '\'' +
                ", optional2='" + optional2 + '\'' +
                ", optional3='" + optional3 + '\'' +
                ", datasetsToOmit=" + datasetsToOmit +
                ", debugMode=" + debugMode +
                ", showNotification=" + showNotification +
                ", extendedNotification=" + extendedNotification +
                ", hudPlacement=" + hudPlacement +
                ", saveTrafficSamples=" + saveTrafficSamples +
                ", saveProbeSamples=" + saveProbeSamples +
                ", saveEchoSamples=" + saveEchoSamples +
                ", saveActiveAppData=" + saveActiveAppData +
                ", saveAppUsageData=" + saveAppUsageData +
                ", gnss=" + gnss +
                ", reportDevice=" + reportDevice +
                ", reportHostApplication=" + reportHostApplication +
                ", reportSimCard=" + reportSimCard +
                ", serviceMode='" + serviceMode + '\'' +
                ", serviceContext=" + serviceContext +
                ", serviceEnabled=" + serviceEnabled +
                ", rapidSending=" + rapidSending +
                ", bandwidthStatsEnabled=" + bandwidthStatsEnabled +
                ", notificationIcon=" + notificationIcon +
                ", notificationTitle='" + notificationTitle + '\'' +
                ", notificationType=" + notificationType +
                ", settingsClass='" + settingsClass + '\'' +
                ", rapidSendingInterval=" + rapidSendingInterval +
                ", saveToDb=" + writeToAppDB +
                ", reportAllRadios=" + reportAllRadios +
                ", keepAwake=" + keepAwake +
                ", useAIDL=" + useAIDL +
                ", deviceId=" + deviceId +
                ", hostApplicationId=" + hostApplicationId +
                ", locationUpdateFrequency=" + locationUpdateFrequency +
                ", radioSamplingFrequency=" + radioSamplingFrequency +
                ", aggressiveMode=" + aggressiveMode +
                ", aggressiveModeEnabledOn=" + aggressiveModeEnabledOn +
                ", ticketsEnabled=" + ticketsEnabled +
                ", packageName='" + packageName + '\'' +
                ", reportUnregisteredCells=" + reportUnregisteredCells +
                ", databaseAgeLimit=" + databaseAgeLimit +
                ", databaseSizeLimit=" + databaseSizeLimit +
                ", collectRadioData=" + collectRadioData +
                ", localMode=" + localMode +
                '}';
    }

    private static class LicenseKeySettings {
        static final int REPORT_ALL_RADIOS = 1;
        static final int KEEP_AWAKE = 2;
    }
}
