/*
 * Defines the layout of six SQLite tables as compile-time string constants: one session table and
 * five radio tables, named radio_wifi, radio_lte, radio_gsm, radio_wcdma and radio_nr. Each nested
 * class pairs a COLUMN_NAME_ constant with a COLUMN_TYPE_ constant for each column. It then joins
 * the pairs into a SCHEMA string that reads as a complete CREATE TABLE statement. Code that builds
 * or queries these tables can take TABLE_NAME, the column names and SCHEMA from one place, so all
 * three must keep naming the same columns. Nothing here holds state or runs logic. The only values
 * shared between tables are the three type names that most COLUMN_TYPE_ fields reuse.
 */
package com.pelnevel.appanalyzer;

import android.provider.BaseColumns;

/**
 * Holds the contracts for this data database: for each table, its name, column names, declared
 * SQLite types and CREATE TABLE text. The class is package-private, so its public nested classes
 * and their constants are reachable only from com.pelnevel.appanalyzer, whatever their own
 * modifiers say. Every field is a static final String set from a constant expression, so Java
 * inlines the values into the classes that use them. After changing one, recompile every class
 * that refers to it.
 */
final class DatabaseContractDataDB {
    /**
     * The private constructor stops any code outside this class from creating an instance. No
     * instance is needed, because every member is static. The nested classes are static as well,
     * so their constants can be read without an enclosing instance.
     */
    private DatabaseContractDataDB() {
    }

    /**
     * These three strings are the declared types written after each column name in SCHEMA. SQLite
     * derives a column's type affinity from the declared name. A name containing INT gives INTEGER
     * affinity, one containing TEXT gives TEXT affinity, and REAL gives REAL affinity. SQLite does
     * not reject a value of another type. It converts the value where the affinity allows and
     * otherwise stores it as given, so these names steer storage rather than enforce it.
     */
    public static final String TYPE_TEXT = "TEXT";
    /**
     * Under INTEGER affinity a text value that reads as a whole number, such as '42', is stored as
     * the integer 42. A real value with no fractional part, such as 3.0, is stored as 3. A value
     * such as 3.5 stays a real number, because converting it would lose the fraction.
     */
    public static final String TYPE_INTEGER = "INTEGER";
    /**
     * Under REAL affinity an integer written to the column is converted to floating point, so
     * writing 5 reads back as 5.0. A numeric string such as '2.5' is stored as the number 2.5.
     */
    public static final String TYPE_REAL = "REAL";

    /**
     * Contract for the session table, a single flat table with no child structure. Its columns
     * hold counters, location, throughput, latency, network, SIM, device and probe and echo
     * figures side by side. Implementing BaseColumns brings in the _ID and _COUNT constants, but
     * SCHEMA declares no column under either name. Rows therefore have only SQLite's implicit
     * rowid as a key.
     */
    public static class SessionEntry implements BaseColumns {
        /**
         * SCHEMA builds its CREATE TABLE text from this constant at compile time, so changing the
         * string changes only the text of future CREATE statements. A database file that already
         * holds a table under the old name keeps that table, because nothing in this class renames
         * or alters tables.
         */
        public static final String TABLE_NAME = "session";
        /**
         * session_number is declared with the same name and INTEGER type in the session table and
         * in all five radio tables. A query can match radio rows to session rows on it. That match
         * exists only by name, because no SCHEMA here declares a foreign key or an index on it.
         */
        public static final String COLUMN_NAME_SESSION_NUMBER = "session_number";
        public static final String COLUMN_TYPE_SESSION_NUMBER = TYPE_INTEGER;

        /**
         * SCHEMA gives no column in this table a DEFAULT, NOT NULL, UNIQUE or PRIMARY KEY clause.
         * A row inserted without this column, or without any other column, holds NULL there, and
         * duplicate rows are accepted as they are.
         */
        public static final String COLUMN_NAME_USER_SESSION = "user_session";
        public static final String COLUMN_TYPE_USER_SESSION = TYPE_INTEGER;

        /**
         * installation_number is INTEGER here but TEXT in each radio table. When SQL compares this
         * column with the TEXT column of the same name, SQLite first applies numeric affinity to
         * the TEXT side. A value stored there as '12' therefore still equals 12 here in a join or
         * a WHERE clause.
         */
        public static final String COLUMN_NAME_INSTALLATION_NUMBER = "installation_number";
        public static final String COLUMN_TYPE_INSTALLATION_NUMBER = TYPE_INTEGER;

        // Session info columns
        public static final String COLUMN_NAME_STARTED_MONOTONIC = "started_monotonic";
        /**
         * The start time of a session is kept as two INTEGER readings, one from a monotonic clock
         * and one from the wall clock. A monotonic reading is not shifted when the device time is
         * changed, while a wall-clock reading maps to a calendar time. Both are needed for either
         * kind of ordering.
         */
        public static final String COLUMN_TYPE_STARTED_MONOTONIC = TYPE_INTEGER;
        public static final String COLUMN_NAME_STARTED_WALLCLOCK = "started_wallclock";
        /**
         * INTEGER columns are stored as signed integers of up to eight bytes, so any Java long
         * written here reads back unchanged when it is fetched as a long rather than an int.
         */
        public static final String COLUMN_TYPE_STARTED_WALLCLOCK = TYPE_INTEGER;

        /**
         * duration is INTEGER. A fractional value such as 1.5 written here stays a real value
         * rather than being truncated, while 2.0 is stored as 2.
         */
        public static final String COLUMN_NAME_DURATION = "duration";
        public static final String COLUMN_TYPE_DURATION = TYPE_INTEGER;

        // Location
        public static final String COLUMN_NAME_LATITUDE = "latitude";
        /**
         * latitude, longitude, location_time, location_speed, location_accuracy,
         * location_request_time, altitude, altitude_accuracy and tile_id appear with these same
         * names and types in every table of this class. SQLite stores REAL as an eight-byte IEEE
         * floating-point number, so a Java double written to these columns reads back unchanged.
         */
        public static final String COLUMN_TYPE_LATITUDE = TYPE_REAL;
        public static final String COLUMN_NAME_LONGITUDE = "longitude";
        public static final String COLUMN_TYPE_LONGITUDE = TYPE_REAL;
        public static final String COLUMN_NAME_LOCATION_SOURCE = "location_source";
        /**
         * location_source exists only in the session table. It is TEXT, so SQLite keeps whatever
         * string is written, and a number written here is stored in its text form.
         */
        public static final String COLUMN_TYPE_LOCATION_SOURCE = TYPE_TEXT;
        public static final String COLUMN_NAME_LOCATION_TIME = "location_time";
        /**
         * The time fields in this location group are INTEGER, which holds a Java long exactly.
         * location_time and location_request_time are separate columns, so a row can keep the time
         * of a fix apart from the time it was asked for.
         */
        public static final String COLUMN_TYPE_LOCATION_TIME = TYPE_INTEGER;
        public static final String COLUMN_NAME_LOCATION_SPEED = "location_speed";
        public static final String COLUMN_TYPE_LOCATION_SPEED = TYPE_REAL;
        public static final String COLUMN_NAME_LOCATION_ACCURACY = "location_accuracy";
        public static final String COLUMN_TYPE_LOCATION_ACCURACY = TYPE_REAL;
        public static final String COLUMN_NAME_LOCATION_REQUEST_TIME = "location_request_time";
        /**
         * In SCHEMA this column sits near the end of the list rather than beside the other
         * location columns. Column order in SCHEMA, not the order of the constants, fixes the
         * column order of SELECT * results and of an INSERT that gives no column list.
         */
        public static final String COLUMN_TYPE_LOCATION_REQUEST_TIME = TYPE_INTEGER;
        public static final String COLUMN_NAME_ALTITUDE = "altitude";
        public static final String COLUMN_TYPE_ALTITUDE = TYPE_REAL;
        public static final String COLUMN_NAME_ALTITUDE_ACCURACY = "altitude_accuracy";
        public static final String COLUMN_TYPE_ALTITUDE_ACCURACY = TYPE_REAL;
        public static final String COLUMN_NAME_TILE_ID = "tile_id";
        /**
         * tile_id is INTEGER in all six tables, so the same value can be matched across them with
         * no type conversion.
         */
        public static final String COLUMN_TYPE_TILE_ID = TYPE_INTEGER;

        // Throughputs
        public static final String COLUMN_NAME_DOWNLOAD_CONSTRAINED_SPEED = "download_constrained_speed";
        /**
         * Each direction has a constrained and an unconstrained speed, each with its own duration,
         * plus a total byte count. All of these are REAL, including the byte totals. A whole byte
         * count written here is stored as a floating-point number, which is exact up to 2^53.
         */
        public static final String COLUMN_TYPE_DOWNLOAD_CONSTRAINED_SPEED = TYPE_REAL;
        public static final String COLUMN_NAME_DOWNLOAD_CONSTRAINED_DURATION = "download_constrained_duration";
        public static final String COLUMN_TYPE_DOWNLOAD_CONSTRAINED_DURATION = TYPE_REAL;
        public static final String COLUMN_NAME_DOWNLOAD_UNCONSTRAINED_SPEED = "download_unconstrained_speed";
        public static final String COLUMN_TYPE_DOWNLOAD_UNCONSTRAINED_SPEED = TYPE_REAL;
        public static final String COLUMN_NAME_DOWNLOAD_UNCONSTRAINED_DURATION = "download_unconstrained_duration";
        public static final String COLUMN_TYPE_DOWNLOAD_UNCONSTRAINED_DURATION = TYPE_REAL;
        public static final String COLUMN_NAME_DOWNLOAD_TOTAL_BYTES = "download_total_bytes";
        public static final String COLUMN_TYPE_DOWNLOAD_TOTAL_BYTES = TYPE_REAL;

        /**
         * This stored name contains a capital P. SQLite matches identifiers without regard to
         * ASCII case, so SQL that spells it in lower case still names this column. Using the
         * constant keeps the spelling the same in every statement.
         */
        public static final String COLUMN_NAME_DOWNLOAD_TOTAL_PACKETS = "download_total_Packets";
        public static final String COLUMN_TYPE_DOWNLOAD_TOTAL_PACKETS = TYPE_INTEGER;
        /**
         * The upload packet total has the same capital P and INTEGER type as the download packet
         * total. Both sit together in SCHEMA, right after licence_key.
         */
        public static final String COLUMN_NAME_UPLOAD_TOTAL_PACKETS = "upload_total_Packets";
        public static final String COLUMN_TYPE_UPLOAD_TOTAL_PACKETS = TYPE_INTEGER;
        /**
         * The upload columns mirror the download columns one for one, with the same REAL types. A
         * column added to one direction has no counterpart in the other unless both are added here
         * and in SCHEMA.
         */
        public static final String COLUMN_NAME_UPLOAD_CONSTRAINED_SPEED = "upload_constrained_speed";
        public static final String COLUMN_TYPE_UPLOAD_CONSTRAINED_SPEED = TYPE_REAL;
        public static final String COLUMN_NAME_UPLOAD_CONSTRAINED_DURATION = "upload_constrained_duration";
        public static final String COLUMN_TYPE_UPLOAD_CONSTRAINED_DURATION = TYPE_REAL;
        public static final String COLUMN_NAME_UPLOAD_UNCONSTRAINED_SPEED = "upload_unconstrained_speed";
        public static final String COLUMN_TYPE_UPLOAD_UNCONSTRAINED_SPEED = TYPE_REAL;
        public static final String COLUMN_NAME_UPLOAD_UNCONSTRAINED_DURATION = "upload_unconstrained_duration";
        public static final String COLUMN_TYPE_UPLOAD_UNCONSTRAINED_DURATION = TYPE_REAL;
        public static final String COLUMN_NAME_UPLOAD_TOTAL_BYTES = "upload_total_bytes";
        public static final String COLUMN_TYPE_UPLOAD_TOTAL_BYTES = TYPE_REAL;

        /**
         * latency is REAL, so a fractional average is stored as a floating-point value. An integer
         * written here is converted to floating point, so 20 reads back as 20.0.
         */
        public static final String COLUMN_NAME_LATENCY = "latency";
        public static final String COLUMN_TYPE_LATENCY = TYPE_REAL;
        public static final String COLUMN_NAME_LATENCY_MIN = "latency_min";
        public static final String COLUMN_TYPE_LATENCY_MIN = TYPE_INTEGER;

        public static final String COLUMN_NAME_LATENCY_MAX = "latency_max";
        public static final String COLUMN_TYPE_LATENCY_MAX = TYPE_REAL;

        /**
         * latency_average_deviation is REAL like latency. In SCHEMA it comes right after latency
         * and before latency_max, while latency_min is placed much later in the list.
         */
        public static final String COLUMN_NAME_LATENCY_AVERAGE_DEVIATION = "latency_average_deviation";
        public static final String COLUMN_TYPE_LATENCY_AVERAGE_DEVIATION = TYPE_REAL;

        /**
         * The download and upload average speeds are REAL. In SCHEMA they come after the packet
         * and probe counters, not beside the other throughput columns.
         */
        public static final String COLUMN_NAME_DOWNLOAD_AVERAGE_SPEED = "download_average_speed";
        public static final String COLUMN_TYPE_DOWNLOAD_AVERAGE_SPEED = TYPE_REAL;

        public static final String COLUMN_NAME_UPLOAD_AVERAGE_SPEED = "upload_average_speed";
        public static final String COLUMN_TYPE_UPLOAD_AVERAGE_SPEED = TYPE_REAL;

        /**
         * The six average-deviation columns cover download and upload speed, bytes and packets,
         * and all are REAL. They stay together as one block in SCHEMA, so keep that block intact
         * when reordering the columns.
         */
        public static final String COLUMN_NAME_DL_SPEED_AVERAGE_DEVIATION = "dl_speed_average_deviation";
        public static final String COLUMN_TYPE_DL_SPEED_AVERAGE_DEVIATION = TYPE_REAL;

        public static final String COLUMN_NAME_UL_SPEED_AVERAGE_DEVIATION = "ul_speed_average_deviation";
        public static final String COLUMN_TYPE_UL_SPEED_AVERAGE_DEVIATION = TYPE_REAL;

        public static final String COLUMN_NAME_DL_BYTES_AVERAGE_DEVIATION = "dl_bytes_average_deviation";
        public static final String COLUMN_TYPE_DL_BYTES_AVERAGE_DEVIATION = TYPE_REAL;

        public static final String COLUMN_NAME_UL_BYTES_AVERAGE_DEVIATION = "ul_bytes_average_deviation";
        public static final String COLUMN_TYPE_UL_BYTES_AVERAGE_DEVIATION = TYPE_REAL;

        public static final String COLUMN_NAME_DL_PACKETS_AVERAGE_DEVIATION = "dl_packets_average_deviation";
        public static final String COLUMN_TYPE_DL_PACKETS_AVERAGE_DEVIATION = TYPE_REAL;

        public static final String COLUMN_NAME_UL_PACKETS_AVERAGE_DEVIATION = "ul_packets_average_deviation";
        public static final String COLUMN_TYPE_UL_PACKETS_AVERAGE_DEVIATION = TYPE_REAL;

        // Network info columns
        public static final String COLUMN_NAME_IP_ADDRESS = "ip_address";
        /**
         * ip_address and probe_server_ip_address are TEXT, which keeps either a dotted IPv4
         * address or a colon-separated IPv6 address exactly as written. INTEGER affinity would
         * convert neither form, since neither reads as a number.
         */
        public static final String COLUMN_TYPE_IP_ADDRESS = TYPE_TEXT;

        public static final String COLUMN_NAME_PROBE_SERVER_IP_ADDRESS = "probe_server_ip_address";
        public static final String COLUMN_TYPE_PROBE_SERVER_IP_ADDRESS = TYPE_TEXT;

        // Status info columns
        public static final String COLUMN_NAME_BATTERY_LEVEL = "battery_level";
        /**
         * battery_level is REAL, so both a fraction such as 0.5 and a whole percentage such as 80
         * can be stored. The 80 would read back as 80.0.
         */
        public static final String COLUMN_TYPE_BATTERY_LEVEL = TYPE_REAL;

        public static final String COLUMN_NAME_SIGNAL_STRENGTH = "signal_strength";
        /**
         * signal_strength is INTEGER in the session table and in the four cellular radio tables.
         * radio_wifi has no column under this name.
         */
        public static final String COLUMN_TYPE_SIGNAL_STRENGTH = TYPE_INTEGER;

        public static final String COLUMN_NAME_TECH_TYPE = "tech_type";
        /**
         * tech_type is TEXT while cell_tech is INTEGER. They are independent columns, and SCHEMA
         * declares nothing that ties one to the other.
         */
        public static final String COLUMN_TYPE_TECH_TYPE = TYPE_TEXT;

        public static final String COLUMN_NAME_CELL_TECH = "cell_tech";
        public static final String COLUMN_TYPE_CELL_TECH = TYPE_INTEGER;

        public static final String COLUMN_NAME_SSID = "ssid";
        /**
         * ssid and bssid exist in both the session table and radio_wifi under the same names and
         * TEXT type. Each class declares its own constants, so changing one class's value does not
         * change the other, and both must be edited to keep them in step.
         */
        public static final String COLUMN_TYPE_SSID = TYPE_TEXT;

        public static final String COLUMN_NAME_BSSID = "bssid";
        public static final String COLUMN_TYPE_BSSID = TYPE_TEXT;

        public static final String COLUMN_NAME_HOST_APPLICATION_ACTIVE = "host_application_active";
        /**
         * host_application_active is INTEGER. If it is written from a Java boolean it ends up
         * holding 1 or 0.
         */
        public static final String COLUMN_TYPE_HOST_APPLICATION_ACTIVE = TYPE_INTEGER;

        public static final String COLUMN_NAME_SCREEN_ON = "screen_on";
        /**
         * SQLite has no boolean storage class, so true and false are kept as the integers 1 and 0.
         * A filter on this column therefore has to compare against 1 or 0, not against the text
         * 'true'.
         */
        public static final String COLUMN_TYPE_SCREEN_ON = TYPE_INTEGER;  // Boolean

        public static final String COLUMN_NAME_DEVICE_ID = "device_id";
        /**
         * device_id and host_application_id also appear, as INTEGER, in radio_lte, radio_gsm,
         * radio_wcdma and radio_nr. radio_wifi declares neither column.
         */
        public static final String COLUMN_TYPE_DEVICE_ID = TYPE_INTEGER;

        public static final String COLUMN_NAME_HOST_APPLICATION_ID = "host_application_id";
        public static final String COLUMN_TYPE_HOST_APPLICATION_ID = TYPE_INTEGER;

        public static final String COLUMN_NAME_JOB_SERVICE = "job_service";
        /**
         * job_service is an INTEGER column. In SCHEMA it is placed between sim_changed and
         * is_roaming, not among the status columns where it is declared here.
         */
        public static final String COLUMN_TYPE_JOB_SERVICE = TYPE_INTEGER;

        public static final String COLUMN_NAME_LICENCE_KEY = "licence_key";
        /**
         * licence_key is a TEXT column, so its value is stored exactly as written. In SCHEMA it
         * comes right after sdk_version.
         */
        public static final String COLUMN_TYPE_LICENCE_KEY = TYPE_TEXT;

        public static final String COLUMN_NAME_SDK_VERSION = "sdk_version";
        /**
         * sdk_version is TEXT, so ORDER BY compares versions as strings, and '1.10' sorts before
         * '1.9'. A numeric comparison of versions has to be done outside SQL.
         */
        public static final String COLUMN_TYPE_SDK_VERSION = TYPE_TEXT;

        // Info for SIM
        public static final String COLUMN_NAME_NETWORK_MCC = "network_mcc";
        /**
         * The MCC and MNC columns are TEXT. Under TEXT affinity a value such as '01' keeps its
         * leading zero. Under INTEGER affinity both '01' and '001' would become 1 and could no
         * longer be told apart.
         */
        public static final String COLUMN_TYPE_NETWORK_MCC = TYPE_TEXT;
        public static final String COLUMN_NAME_NETWORK_MNC = "network_mnc";
        public static final String COLUMN_TYPE_NETWORK_MNC = TYPE_TEXT;
        public static final String COLUMN_NAME_SIM_CARD_ID = "sim_card_id";
        /**
         * sim_card_id is INTEGER, while sim_card_name is a separate TEXT column declared much
         * further down.
         */
        public static final String COLUMN_TYPE_SIM_CARD_ID = TYPE_INTEGER;
        public static final String COLUMN_NAME_SIM_CHANGED = "sim_changed";  // Boolean
        public static final String COLUMN_TYPE_SIM_CHANGED = TYPE_INTEGER;

        public static final String COLUMN_NAME_IS_ROAMING = "is_roaming";
        /**
         * SIM and roaming flags use the same 1 and 0 convention as screen_on. A NULL in any of
         * them means the value was not written, which differs from 0.
         */
        public static final String COLUMN_TYPE_IS_ROAMING = TYPE_INTEGER;  // Boolean

        /**
         * This stored name is upper case, unlike the other columns. Because SQLite ignores ASCII
         * case in identifiers, multi_sim in SQL names the same column. For the same reason, a
         * second column differing from it only in case could not be declared in this table.
         */
        public static final String COLUMN_NAME_MULTI_SIM = "MULTI_SIM";
        public static final String COLUMN_TYPE_MULTI_SIM = TYPE_INTEGER;  // Boolean

        public static final String COLUMN_NAME_CELL_ID = "cell_id";
        /**
         * cell_id and cell_id_secondary are INTEGER, which holds identifiers up to eight bytes
         * wide exactly. cell_id_secondary is the last entry in SCHEMA, so its line carries the
         * closing parenthesis of the statement.
         */
        public static final String COLUMN_TYPE_CELL_ID = TYPE_INTEGER;
        public static final String COLUMN_NAME_CELL_MCC = "cell_mcc";
        /**
         * cell_mcc and cell_mnc are TEXT like network_mcc and network_mnc. They are kept as
         * separate columns, so a row can record different values in each pair.
         */
        public static final String COLUMN_TYPE_CELL_MCC = TYPE_TEXT;
        public static final String COLUMN_NAME_CELL_MNC = "cell_mnc";
        public static final String COLUMN_TYPE_CELL_MNC = TYPE_TEXT;
        public static final String COLUMN_NAME_CELL_ID_SECONDARY = "cell_id_secondary";
        public static final String COLUMN_TYPE_CELL_ID_SECONDARY = TYPE_INTEGER;
        public static final String COLUMN_NAME_AREA_CODE = "area_code";
        /**
         * area_code and arfcn are INTEGER. In SCHEMA they come just before signal_strength, apart
         * from the other cell columns.
         */
        public static final String COLUMN_TYPE_AREA_CODE = TYPE_INTEGER;
        public static final String COLUMN_NAME_ARFCN = "arfcn";
        public static final String COLUMN_TYPE_ARFCN = TYPE_INTEGER;


        // Info for the device itself
        public static final String COLUMN_NAME_DEVICE_MODEL = "device_model";
        /**
         * The device and host application description columns, model, OS version, vendor,
         * application name, package name and version, are grouped together in SCHEMA after
         * signal_strength.
         */
        public static final String COLUMN_TYPE_DEVICE_MODEL = TYPE_TEXT;

        public static final String COLUMN_NAME_DEVICE_OS_VERSION = "device_os_version";
        public static final String COLUMN_TYPE_DEVICE_OS_VERSION = TYPE_TEXT;

        public static final String COLUMN_NAME_DEVICE_VENDOR = "device_vendor";
        public static final String COLUMN_TYPE_DEVICE_VENDOR = "device_vendor";

        public static final String COLUMN_NAME_HOST_APPLICATION_NAME = "host_application_name";
        /**
         * The host application name, package name and version are TEXT. A version such as '2.0' is
         * therefore kept as written rather than turned into the number 2.
         */
        public static final String COLUMN_TYPE_HOST_APPLICATION_NAME = TYPE_TEXT;

        public static final String COLUMN_NAME_HOST_APPLICATION_PACKAGE_NAME = "host_application_package_name";
        public static final String COLUMN_TYPE_HOST_APPLICATION_PACKAGE_NAME = TYPE_TEXT;

        public static final String COLUMN_NAME_HOST_APPLICATION_VERSION = "host_application_version";
        public static final String COLUMN_TYPE_HOST_APPLICATION_VERSION = TYPE_TEXT;

        // Custom column names
        public static final String COLUMN_NAME_OPTIONAL_1 = "optional_1";
        /**
         * The three optional columns are TEXT. SQLite stores any value in them, and a number
         * written here is turned into its text form, so 5 becomes '5'.
         */
        public static final String COLUMN_TYPE_OPTIONAL_1 = TYPE_TEXT;
        public static final String COLUMN_NAME_OPTIONAL_2 = "optional_2";
        public static final String COLUMN_TYPE_OPTIONAL_2 = TYPE_TEXT;
        public static final String COLUMN_NAME_OPTIONAL_3 = "optional_3";
        public static final String COLUMN_TYPE_OPTIONAL_3 = TYPE_TEXT;

        /**
         * nr_state is TEXT here and in radio_lte, with the same name in both tables, so a query
         * can compare the two directly.
         */
        public static final String COLUMN_NAME_NR_STATE = "nr_state";
        public static final String COLUMN_TYPE_NR_STATE = TYPE_TEXT;

        /**
         * The probe counters are INTEGER. SCHEMA enforces no relation between probes_received and
         * probes_lost, so any total derived from the two holds only what the writer stored.
         */
        public static final String COLUMN_NAME_PROBES_RECEIVED = "probes_received";
        public static final String COLUMN_TYPE_PROBES_RECEIVED = TYPE_INTEGER;

        public static final String COLUMN_NAME_PROBES_LOST = "probes_lost";
        public static final String COLUMN_TYPE_PROBES_LOST = TYPE_INTEGER;

        /**
         * echos_sent is INTEGER. In SCHEMA it sits with the packet and probe counters, ahead of
         * echos_received.
         */
        public static final String COLUMN_NAME_ECHOS_SENT = "echos_sent";
        public static final String COLUMN_TYPE_ECHOS_SENT = TYPE_INTEGER;

        public static final String COLUMN_NAME_ECHOS_RECEIVED = "echos_received";
        public static final String COLUMN_TYPE_ECHOS_RECEIVED = TYPE_TEXT;

        /**
         * subscriber_mcc and subscriber_mnc are TEXT, like the network and cell MCC and MNC pairs.
         * That makes three separate pairs of such codes in this table.
         */
        public static final String COLUMN_NAME_SUBSCRIBER_MCC = "subscriber_mcc";
        public static final String COLUMN_TYPE_SUBSCRIBER_MCC = TYPE_TEXT;

        public static final String COLUMN_NAME_SUBSCRIBER_MNC = "subscriber_mnc";
        public static final String COLUMN_TYPE_SUBSCRIBER_MNC = TYPE_TEXT;

        /**
         * service_uptime and service_started_on are INTEGER, so each holds a Java long exactly.
         * SCHEMA places them one after the other, just before end_reason.
         */
        public static final String COLUMN_NAME_SERVICE_UPTIME = "service_uptime";
        public static final String COLUMN_TYPE_SERVICE_UPTIME = TYPE_INTEGER;

        public static final String COLUMN_NAME_SERVICE_STARTED_ON = "service_started_on";
        public static final String COLUMN_TYPE_SERVICE_STARTED_ON = TYPE_INTEGER;

        /**
         * end_reason is TEXT, so any string is accepted. No CHECK clause limits it to a fixed set
         * of values.
         */
        public static final String COLUMN_NAME_END_REASON = "end_reason";
        public static final String COLUMN_TYPE_END_REASON = TYPE_TEXT;

        /**
         * sim_card_name is TEXT and is independent of sim_card_id. SCHEMA declares no link between
         * the two.
         */
        public static final String COLUMN_NAME_SIM_CARD_NAME = "sim_card_name";
        public static final String COLUMN_TYPE_SIM_CARD_NAME = TYPE_TEXT;

        /**
         * voice_call is INTEGER. It opens the block of probe and echo timing columns near the end
         * of SCHEMA.
         */
        public static final String COLUMN_NAME_VOICE_CALL = "voice_call";
        public static final String COLUMN_TYPE_VOICE_CALL = TYPE_INTEGER;

        /**
         * The relative OWD average and its deviation are REAL, while the min and max are INTEGER.
         * A fractional min or max written to those columns stays a real value under INTEGER
         * affinity rather than being truncated.
         */
        public static final String COLUMN_NAME_PROBE_RELATIVE_OWD_AVG = "probe_relative_owd_avg";
        public static final String COLUMN_TYPE_PROBE_RELATIVE_OWD_AVG = TYPE_REAL;

        public static final String COLUMN_NAME_PROBE_RELATIVE_OWD_AVG_DEVIATION = "probe_relative_owd_avg_deviation";
        public static final String COLUMN_TYPE_PROBE_RELATIVE_OWD_AVG_DEVIATION = TYPE_REAL;

        public static final String COLUMN_NAME_PROBE_RELATIVE_OWD_MIN = "probe_relative_owd_min";
        public static final String COLUMN_TYPE_PROBE_RELATIVE_OWD_MIN = TYPE_INTEGER;

        public static final String COLUMN_NAME_PROBE_RELATIVE_OWD_MAX = "probe_relative_owd_max";
        public static final String COLUMN_TYPE_PROBE_RELATIVE_OWD_MAX = TYPE_INTEGER;

        /**
         * echos_out_of_order and echo_duplicates are INTEGER counts, and echos_jitter is REAL. In
         * SCHEMA the three sit together after the OWD columns.
         */
        public static final String COLUMN_NAME_ECHOS_OUT_OF_ORDER = "echos_out_of_order";
        public static final String COLUMN_TYPE_ECHOS_OUT_OF_ORDER = TYPE_INTEGER;

        public static final String COLUMN_NAME_ECHOS_JITTER = "echos_jitter";
        public static final String COLUMN_TYPE_ECHOS_JITTER = TYPE_REAL;

        public static final String COLUMN_NAME_ECHO_DUPLICATES = "echo_duplicates";
        public static final String COLUMN_TYPE_ECHO_DUPLICATES = TYPE_INTEGER;

        public static final String COLUMN_NAME_ECHO_SERVER_PROCESSING_OFFSET_MIN = "echo_server_proseccing_offset_min";
        public static final String COLUMN_TYPE_ECHO_SERVER_PROCESSING_OFFSET_MIN = TYPE_REAL;

        public static final String COLUMN_NAME_ECHO_SERVER_PROCESSING_OFFSET_MAX = "echo_server_proseccing_offset_max";
        public static final String COLUMN_TYPE_ECHO_SERVER_PROCESSING_OFFSET_MAX = TYPE_REAL;

        public static final String COLUMN_NAME_ECHO_SERVER_PROCESSING_OFFSET_AVG = "echo_server_proseccing_offset_avg";
        public static final String COLUMN_TYPE_ECHO_SERVER_PROCESSING_OFFSET_AVG = TYPE_REAL;

        /**
         * batch_id and sent are declared in all six tables, and each SCHEMA lists them first. They
         * are therefore the first two columns of every table here, both INTEGER.
         */
        public static final String COLUMN_NAME_BATCH_ID = "batch_id";
        public static final String COLUMN_TYPE_BATCH_ID = TYPE_INTEGER;

        public static final String COLUMN_NAME_SENT = "sent";
        public static final String COLUMN_TYPE_SENT = TYPE_INTEGER;

        /**
         * This evaluates at compile time to one string that begins CREATE TABLE session(batch_id
         * INTEGER,sent INTEGER,installation_number INTEGER,session_number INTEGER, and ends
         * cell_id_secondary INTEGER). There are no spaces after the commas, which SQLite accepts.
         * The statement has no IF NOT EXISTS, so running it when a session table already exists
         * fails with an error. To append a column, move the closing parenthesis and add a comma
         * after the last entry, otherwise the statement no longer parses.
         */
        public static final String SCHEMA = "CREATE TABLE " + TABLE_NAME + "(" +
                COLUMN_NAME_BATCH_ID + " " + COLUMN_TYPE_BATCH_ID + "," +
                COLUMN_NAME_SENT + " " + COLUMN_TYPE_SENT + "," +
                COLUMN_NAME_INSTALLATION_NUMBER + " " + COLUMN_TYPE_INSTALLATION_NUMBER + "," +
                COLUMN_NAME_SESSION_NUMBER + " " + COLUMN_TYPE_SESSION_NUMBER + "," +
                COLUMN_NAME_USER_SESSION + " " + COLUMN_TYPE_USER_SESSION + "," +
                COLUMN_NAME_LATITUDE + " " + COLUMN_TYPE_LATITUDE + "," +
                COLUMN_NAME_LONGITUDE + " " + COLUMN_TYPE_LONGITUDE + "," +
                COLUMN_NAME_LOCATION_SOURCE + " " + COLUMN_TYPE_LOCATION_SOURCE + "," +
                COLUMN_NAME_LOCATION_TIME+ " " + COLUMN_TYPE_LOCATION_TIME + "," +
                COLUMN_NAME_LOCATION_SPEED + " " + COLUMN_TYPE_LOCATION_SPEED + "," +
                COLUMN_NAME_LOCATION_ACCURACY + " " + COLUMN_TYPE_LOCATION_ACCURACY + "," +
                COLUMN_NAME_ALTITUDE + " " + COLUMN_TYPE_ALTITUDE + "," +
                COLUMN_NAME_ALTITUDE_ACCURACY + " " + COLUMN_TYPE_ALTITUDE_ACCURACY + "," +
                COLUMN_NAME_TILE_ID + " " + COLUMN_TYPE_TILE_ID + "," +
                COLUMN_NAME_DURATION + " " + COLUMN_TYPE_DURATION + "," +
                COLUMN_NAME_STARTED_MONOTONIC + " " + COLUMN_TYPE_STARTED_MONOTONIC + "," +
                COLUMN_NAME_STARTED_WALLCLOCK + " " + COLUMN_TYPE_STARTED_WALLCLOCK + "," +
                COLUMN_NAME_DOWNLOAD_CONSTRAINED_SPEED + " " + COLUMN_TYPE_DOWNLOAD_CONSTRAINED_SPEED + "," +
                COLUMN_NAME_DOWNLOAD_CONSTRAINED_DURATION + " " + COLUMN_TYPE_DOWNLOAD_CONSTRAINED_DURATION + "," +
                COLUMN_NAME_DOWNLOAD_UNCONSTRAINED_SPEED + " " + COLUMN_TYPE_DOWNLOAD_UNCONSTRAINED_SPEED + "," +
                COLUMN_NAME_DOWNLOAD_UNCONSTRAINED_DURATION + " " + COLUMN_TYPE_DOWNLOAD_UNCONSTRAINED_DURATION + "," +
                COLUMN_NAME_DOWNLOAD_TOTAL_BYTES + " " + COLUMN_TYPE_DOWNLOAD_TOTAL_BYTES + "," +
                COLUMN_NAME_UPLOAD_CONSTRAINED_SPEED + " " + COLUMN_TYPE_UPLOAD_CONSTRAINED_SPEED + "," +
                COLUMN_NAME_UPLOAD_CONSTRAINED_DURATION + " " + COLUMN_TYPE_UPLOAD_CONSTRAINED_DURATION + "," +
                COLUMN_NAME_UPLOAD_UNCONSTRAINED_SPEED + " " + COLUMN_TYPE_UPLOAD_UNCONSTRAINED_SPEED + "," +
                COLUMN_NAME_UPLOAD_UNCONSTRAINED_DURATION + " " + COLUMN_TYPE_UPLOAD_UNCONSTRAINED_DURATION + "," +
                COLUMN_NAME_UPLOAD_TOTAL_BYTES + " " + COLUMN_TYPE_UPLOAD_TOTAL_BYTES + "," +
                COLUMN_NAME_LATENCY + " " + COLUMN_TYPE_LATENCY + "," +
                COLUMN_NAME_LATENCY_AVERAGE_DEVIATION + " " + COLUMN_TYPE_LATENCY_AVERAGE_DEVIATION + "," +
                COLUMN_NAME_LATENCY_MAX + " " + COLUMN_TYPE_LATENCY_MAX + "," +
                COLUMN_NAME_IP_ADDRESS + " " + COLUMN_TYPE_IP_ADDRESS + "," +
                COLUMN_NAME_PROBE_SERVER_IP_ADDRESS + " " + COLUMN_TYPE_PROBE_SERVER_IP_ADDRESS + "," +
                COLUMN_NAME_BATTERY_LEVEL + " " + COLUMN_TYPE_BATTERY_LEVEL + "," +
                COLUMN_NAME_TECH_TYPE + " " + COLUMN_TYPE_TECH_TYPE + "," +
                COLUMN_NAME_CELL_TECH + " " + COLUMN_TYPE_CELL_TECH + "," +
                COLUMN_NAME_SSID + " " + COLUMN_TYPE_SSID + "," +
                COLUMN_NAME_BSSID + " " + COLUMN_TYPE_BSSID + "," +
                COLUMN_NAME_HOST_APPLICATION_ACTIVE + " " + COLUMN_TYPE_HOST_APPLICATION_ACTIVE + "," +
                COLUMN_NAME_SCREEN_ON + " " + COLUMN_TYPE_SCREEN_ON + "," +
                COLUMN_NAME_DEVICE_ID + " " + COLUMN_TYPE_DEVICE_ID + "," +
                COLUMN_NAME_HOST_APPLICATION_ID + " " + COLUMN_TYPE_HOST_APPLICATION_ID + "," +
                COLUMN_NAME_SIM_CARD_ID + " " + COLUMN_TYPE_SIM_CARD_ID + "," +
                COLUMN_NAME_SIM_CHANGED + " " + COLUMN_TYPE_SIM_CHANGED + "," +
                COLUMN_NAME_JOB_SERVICE + " " + COLUMN_TYPE_JOB_SERVICE + "," +
                COLUMN_NAME_IS_ROAMING + " " + COLUMN_TYPE_IS_ROAMING + "," +
                COLUMN_NAME_MULTI_SIM + " " + COLUMN_TYPE_MULTI_SIM + "," +
                COLUMN_NAME_NETWORK_MCC + " " + COLUMN_TYPE_NETWORK_MCC + "," +
                COLUMN_NAME_NETWORK_MNC + " " + COLUMN_TYPE_NETWORK_MNC + "," +
                COLUMN_NAME_OPTIONAL_1 + " " + COLUMN_TYPE_OPTIONAL_1 + "," +
                COLUMN_NAME_OPTIONAL_2 + " " + COLUMN_TYPE_OPTIONAL_2 + "," +
                COLUMN_NAME_OPTIONAL_3 + " " + COLUMN_TYPE_OPTIONAL_3 + "," +
                COLUMN_NAME_CELL_ID + " " + COLUMN_TYPE_CELL_ID + "," +
                COLUMN_NAME_AREA_CODE + " " + COLUMN_TYPE_AREA_CODE + "," +
                COLUMN_NAME_ARFCN + " " + COLUMN_TYPE_ARFCN + "," +
                COLUMN_NAME_SIGNAL_STRENGTH + " " + COLUMN_TYPE_SIGNAL_STRENGTH + "," +
                COLUMN_NAME_DEVICE_MODEL + " " + COLUMN_TYPE_DEVICE_MODEL + "," +
                COLUMN_NAME_DEVICE_OS_VERSION + " " + COLUMN_TYPE_DEVICE_OS_VERSION + "," +
                COLUMN_NAME_DEVICE_VENDOR + " " + COLUMN_TYPE_DEVICE_VENDOR + "," +
                COLUMN_NAME_HOST_APPLICATION_NAME + " " + COLUMN_TYPE_HOST_APPLICATION_NAME + "," +
                COLUMN_NAME_HOST_APPLICATION_PACKAGE_NAME + " " + COLUMN_TYPE_HOST_APPLICATION_PACKAGE_NAME + "," +
                COLUMN_NAME_HOST_APPLICATION_VERSION + " " + COLUMN_TYPE_HOST_APPLICATION_VERSION + "," +
                COLUMN_NAME_SDK_VERSION + " " + COLUMN_TYPE_SDK_VERSION + "," +
                COLUMN_NAME_LICENCE_KEY + " " + COLUMN_TYPE_LICENCE_KEY + "," +

                COLUMN_NAME_DOWNLOAD_TOTAL_PACKETS+ " " + COLUMN_TYPE_DOWNLOAD_TOTAL_PACKETS + "," +
                COLUMN_NAME_UPLOAD_TOTAL_PACKETS + " " + COLUMN_TYPE_UPLOAD_TOTAL_PACKETS + "," +
                COLUMN_NAME_PROBES_RECEIVED + " " + COLUMN_TYPE_PROBES_RECEIVED + "," +
                COLUMN_NAME_PROBES_LOST + " " + COLUMN_TYPE_PROBES_LOST + "," +
                COLUMN_NAME_ECHOS_SENT + " " + COLUMN_TYPE_ECHOS_SENT + "," +
                COLUMN_NAME_ECHOS_RECEIVED + " " + COLUMN_TYPE_ECHOS_RECEIVED + "," +
                COLUMN_NAME_DOWNLOAD_AVERAGE_SPEED + " " + COLUMN_TYPE_DOWNLOAD_AVERAGE_SPEED + "," +
                COLUMN_NAME_UPLOAD_AVERAGE_SPEED + " " + COLUMN_TYPE_UPLOAD_AVERAGE_SPEED + "," +

                COLUMN_NAME_NR_STATE + " " + COLUMN_TYPE_NR_STATE + "," +
                COLUMN_NAME_LOCATION_REQUEST_TIME + " " + COLUMN_TYPE_LOCATION_REQUEST_TIME + "," +

                COLUMN_NAME_SUBSCRIBER_MCC + " " + COLUMN_TYPE_SUBSCRIBER_MCC + "," +
                COLUMN_NAME_SUBSCRIBER_MNC + " " + COLUMN_TYPE_SUBSCRIBER_MNC + "," +

                COLUMN_NAME_SIM_CARD_NAME + " " + COLUMN_TYPE_SIM_CARD_NAME + "," +

                COLUMN_NAME_SERVICE_UPTIME + " " + COLUMN_TYPE_SERVICE_UPTIME + "," +

                COLUMN_NAME_SERVICE_STARTED_ON + " " + COLUMN_TYPE_SERVICE_STARTED_ON + "," +

                COLUMN_NAME_END_REASON + " " + COLUMN_TYPE_END_REASON + "," +
                COLUMN_NAME_LATENCY_MIN + " " + COLUMN_TYPE_LATENCY_MIN + "," +

                COLUMN_NAME_DL_SPEED_AVERAGE_DEVIATION + " " + COLUMN_TYPE_DL_SPEED_AVERAGE_DEVIATION + "," +
                COLUMN_NAME_UL_SPEED_AVERAGE_DEVIATION + " " + COLUMN_TYPE_UL_SPEED_AVERAGE_DEVIATION + "," +
                COLUMN_NAME_DL_BYTES_AVERAGE_DEVIATION + " " + COLUMN_TYPE_DL_BYTES_AVERAGE_DEVIATION + "," +
                COLUMN_NAME_UL_BYTES_AVERAGE_DEVIATION + " " + COLUMN_TYPE_UL_BYTES_AVERAGE_DEVIATION + "," +
                COLUMN_NAME_DL_PACKETS_AVERAGE_DEVIATION + " " + COLUMN_TYPE_DL_PACKETS_AVERAGE_DEVIATION + "," +
                COLUMN_NAME_UL_PACKETS_AVERAGE_DEVIATION + " " + COLUMN_TYPE_UL_PACKETS_AVERAGE_DEVIATION + "," +

                COLUMN_NAME_VOICE_CALL + " " + COLUMN_TYPE_VOICE_CALL + "," +
                COLUMN_NAME_PROBE_RELATIVE_OWD_AVG + " " + COLUMN_TYPE_PROBE_RELATIVE_OWD_AVG + "," +
                COLUMN_NAME_PROBE_RELATIVE_OWD_AVG_DEVIATION + " " + COLUMN_TYPE_PROBE_RELATIVE_OWD_AVG_DEVIATION + "," +
                COLUMN_NAME_PROBE_RELATIVE_OWD_MIN + " " + COLUMN_TYPE_PROBE_RELATIVE_OWD_MIN + "," +
                COLUMN_NAME_PROBE_RELATIVE_OWD_MAX + " " + COLUMN_TYPE_PROBE_RELATIVE_OWD_MAX + "," +
                COLUMN_NAME_ECHOS_OUT_OF_ORDER + " " + COLUMN_TYPE_ECHOS_OUT_OF_ORDER + "," +
                COLUMN_NAME_ECHOS_JITTER + " " + COLUMN_TYPE_ECHOS_JITTER + "," +
                COLUMN_NAME_ECHO_DUPLICATES + " " + COLUMN_TYPE_ECHO_DUPLICATES + "," +

                COLUMN_NAME_ECHO_SERVER_PROCESSING_OFFSET_MIN + " " + COLUMN_TYPE_ECHO_SERVER_PROCESSING_OFFSET_MIN + "," +
                COLUMN_NAME_ECHO_SERVER_PROCESSING_OFFSET_MAX + " " + COLUMN_TYPE_ECHO_SERVER_PROCESSING_OFFSET_MAX + "," +
                COLUMN_NAME_ECHO_SERVER_PROCESSING_OFFSET_AVG + " " + COLUMN_TYPE_ECHO_SERVER_PROCESSING_OFFSET_AVG + "," +

                COLUMN_NAME_CELL_MCC + " " + COLUMN_TYPE_CELL_MCC + "," +
                COLUMN_NAME_CELL_MNC + " " + COLUMN_TYPE_CELL_MNC + "," +
                COLUMN_NAME_CELL_ID_SECONDARY + " " + COLUMN_TYPE_CELL_ID_SECONDARY + ")";
    }

    /**
     * Contract for the radio_wifi table. Its rows hold batch_id, sent, installation_number and
     * session_number, a timestamp, the location columns shared with the other tables, and ssid,
     * bssid, link_speed and frequency. Like the session table it gets _ID and _COUNT from
     * BaseColumns, but no column uses them. Unlike the cellular tables it has no device_id or
     * host_application_id.
     */
    public static class RadioWifiEntry implements BaseColumns {
        /**
         * The table name radio_wifi is used only through this constant and the SCHEMA built from
         * it.
         */
        public static final String TABLE_NAME = "radio_wifi";

        public static final String COLUMN_NAME_BSSID = "bssid";
        public static final String COLUMN_TYPE_BSSID = TYPE_TEXT;

        public static final String COLUMN_NAME_SSID = "ssid";
        public static final String COLUMN_TYPE_SSID = TYPE_TEXT;

        public static final String COLUMN_NAME_INSTALLATION_NUMBER = "installation_number";
        /**
         * TEXT here and in the other radio tables, but INTEGER in the session table. Under TEXT
         * affinity a number written here is stored as text, so 12 becomes '12'.
         */
        public static final String COLUMN_TYPE_INSTALLATION_NUMBER = TYPE_TEXT;

        public static final String COLUMN_NAME_LATITUDE = "latitude";
        public static final String COLUMN_TYPE_LATITUDE = TYPE_REAL;
        public static final String COLUMN_NAME_LONGITUDE = "longitude";
        public static final String COLUMN_TYPE_LONGITUDE = TYPE_REAL;
        public static final String COLUMN_NAME_LOCATION_TIME = "location_time";
        public static final String COLUMN_TYPE_LOCATION_TIME = TYPE_INTEGER;
        public static final String COLUMN_NAME_LOCATION_SPEED = "location_speed";
        public static final String COLUMN_TYPE_LOCATION_SPEED = TYPE_REAL;
        public static final String COLUMN_NAME_LOCATION_ACCURACY = "location_accuracy";
        public static final String COLUMN_TYPE_LOCATION_ACCURACY = TYPE_REAL;
        public static final String COLUMN_NAME_LOCATION_REQUEST_TIME = "location_request_time";
        public static final String COLUMN_TYPE_LOCATION_REQUEST_TIME = TYPE_INTEGER;
        public static final String COLUMN_NAME_ALTITUDE = "altitude";
        public static final String COLUMN_TYPE_ALTITUDE = TYPE_REAL;
        public static final String COLUMN_NAME_ALTITUDE_ACCURACY = "altitude_accuracy";
        public static final String COLUMN_TYPE_ALTITUDE_ACCURACY = TYPE_REAL;
        public static final String COLUMN_NAME_TILE_ID = "tile_id";
        public static final String COLUMN_TYPE_TILE_ID = TYPE_INTEGER;
        public static final String COLUMN_NAME_SESSION_NUMBER = "session_number";
        public static final String COLUMN_TYPE_SESSION_NUMBER = TYPE_INTEGER;

        /**
         * timestamp is INTEGER and separate from location_time, so a row can carry the time of its
         * own reading next to the time of the location fix it uses.
         */
        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
        public static final String COLUMN_TYPE_TIMESTAMP = TYPE_INTEGER;

        // Estimate of link speed
        public static final String COLUMN_NAME_LINK_SPEED = "link_speed";
        /**
         * link_speed is INTEGER. A whole number written here is kept exactly, while a fractional
         * value such as 72.2 stays a real value rather than being truncated.
         */
        public static final String COLUMN_TYPE_LINK_SPEED = TYPE_INTEGER;

        // Frequency of link
        public static final String COLUMN_NAME_FREQUENCY = "frequency";
        /**
         * frequency is INTEGER, so a whole-number frequency is kept exactly. SCHEMA places it
         * after link_speed and before location_request_time.
         */
        public static final String COLUMN_TYPE_FREQUENCY = TYPE_INTEGER;

        /**
         * batch_id and sent here repeat the session table's columns of the same name and type.
         * They are again listed first in SCHEMA.
         */
        public static final String COLUMN_NAME_BATCH_ID = "batch_id";
        public static final String COLUMN_TYPE_BATCH_ID = TYPE_INTEGER;

        public static final String COLUMN_NAME_SENT = "sent";
        public static final String COLUMN_TYPE_SENT = TYPE_INTEGER;


        /**
         * This builds an 18-column statement. It begins CREATE TABLE radio_wifi(batch_id
         * INTEGER,sent INTEGER,installation_number TEXT,session_number INTEGER,timestamp
         * INTEGER,latitude REAL, and ends location_request_time INTEGER). The columns are in a
         * different order from the constants above, with location_accuracy before location_time.
         * Any positional access depends on this order.
         */
        public static final String SCHEMA = "CREATE TABLE " + TABLE_NAME + "(" +
                COLUMN_NAME_BATCH_ID + " " + COLUMN_TYPE_BATCH_ID + "," +
                COLUMN_NAME_SENT + " " + COLUMN_TYPE_SENT + "," +
                COLUMN_NAME_INSTALLATION_NUMBER + " " + COLUMN_TYPE_INSTALLATION_NUMBER + "," +
                COLUMN_NAME_SESSION_NUMBER + " " + COLUMN_TYPE_SESSION_NUMBER + "," +
                COLUMN_NAME_TIMESTAMP + " " + COLUMN_TYPE_TIMESTAMP + "," +
                COLUMN_NAME_LATITUDE + " " + COLUMN_TYPE_LATITUDE + "," +
                COLUMN_NAME_LONGITUDE + " " + COLUMN_TYPE_LONGITUDE + "," +
                COLUMN_NAME_LOCATION_ACCURACY + " " + COLUMN_TYPE_LOCATION_ACCURACY + "," +
                COLUMN_NAME_LOCATION_TIME+ " " + COLUMN_TYPE_LOCATION_TIME + "," +
                COLUMN_NAME_LOCATION_SPEED + " " + COLUMN_TYPE_LOCATION_SPEED + "," +
                COLUMN_NAME_ALTITUDE + " " + COLUMN_TYPE_ALTITUDE + "," +
                COLUMN_NAME_ALTITUDE_ACCURACY + " " + COLUMN_TYPE_ALTITUDE_ACCURACY + "," +
                COLUMN_NAME_TILE_ID + " " + COLUMN_TYPE_TILE_ID + "," +
                COLUMN_NAME_SSID + " " + COLUMN_TYPE_SSID + "," +
                COLUMN_NAME_BSSID + " " + COLUMN_TYPE_BSSID + "," +
                COLUMN_NAME_LINK_SPEED + " " + COLUMN_TYPE_LINK_SPEED + "," +
                COLUMN_NAME_FREQUENCY + " " + COLUMN_TYPE_FREQUENCY + "," +
                COLUMN_NAME_LOCATION_REQUEST_TIME + " " + COLUMN_TYPE_LOCATION_REQUEST_TIME + ")";
    }

    /**
     * Contract for the radio_lte table, the widest of the radio tables. It shares the first twenty
     * columns, from batch_id through tile_id, with radio_gsm, radio_wcdma and radio_nr. It then
     * adds LTE signal figures, five numbered bandwidth and band slots, display information, and
     * device and host identifiers.
     */
    public static class RadioLteEntry implements BaseColumns {
        /**
         * The table name radio_lte is used only through this constant and the SCHEMA built from
         * it.
         */
        public static final String TABLE_NAME = "radio_lte";

        public static final String COLUMN_NAME_BATCH_ID = "batch_id";
        public static final String COLUMN_TYPE_BATCH_ID = TYPE_INTEGER;

        public static final String COLUMN_NAME_SENT = "sent";
        public static final String COLUMN_TYPE_SENT = TYPE_INTEGER;

        public static final String COLUMN_NAME_INSTALLATION_NUMBER = "installation_number";
        /**
         * TEXT in this table, unlike the INTEGER column of the same name in the session table.
         * SQLite applies numeric affinity to this side when the two are compared, so '12' still
         * matches 12.
         */
        public static final String COLUMN_TYPE_INSTALLATION_NUMBER = TYPE_TEXT;

        public static final String COLUMN_NAME_SESSION_NUMBER = "session_number";
        public static final String COLUMN_TYPE_SESSION_NUMBER = TYPE_INTEGER;

        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
        public static final String COLUMN_TYPE_TIMESTAMP = TYPE_INTEGER;

        public static final String COLUMN_NAME_BASESTATION_ID="basestation_id";
        /**
         * basestation_id, cell_id and area_code are INTEGER columns. They appear with the same
         * names and types in radio_gsm, radio_wcdma and radio_nr.
         */
        public static final String COLUMN_TYPE_BASESTATION_ID=TYPE_INTEGER;

        public static final String COLUMN_NAME_CELL_ID="cell_id";
        public static final String COLUMN_TYPE_CELL_ID=TYPE_INTEGER;

        public static final String COLUMN_NAME_AREA_CODE="area_code";
        public static final String COLUMN_TYPE_AREA_CODE=TYPE_INTEGER;

        public static final String COLUMN_NAME_NET_TYPE="net_type";
        /**
         * net_type is INTEGER here and in the other cellular tables, so a numeric code written
         * here is stored as an integer.
         */
        public static final String COLUMN_TYPE_NET_TYPE=TYPE_INTEGER;

        public static final String COLUMN_NAME_SIGNAL_STRENGTH="signal_strength";
        public static final String COLUMN_TYPE_SIGNAL_STRENGTH=TYPE_INTEGER;

        public static final String COLUMN_NAME_NETWORK_MCC="network_mcc";
        /**
         * network_mcc and network_mnc are TEXT, which keeps any leading zeros. The same pair is
         * declared again in each cellular table.
         */
        public static final String COLUMN_TYPE_NETWORK_MCC=TYPE_TEXT;

        public static final String COLUMN_NAME_NETWORK_MNC="network_mnc";
        public static final String COLUMN_TYPE_NETWORK_MNC=TYPE_TEXT;

        public static final String COLUMN_NAME_LATITUDE="latitude";
        public static final String COLUMN_TYPE_LATITUDE=TYPE_REAL;

        public static final String COLUMN_NAME_LONGITUDE="longitude";
        public static final String COLUMN_TYPE_LONGITUDE=TYPE_REAL;

        public static final String COLUMN_NAME_LOCATION_ACCURACY = "location_accuracy";
        public static final String COLUMN_TYPE_LOCATION_ACCURACY = TYPE_REAL;

        public static final String COLUMN_NAME_LOCATION_TIME= "location_time";
        public static final String COLUMN_TYPE_LOCATION_TIME = TYPE_INTEGER;

        public static final String COLUMN_NAME_LOCATION_SPEED = "location_speed";
        public static final String COLUMN_TYPE_LOCATION_SPEED = TYPE_REAL;

        public static final String COLUMN_NAME_ALTITUDE = "altitude";
        public static final String COLUMN_TYPE_ALTITUDE = TYPE_REAL;
        public static final String COLUMN_NAME_ALTITUDE_ACCURACY = "altitude_accuracy";
        public static final String COLUMN_TYPE_ALTITUDE_ACCURACY = TYPE_REAL;

        public static final String COLUMN_NAME_TILE_ID = "tile_id";
        public static final String COLUMN_TYPE_TILE_ID = TYPE_INTEGER;

        public static final String COLUMN_NAME_ASU ="asu";
        /**
         * asu is INTEGER, and the same column name appears in all four cellular tables.
         */
        public static final String COLUMN_TYPE_ASU =TYPE_INTEGER;

        public static final String COLUMN_NAME_RSRQ="rsrq";
        /**
         * rsrq, rsrp, cqi, rssnr and dbm are all INTEGER. Negative readings such as -105 are
         * stored exactly as signed integers.
         */
        public static final String COLUMN_TYPE_RSRQ=TYPE_INTEGER;

        public static final String COLUMN_NAME_RSRP="rsrp";
        public static final String COLUMN_TYPE_RSRP=TYPE_INTEGER;

        public static final String COLUMN_NAME_CQI ="cqi";
        public static final String COLUMN_TYPE_CQI =TYPE_INTEGER;

        public static final String COLUMN_NAME_RSSNR="rssnr";
        public static final String COLUMN_TYPE_RSSNR=TYPE_INTEGER;

        public static final String COLUMN_NAME_DBM="dbm";
        public static final String COLUMN_TYPE_DBM=TYPE_INTEGER;

        public static final String COLUMN_NAME_EARFCN="earfcn";
        /**
         * earfcn is the channel column here. radio_gsm uses arfcn, radio_wcdma uses uarfcn and
         * radio_nr uses nrarfcn, so no single column name covers every cellular table.
         */
        public static final String COLUMN_TYPE_EARFCN=TYPE_INTEGER;

        public static final String COLUMN_NAME_CARRIER_AGGREGATION="carrier_aggregation";
        /**
         * carrier_aggregation is INTEGER, so a flag written here is held as 1 or 0 and a count as
         * a plain integer.
         */
        public static final String COLUMN_TYPE_CARRIER_AGGREGATION=TYPE_INTEGER;

        public static final String COLUMN_NAME_LOCATION_REQUEST_TIME = "location_request_time";
        public static final String COLUMN_TYPE_LOCATION_REQUEST_TIME = TYPE_INTEGER;

        public static final String COLUMN_NAME_TIMING_ADVANCE ="timing_advance";
        /**
         * timing_advance is INTEGER. In SCHEMA it follows location_request_time, ahead of the ENDC
         * and NR availability columns.
         */
        public static final String COLUMN_TYPE_TIMING_ADVANCE =TYPE_INTEGER;

        public static final String COLUMN_NAME_ENDC_AVAILABLE="endc_available";
        /**
         * endc_available and nr_available are INTEGER and follow the same 1 and 0 convention as
         * the Boolean columns in the session table.
         */
        public static final String COLUMN_TYPE_ENDC_AVAILABLE=TYPE_INTEGER;

        public static final String COLUMN_NAME_NR_AVAILABLE="nr_available";
        public static final String COLUMN_TYPE_NR_AVAILABLE=TYPE_INTEGER;

        public static final String COLUMN_NAME_NR_STATE = "nr_state";
        /**
         * nr_state is TEXT and shares its name with the session table's column, so the two can be
         * compared directly.
         */
        public static final String COLUMN_TYPE_NR_STATE = TYPE_TEXT;

        public static final String COLUMN_NAME_SECTOR_ID = "sector_id";
        /**
         * sector_id is INTEGER. It exists only in radio_lte, not in the other cellular tables.
         */
        public static final String COLUMN_TYPE_SECTOR_ID = TYPE_INTEGER;

        public static final String COLUMN_NAME_FIRST_NR_SA = "first_nr_sa";
        /**
         * first_nr_sa, first_nr and first_4g are TEXT. They are declared with the same names and
         * types in radio_gsm, radio_wcdma and radio_nr as well.
         */
        public static final String COLUMN_TYPE_FIRST_NR_SA = TYPE_TEXT;

        public static final String COLUMN_NAME_FIRST_NR = "first_nr";
        public static final String COLUMN_TYPE_FIRST_NR = TYPE_TEXT;

        public static final String COLUMN_NAME_FIRST_4G = "first_4g";
        public static final String COLUMN_TYPE_FIRST_4G = TYPE_TEXT;

        public static final String COLUMN_NAME_SUBSCRIBER_MCC = "subscriber_mcc";
        /**
         * The subscriber and cell MCC and MNC pairs are TEXT, like network_mcc and network_mnc, so
         * each pair keeps any leading zeros separately.
         */
        public static final String COLUMN_TYPE_SUBSCRIBER_MCC = TYPE_TEXT;

        public static final String COLUMN_NAME_SUBSCRIBER_MNC = "subscriber_mnc";
        public static final String COLUMN_TYPE_SUBSCRIBER_MNC = TYPE_TEXT;

        public static final String COLUMN_NAME_CELL_MCC = "cell_mcc";
        public static final String COLUMN_TYPE_CELL_MCC = TYPE_TEXT;

        public static final String COLUMN_NAME_CELL_MNC = "cell_mnc";
        public static final String COLUMN_TYPE_CELL_MNC = TYPE_TEXT;

        public static final String COLUMN_NAME_CELL_INFO_TIMESTAMP = "cell_info_timestamp";
        /**
         * cell_info_timestamp is a separate INTEGER column from timestamp, so a row can keep the
         * time of its own reading next to the time of the cell information it uses.
         */
        public static final String COLUMN_TYPE_CELL_INFO_TIMESTAMP = TYPE_INTEGER;

        public static final String COLUMN_NAME_BANDWIDTH_1 = "bandwidth_1";
        /**
         * Five numbered bandwidth slots are followed by bandwidth_sum and bandwidth_count. SCHEMA
         * enforces no relation between them, so SQLite does not compute the sum or the count.
         * Those columns hold only what a writer stores. Unused slots stay NULL unless something is
         * written to them.
         */
        public static final String COLUMN_TYPE_BANDWIDTH_1 = TYPE_INTEGER;

        public static final String COLUMN_NAME_BANDWIDTH_2 = "bandwidth_2";
        public static final String COLUMN_TYPE_BANDWIDTH_2 = TYPE_INTEGER;

        public static final String COLUMN_NAME_BANDWIDTH_3 = "bandwidth_3";
        public static final String COLUMN_TYPE_BANDWIDTH_3 = TYPE_INTEGER;

        public static final String COLUMN_NAME_BANDWIDTH_4 = "bandwidth_4";
        public static final String COLUMN_TYPE_BANDWIDTH_4 = TYPE_INTEGER;

        public static final String COLUMN_NAME_BANDWIDTH_5 = "bandwidth_5";
        public static final String COLUMN_TYPE_BANDWIDTH_5 = TYPE_INTEGER;

        public static final String COLUMN_NAME_BANDWIDTH_SUM = "bandwidth_sum";
        /**
         * bandwidth_sum and bandwidth_count are INTEGER. A fractional value written to either one
         * stays a real value rather than being truncated.
         */
        public static final String COLUMN_TYPE_BANDWIDTH_SUM = TYPE_INTEGER;

        public static final String COLUMN_NAME_BANDWIDTH_COUNT = "bandwidth_count";
        public static final String COLUMN_TYPE_BANDWIDTH_COUNT = TYPE_INTEGER;

        public static final String COLUMN_NAME_PCI = "pci";
        /**
         * pci is INTEGER and exists only in radio_lte. radio_nr uses nci for its cell identifier
         * instead.
         */
        public static final String COLUMN_TYPE_PCI = TYPE_INTEGER;

        public static final String COLUMN_NAME_PRIMARY_CELL = "primary_cell";
        /**
         * primary_cell is INTEGER. Here SCHEMA places it after pci, while radio_nr places its
         * column of the same name before the bandwidth slots.
         */
        public static final String COLUMN_TYPE_PRIMARY_CELL = TYPE_INTEGER;

        public static final String COLUMN_NAME_CONNECTION_NUMBER= "connection_number";
        /**
         * connection_number is INTEGER and appears in radio_lte, radio_gsm, radio_wcdma and
         * radio_nr.
         */
        public static final String COLUMN_TYPE_CONNECTION_NUMBER= TYPE_INTEGER;

        public static final String COLUMN_NAME_CELL_BAND_1= "cell_band_1";
        /**
         * cell_band_1 to cell_band_5 are five separate INTEGER slots. Nothing ties each one to the
         * bandwidth slot with the same number; any pairing is up to the writer.
         */
        public static final String COLUMN_TYPE_CELL_BAND_1= TYPE_INTEGER;

        public static final String COLUMN_NAME_CELL_BAND_2= "cell_band_2";
        public static final String COLUMN_TYPE_CELL_BAND_2= TYPE_INTEGER;

        public static final String COLUMN_NAME_CELL_BAND_3= "cell_band_3";
        public static final String COLUMN_TYPE_CELL_BAND_3= TYPE_INTEGER;

        public static final String COLUMN_NAME_CELL_BAND_4= "cell_band_4";
        public static final String COLUMN_TYPE_CELL_BAND_4= TYPE_INTEGER;

        public static final String COLUMN_NAME_CELL_BAND_5= "cell_band_5";
        public static final String COLUMN_TYPE_CELL_BAND_5= TYPE_INTEGER;

        public static final String COLUMN_NAME_BANDWIDTH= "bandwidth";
        /**
         * bandwidth is a single INTEGER column alongside the numbered slots. radio_nr has the
         * numbered slots but no column under this name.
         */
        public static final String COLUMN_TYPE_BANDWIDTH= TYPE_INTEGER;

        public static final String COLUMN_NAME_DISPLAY_INFO= "display_info";
        /**
         * display_info and override_display_info are INTEGER, so they hold numeric codes and not
         * text labels.
         */
        public static final String COLUMN_TYPE_DISPLAY_INFO= TYPE_INTEGER;

        public static final String COLUMN_NAME_OVERRIDE_DISPLAY_INFO= "override_display_info";
        public static final String COLUMN_TYPE_OVERRIDE_DISPLAY_INFO= TYPE_INTEGER;

        public static final String COLUMN_NAME_DEVICE_ID= "device_id";
        /**
         * device_id and host_application_id close the column list in SCHEMA, so the last of them
         * carries the closing parenthesis.
         */
        public static final String COLUMN_TYPE_DEVICE_ID= TYPE_INTEGER;

        public static final String COLUMN_NAME_HOST_APPLICATION_ID= "host_application_id";
        public static final String COLUMN_TYPE_HOST_APPLICATION_ID= TYPE_INTEGER;

        /**
         * This builds a 62-column statement. It begins CREATE TABLE radio_lte(batch_id
         * INTEGER,sent INTEGER,installation_number TEXT,session_number INTEGER,timestamp
         * INTEGER,basestation_id INTEGER, and ends host_application_id INTEGER). It has no IF NOT
         * EXISTS and no key, so running it twice on one database fails, and duplicate rows are
         * accepted.
         */
        public static final String SCHEMA = "CREATE TABLE " + TABLE_NAME + "(" +
                COLUMN_NAME_BATCH_ID + " " + COLUMN_TYPE_BATCH_ID + "," +
                COLUMN_NAME_SENT + " " + COLUMN_TYPE_SENT + "," +
                COLUMN_NAME_INSTALLATION_NUMBER + " " + COLUMN_TYPE_INSTALLATION_NUMBER + "," +
                COLUMN_NAME_SESSION_NUMBER + " " + COLUMN_TYPE_SESSION_NUMBER + "," +
                COLUMN_NAME_TIMESTAMP + " " + COLUMN_TYPE_TIMESTAMP + "," +
                COLUMN_NAME_BASESTATION_ID+ " " + COLUMN_TYPE_BASESTATION_ID + "," +
                COLUMN_NAME_CELL_ID + " " + COLUMN_TYPE_CELL_ID + "," +
                COLUMN_NAME_AREA_CODE + " " + COLUMN_TYPE_AREA_CODE + "," +
                COLUMN_NAME_NET_TYPE + " " + COLUMN_TYPE_NET_TYPE + "," +
                COLUMN_NAME_SIGNAL_STRENGTH + " " + COLUMN_TYPE_SIGNAL_STRENGTH + "," +
                COLUMN_NAME_NETWORK_MCC + " " + COLUMN_TYPE_NETWORK_MCC + "," +
                COLUMN_NAME_NETWORK_MNC + " " + COLUMN_TYPE_NETWORK_MNC + "," +
                COLUMN_NAME_LATITUDE + " " + COLUMN_TYPE_LATITUDE + "," +
                COLUMN_NAME_LONGITUDE + " " + COLUMN_TYPE_LONGITUDE + "," +
                COLUMN_NAME_LOCATION_ACCURACY + " " + COLUMN_TYPE_LOCATION_ACCURACY + "," +
                COLUMN_NAME_LOCATION_TIME+ " " + COLUMN_TYPE_LOCATION_TIME + "," +
                COLUMN_NAME_LOCATION_SPEED + " " + COLUMN_TYPE_LOCATION_SPEED + "," +
                COLUMN_NAME_ALTITUDE + " " + COLUMN_TYPE_ALTITUDE + "," +
                COLUMN_NAME_ALTITUDE_ACCURACY + " " + COLUMN_TYPE_ALTITUDE_ACCURACY + "," +
                COLUMN_NAME_TILE_ID + " " + COLUMN_TYPE_TILE_ID + "," +
                COLUMN_NAME_ASU + " " + COLUMN_TYPE_ASU + "," +
                COLUMN_NAME_RSRQ + " " + COLUMN_TYPE_RSRQ + "," +
                COLUMN_NAME_RSRP + " " + COLUMN_TYPE_RSRP + "," +
                COLUMN_NAME_CQI + " " + COLUMN_TYPE_CQI + "," +
                COLUMN_NAME_RSSNR + " " + COLUMN_TYPE_RSSNR + "," +
                COLUMN_NAME_DBM + " " + COLUMN_TYPE_DBM + "," +
                COLUMN_NAME_EARFCN + " " + COLUMN_TYPE_EARFCN + "," +
                COLUMN_NAME_CARRIER_AGGREGATION + " " + COLUMN_TYPE_CARRIER_AGGREGATION + "," +
                COLUMN_NAME_LOCATION_REQUEST_TIME+ " " + COLUMN_TYPE_LOCATION_REQUEST_TIME + "," +
                COLUMN_NAME_TIMING_ADVANCE+ " " + COLUMN_TYPE_TIMING_ADVANCE + "," +
                COLUMN_NAME_ENDC_AVAILABLE+ " " + COLUMN_TYPE_ENDC_AVAILABLE + "," +
                COLUMN_NAME_NR_AVAILABLE+ " " + COLUMN_TYPE_NR_AVAILABLE + "," +
                COLUMN_NAME_NR_STATE + " " + COLUMN_TYPE_NR_STATE + "," +
                COLUMN_NAME_SECTOR_ID+ " " + COLUMN_TYPE_SECTOR_ID + "," +
                COLUMN_NAME_FIRST_NR_SA+ " " + COLUMN_TYPE_FIRST_NR_SA + "," +
                COLUMN_NAME_FIRST_NR + " " + COLUMN_TYPE_FIRST_NR + "," +
                COLUMN_NAME_FIRST_4G + " " + COLUMN_TYPE_FIRST_4G + "," +
                COLUMN_NAME_SUBSCRIBER_MCC + " " + COLUMN_TYPE_SUBSCRIBER_MCC + "," +
                COLUMN_NAME_SUBSCRIBER_MNC + " " + COLUMN_TYPE_SUBSCRIBER_MNC + "," +
                COLUMN_NAME_CELL_MCC + " " + COLUMN_TYPE_CELL_MCC + "," +
                COLUMN_NAME_CELL_MNC + " " + COLUMN_TYPE_CELL_MNC + "," +
                COLUMN_NAME_CELL_INFO_TIMESTAMP + " " + COLUMN_TYPE_CELL_INFO_TIMESTAMP + "," +
                COLUMN_NAME_BANDWIDTH_1 + " " + COLUMN_TYPE_BANDWIDTH_1 + "," +
                COLUMN_NAME_BANDWIDTH_2 + " " + COLUMN_TYPE_BANDWIDTH_2 + "," +
                COLUMN_NAME_BANDWIDTH_3 + " " + COLUMN_TYPE_BANDWIDTH_3 + "," +
                COLUMN_NAME_BANDWIDTH_4 + " " + COLUMN_TYPE_BANDWIDTH_4 + "," +
                COLUMN_NAME_BANDWIDTH_5 + " " + COLUMN_TYPE_BANDWIDTH_5 + "," +
                COLUMN_NAME_BANDWIDTH_SUM + " " + COLUMN_TYPE_BANDWIDTH_SUM + "," +
                COLUMN_NAME_BANDWIDTH_COUNT + " " + COLUMN_TYPE_BANDWIDTH_COUNT + "," +
                COLUMN_NAME_PCI + " " + COLUMN_TYPE_PCI + "," +
                COLUMN_NAME_PRIMARY_CELL + " " + COLUMN_TYPE_PRIMARY_CELL + "," +
                COLUMN_NAME_CONNECTION_NUMBER+ " " + COLUMN_TYPE_CONNECTION_NUMBER + "," +
                COLUMN_NAME_CELL_BAND_1+ " " + COLUMN_TYPE_CELL_BAND_1 + "," +
                COLUMN_NAME_CELL_BAND_2+ " " + COLUMN_TYPE_CELL_BAND_2 + "," +
                COLUMN_NAME_CELL_BAND_3+ " " + COLUMN_TYPE_CELL_BAND_3 + "," +
                COLUMN_NAME_CELL_BAND_4+ " " + COLUMN_TYPE_CELL_BAND_4 + "," +
                COLUMN_NAME_CELL_BAND_5+ " " + COLUMN_TYPE_CELL_BAND_5 + "," +
                COLUMN_NAME_BANDWIDTH+ " " + COLUMN_TYPE_BANDWIDTH + "," +
                COLUMN_NAME_DISPLAY_INFO+ " " + COLUMN_TYPE_DISPLAY_INFO + "," +
                COLUMN_NAME_OVERRIDE_DISPLAY_INFO+ " " + COLUMN_TYPE_OVERRIDE_DISPLAY_INFO + "," +
                COLUMN_NAME_DEVICE_ID+ " " + COLUMN_TYPE_DEVICE_ID + "," +
                COLUMN_NAME_HOST_APPLICATION_ID+ " " + COLUMN_TYPE_HOST_APPLICATION_ID + ")";
    }
    /**
     * Contract for the radio_gsm table. It shares its first twenty columns with radio_lte, then
     * adds rssi, ber, receive_power, arfcn and asu. After those come the same first_*, subscriber,
     * cell and identifier columns that radio_wcdma declares.
     */
    public static class RadioGsmEntry implements BaseColumns {
        /**
         * The table name radio_gsm is used only through this constant and the SCHEMA built from
         * it.
         */
        public static final String TABLE_NAME = "radio_gsm";

        public static final String COLUMN_NAME_BATCH_ID = "batch_id";
        public static final String COLUMN_TYPE_BATCH_ID = TYPE_INTEGER;

        public static final String COLUMN_NAME_SENT = "sent";
        public static final String COLUMN_TYPE_SENT = TYPE_INTEGER;

        public static final String COLUMN_NAME_INSTALLATION_NUMBER = "installation_number";
        /**
         * TEXT here as in the other radio tables, and INTEGER in the session table. Under TEXT
         * affinity a number written here is stored as text, so 12 becomes '12'.
         */
        public static final String COLUMN_TYPE_INSTALLATION_NUMBER = TYPE_TEXT;

        public static final String COLUMN_NAME_SESSION_NUMBER = "session_number";
        public static final String COLUMN_TYPE_SESSION_NUMBER = TYPE_INTEGER;

        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
        public static final String COLUMN_TYPE_TIMESTAMP = TYPE_INTEGER;

        public static final String COLUMN_NAME_BASESTATION_ID="basestation_id";
        public static final String COLUMN_TYPE_BASESTATION_ID=TYPE_INTEGER;

        public static final String COLUMN_NAME_CELL_ID="cell_id";
        public static final String COLUMN_TYPE_CELL_ID=TYPE_INTEGER;

        public static final String COLUMN_NAME_AREA_CODE="area_code";
        public static final String COLUMN_TYPE_AREA_CODE=TYPE_INTEGER;

        public static final String COLUMN_NAME_NET_TYPE="net_type";
        public static final String COLUMN_TYPE_NET_TYPE=TYPE_INTEGER;

        public static final String COLUMN_NAME_SIGNAL_STRENGTH="signal_strength";
        public static final String COLUMN_TYPE_SIGNAL_STRENGTH=TYPE_INTEGER;

        public static final String COLUMN_NAME_NETWORK_MCC="network_mcc";
        public static final String COLUMN_TYPE_NETWORK_MCC=TYPE_TEXT;

        public static final String COLUMN_NAME_NETWORK_MNC="network_mnc";
        public static final String COLUMN_TYPE_NETWORK_MNC=TYPE_TEXT;

        public static final String COLUMN_NAME_LATITUDE="latitude";
        public static final String COLUMN_TYPE_LATITUDE=TYPE_REAL;

        public static final String COLUMN_NAME_LONGITUDE="longitude";
        public static final String COLUMN_TYPE_LONGITUDE=TYPE_REAL;

        public static final String COLUMN_NAME_LOCATION_ACCURACY = "location_accuracy";
        public static final String COLUMN_TYPE_LOCATION_ACCURACY = TYPE_REAL;

        public static final String COLUMN_NAME_LOCATION_TIME= "location_time";
        public static final String COLUMN_TYPE_LOCATION_TIME = TYPE_INTEGER;

        public static final String COLUMN_NAME_LOCATION_SPEED = "location_speed";
        public static final String COLUMN_TYPE_LOCATION_SPEED = TYPE_REAL;

        public static final String COLUMN_NAME_ALTITUDE = "altitude";
        public static final String COLUMN_TYPE_ALTITUDE = TYPE_REAL;
        public static final String COLUMN_NAME_ALTITUDE_ACCURACY = "altitude_accuracy";
        public static final String COLUMN_TYPE_ALTITUDE_ACCURACY = TYPE_REAL;
        public static final String COLUMN_NAME_TILE_ID = "tile_id";
        public static final String COLUMN_TYPE_TILE_ID = TYPE_INTEGER;

        public static final String COLUMN_NAME_RSSI ="rssi";
        /**
         * rssi is INTEGER, so a negative reading such as -80 is kept exactly. Neither radio_wcdma
         * nor radio_nr has a column with this name.
         */
        public static final String COLUMN_TYPE_RSSI =TYPE_INTEGER;

        public static final String COLUMN_NAME_BER="ber";
        /**
         * ber is INTEGER. A fractional rate written here stays a real value rather than being
         * truncated.
         */
        public static final String COLUMN_TYPE_BER=TYPE_INTEGER;

        public static final String COLUMN_NAME_ASU ="asu";
        public static final String COLUMN_TYPE_ASU =TYPE_INTEGER;

        public static final String COLUMN_NAME_ARFCN="arfcn";
        public static final String COLUMN_TYPE_ARFCN=TYPE_INTEGER;

        public static final String COLUMN_NAME_RECEIVE_POWER="receive_power";
        /**
         * In SCHEMA, receive_power comes before arfcn and asu, the reverse of the order in which
         * they are declared here. Positional access follows SCHEMA, not this declaration order.
         */
        public static final String COLUMN_TYPE_RECEIVE_POWER=TYPE_INTEGER;

        public static final String COLUMN_NAME_LOCATION_REQUEST_TIME = "location_request_time";
        public static final String COLUMN_TYPE_LOCATION_REQUEST_TIME = TYPE_INTEGER;

        public static final String COLUMN_NAME_FIRST_NR_SA = "first_nr_sa";
        public static final String COLUMN_TYPE_FIRST_NR_SA = TYPE_TEXT;

        public static final String COLUMN_NAME_FIRST_NR = "first_nr";
        public static final String COLUMN_TYPE_FIRST_NR = TYPE_TEXT;

        public static final String COLUMN_NAME_FIRST_4G = "first_4g";
        public static final String COLUMN_TYPE_FIRST_4G = TYPE_TEXT;

        public static final String COLUMN_NAME_SUBSCRIBER_MCC = "subscriber_mcc";
        public static final String COLUMN_TYPE_SUBSCRIBER_MCC = TYPE_TEXT;

        public static final String COLUMN_NAME_SUBSCRIBER_MNC = "subscriber_mnc";
        public static final String COLUMN_TYPE_SUBSCRIBER_MNC = TYPE_TEXT;

        public static final String COLUMN_NAME_CELL_MCC = "cell_mcc";
        public static final String COLUMN_TYPE_CELL_MCC = TYPE_TEXT;

        public static final String COLUMN_NAME_CELL_MNC = "cell_mnc";
        public static final String COLUMN_TYPE_CELL_MNC = TYPE_TEXT;

        public static final String COLUMN_NAME_CELL_INFO_TIMESTAMP = "cell_info_timestamp";
        /**
         * cell_info_timestamp is INTEGER, so it holds a Java long exactly, and it is kept apart
         * from timestamp.
         */
        public static final String COLUMN_TYPE_CELL_INFO_TIMESTAMP = TYPE_INTEGER;

        public static final String COLUMN_NAME_CONNECTION_NUMBER= "connection_number";
        /**
         * connection_number, device_id and host_application_id close the list in SCHEMA, in that
         * order.
         */
        public static final String COLUMN_TYPE_CONNECTION_NUMBER= TYPE_INTEGER;

        public static final String COLUMN_NAME_DEVICE_ID= "device_id";
        public static final String COLUMN_TYPE_DEVICE_ID= TYPE_INTEGER;

        public static final String COLUMN_NAME_HOST_APPLICATION_ID= "host_application_id";
        public static final String COLUMN_TYPE_HOST_APPLICATION_ID= TYPE_INTEGER;
        

        /**
         * This builds a 37-column statement. It begins CREATE TABLE radio_gsm(batch_id
         * INTEGER,sent INTEGER,installation_number TEXT, and runs through rssi INTEGER,ber
         * INTEGER,receive_power INTEGER,arfcn INTEGER,asu INTEGER before ending
         * host_application_id INTEGER). There are two columns more than radio_wcdma: rssi and ber,
         * with arfcn in place of uarfcn.
         */
        public static final String SCHEMA = "CREATE TABLE " + TABLE_NAME + "(" +
                COLUMN_NAME_BATCH_ID + " " + COLUMN_TYPE_BATCH_ID + "," +
                COLUMN_NAME_SENT + " " + COLUMN_TYPE_SENT + "," +
                COLUMN_NAME_INSTALLATION_NUMBER + " " + COLUMN_TYPE_INSTALLATION_NUMBER + "," +
                COLUMN_NAME_SESSION_NUMBER + " " + COLUMN_TYPE_SESSION_NUMBER + "," +
                COLUMN_NAME_TIMESTAMP + " " + COLUMN_TYPE_TIMESTAMP + "," +
                COLUMN_NAME_BASESTATION_ID+ " " + COLUMN_TYPE_BASESTATION_ID + "," +
                COLUMN_NAME_CELL_ID + " " + COLUMN_TYPE_CELL_ID + "," +
                COLUMN_NAME_AREA_CODE + " " + COLUMN_TYPE_AREA_CODE + "," +
                COLUMN_NAME_NET_TYPE + " " + COLUMN_TYPE_NET_TYPE + "," +
                COLUMN_NAME_SIGNAL_STRENGTH + " " + COLUMN_TYPE_SIGNAL_STRENGTH + "," +
                COLUMN_NAME_NETWORK_MCC + " " + COLUMN_TYPE_NETWORK_MCC + "," +
                COLUMN_NAME_NETWORK_MNC + " " + COLUMN_TYPE_NETWORK_MNC + "," +
                COLUMN_NAME_LATITUDE + " " + COLUMN_TYPE_LATITUDE + "," +
                COLUMN_NAME_LONGITUDE + " " + COLUMN_TYPE_LONGITUDE + "," +
                COLUMN_NAME_LOCATION_ACCURACY + " " + COLUMN_TYPE_LOCATION_ACCURACY + "," +
                COLUMN_NAME_LOCATION_TIME+ " " + COLUMN_TYPE_LOCATION_TIME + "," +
                COLUMN_NAME_LOCATION_SPEED + " " + COLUMN_TYPE_LOCATION_SPEED + "," +
                COLUMN_NAME_ALTITUDE + " " + COLUMN_TYPE_ALTITUDE + "," +
                COLUMN_NAME_ALTITUDE_ACCURACY + " " + COLUMN_TYPE_ALTITUDE_ACCURACY + "," +
                COLUMN_NAME_TILE_ID + " " + COLUMN_TYPE_TILE_ID + "," +
                COLUMN_NAME_RSSI + " " + COLUMN_TYPE_RSSI + "," +
                COLUMN_NAME_BER + " " + COLUMN_TYPE_BER + "," +
                COLUMN_NAME_RECEIVE_POWER + " " + COLUMN_TYPE_RECEIVE_POWER + "," +
                COLUMN_NAME_ARFCN + " " + COLUMN_TYPE_ARFCN + "," +
                COLUMN_NAME_ASU + " " + COLUMN_TYPE_ASU + "," +
                COLUMN_NAME_LOCATION_REQUEST_TIME+ " " + COLUMN_TYPE_LOCATION_REQUEST_TIME + "," +
                COLUMN_NAME_FIRST_NR_SA+ " " + COLUMN_TYPE_FIRST_NR_SA + "," +
                COLUMN_NAME_FIRST_NR + " " + COLUMN_TYPE_FIRST_NR + "," +
                COLUMN_NAME_FIRST_4G + " " + COLUMN_TYPE_FIRST_4G + "," +
                COLUMN_NAME_SUBSCRIBER_MCC + " " + COLUMN_TYPE_SUBSCRIBER_MCC + "," +
                COLUMN_NAME_SUBSCRIBER_MNC + " " + COLUMN_TYPE_SUBSCRIBER_MNC + "," +
                COLUMN_NAME_CELL_MCC + " " + COLUMN_TYPE_CELL_MCC + "," +
                COLUMN_NAME_CELL_MNC + " " + COLUMN_TYPE_CELL_MNC + "," +
                COLUMN_NAME_CELL_INFO_TIMESTAMP + " " + COLUMN_TYPE_CELL_INFO_TIMESTAMP + "," +
                COLUMN_NAME_CONNECTION_NUMBER+ " " + COLUMN_TYPE_CONNECTION_NUMBER + "," +
                COLUMN_NAME_DEVICE_ID+ " " + COLUMN_TYPE_DEVICE_ID + "," +
                COLUMN_NAME_HOST_APPLICATION_ID+ " " + COLUMN_TYPE_HOST_APPLICATION_ID + ")";
    }
    /**
     * Contract for the radio_wcdma table. It has the same shared twenty columns and the same
     * trailing first_*, subscriber, cell and identifier columns as radio_gsm. In between it holds
     * only asu, receive_power and uarfcn.
     */
    public static class RadioWcdmaEntry implements BaseColumns {
        /**
         * The table name radio_wcdma is used only through this constant and the SCHEMA built from
         * it.
         */
        public static final String TABLE_NAME = "radio_wcdma";

        public static final String COLUMN_NAME_BATCH_ID = "batch_id";
        public static final String COLUMN_TYPE_BATCH_ID = TYPE_INTEGER;

        public static final String COLUMN_NAME_SENT = "sent";
        public static final String COLUMN_TYPE_SENT = TYPE_INTEGER;

        public static final String COLUMN_NAME_INSTALLATION_NUMBER = "installation_number";
        /**
         * TEXT in this table, so an installation number written here is compared against the
         * session table's INTEGER column through numeric affinity.
         */
        public static final String COLUMN_TYPE_INSTALLATION_NUMBER = TYPE_TEXT;

        public static final String COLUMN_NAME_SESSION_NUMBER = "session_number";
        public static final String COLUMN_TYPE_SESSION_NUMBER = TYPE_INTEGER;

        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
        public static final String COLUMN_TYPE_TIMESTAMP = TYPE_INTEGER;

        public static final String COLUMN_NAME_BASESTATION_ID="basestation_id";
        public static final String COLUMN_TYPE_BASESTATION_ID=TYPE_INTEGER;

        public static final String COLUMN_NAME_CELL_ID="cell_id";
        public static final String COLUMN_TYPE_CELL_ID=TYPE_INTEGER;

        public static final String COLUMN_NAME_AREA_CODE="area_code";
        public static final String COLUMN_TYPE_AREA_CODE=TYPE_INTEGER;

        public static final String COLUMN_NAME_NET_TYPE="net_type";
        public static final String COLUMN_TYPE_NET_TYPE=TYPE_INTEGER;

        public static final String COLUMN_NAME_SIGNAL_STRENGTH="signal_strength";
        public static final String COLUMN_TYPE_SIGNAL_STRENGTH=TYPE_INTEGER;

        public static final String COLUMN_NAME_NETWORK_MCC="network_mcc";
        public static final String COLUMN_TYPE_NETWORK_MCC=TYPE_TEXT;

        public static final String COLUMN_NAME_NETWORK_MNC="network_mnc";
        public static final String COLUMN_TYPE_NETWORK_MNC=TYPE_TEXT;

        public static final String COLUMN_NAME_LATITUDE="latitude";
        public static final String COLUMN_TYPE_LATITUDE=TYPE_REAL;

        public static final String COLUMN_NAME_LONGITUDE="longitude";
        public static final String COLUMN_TYPE_LONGITUDE=TYPE_REAL;

        public static final String COLUMN_NAME_LOCATION_ACCURACY = "location_accuracy";
        public static final String COLUMN_TYPE_LOCATION_ACCURACY = TYPE_REAL;

        public static final String COLUMN_NAME_LOCATION_TIME= "location_time";
        public static final String COLUMN_TYPE_LOCATION_TIME = TYPE_INTEGER;

        public static final String COLUMN_NAME_LOCATION_SPEED = "location_speed";
        public static final String COLUMN_TYPE_LOCATION_SPEED = TYPE_REAL;

        public static final String COLUMN_NAME_ALTITUDE = "altitude";
        public static final String COLUMN_TYPE_ALTITUDE = TYPE_REAL;
        public static final String COLUMN_NAME_ALTITUDE_ACCURACY = "altitude_accuracy";
        public static final String COLUMN_TYPE_ALTITUDE_ACCURACY = TYPE_REAL;
        public static final String COLUMN_NAME_TILE_ID = "tile_id";
        public static final String COLUMN_TYPE_TILE_ID = TYPE_INTEGER;

        public static final String COLUMN_NAME_ASU="asu";
        /**
         * asu and receive_power are INTEGER, with the same names as the corresponding columns in
         * radio_gsm.
         */
        public static final String COLUMN_TYPE_ASU=TYPE_INTEGER;

        public static final String COLUMN_NAME_RECEIVE_POWER="receive_power";
        public static final String COLUMN_TYPE_RECEIVE_POWER=TYPE_INTEGER;

        public static final String COLUMN_NAME_UARFCN="uarfcn";
        /**
         * uarfcn is the channel column here, so a query spanning the cellular tables has to name a
         * different channel column for each table.
         */
        public static final String COLUMN_TYPE_UARFCN=TYPE_INTEGER;

        public static final String COLUMN_NAME_LOCATION_REQUEST_TIME = "location_request_time";
        /**
         * location_request_time follows uarfcn in SCHEMA, just as it follows the signal columns in
         * the other cellular tables.
         */
        public static final String COLUMN_TYPE_LOCATION_REQUEST_TIME = TYPE_INTEGER;

        public static final String COLUMN_NAME_FIRST_NR_SA = "first_nr_sa";
        public static final String COLUMN_TYPE_FIRST_NR_SA = TYPE_TEXT;

        public static final String COLUMN_NAME_FIRST_NR = "first_nr";
        public static final String COLUMN_TYPE_FIRST_NR = TYPE_TEXT;

        public static final String COLUMN_NAME_FIRST_4G = "first_4g";
        public static final String COLUMN_TYPE_FIRST_4G = TYPE_TEXT;

        public static final String COLUMN_NAME_SUBSCRIBER_MCC = "subscriber_mcc";
        public static final String COLUMN_TYPE_SUBSCRIBER_MCC = TYPE_TEXT;

        public static final String COLUMN_NAME_SUBSCRIBER_MNC = "subscriber_mnc";
        public static final String COLUMN_TYPE_SUBSCRIBER_MNC = TYPE_TEXT;

        public static final String COLUMN_NAME_CELL_MCC = "cell_mcc";
        public static final String COLUMN_TYPE_CELL_MCC = TYPE_TEXT;

        public static final String COLUMN_NAME_CELL_MNC = "cell_mnc";
        public static final String COLUMN_TYPE_CELL_MNC = TYPE_TEXT;

        public static final String COLUMN_NAME_CELL_INFO_TIMESTAMP = "cell_info_timestamp";
        public static final String COLUMN_TYPE_CELL_INFO_TIMESTAMP = TYPE_INTEGER;

        public static final String COLUMN_NAME_CONNECTION_NUMBER= "connection_number";
        /**
         * connection_number is INTEGER and comes directly before device_id in SCHEMA.
         */
        public static final String COLUMN_TYPE_CONNECTION_NUMBER= TYPE_INTEGER;

        public static final String COLUMN_NAME_DEVICE_ID= "device_id";
        public static final String COLUMN_TYPE_DEVICE_ID= TYPE_INTEGER;

        public static final String COLUMN_NAME_HOST_APPLICATION_ID= "host_application_id";
        public static final String COLUMN_TYPE_HOST_APPLICATION_ID= TYPE_INTEGER;
        

        /**
         * This builds a 35-column statement. It begins CREATE TABLE radio_wcdma(batch_id
         * INTEGER,sent INTEGER,installation_number TEXT, and ends host_application_id INTEGER).
         * Columns 21 to 23 are asu, receive_power and uarfcn, and the remaining twelve match
         * radio_gsm in name, type and order.
         */
        public static final String SCHEMA = "CREATE TABLE " + TABLE_NAME + "(" +
                COLUMN_NAME_BATCH_ID + " " + COLUMN_TYPE_BATCH_ID + "," +
                COLUMN_NAME_SENT + " " + COLUMN_TYPE_SENT + "," +
                COLUMN_NAME_INSTALLATION_NUMBER + " " + COLUMN_TYPE_INSTALLATION_NUMBER + "," +
                COLUMN_NAME_SESSION_NUMBER + " " + COLUMN_TYPE_SESSION_NUMBER + "," +
                COLUMN_NAME_TIMESTAMP + " " + COLUMN_TYPE_TIMESTAMP + "," +
                COLUMN_NAME_BASESTATION_ID+ " " + COLUMN_TYPE_BASESTATION_ID + "," +
                COLUMN_NAME_CELL_ID + " " + COLUMN_TYPE_CELL_ID + "," +
                COLUMN_NAME_AREA_CODE + " " + COLUMN_TYPE_AREA_CODE + "," +
                COLUMN_NAME_NET_TYPE + " " + COLUMN_TYPE_NET_TYPE + "," +
                COLUMN_NAME_SIGNAL_STRENGTH + " " + COLUMN_TYPE_SIGNAL_STRENGTH + "," +
                COLUMN_NAME_NETWORK_MCC + " " + COLUMN_TYPE_NETWORK_MCC + "," +
                COLUMN_NAME_NETWORK_MNC + " " + COLUMN_TYPE_NETWORK_MNC + "," +
                COLUMN_NAME_LATITUDE + " " + COLUMN_TYPE_LATITUDE + "," +
                COLUMN_NAME_LONGITUDE + " " + COLUMN_TYPE_LONGITUDE + "," +
                COLUMN_NAME_LOCATION_ACCURACY + " " + COLUMN_TYPE_LOCATION_ACCURACY + "," +
                COLUMN_NAME_LOCATION_TIME+ " " + COLUMN_TYPE_LOCATION_TIME + "," +
                COLUMN_NAME_LOCATION_SPEED + " " + COLUMN_TYPE_LOCATION_SPEED + "," +
                COLUMN_NAME_ALTITUDE + " " + COLUMN_TYPE_ALTITUDE + "," +
                COLUMN_NAME_ALTITUDE_ACCURACY + " " + COLUMN_TYPE_ALTITUDE_ACCURACY + "," +
                COLUMN_NAME_TILE_ID + " " + COLUMN_TYPE_TILE_ID + "," +
                COLUMN_NAME_ASU + " " + COLUMN_TYPE_ASU + "," +
                COLUMN_NAME_RECEIVE_POWER + " " + COLUMN_TYPE_RECEIVE_POWER + "," +
                COLUMN_NAME_UARFCN + " " + COLUMN_TYPE_UARFCN + "," +
                COLUMN_NAME_LOCATION_REQUEST_TIME+ " " + COLUMN_TYPE_LOCATION_REQUEST_TIME + "," +
                COLUMN_NAME_FIRST_NR_SA+ " " + COLUMN_TYPE_FIRST_NR_SA + "," +
                COLUMN_NAME_FIRST_NR + " " + COLUMN_TYPE_FIRST_NR + "," +
                COLUMN_NAME_FIRST_4G + " " + COLUMN_TYPE_FIRST_4G + "," +
                COLUMN_NAME_SUBSCRIBER_MCC + " " + COLUMN_TYPE_SUBSCRIBER_MCC + "," +
                COLUMN_NAME_SUBSCRIBER_MNC + " " + COLUMN_TYPE_SUBSCRIBER_MNC + "," +
                COLUMN_NAME_CELL_MCC + " " + COLUMN_TYPE_CELL_MCC + "," +
                COLUMN_NAME_CELL_MNC + " " + COLUMN_TYPE_CELL_MNC + "," +
                COLUMN_NAME_CELL_INFO_TIMESTAMP + " " + COLUMN_TYPE_CELL_INFO_TIMESTAMP + "," +
                COLUMN_NAME_CONNECTION_NUMBER+ " " + COLUMN_TYPE_CONNECTION_NUMBER + "," +
                COLUMN_NAME_DEVICE_ID+ " " + COLUMN_TYPE_DEVICE_ID + "," +
                COLUMN_NAME_HOST_APPLICATION_ID+ " " + COLUMN_TYPE_HOST_APPLICATION_ID + ")";
    }

    /**
     * Contract for the radio_nr table. It has the shared twenty leading columns and a cell
     * identifier in nci. It adds CSI and SS signal figures, the five numbered bandwidth and band
     * slots with their sum and count, display information, and device and host identifiers. It has
     * no single bandwidth column and no pci or sector_id.
     */
    public static class RadioNrEntry implements BaseColumns {
        /**
         * The table name radio_nr is used only through this constant and the SCHEMA built from it.
         */
        public static final String TABLE_NAME = "radio_nr";

        public static final String COLUMN_NAME_BATCH_ID = "batch_id";
        public static final String COLUMN_TYPE_BATCH_ID = TYPE_INTEGER;

        public static final String COLUMN_NAME_SENT = "sent";
        public static final String COLUMN_TYPE_SENT = TYPE_INTEGER;

        public static final String COLUMN_NAME_INSTALLATION_NUMBER = "installation_number";
        /**
         * TEXT here, as in the other radio tables. A number written here is stored in text form,
         * so 12 becomes '12'.
         */
        public static final String COLUMN_TYPE_INSTALLATION_NUMBER = TYPE_TEXT;

        public static final String COLUMN_NAME_SESSION_NUMBER = "session_number";
        public static final String COLUMN_TYPE_SESSION_NUMBER = TYPE_INTEGER;

        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
        public static final String COLUMN_TYPE_TIMESTAMP = TYPE_INTEGER;

        public static final String COLUMN_NAME_BASESTATION_ID="basestation_id";
        public static final String COLUMN_TYPE_BASESTATION_ID=TYPE_INTEGER;

        public static final String COLUMN_NAME_CELL_ID="cell_id";
        public static final String COLUMN_TYPE_CELL_ID=TYPE_INTEGER;

        public static final String COLUMN_NAME_AREA_CODE="area_code";
        public static final String COLUMN_TYPE_AREA_CODE=TYPE_INTEGER;

        public static final String COLUMN_NAME_NET_TYPE="net_type";
        public static final String COLUMN_TYPE_NET_TYPE=TYPE_INTEGER;

        public static final String COLUMN_NAME_SIGNAL_STRENGTH="signal_strength";
        public static final String COLUMN_TYPE_SIGNAL_STRENGTH=TYPE_INTEGER;

        public static final String COLUMN_NAME_NETWORK_MCC="network_mcc";
        public static final String COLUMN_TYPE_NETWORK_MCC=TYPE_TEXT;

        public static final String COLUMN_NAME_NETWORK_MNC="network_mnc";
        public static final String COLUMN_TYPE_NETWORK_MNC=TYPE_TEXT;

        public static final String COLUMN_NAME_LATITUDE="latitude";
        public static final String COLUMN_TYPE_LATITUDE=TYPE_REAL;

        public static final String COLUMN_NAME_LONGITUDE="longitude";
        public static final String COLUMN_TYPE_LONGITUDE=TYPE_REAL;

        public static final String COLUMN_NAME_LOCATION_ACCURACY = "location_accuracy";
        public static final String COLUMN_TYPE_LOCATION_ACCURACY = TYPE_REAL;

        public static final String COLUMN_NAME_LOCATION_TIME= "location_time";
        public static final String COLUMN_TYPE_LOCATION_TIME = TYPE_INTEGER;

        public static final String COLUMN_NAME_LOCATION_SPEED = "location_speed";
        public static final String COLUMN_TYPE_LOCATION_SPEED = TYPE_REAL;

        public static final String COLUMN_NAME_ALTITUDE = "altitude";
        public static final String COLUMN_TYPE_ALTITUDE = TYPE_REAL;
        public static final String COLUMN_NAME_ALTITUDE_ACCURACY = "altitude_accuracy";
        public static final String COLUMN_TYPE_ALTITUDE_ACCURACY = TYPE_REAL;

        public static final String COLUMN_NAME_TILE_ID = "tile_id";
        public static final String COLUMN_TYPE_TILE_ID = TYPE_INTEGER;

        public static final String COLUMN_NAME_NCI = "nci";
        /**
         * nci is INTEGER, which SQLite stores as a signed value of up to eight bytes. An
         * identifier wider than 32 bits therefore fits exactly, provided it is read back as a long
         * rather than an int.
         */
        public static final String COLUMN_TYPE_NCI = TYPE_INTEGER;

        public static final String COLUMN_NAME_ASU ="asu";
        public static final String COLUMN_TYPE_ASU =TYPE_INTEGER;

        public static final String COLUMN_NAME_CSI_RSRQ="csi_rsrq";
        /**
         * csi_rsrq, csi_rsrp and csi_sinr are INTEGER. Negative readings such as -110 are stored
         * exactly as signed integers.
         */
        public static final String COLUMN_TYPE_CSI_RSRQ=TYPE_INTEGER;

        public static final String COLUMN_NAME_CSI_RSRP="csi_rsrp";
        public static final String COLUMN_TYPE_CSI_RSRP=TYPE_INTEGER;

        public static final String COLUMN_NAME_CSI_SINR="csi_sinr";
        public static final String COLUMN_TYPE_CSI_SINR=TYPE_INTEGER;

        public static final String COLUMN_NAME_SS_RSRQ="ss_rsrq";
        /**
         * ss_rsrq, ss_rsrp and ss_sinr are INTEGER and follow the three CSI columns in SCHEMA.
         */
        public static final String COLUMN_TYPE_SS_RSRQ=TYPE_INTEGER;

        public static final String COLUMN_NAME_SS_RSRP="ss_rsrp";
        public static final String COLUMN_TYPE_SS_RSRP=TYPE_INTEGER;

        public static final String COLUMN_NAME_SS_SINR="ss_sinr";
        public static final String COLUMN_TYPE_SS_SINR=TYPE_INTEGER;

        public static final String COLUMN_NAME_DBM="dbm";
        /**
         * dbm is INTEGER, the same as the column of that name in radio_lte.
         */
        public static final String COLUMN_TYPE_DBM=TYPE_INTEGER;

        public static final String COLUMN_NAME_NRARFCN="nrarfcn";
        /**
         * nrarfcn is the channel column here, as earfcn is in radio_lte.
         */
        public static final String COLUMN_TYPE_NRARFCN=TYPE_INTEGER;

        public static final String COLUMN_NAME_LOCATION_REQUEST_TIME = "location_request_time";
        public static final String COLUMN_TYPE_LOCATION_REQUEST_TIME = TYPE_INTEGER;

        public static final String COLUMN_NAME_FIRST_NR_SA = "first_nr_sa";
        public static final String COLUMN_TYPE_FIRST_NR_SA = TYPE_TEXT;

        public static final String COLUMN_NAME_FIRST_NR = "first_nr";
        public static final String COLUMN_TYPE_FIRST_NR = TYPE_TEXT;

        public static final String COLUMN_NAME_FIRST_4G = "first_4g";
        public static final String COLUMN_TYPE_FIRST_4G = TYPE_TEXT;

        public static final String COLUMN_NAME_SUBSCRIBER_MCC = "subscriber_mcc";
        public static final String COLUMN_TYPE_SUBSCRIBER_MCC = TYPE_TEXT;

        public static final String COLUMN_NAME_SUBSCRIBER_MNC = "subscriber_mnc";
        public static final String COLUMN_TYPE_SUBSCRIBER_MNC = TYPE_TEXT;

        public static final String COLUMN_NAME_CELL_MCC = "cell_mcc";
        public static final String COLUMN_TYPE_CELL_MCC = TYPE_TEXT;

        public static final String COLUMN_NAME_CELL_MNC = "cell_mnc";
        public static final String COLUMN_TYPE_CELL_MNC = TYPE_TEXT;

        public static final String COLUMN_NAME_CELL_INFO_TIMESTAMP = "cell_info_timestamp";
        public static final String COLUMN_TYPE_CELL_INFO_TIMESTAMP = TYPE_INTEGER;

        public static final String COLUMN_NAME_PRIMARY_CELL = "primary_cell";
        /**
         * primary_cell is placed before the bandwidth slots in this SCHEMA. radio_lte places its
         * column of the same name after pci, so the two tables do not share column positions here.
         */
        public static final String COLUMN_TYPE_PRIMARY_CELL = TYPE_INTEGER;

        public static final String COLUMN_NAME_BANDWIDTH_1 = "bandwidth_1";
        /**
         * Five numbered bandwidth slots are followed by bandwidth_sum and bandwidth_count, as in
         * radio_lte. SQLite computes neither the sum nor the count; they hold only what is
         * written.
         */
        public static final String COLUMN_TYPE_BANDWIDTH_1 = TYPE_INTEGER;

        public static final String COLUMN_NAME_BANDWIDTH_2 = "bandwidth_2";
        public static final String COLUMN_TYPE_BANDWIDTH_2 = TYPE_INTEGER;

        public static final String COLUMN_NAME_BANDWIDTH_3 = "bandwidth_3";
        public static final String COLUMN_TYPE_BANDWIDTH_3 = TYPE_INTEGER;

        public static final String COLUMN_NAME_BANDWIDTH_4 = "bandwidth_4";
        public static final String COLUMN_TYPE_BANDWIDTH_4 = TYPE_INTEGER;

        public static final String COLUMN_NAME_BANDWIDTH_5 = "bandwidth_5";
        public static final String COLUMN_TYPE_BANDWIDTH_5 = TYPE_INTEGER;

        public static final String COLUMN_NAME_BANDWIDTH_SUM = "bandwidth_sum";
        public static final String COLUMN_TYPE_BANDWIDTH_SUM = TYPE_INTEGER;

        public static final String COLUMN_NAME_BANDWIDTH_COUNT = "bandwidth_count";
        public static final String COLUMN_TYPE_BANDWIDTH_COUNT = TYPE_INTEGER;

        public static final String COLUMN_NAME_CONNECTION_NUMBER= "connection_number";
        /**
         * connection_number comes between bandwidth_count and cell_band_1 in SCHEMA.
         */
        public static final String COLUMN_TYPE_CONNECTION_NUMBER= TYPE_INTEGER;

        public static final String COLUMN_NAME_CELL_BAND_1= "cell_band_1";
        /**
         * cell_band_1 to cell_band_5 are separate INTEGER slots with no pairing to the bandwidth
         * slots enforced by the schema.
         */
        public static final String COLUMN_TYPE_CELL_BAND_1= TYPE_INTEGER;

        public static final String COLUMN_NAME_CELL_BAND_2= "cell_band_2";
        public static final String COLUMN_TYPE_CELL_BAND_2= TYPE_INTEGER;

        public static final String COLUMN_NAME_CELL_BAND_3= "cell_band_3";
        public static final String COLUMN_TYPE_CELL_BAND_3= TYPE_INTEGER;

        public static final String COLUMN_NAME_CELL_BAND_4= "cell_band_4";
        public static final String COLUMN_TYPE_CELL_BAND_4= TYPE_INTEGER;

        public static final String COLUMN_NAME_CELL_BAND_5= "cell_band_5";
        public static final String COLUMN_TYPE_CELL_BAND_5= TYPE_INTEGER;

        public static final String COLUMN_NAME_DISPLAY_INFO= "display_info";
        /**
         * display_info and override_display_info are INTEGER, matching the radio_lte columns of
         * the same names.
         */
        public static final String COLUMN_TYPE_DISPLAY_INFO= TYPE_INTEGER;

        public static final String COLUMN_NAME_OVERRIDE_DISPLAY_INFO= "override_display_info";
        public static final String COLUMN_TYPE_OVERRIDE_DISPLAY_INFO= TYPE_INTEGER;

        public static final String COLUMN_NAME_DEVICE_ID= "device_id";
        /**
         * device_id and host_application_id close the column list, so the last of them carries the
         * closing parenthesis in SCHEMA.
         */
        public static final String COLUMN_TYPE_DEVICE_ID= TYPE_INTEGER;

        public static final String COLUMN_NAME_HOST_APPLICATION_ID= "host_application_id";
        public static final String COLUMN_TYPE_HOST_APPLICATION_ID= TYPE_INTEGER;




        /**
         * This builds a 57-column statement. It begins CREATE TABLE radio_nr(batch_id INTEGER,sent
         * INTEGER,installation_number TEXT,session_number INTEGER,timestamp INTEGER, and continues
         * with nci INTEGER as column 21 after tile_id. It ends host_application_id INTEGER). It
         * has no IF NOT EXISTS, so running it when radio_nr already exists fails, as with every
         * SCHEMA in this class.
         */
        public static final String SCHEMA = "CREATE TABLE " + TABLE_NAME + "(" +
                COLUMN_NAME_BATCH_ID + " " + COLUMN_TYPE_BATCH_ID + "," +
                COLUMN_NAME_SENT + " " + COLUMN_TYPE_SENT + "," +
                COLUMN_NAME_INSTALLATION_NUMBER + " " + COLUMN_TYPE_INSTALLATION_NUMBER + "," +
                COLUMN_NAME_SESSION_NUMBER + " " + COLUMN_TYPE_SESSION_NUMBER + "," +
                COLUMN_NAME_TIMESTAMP + " " + COLUMN_TYPE_TIMESTAMP + "," +
                COLUMN_NAME_BASESTATION_ID+ " " + COLUMN_TYPE_BASESTATION_ID + "," +
                COLUMN_NAME_CELL_ID + " " + COLUMN_TYPE_CELL_ID + "," +
                COLUMN_NAME_AREA_CODE + " " + COLUMN_TYPE_AREA_CODE + "," +
                COLUMN_NAME_NET_TYPE + " " + COLUMN_TYPE_NET_TYPE + "," +
                COLUMN_NAME_SIGNAL_STRENGTH + " " + COLUMN_TYPE_SIGNAL_STRENGTH + "," +
                COLUMN_NAME_NETWORK_MCC + " " + COLUMN_TYPE_NETWORK_MCC + "," +
                COLUMN_NAME_NETWORK_MNC + " " + COLUMN_TYPE_NETWORK_MNC + "," +
                COLUMN_NAME_LATITUDE + " " + COLUMN_TYPE_LATITUDE + "," +
                COLUMN_NAME_LONGITUDE + " " + COLUMN_TYPE_LONGITUDE + "," +
                COLUMN_NAME_LOCATION_ACCURACY + " " + COLUMN_TYPE_LOCATION_ACCURACY + "," +
                COLUMN_NAME_LOCATION_TIME+ " " + COLUMN_TYPE_LOCATION_TIME + "," +
                COLUMN_NAME_LOCATION_SPEED + " " + COLUMN_TYPE_LOCATION_SPEED + "," +
                COLUMN_NAME_ALTITUDE + " " + COLUMN_TYPE_ALTITUDE + "," +
                COLUMN_NAME_ALTITUDE_ACCURACY + " " + COLUMN_TYPE_ALTITUDE_ACCURACY + "," +
                COLUMN_NAME_TILE_ID + " " + COLUMN_TYPE_TILE_ID + "," +
                COLUMN_NAME_NCI + " " + COLUMN_TYPE_NCI + "," +
                COLUMN_NAME_ASU + " " + COLUMN_TYPE_ASU + "," +
                COLUMN_NAME_CSI_RSRQ + " " + COLUMN_TYPE_CSI_RSRQ + "," +
                COLUMN_NAME_CSI_RSRP + " " + COLUMN_TYPE_CSI_RSRP + "," +
                COLUMN_NAME_CSI_SINR + " " + COLUMN_TYPE_CSI_SINR + "," +
                COLUMN_NAME_SS_RSRQ + " " + COLUMN_TYPE_SS_RSRQ + "," +
                COLUMN_NAME_SS_RSRP + " " + COLUMN_TYPE_SS_RSRP + "," +
                COLUMN_NAME_SS_SINR + " " + COLUMN_TYPE_SS_SINR + "," +
                COLUMN_NAME_DBM + " " + COLUMN_TYPE_DBM + "," +
                COLUMN_NAME_NRARFCN + " " + COLUMN_TYPE_NRARFCN + "," +
                COLUMN_NAME_LOCATION_REQUEST_TIME+ " " + COLUMN_TYPE_LOCATION_REQUEST_TIME + "," +
                COLUMN_NAME_FIRST_NR_SA+ " " + COLUMN_TYPE_FIRST_NR_SA + "," +
                COLUMN_NAME_FIRST_NR + " " + COLUMN_TYPE_FIRST_NR + "," +
                COLUMN_NAME_FIRST_4G + " " + COLUMN_TYPE_FIRST_4G + "," +
                COLUMN_NAME_SUBSCRIBER_MCC + " " + COLUMN_TYPE_SUBSCRIBER_MCC + "," +
                COLUMN_NAME_SUBSCRIBER_MNC + " " + COLUMN_TYPE_SUBSCRIBER_MNC + "," +
                COLUMN_NAME_CELL_MCC + " " + COLUMN_TYPE_CELL_MCC + "," +
                COLUMN_NAME_CELL_MNC + " " + COLUMN_TYPE_CELL_MNC + "," +
                COLUMN_NAME_CELL_INFO_TIMESTAMP + " " + COLUMN_TYPE_CELL_INFO_TIMESTAMP + "," +
                COLUMN_NAME_PRIMARY_CELL + " " + COLUMN_TYPE_PRIMARY_CELL + "," +
                COLUMN_NAME_BANDWIDTH_1 + " " + COLUMN_TYPE_BANDWIDTH_1 + "," +
                COLUMN_NAME_BANDWIDTH_2 + " " + COLUMN_TYPE_BANDWIDTH_2 + "," +
                COLUMN_NAME_BANDWIDTH_3 + " " + COLUMN_TYPE_BANDWIDTH_3 + "," +
                COLUMN_NAME_BANDWIDTH_4 + " " + COLUMN_TYPE_BANDWIDTH_4 + "," +
                COLUMN_NAME_BANDWIDTH_5 + " " + COLUMN_TYPE_BANDWIDTH_5 + "," +
                COLUMN_NAME_BANDWIDTH_SUM + " " + COLUMN_TYPE_BANDWIDTH_SUM + "," +
                COLUMN_NAME_BANDWIDTH_COUNT + " " + COLUMN_TYPE_BANDWIDTH_COUNT + "," +
                COLUMN_NAME_CONNECTION_NUMBER+ " " + COLUMN_TYPE_CONNECTION_NUMBER + "," +
                COLUMN_NAME_CELL_BAND_1+ " " + COLUMN_TYPE_CELL_BAND_1 + "," +
                COLUMN_NAME_CELL_BAND_2+ " " + COLUMN_TYPE_CELL_BAND_2 + "," +
                COLUMN_NAME_CELL_BAND_3+ " " + COLUMN_TYPE_CELL_BAND_3 + "," +
                COLUMN_NAME_CELL_BAND_4+ " " + COLUMN_TYPE_CELL_BAND_4 + "," +
                COLUMN_NAME_CELL_BAND_5+ " " + COLUMN_TYPE_CELL_BAND_5 + "," +
                COLUMN_NAME_DISPLAY_INFO+ " " + COLUMN_TYPE_DISPLAY_INFO + "," +
                COLUMN_NAME_OVERRIDE_DISPLAY_INFO+ " " + COLUMN_TYPE_OVERRIDE_DISPLAY_INFO + "," +
                COLUMN_NAME_DEVICE_ID+ " " + COLUMN_TYPE_DEVICE_ID + "," +
                COLUMN_NAME_HOST_APPLICATION_ID+ " " + COLUMN_TYPE_HOST_APPLICATION_ID + ")";
    }
}
