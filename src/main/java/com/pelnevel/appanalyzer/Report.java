package com.pelnevel.appanalyzer;

/**
 * Every report identifies its kind through getType.
 */
public interface Report {

    /**
     * This should return one of the Type constants. Changing a constant's value changes what
     * getType reports for every report of that kind.
     */
    String getType();

    /**
     * This class is abstract and holds only package-private constants, so it is never instantiated
     * and is visible only inside this package. EVENT and STATUS have no linked report class. Each
     * value should stay unique so that one report kind can be told from another.
     */
    abstract class Type {
        /**
         * {@link Device} report type.
         */
        static final String DEVICE = "device";
        /**
         * {@link Session} report type.
         */
        static final String SESSION = "session";
        /**
         * {@link Gnss} report type.
         */
        static final String GNSS = "gnss";
        /**
         * {@link HostApplication} report type.
         */
        static final String HOST_APPLICATION = "host_application";
        /**
         * {@link MissingCoverage} report type.
         */
        static final String MISSING_COVERAGE = "missing_coverage";
        /**
         * {@link ActiveApp} report type.
         */
        final static String ACTIVE_APP = "active_app";
        /**
         * {@link ActiveAppConnection} report type.
         */
        final static String ACTIVE_APP_CONNECTION = "active_app_connection";
        /**
         * {@link AppUsage} report type.
         */
        final static String APP_USAGE = "app_usage";
        /**
         * {@link AppUsageTotal} report type.
         */
        final static String APP_USAGE_TOTAL = "app_usage_total";
        /**
         * {@link Applications} report type.
         */
        final static String APPLICATIONS = "applications";
        /**
         * {@link DataUsage} report type.
         */
        final static String DATA_USAGE = "data_usage";
        /**
         * {@link RadioGsm} report type.
         */
        final static String RADIO_GSM = "radio_gsm";
        /**
         * {@link RadioLte} report type.
         */
        final static String RADIO_LTE = "radio_lte";
        /**
         * {@link RadioWcdma} report type.
         */
        final static String RADIO_WCDMA = "radio_wcdma";
        /**
         * {@link RadioNr} report type.
         */
        final static String RADIO_NR = "radio_nr";
        /**
         * {@link RadioUnknown} report type.
         */
        final static String RADIO_UNKNOWN = "radio_unknown";

        /**
         * {@link RadioWifi} report type.
         */
        final static String RADIO_WIFI = "radio_wifi";

        /**
         * {@link SimCard} report type.
         */
        final static String SIM_CARD = "sim_card";
        /**
         * {@link TrafficSample} report type.
         */
        final static String TRAFFIC_SAMPLE = "traffic_sample";
        /**
         * {@link ProbeSample} report type.
         */
        final static String PROBE_SAMPLE = "probe_sample";
        /**
         * {@link EchoSample} report type.
         */
        final static String ECHO_SAMPLE = "echo_sample";

        /**
         * {@link HostActivity} report type.
         */
        final static String HOST_ACTIVITY = "host_activity";

        /**
         * Event report type.
         */
        final static String EVENT = "event";

        /**
         * Status report type.
         */
        final static String STATUS = "status";
    }
}
