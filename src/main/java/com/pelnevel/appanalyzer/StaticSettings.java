package com.pelnevel.appanalyzer;

import android.os.Build;

import androidx.core.app.NotificationCompat;

abstract class StaticSettings {
	//****** Application state Static Settings ******//
	static final int MIN_SUPPORTED_ANDROID_VERSION = Build.VERSION_CODES.M;
	static final String VERSION = "2.6.14";
    static final int MAX_INSTALLATION_NUMBER_REQUEST_RETRIES = 10;
	// ****** Database Static Settings ******//
	static final String DB_NAME = "pelnevel_traffic_monitor.db";
	static final String SDK_DB_NAME = "pelnevel_data.db";
	/**
	 * 50000000 bytes.
	 */
	public static final int DEFAULT_DATABASE_SIZE_LIMIT = 50000000; // ~ 50 MB
	/**
	 * 24*60*60*1000*7 is 604800000, which still fits in an int.
	 */
	public static final int DEFAULT_DATABASE_AGE_LIMIT = 24 * 60 * 60 * 1000 * 7; // 1 week (7 days) in milliseconds.

	//****** Internal Storage Directories ******//
	static final String BASE_DATA_DIR = "/pelnevel_qoe_monitor/";
	/**
	 * Each directory is built by appending to BASE_DATA_DIR, so changing the base moves them all.
	 */
	static final String DATA_DIR = BASE_DATA_DIR + "data/";
	static final String BATCHES_DIR = BASE_DATA_DIR + "batches/";
	static final String ERROR_REPORTS_DIR = BASE_DATA_DIR + "error_reports/";
	static final String CSV_REPORTS_DIR = BASE_DATA_DIR + "reports/";
	static final String TICKETS_DIR = BASE_DATA_DIR + "tickets/";

    //*** Old Storage Directories ***//
	static final String OLD_DATA_DIR = "/data/";
	static final String REPORTS_DIR = "/reports/";

	static final int LOCATION_RADIUS = 200;

    /**
     * SESSION_MAX_DURATION is 30000000 ms, which is 500 minutes. A session closes after 500 + 1000
     * = 1500 ms without packets.
     */
    static class MonitorThread{
        /**
         * Quick sampling interval for active session in ms
         */
        static final int INITIAL_SAMPLING_INTERVAL = 250;
        /**
         * Sampling interval on Wi-Fi in ms
         */
        static final int WIFI_SAMPLING_INTERVAL = 1000;
        /**
         * Long sampling interval for the duration of idle period.
         */
        static final int IDLE_SAMPLING_INTERVAL = 1000;
        /**
         * Maximum duration of one data session. Session is closed automatically after max duration and new one is started.
         */
        static final int SESSION_MAX_DURATION = 30000 * 1000;
        /**
         * Time after which we consider connection inactive, after last received or sent packet, in milliseconds.
         */
        static final int DATA_INACTIVITY_DURATION = 500;
        /**
         * Time after which session can be closed, after DATA_INNACTIVITY_DURATION since last received or sent packet, in milliseconds.
         * Total time from last packet that will close session is SESSION_END_INACTIVITY_DURATION+DATA_INNACTIVITY_DURATION.
         */
        static final int SESSION_END_INACTIVITY_DURATION = 1000;
    }

	static class ApplicationsLogic {
        /**
         * This is 604800000 ms, computed in int before widening to long.
         */
        static final long REPORT_INTERVAL = 24*60*60*1000*7; // 7 days in ms.
    }

	static class DataUsageLogic{
        /**
         * One day, 86400000 ms.
         */
        static final int COLLECTION_INTERVAL = 24*60*60*1000;
    }

	/**
	 * These equal the Settings defaults of 10 packets and 10000 bytes.
	 */
	static class SessionLogic {
        /**
         * How many packets needed to occur to notify SessionLogic on start of session.
         * This is done to make sure that session was indeed started and to avoid flooding SessionsLogic with intents
         */
        static final int SESSION_REPORT_PACKETS_THRESHOLD = 10;
        /**
         * How many changes to upstream or downstream bytes it must happen before report is made to session
         */
        static final int SESSION_REPORT_BYTES_THRESHOLD = 10000;
    }

	static class RadioLogic{
        static final int REPORT_INTERVAL = 1000;
        static final int FAST_REPORT_INTERVAL = 30000;
        static final int LOCATION_UPDATE_INTERVAL = 60000;
        /**
         * 120000 ms, which is 2 minutes.
         */
        static final int GOOD_CELL_INFO_TIME_THRESHOLD = 2 * 60 * 1000;
		/**
		 * Not final, so this can change at runtime.
		 */
		static boolean FREQUENT_UPDATES = false;
    }

	static class LocationLogic{
        /**
         * The values here are in microseconds, unlike the milliseconds used elsewhere. 5000000 µs
         * is 5 s, and 120000000 µs is 2 min.
         */
        static final int MIN_LOCATION_REQUEST_INTERVAL = 5000000; //in microseconds
        static final long GOOD_LOCATION_TIME_INTERVAL = 120000000; //in microseconds
        static final long ACCURATE_LOCATION = 500;
    }

	static class ProbeLogic{
        static final int PROBE_LIMIT_PER_SESSION = 2000;
        static final int PROBE_PACKET_SIZE_THRESHOLD = 1200;
        static final int PROBE_PACKET_SIZE_BACKOFF_THRESHOLD = 1300;
    }

	static class IndependentEchoLogic{
        static final int ECHO_INTERVAL = 500;
    }

	static class Notification {
        static final String TITLE = "Pelnevel Traffic Monitor";
        static final int NOTIFICATION_ID = 11111;
        /**
         * Shared mutable builder, null until assigned.
         */
        static NotificationCompat.Builder builder = null;
    }

	static class ResultsSender {
        /**
         * The product 604800000 is computed in int and then widened to long. It fits in an int, so
         * no overflow occurs.
         */
        static final long BATCH_EXPIRY_TIME = 7 * 24 * 60 * 60 * 1000;//7 Days in milliseconds
        static final int WIFI_SENDING_INTERVAL = 3600 * 1000; //60 Minutes
        static final int CELL_SENDING_INTERVAL = 3600 * 1000; //60 Minutes
        static final int RAPID_SENDING_INTERVAL = 2*60*1000; //2 Minutes
        static final int MAX_CHECKING_INTERVAL = 30*60*1000; //30 Minutes
        static final int CHECKING_INTERVAL = 60*1000; //1 Minutes
        static final int MAX_BATCHES_TO_SEND = 20;
    }

    static class BandwidthStatistics{
        /**
         * A different file name points at a different file, so data stored under the old name is
         * not used.
         */
        static final String CAPACITY_UP_STATS_FILE_NAME = "CapacityUpStats_v1.bin";
        static final String CAPACITY_DOWN_STATS_FILE_NAME = "CapacityDownStats_v1.bin";
    }

    static class ResultsReporter{
        /**
         * The L suffix makes this long arithmetic. DEVICE_REPORT_INTERVAL reuses the same boxed
         * value.
         */
        static final Long HOST_APPLICATION_REPORT_INTERVAL = 7 * 24 * 60 * 60 * 1000L; //Every week
        static final Long DEVICE_REPORT_INTERVAL = HOST_APPLICATION_REPORT_INTERVAL;
        /**
         * 1048576 is 2^20 bytes, which is 1 MiB.
         */
        final static int MAX_REPORT_SIZE = 1048576;
    }
}
