/*
 * Defines the string keys that settings are stored and looked up under. The class is abstract and
 * holds only constants, so it serves as a shared key namespace rather than as an object. Its
 * visibility splits the keys into three groups: package-private keys for this package, public keys
 * that outside code can reference, and protected keys for subclasses and the package. Changing a
 * key's text breaks matching with anything that reads or writes under the old text.
 */
package com.pelnevel.appanalyzer;

public abstract class AppAnalyzerSettings {
    static final String LOCAL_MODE = "localMode";
    static final String LOG_RADIOS = "logRadios";
    static final String DB_MAX_AGE = "dbMaxAge";
    static final String DB_MAX_SIZE = "dbMaxSize";
    static final String COLLECT_RADIO_DATA = "collectRadioData";
    static final String COLLECT_RADIO_WIFI_DATA = "collectRadioWifiData";
    /**
     * The constant's name and its string differ here. Lookups use the string, "locationDisabled".
     */
    static final String DISABLE_LOCATION = "locationDisabled";
    static final String OPTIONAL_1 = "optional1";
    static final String OPTIONAL_2 = "optional2";
    static final String OPTIONAL_3 = "optional3";

    /**
     * These keys are public, so code outside the package, such as a host app, can refer to them
     * directly.
     */
    public static final String BANDWIDTH_STATS = "bandwidthStatistics";
    public static final String NOTIFICATION_ICON = "notificationIcon";
    public static final String NOTIFICATION_TITLE = "notificationTitle";
    public static final String MONITORING_ENABLED = "monitoringEnabled";
    public static final String HUD = "hud";
    public static final String SETTINGS_CHANGED = "settingsChanged";
    public static final String NOTIFICATION_TYPE = "notificationType";
    public static final String SETTINGS = "settings";
    public static final String SETTINGS_ACTIVITY = "settingsActivity";

    /**
     * The protected keys below can be reached from subclasses and from within the package.
     */
    protected static final String GNSS = "gnss";
    protected static final String LICENSE_KEY = "licenseKey";
    protected static final String DEBUG_MODE = "debugMode";
    /**
     * The names of these three constants leave out the "save" prefix that their strings carry.
     * Only the string values matter when matching.
     */
    protected static final String TRAFFIC_SAMPLES = "saveTrafficSamples";
    protected static final String PROBE_SAMPLES = "saveProbeSamples";
    protected static final String ECHO_SAMPLES = "saveEchoSamples";
    protected static final String SAVE_EXCEPTIONS = "saveExceptions";

    protected static final String API_KEY = "apiKey";
    protected static final String API_URL = "apiURL";

    protected static final String PROBE_LIMIT = "probeLimit";
    protected static final String PROBE_PORT = "probePort";
    protected static final String PROBE_URL = "probeURL";

    protected static final String REPORT_DEVICE = "reportDevice";
    protected static final String REPORT_HOST_APPLICATION = "reportHostApplication";
    protected static final String REPORT_SIM_CARD = "reportSimCard";

    protected static final String BLACKLISTED = "blacklisted";
    protected static final String RAPID_SENDING = "rapidSending";
    protected static final String RAPID_SENDING_INTERVAL = "rapidSendingInterval";
    protected static final String APP_USAGE_DATA = "saveAppUsageData";
    protected static final String APPLICATIONS_DATA = "saveApplicationsData";
    protected static final String ACTIVE_APP_DATA = "saveActiveAppData";

    protected static final String AGGRESSIVE_MODE = "aggressiveMode";
    protected static final String AGGRESSIVE_MODE_DURATION = "aggressiveModeDuration";
    /**
     * This key sits beside the aggressive mode flag and duration, which the code pairs with it by
     * name only. Nothing in this class ties their values together.
     */
    protected static final String AGGRESSIVE_MODE_ENABLED_ON = "aggressiveModeEnabledOn";
    protected static final String USE_DEFAULT_ENDPOINTS = "useDefaultEndpoints";
    protected static final String USE_AIDL = "useAIDL";
    protected static final String SAVE_TO_DB = "saveToDb";
    protected static final String SHOW_NOTIFICATION = "showNotification";
    protected static final String EXTENDED_NOTIFICATION = "extendedNotification";

}
