/*
 * Defines the SQLite schema of the app's local database as string constants: each nested holder
 * gives one table's name, its column names, each column's declared type, and a CREATE TABLE
 * statement built from them. Each SCHEMA is concatenated from the same name and type constants
 * that queries use, so the SQL and the code stay in step only while both come from these fields.
 * Two base holders, TilesEntry and RadioEntry, define columns that several tables share and supply
 * them as a fragment ending in a comma; each subclass's SCHEMA places that fragment first and then
 * appends its own columns. The class holds no state and runs nothing; it only supplies strings for
 * other code to execute.
 */
package com.pelnevel.appanalyzer;

import android.provider.BaseColumns;

/**
 * Holds only constants. The final modifier and the private constructor stop it from being extended
 * or instantiated, and package-private access means code outside com.pelnevel.appanalyzer cannot
 * name these nested holders.
 */
final class DatabaseContractAppDB {

    /**
     * These are SQLite type names, which SQLite treats as affinities rather than strict types. A
     * column typed INTEGER still accepts text and converts it only when the conversion is
     * lossless: "42" is stored as 42, while "4x" stays text.
     */
    public static final String TYPE_TEXT = "TEXT";
    /**
     * Every integer-typed column in the file points at this constant, so changing its value
     * changes all of them at once. That includes the ticket id, whose INTEGER PRIMARY KEY
     * behaviour depends on the exact word INTEGER.
     */
    public static final String TYPE_INTEGER = "INTEGER";
    /**
     * Under REAL affinity SQLite stores any numeric value as an 8-byte float, so an integer 5
     * written to a latitude or speed column reads back as 5.0.
     */
    public static final String TYPE_REAL = "REAL";

    /**
     * Private, so the class cannot be instantiated from outside; every member is static.
     */
    private DatabaseContractAppDB() {
    }


    /**
     * Table that links a tile_id to five integer zoom-level values, with at most one row per
     * tile_id because of the UNIQUE constraint in SCHEMA. BaseColumns adds the _ID and _COUNT name
     * constants, but SCHEMA declares no column named _id.
     */
    public static class ZoomTilesEntry implements BaseColumns {

        /**
         * SCHEMA takes the table name from this same constant, so queries that use it always name
         * the table that was created.
         */
        public static final String TABLE_NAME = "zoom_tiles";


        /**
         * app_data, missing_coverage, radio_wifi, session, the radio tables and the tile tables
         * all have a column with this name and type. No schema here declares a foreign key, so the
         * matching name is the only link between them.
         */
        public static final String COLUMN_NAME_TILE_ID = "tile_id";
        /**
         * The five zoom columns run from zoom_level_1 to zoom_level_5; the tile tables below carry
         * only the first four, under identical names and types.
         */
        public static final String COLUMN_NAME_ZOOM_LEVEL_1 = "zoom_level_1";
        public static final String COLUMN_NAME_ZOOM_LEVEL_2 = "zoom_level_2";
        public static final String COLUMN_NAME_ZOOM_LEVEL_3 = "zoom_level_3";
        public static final String COLUMN_NAME_ZOOM_LEVEL_4 = "zoom_level_4";
        public static final String COLUMN_NAME_ZOOM_LEVEL_5 = "zoom_level_5";

        /**
         * Types are kept in constants parallel to the names so that SCHEMA can pair each name with
         * its type. Adding a column means adding both constants and appending the pair to SCHEMA.
         */
        public static final String COLUMN_TYPE_TILE_ID = TYPE_INTEGER;
        public static final String COLUMN_TYPE_ZOOM_LEVEL_1 = TYPE_INTEGER;
        public static final String COLUMN_TYPE_ZOOM_LEVEL_2 = TYPE_INTEGER;
        public static final String COLUMN_TYPE_ZOOM_LEVEL_3 = TYPE_INTEGER;
        public static final String COLUMN_TYPE_ZOOM_LEVEL_4 = TYPE_INTEGER;
        public static final String COLUMN_TYPE_ZOOM_LEVEL_5 = TYPE_INTEGER;

        /**
         * Expands to CREATE TABLE zoom_tiles(tile_id INTEGER,zoom_level_1 INTEGER,...,zoom_level_5
         * INTEGER,CONSTRAINT constraint_name UNIQUE(tile_id)). The comma after zoom_level_5 is
         * needed because the constraint follows it. A second row with an existing tile_id breaks
         * the constraint, so a plain SQLiteDatabase.insert of that row returns -1; refreshing a
         * tile needs an update or a replace conflict policy.
         */
        public static final String SCHEMA = "CREATE TABLE " + TABLE_NAME + "(" +
                COLUMN_NAME_TILE_ID + " " + COLUMN_TYPE_TILE_ID + "," +
                COLUMN_NAME_ZOOM_LEVEL_1 + " " + COLUMN_TYPE_ZOOM_LEVEL_1 + "," +
                COLUMN_NAME_ZOOM_LEVEL_2 + " " + COLUMN_TYPE_ZOOM_LEVEL_2 + "," +
                COLUMN_NAME_ZOOM_LEVEL_3 + " " + COLUMN_TYPE_ZOOM_LEVEL_3 + "," +
                COLUMN_NAME_ZOOM_LEVEL_4 + " " + COLUMN_TYPE_ZOOM_LEVEL_4 + "," +
                COLUMN_NAME_ZOOM_LEVEL_5 + " " + COLUMN_TYPE_ZOOM_LEVEL_5 + "," +
                "CONSTRAINT constraint_name UNIQUE(" + COLUMN_NAME_TILE_ID +
                ")" +
                ")";

    }


    /**
     * Table of reading rows: a timestamp, two text type fields, a signal strength, four speed or
     * constraint values and a tile_id. It has no key or unique constraint, so identical rows can
     * be stored more than once.
     */
    public static class AppDataEntry implements BaseColumns {

        public static final String TABLE_NAME = "app_data";


        /**
         * type and tech_type are free TEXT columns; no CHECK limits their values.
         */
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_TECH_TYPE = "tech_type";
        public static final String COLUMN_NAME_SIGNAL_STRENGTH = "signal_strength";
        /**
         * These speed columns are INTEGER, unlike the REAL speed columns of speed_tiles and
         * speed_history. Under INTEGER affinity SQLite still keeps 2.5 as a REAL, because
         * converting it to 2 would lose information, while 3.0 is stored as 3.
         */
        public static final String COLUMN_NAME_DL_UNCONSTRAINED_SPEED = "dl_unconstrained_speed";
        public static final String COLUMN_NAME_UL_UNCONSTRAINED_SPEED = "ul_unconstrained_speed";
        /**
         * These two names end in _constrained, not _constrained_speed as in the speed tables. Code
         * that copies values between app_data and speed_tiles must therefore map the names rather
         * than reuse one string.
         */
        public static final String COLUMN_NAME_DL_CONSTRAINED = "dl_constrained";
        public static final String COLUMN_NAME_UL_CONSTRAINED = "ul_constrained";
        /**
         * An INTEGER column; the schema does not fix its unit.
         */
        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
        /**
         * Same name and type as zoom_tiles' tile_id, so app_data rows can be joined to zoom_tiles
         * on tile_id.
         */
        public static final String COLUMN_NAME_TILE_ID = "tile_id";


        /**
         * The type constants are declared in a different order from the names and from SCHEMA;
         * only the pairing inside SCHEMA matters.
         */
        public static final String COLUMN_TYPE_TECH_TYPE = TYPE_TEXT;
        public static final String COLUMN_TYPE_TYPE = TYPE_TEXT;
        public static final String COLUMN_TYPE_TILE_ID = TYPE_INTEGER;
        public static final String COLUMN_TYPE_TIMESTAMP = TYPE_INTEGER;
        public static final String COLUMN_TYPE_SIGNAL_STRENGTH = TYPE_INTEGER;
        public static final String COLUMN_TYPE_DL_UNCONSTRAINED_SPEED = TYPE_INTEGER;
        public static final String COLUMN_TYPE_UL_UNCONSTRAINED_SPEED = TYPE_INTEGER;
        public static final String COLUMN_TYPE_DL_CONSTRAINED = TYPE_INTEGER;
        public static final String COLUMN_TYPE_UL_CONSTRAINED = TYPE_INTEGER;


        /**
         * The created table's column order follows this string, with timestamp first, not the
         * declaration order above. Cursor indexes from SELECT * follow this order, so reading
         * columns by name avoids depending on it.
         */
        public static final String SCHEMA = "CREATE TABLE " + TABLE_NAME + "(" +
                COLUMN_NAME_TIMESTAMP + " " + COLUMN_TYPE_TIMESTAMP + "," +
                COLUMN_NAME_TYPE + " " + COLUMN_TYPE_TYPE + "," +
                COLUMN_NAME_TECH_TYPE + " " + COLUMN_TYPE_TECH_TYPE + "," +
                COLUMN_NAME_SIGNAL_STRENGTH + " " + COLUMN_TYPE_SIGNAL_STRENGTH + "," +
                COLUMN_NAME_DL_UNCONSTRAINED_SPEED + " " + COLUMN_TYPE_DL_UNCONSTRAINED_SPEED + "," +
                COLUMN_NAME_UL_UNCONSTRAINED_SPEED + " " + COLUMN_TYPE_UL_UNCONSTRAINED_SPEED + "," +
                COLUMN_NAME_DL_CONSTRAINED + " " + COLUMN_TYPE_DL_CONSTRAINED + "," +
                COLUMN_NAME_UL_CONSTRAINED + " " + COLUMN_TYPE_UL_CONSTRAINED + "," +
                COLUMN_NAME_TILE_ID + " " + COLUMN_TYPE_TILE_ID +
                ")";

    }


    /**
     * Base holder for radio_tiles and speed_tiles. It defines their shared column names and types
     * and builds their shared column list, but declares no table name or SCHEMA of its own and
     * does not implement BaseColumns. Subclasses reach these static members through inheritance,
     * so RadioTilesEntry.COLUMN_NAME_LATITUDE is this class's field.
     */
    public static class TilesEntry {

        public static final String COLUMN_NAME_TIMESTAMP = "year";
        /**
         * Here tile_id is a plain INTEGER column with no uniqueness constraint, so a tile table
         * can hold several rows with the same tile_id.
         */
        public static final String COLUMN_NAME_TILE_ID = "tile_id";
        public static final String COLUMN_NAME_TECH_TYPE = "tech_type";

        /**
         * Latitude and longitude are REAL, so SQLite stores them as 8-byte floating-point values.
         */
        public static final String COLUMN_NAME_LATITUDE = "latitude";
        public static final String COLUMN_NAME_LONGITUDE = "longitude";
        public static final String COLUMN_NAME_COUNT = "count";
        /**
         * zoom_level_1 to zoom_level_4 match the first four zoom columns of zoom_tiles by name and
         * type.
         */
        public static final String COLUMN_NAME_ZOOM_LEVEL_1 = "zoom_level_1";
        public static final String COLUMN_NAME_ZOOM_LEVEL_2 = "zoom_level_2";
        public static final String COLUMN_NAME_ZOOM_LEVEL_3 = "zoom_level_3";
        public static final String COLUMN_NAME_ZOOM_LEVEL_4 = "zoom_level_4";

        public static final String COLUMN_TYPE_TIMESTAMP = TYPE_INTEGER;
        public static final String COLUMN_TYPE_TILE_ID = TYPE_INTEGER;
        public static final String COLUMN_TYPE_TECH_TYPE = TYPE_TEXT;
        public static final String COLUMN_TYPE_LATITUDE = TYPE_REAL;
        public static final String COLUMN_TYPE_LONGITUDE = TYPE_REAL;
        public static final String COLUMN_TYPE_COUNT = TYPE_INTEGER;
        public static final String COLUMN_TYPE_ZOOM_LEVEL_1 = TYPE_INTEGER;
        public static final String COLUMN_TYPE_ZOOM_LEVEL_2 = TYPE_INTEGER;
        public static final String COLUMN_TYPE_ZOOM_LEVEL_3 = TYPE_INTEGER;
        public static final String COLUMN_TYPE_ZOOM_LEVEL_4 = TYPE_INTEGER;

        // Column definitions shared by all tile tables; ends with a comma.
        static String getCommonSchema() {
            // Each call concatenates the same text: tile_id INTEGER,latitude REAL,longitude
            // REAL,tech_type TEXT,count INTEGER,zoom_level_1 INTEGER,...,zoom_level_4 INTEGER
            // followed by the final comma. The caller must append at least one more column before
            // the closing parenthesis, or SQLite rejects the statement. Because this is a method
            // call, any SCHEMA that uses it is not a compile-time constant; it is computed when
            // its class is initialized.
            return COLUMN_NAME_TILE_ID + " " + COLUMN_TYPE_TILE_ID + "," +
                    COLUMN_NAME_LATITUDE + " " + COLUMN_TYPE_LATITUDE + "," +
                    COLUMN_NAME_LONGITUDE + " " + COLUMN_TYPE_LONGITUDE + "," +
                    COLUMN_NAME_TECH_TYPE + " " + COLUMN_TYPE_TECH_TYPE + "," +
                    COLUMN_NAME_COUNT + " " + COLUMN_TYPE_COUNT + "," +
                    COLUMN_NAME_ZOOM_LEVEL_1 + " " + COLUMN_TYPE_ZOOM_LEVEL_1 + "," +
                    COLUMN_NAME_ZOOM_LEVEL_2 + " " + COLUMN_TYPE_ZOOM_LEVEL_2 + "," +
                    COLUMN_NAME_ZOOM_LEVEL_3 + " " + COLUMN_TYPE_ZOOM_LEVEL_3 + "," +
                    COLUMN_NAME_ZOOM_LEVEL_4 + " " + COLUMN_TYPE_ZOOM_LEVEL_4 + ",";
        }

    }

    /**
     * Tile table made of the nine shared columns plus one INTEGER signal_strength column, ten
     * columns in all.
     */
    public static class RadioTilesEntry extends TilesEntry implements BaseColumns {

        public static final String TABLE_NAME = "radio_tiles";

        /**
         * Same column name and INTEGER type as signal_strength in app_data, radio_wifi and the
         * radio tables.
         */
        public static final String COLUMN_NAME_SIGNAL_STRENGTH = "signal_strength";

        public static final String COLUMN_TYPE_SIGNAL_STRENGTH = TYPE_INTEGER;

        /**
         * Evaluates to CREATE TABLE radio_tiles(tile_id INTEGER,...,zoom_level_4
         * INTEGER,signal_strength INTEGER). The shared part already ends in a comma, so none is
         * written before signal_strength.
         */
        public static final String SCHEMA = "CREATE TABLE " + TABLE_NAME + "("
                + getCommonSchema()
                + COLUMN_NAME_SIGNAL_STRENGTH + " " + COLUMN_TYPE_SIGNAL_STRENGTH
                + ")";
    }

    /**
     * Tile table made of the nine shared columns plus four REAL speed columns, thirteen columns in
     * all.
     */
    public static class SpeedTilesEntry extends TilesEntry implements BaseColumns {

        public static final String TABLE_NAME = "speed_tiles";

        /**
         * These four names carry the _speed suffix and match the speed column names of
         * speed_history exactly.
         */
        public static final String COLUMN_NAME_DL_UNCONSTRAINED_SPEED = "dl_unconstrained_speed";
        public static final String COLUMN_NAME_UL_UNCONSTRAINED_SPEED = "ul_unconstrained_speed";
        public static final String COLUMN_NAME_DL_CONSTRAINED_SPEED = "dl_constrained_speed";
        public static final String COLUMN_NAME_UL_CONSTRAINED_SPEED = "ul_constrained_speed";

        /**
         * Declared REAL, so an integral value such as 3 reads back as 3.0, and fractions are kept.
         */
        public static final String COLUMN_TYPE_DL_UNCONSTRAINED_SPEED = TYPE_REAL;
        public static final String COLUMN_TYPE_UL_UNCONSTRAINED_SPEED = TYPE_REAL;
        public static final String COLUMN_TYPE_DL_CONSTRAINED_SPEED = TYPE_REAL;
        public static final String COLUMN_TYPE_UL_CONSTRAINED_SPEED = TYPE_REAL;

        /**
         * The last speed column has no trailing comma, so the statement closes cleanly; a column
         * added after it needs a comma added here too.
         */
        public static final String SCHEMA = "CREATE TABLE " + TABLE_NAME + "("
                + getCommonSchema()
                + COLUMN_NAME_DL_UNCONSTRAINED_SPEED + " " + COLUMN_TYPE_DL_UNCONSTRAINED_SPEED + ","
                + COLUMN_NAME_UL_UNCONSTRAINED_SPEED + " " + COLUMN_TYPE_UL_UNCONSTRAINED_SPEED + ","
                + COLUMN_NAME_DL_CONSTRAINED_SPEED + " " + COLUMN_TYPE_DL_CONSTRAINED_SPEED + ","
                + COLUMN_NAME_UL_CONSTRAINED_SPEED + " " + COLUMN_TYPE_UL_CONSTRAINED_SPEED
                + ")";
    }

    /**
     * Table of per-date rows split into year, month and day, plus tech. Nothing in SCHEMA makes
     * that combination unique, so two rows for the same date and tech can both be stored.
     */
    public static class SpeedHistoryEntry implements BaseColumns {

        public static final String TABLE_NAME = "speed_history";

        /**
         * The date is split into three INTEGER columns rather than held in one timestamp, so
         * sorting by date needs ORDER BY year, month, day.
         */
        public static final String COLUMN_TYPE_YEAR = TYPE_INTEGER;
        public static final String COLUMN_TYPE_MONTH = TYPE_INTEGER;
        public static final String COLUMN_TYPE_DAY = TYPE_INTEGER;
        public static final String COLUMN_TYPE_TECH = TYPE_TEXT;

        public static final String COLUMN_NAME_YEAR = "year";
        public static final String COLUMN_NAME_MONTH = "month";
        public static final String COLUMN_NAME_DAY = "day";
        /**
         * This table names its text column tech, where app_data and the tile tables use tech_type;
         * the two names are not interchangeable in SQL.
         */
        public static final String COLUMN_NAME_TECH = "tech";

        /**
         * Each REAL speed column is followed by an INTEGER column with the same name plus _count,
         * giving four speed/count pairs.
         */
        public static final String COLUMN_NAME_DL_UNCONSTRAINED_SPEED = "dl_unconstrained_speed";
        public static final String COLUMN_NAME_DL_UNCONSTRAINED_SPEED_COUNT = "dl_unconstrained_speed_count";
        public static final String COLUMN_NAME_UL_UNCONSTRAINED_SPEED = "ul_unconstrained_speed";
        public static final String COLUMN_NAME_UL_UNCONSTRAINED_SPEED_COUNT = "ul_unconstrained_speed_count";
        public static final String COLUMN_NAME_DL_CONSTRAINED_SPEED = "dl_constrained_speed";
        public static final String COLUMN_NAME_DL_CONSTRAINED_SPEED_COUNT = "dl_constrained_speed_count";
        public static final String COLUMN_NAME_UL_CONSTRAINED_SPEED = "ul_constrained_speed";
        public static final String COLUMN_NAME_UL_CONSTRAINED_SPEED_COUNT = "ul_constrained_speed_count";

        public static final String COLUMN_TYPE_DL_UNCONSTRAINED_SPEED = TYPE_REAL;
        public static final String COLUMN_TYPE_DL_UNCONSTRAINED_SPEED_COUNT = TYPE_INTEGER;
        public static final String COLUMN_TYPE_UL_UNCONSTRAINED_SPEED = TYPE_REAL;
        public static final String COLUMN_TYPE_UL_UNCONSTRAINED_SPEED_COUNT = TYPE_INTEGER;
        public static final String COLUMN_TYPE_DL_CONSTRAINED_SPEED = TYPE_REAL;
        public static final String COLUMN_TYPE_DL_CONSTRAINED_SPEED_COUNT = TYPE_INTEGER;
        public static final String COLUMN_TYPE_UL_CONSTRAINED_SPEED = TYPE_REAL;
        public static final String COLUMN_TYPE_UL_CONSTRAINED_SPEED_COUNT = TYPE_INTEGER;

        /**
         * Columns appear as the date parts, then tech, then the four speed/count pairs in the
         * order dl unconstrained, ul unconstrained, dl constrained, ul constrained. The blank
         * lines inside the expression only affect layout and add nothing to the string.
         */
        public static final String SCHEMA = "CREATE TABLE " + TABLE_NAME + "("
                + COLUMN_NAME_YEAR + " " + COLUMN_TYPE_YEAR + ","
                + COLUMN_NAME_MONTH + " " + COLUMN_TYPE_MONTH + ","
                + COLUMN_NAME_DAY + " " + COLUMN_TYPE_DAY + ","
                + COLUMN_NAME_TECH + " " + COLUMN_TYPE_TECH + ","
                + COLUMN_NAME_DL_UNCONSTRAINED_SPEED + " " + COLUMN_TYPE_DL_UNCONSTRAINED_SPEED + ","
                + COLUMN_NAME_DL_UNCONSTRAINED_SPEED_COUNT + " " + COLUMN_TYPE_DL_UNCONSTRAINED_SPEED_COUNT + ","
                + COLUMN_NAME_UL_UNCONSTRAINED_SPEED + " " + COLUMN_TYPE_UL_UNCONSTRAINED_SPEED + ","
                + COLUMN_NAME_UL_UNCONSTRAINED_SPEED_COUNT + " " + COLUMN_TYPE_UL_UNCONSTRAINED_SPEED_COUNT + ","

                + COLUMN_NAME_DL_CONSTRAINED_SPEED + " " + COLUMN_TYPE_DL_CONSTRAINED_SPEED + ","
                + COLUMN_NAME_DL_CONSTRAINED_SPEED_COUNT + " " + COLUMN_TYPE_DL_CONSTRAINED_SPEED_COUNT + ","
                + COLUMN_NAME_UL_CONSTRAINED_SPEED + " " + COLUMN_TYPE_UL_CONSTRAINED_SPEED + ","
                + COLUMN_NAME_UL_CONSTRAINED_SPEED_COUNT + " " + COLUMN_TYPE_UL_CONSTRAINED_SPEED_COUNT

                + ")";
    }


    /**
     * Table of application records stamped with installation_number and a time held in two
     * columns. It has no key, so the same package_name can appear in many rows.
     */
    public static class ApplicationsEntry implements BaseColumns {

        public static final String TABLE_NAME = "applications";

        public static final String COLUMN_TYPE_INSTALLATION_NUMBER = TYPE_INTEGER;
        public static final String COLUMN_TYPE_TIMESTAMP_SECONDS = TYPE_INTEGER;
        public static final String COLUMN_TYPE_TIMESTAMP_MICROS = TYPE_INTEGER;
        public static final String COLUMN_TYPE_NAME = TYPE_TEXT;
        public static final String COLUMN_TYPE_PACKAGE_NAME = TYPE_TEXT;
        /**
         * SQLite has no boolean storage class, so the system_app flag is an INTEGER column.
         */
        public static final String COLUMN_TYPE_SYSTEM_APP = TYPE_INTEGER;

        /**
         * installation_number appears with the same name and INTEGER type in device,
         * host_application, data_usage, missing_coverage, radio_wifi, the radio tables, sim_card
         * and session, so rows from different tables can be grouped by it.
         */
        public static final String COLUMN_NAME_INSTALLATION_NUMBER = "installation_number";
        /**
         * A time is held as two INTEGER columns, timestamp_seconds and timestamp_micros; the
         * schema does not say how the two combine.
         */
        public static final String COLUMN_NAME_TIMESTAMP_SECONDS = "timestamp_seconds";
        public static final String COLUMN_NAME_TIMESTAMP_MICROS = "timestamp_micros";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_PACKAGE_NAME = "package_name";
        public static final String COLUMN_NAME_SYSTEM_APP = "system_app";

        /**
         * The created table's column order matches the declaration order of the names above.
         */
        public static final String SCHEMA = "CREATE TABLE " + TABLE_NAME + "("
                + COLUMN_NAME_INSTALLATION_NUMBER + " " + COLUMN_TYPE_INSTALLATION_NUMBER + ","
                + COLUMN_NAME_TIMESTAMP_SECONDS + " " + COLUMN_TYPE_TIMESTAMP_SECONDS + ","
                + COLUMN_NAME_TIMESTAMP_MICROS + " " + COLUMN_TYPE_TIMESTAMP_MICROS + ","
                + COLUMN_NAME_NAME + " " + COLUMN_TYPE_NAME + ","
                + COLUMN_NAME_PACKAGE_NAME + " " + COLUMN_TYPE_PACKAGE_NAME + ","
                + COLUMN_NAME_SYSTEM_APP + " " + COLUMN_TYPE_SYSTEM_APP
                + ")";

    }

    /**
     * Table of measurement rows with location, net_type, byte counts, duration, timestamp and
     * direction. Unlike the session and radio tables, it has no installation_number or tile_id
     * column.
     */
    public static class CapacityMeasurementEntry implements BaseColumns {

        public static final String TABLE_NAME = "capacity_measurements";

        public static final String COLUMN_NAME_LATITUDE = "latitude";
        public static final String COLUMN_NAME_LONGITUDE = "longitude";
        public static final String COLUMN_NAME_LOCATION_ACCURACY = "location_accuracy";
        /**
         * net_type and direction are INTEGER codes; this class does not define the values they
         * take.
         */
        public static final String COLUMN_NAME_NET_TYPE = "net_type";
        /**
         * bytes and total_bytes are INTEGER, and SQLite integers are signed 64-bit, so counts up
         * to about 9.2e18 fit.
         */
        public static final String COLUMN_NAME_BYTES = "bytes";
        public static final String COLUMN_NAME_DURATION = "duration";
        public static final String COLUMN_NAME_TOTAL_BYTES = "total_bytes";
        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
        public static final String COLUMN_NAME_DIRECTION = "direction";

        public static final String COLUMN_TYPE_LATITUDE = TYPE_REAL;
        public static final String COLUMN_TYPE_LONGITUDE = TYPE_REAL;
        public static final String COLUMN_TYPE_LOCATION_ACCURACY = TYPE_REAL;
        public static final String COLUMN_TYPE_NET_TYPE = TYPE_INTEGER;
        public static final String COLUMN_TYPE_BYTES = TYPE_INTEGER;
        public static final String COLUMN_TYPE_DURATION = TYPE_INTEGER;
        public static final String COLUMN_TYPE_TOTAL_BYTES = TYPE_INTEGER;
        public static final String COLUMN_TYPE_TIMESTAMP = TYPE_INTEGER;
        public static final String COLUMN_TYPE_DIRECTION = TYPE_INTEGER;

        /**
         * The result starts CREATE TABLE capacity_measurements(latitude REAL,longitude
         * REAL,location_accuracy REAL,net_type INTEGER, and ends with direction INTEGER).
         */
        public static final String SCHEMA = "CREATE TABLE " + TABLE_NAME + "("
                + COLUMN_NAME_LATITUDE + " " + COLUMN_TYPE_LATITUDE + ","
                + COLUMN_NAME_LONGITUDE + " " + COLUMN_TYPE_LONGITUDE + ","
                + COLUMN_NAME_LOCATION_ACCURACY + " " + COLUMN_TYPE_LOCATION_ACCURACY + ","
                + COLUMN_NAME_NET_TYPE + " " + COLUMN_TYPE_NET_TYPE + ","
                + COLUMN_NAME_BYTES + " " + COLUMN_TYPE_BYTES + ","
                + COLUMN_NAME_DURATION + " " + COLUMN_TYPE_DURATION + ","
                + COLUMN_NAME_TOTAL_BYTES + " " + COLUMN_TYPE_TOTAL_BYTES + ","
                + COLUMN_NAME_TIMESTAMP + " " + COLUMN_TYPE_TIMESTAMP + ","
                + COLUMN_NAME_DIRECTION + " " + COLUMN_TYPE_DIRECTION
                + ")";
    }


    /**
     * Device table per installation: vendor, model, platform and os_version are TEXT, while
     * android_sdk_version and device_id are INTEGER.
     */
    public static class DeviceEntry implements BaseColumns {

        public static final String TABLE_NAME = "device";

        public static final String COLUMN_TYPE_INSTALLATION_NUMBER = TYPE_INTEGER;
        public static final String COLUMN_TYPE_TIMESTAMP_SECONDS = TYPE_INTEGER;
        public static final String COLUMN_TYPE_TIMESTAMP_MICROS = TYPE_INTEGER;
        /**
         * session rows have a device_id column of the same name and type; no constraint ties the
         * two together.
         */
        public static final String COLUMN_TYPE_DEVICE_ID = TYPE_INTEGER;
        public static final String COLUMN_TYPE_VENDOR = TYPE_TEXT;
        public static final String COLUMN_TYPE_MODEL = TYPE_TEXT;
        /**
         * android_sdk_version is INTEGER while os_version is TEXT. A comparison like
         * android_sdk_version >= 29 is numeric, but the same comparison on os_version compares
         * text, where '9' sorts after '10'.
         */
        public static final String COLUMN_TYPE_ANDROID_SDK_VERSION = TYPE_INTEGER;
        public static final String COLUMN_TYPE_PLATFORM = TYPE_TEXT;
        public static final String COLUMN_TYPE_OS_VERSION = TYPE_TEXT;

        public static final String COLUMN_NAME_INSTALLATION_NUMBER = "installation_number";
        public static final String COLUMN_NAME_TIMESTAMP_SECONDS = "timestamp_seconds";
        public static final String COLUMN_NAME_TIMESTAMP_MICROS = "timestamp_micros";
        public static final String COLUMN_NAME_DEVICE_ID = "device_id";
        public static final String COLUMN_NAME_VENDOR = "vendor";
        public static final String COLUMN_NAME_MODEL = "model";
        public static final String COLUMN_NAME_ANDROID_SDK_VERSION = "android_sdk_version";
        public static final String COLUMN_NAME_PLATFORM = "platform";
        public static final String COLUMN_NAME_OS_VERSION = "os_version";

        /**
         * The table's column order differs from the order of the constants: android_sdk_version
         * comes right after device_id, and os_version comes before platform.
         */
        public static final String SCHEMA = "CREATE TABLE " + TABLE_NAME + "("
                + COLUMN_NAME_INSTALLATION_NUMBER + " " + COLUMN_TYPE_INSTALLATION_NUMBER + ","
                + COLUMN_NAME_TIMESTAMP_SECONDS + " " + COLUMN_TYPE_TIMESTAMP_SECONDS + ","
                + COLUMN_NAME_TIMESTAMP_MICROS + " " + COLUMN_TYPE_TIMESTAMP_MICROS + ","
                + COLUMN_NAME_DEVICE_ID + " " + COLUMN_TYPE_DEVICE_ID + ","
                + COLUMN_NAME_ANDROID_SDK_VERSION + " " + COLUMN_TYPE_ANDROID_SDK_VERSION + ","
                + COLUMN_NAME_VENDOR + " " + COLUMN_TYPE_VENDOR + ","
                + COLUMN_NAME_MODEL + " " + COLUMN_TYPE_MODEL + ","
                + COLUMN_NAME_OS_VERSION + " " + COLUMN_TYPE_OS_VERSION + ","
                + COLUMN_NAME_PLATFORM + " " + COLUMN_TYPE_PLATFORM
                + ")";
    }


    /**
     * Table of host_application records stamped with installation_number and a two-column time.
     * host_application_id matches the column of that name in session, and every other column is
     * TEXT.
     */
    public static class HostApplicationEntry implements BaseColumns {

        public static final String TABLE_NAME = "host_application";

        public static final String COLUMN_TYPE_INSTALLATION_NUMBER = TYPE_INTEGER;
        public static final String COLUMN_TYPE_TIMESTAMP_SECONDS = TYPE_INTEGER;
        public static final String COLUMN_TYPE_TIMESTAMP_MICROS = TYPE_INTEGER;
        /**
         * The same name and INTEGER type as session's host_application_id, which is the only link
         * between the two tables.
         */
        public static final String COLUMN_TYPE_HOST_APPLICATION_ID = TYPE_INTEGER;
        public static final String COLUMN_TYPE_VERSION = TYPE_TEXT;
        public static final String COLUMN_TYPE_PACKAGE_NAME = TYPE_TEXT;
        public static final String COLUMN_TYPE_NAME = TYPE_TEXT;
        /**
         * The version columns are TEXT, so ORDER BY on them sorts lexically, and '10.0' comes
         * before '9.0'.
         */
        public static final String COLUMN_TYPE_LICENSE_KEY = TYPE_TEXT;
        public static final String COLUMN_TYPE_CORE_SDK_VERSION = TYPE_TEXT;

        public static final String COLUMN_NAME_INSTALLATION_NUMBER = "installation_number";
        public static final String COLUMN_NAME_TIMESTAMP_SECONDS = "timestamp_seconds";
        public static final String COLUMN_NAME_TIMESTAMP_MICROS = "timestamp_micros";
        public static final String COLUMN_NAME_HOST_APPLICATION_ID = "host_application_id";
        public static final String COLUMN_NAME_VERSION = "version";
        public static final String COLUMN_NAME_PACKAGE_NAME = "package_name";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_LICENSE_KEY = "license_key";
        public static final String COLUMN_NAME_CORE_SDK_VERSION = "core_sdk_version";

        /**
         * The created table's column order matches the declaration order of the names above.
         */
        public static final String SCHEMA = "CREATE TABLE " + TABLE_NAME + "("
                + COLUMN_NAME_INSTALLATION_NUMBER + " " + COLUMN_TYPE_INSTALLATION_NUMBER + ","
                + COLUMN_NAME_TIMESTAMP_SECONDS + " " + COLUMN_TYPE_TIMESTAMP_SECONDS + ","
                + COLUMN_NAME_TIMESTAMP_MICROS + " " + COLUMN_TYPE_TIMESTAMP_MICROS + ","
                + COLUMN_NAME_HOST_APPLICATION_ID + " " + COLUMN_TYPE_HOST_APPLICATION_ID + ","
                + COLUMN_NAME_VERSION + " " + COLUMN_TYPE_VERSION + ","
                + COLUMN_NAME_PACKAGE_NAME + " " + COLUMN_TYPE_PACKAGE_NAME + ","
                + COLUMN_NAME_NAME + " " + COLUMN_TYPE_NAME + ","
                + COLUMN_NAME_LICENSE_KEY + " " + COLUMN_TYPE_LICENSE_KEY + ","
                + COLUMN_NAME_CORE_SDK_VERSION + " " + COLUMN_TYPE_CORE_SDK_VERSION
                + ")";

    }


    /**
     * Table of traffic counters for each tech: INTEGER byte and packet counts for each direction,
     * stamped with installation_number and a two-column time.
     */
    public static class DataUsageEntry implements BaseColumns {

        public static final String TABLE_NAME = "data_usage";

        public static final String COLUMN_TYPE_INSTALLATION_NUMBER = TYPE_INTEGER;
        public static final String COLUMN_TYPE_TIMESTAMP_SECONDS = TYPE_INTEGER;
        public static final String COLUMN_TYPE_TIMESTAMP_MICROS = TYPE_INTEGER;
        /**
         * tech is TEXT here, as in speed_history, while session keeps an INTEGER cell_tech
         * alongside its TEXT tech_type.
         */
        public static final String COLUMN_TYPE_TECH = TYPE_TEXT;
        /**
         * The counters are signed 64-bit INTEGERs, so SUM() over many rows stays exact until about
         * 9.2e18; past that limit SQLite's SUM raises an integer overflow error.
         */
        public static final String COLUMN_TYPE_DL_BYTES = TYPE_INTEGER;
        public static final String COLUMN_TYPE_DL_PACKETS = TYPE_INTEGER;
        public static final String COLUMN_TYPE_UL_BYTES = TYPE_INTEGER;
        public static final String COLUMN_TYPE_UL_PACKETS = TYPE_INTEGER;

        public static final String COLUMN_NAME_INSTALLATION_NUMBER = "installation_number";
        public static final String COLUMN_NAME_TIMESTAMP_SECONDS = "timestamp_seconds";
        public static final String COLUMN_NAME_TIMESTAMP_MICROS = "timestamp_micros";
        public static final String COLUMN_NAME_TECH = "tech";
        public static final String COLUMN_NAME_DL_BYTES = "dl_bytes";
        public static final String COLUMN_NAME_DL_PACKETS = "dl_packets";
        public static final String COLUMN_NAME_UL_BYTES = "ul_bytes";
        public static final String COLUMN_NAME_UL_PACKETS = "ul_packets";

        /**
         * Result: CREATE TABLE data_usage(installation_number INTEGER,timestamp_seconds
         * INTEGER,timestamp_micros INTEGER,tech TEXT,dl_bytes INTEGER,dl_packets INTEGER,ul_bytes
         * INTEGER,ul_packets INTEGER).
         */
        public static final String SCHEMA = "CREATE TABLE " + TABLE_NAME + "("
                + COLUMN_NAME_INSTALLATION_NUMBER + " " + COLUMN_TYPE_INSTALLATION_NUMBER + ","
                + COLUMN_NAME_TIMESTAMP_SECONDS + " " + COLUMN_TYPE_TIMESTAMP_SECONDS + ","
                + COLUMN_NAME_TIMESTAMP_MICROS + " " + COLUMN_TYPE_TIMESTAMP_MICROS + ","
                + COLUMN_NAME_TECH + " " + COLUMN_TYPE_TECH + ","
                + COLUMN_NAME_DL_BYTES + " " + COLUMN_TYPE_DL_BYTES + ","
                + COLUMN_NAME_DL_PACKETS + " " + COLUMN_TYPE_DL_PACKETS + ","
                + COLUMN_NAME_UL_BYTES + " " + COLUMN_TYPE_UL_BYTES + ","
                + COLUMN_NAME_UL_PACKETS + " " + COLUMN_TYPE_UL_PACKETS
                + ")";
    }

    /**
     * Table of located rows with a type text, subscriber and network MCC/MNC, and a tile_id. Time
     * here is a single INTEGER timestamp column, not a seconds/micros pair.
     */
    public static class MissingCoverageEntry implements BaseColumns {

        public static final String TABLE_NAME = "missing_coverage";

        public static final String COLUMN_TYPE_INSTALLATION_NUMBER = TYPE_INTEGER;
        /**
         * A single timestamp column, unlike the split seconds and micros columns of most tables
         * stamped with installation_number.
         */
        public static final String COLUMN_TYPE_TIMESTAMP = TYPE_INTEGER;
        public static final String COLUMN_TYPE_TYPE = TYPE_TEXT;
        /**
         * The MCC and MNC columns are TEXT, so a code like 01 stays distinct from 001; an INTEGER
         * column would store both as 1.
         */
        public static final String COLUMN_TYPE_SUBSCRIBER_MCC = TYPE_TEXT;
        public static final String COLUMN_TYPE_SUBSCRIBER_MNC = TYPE_TEXT;
        public static final String COLUMN_TYPE_NETWORK_MCC = TYPE_TEXT;
        public static final String COLUMN_TYPE_NETWORK_MNC = TYPE_TEXT;
        /**
         * Location is three REAL columns, with location_accuracy stored beside latitude and
         * longitude so that rows can be filtered by accuracy in SQL.
         */
        public static final String COLUMN_TYPE_LATITUDE = TYPE_REAL;
        public static final String COLUMN_TYPE_LONGITUDE = TYPE_REAL;
        public static final String COLUMN_TYPE_LOCATION_ACCURACY = TYPE_REAL;
        /**
         * tile_id links to zoom_tiles and the tile tables by name only.
         */
        public static final String COLUMN_TYPE_TILE_ID = TYPE_INTEGER;

        public static final String COLUMN_NAME_INSTALLATION_NUMBER = "installation_number";
        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_SUBSCRIBER_MCC = "subscriber_mcc";
        public static final String COLUMN_NAME_SUBSCRIBER_MNC = "subscriber_mnc";
        public static final String COLUMN_NAME_NETWORK_MCC = "network_mcc";
        public static final String COLUMN_NAME_NETWORK_MNC = "network_mnc";
        public static final String COLUMN_NAME_LATITUDE = "latitude";
        public static final String COLUMN_NAME_LONGITUDE = "longitude";
        public static final String COLUMN_NAME_LOCATION_ACCURACY = "location_accuracy";
        public static final String COLUMN_NAME_TILE_ID = "tile_id";


        /**
         * The columns follow declaration order. No column here is NOT NULL, so any value left out
         * of an insert is stored as NULL.
         */
        public static final String SCHEMA = "CREATE TABLE " + TABLE_NAME + "("
                + COLUMN_NAME_INSTALLATION_NUMBER + " " + COLUMN_TYPE_INSTALLATION_NUMBER + ","
                + COLUMN_NAME_TIMESTAMP + " " + COLUMN_TYPE_TIMESTAMP + ","
                + COLUMN_NAME_TYPE + " " + COLUMN_TYPE_TYPE + ","
                + COLUMN_NAME_SUBSCRIBER_MCC + " " + COLUMN_TYPE_SUBSCRIBER_MCC + ","
                + COLUMN_NAME_SUBSCRIBER_MNC + " " + COLUMN_TYPE_SUBSCRIBER_MNC + ","
                + COLUMN_NAME_NETWORK_MCC + " " + COLUMN_TYPE_NETWORK_MCC + ","
                + COLUMN_NAME_NETWORK_MNC + " " + COLUMN_TYPE_NETWORK_MNC + ","
                + COLUMN_NAME_LATITUDE + " " + COLUMN_TYPE_LATITUDE + ","
                + COLUMN_NAME_LONGITUDE + " " + COLUMN_TYPE_LONGITUDE + ","
                + COLUMN_NAME_LOCATION_ACCURACY + " " + COLUMN_TYPE_LOCATION_ACCURACY + ","
                + COLUMN_NAME_TILE_ID + " " + COLUMN_TYPE_TILE_ID
                + ")";
    }

    /**
     * Table of radio_wifi readings tied to an installation and a session_number, with location,
     * tile_id, link_speed, frequency, ssid, bssid and signal_strength.
     */
    public static class RadioWifiEntry implements BaseColumns {

        public static final String TABLE_NAME = "radio_wifi";

        public static final String COLUMN_TYPE_INSTALLATION_NUMBER = TYPE_INTEGER;
        /**
         * session_number together with installation_number matches the pair carried by session
         * rows and the radio tables, which lets a reading be related to its session.
         */
        public static final String COLUMN_TYPE_SESSION_NUMBER = TYPE_INTEGER;
        public static final String COLUMN_TYPE_TIMESTAMP_SECONDS = TYPE_INTEGER;
        public static final String COLUMN_TYPE_TIMESTAMP_MICROS = TYPE_INTEGER;

        public static final String COLUMN_TYPE_LATITUDE = TYPE_REAL;
        public static final String COLUMN_TYPE_LONGITUDE = TYPE_REAL;
        public static final String COLUMN_TYPE_LOCATION_ACCURACY = TYPE_REAL;
        public static final String COLUMN_TYPE_TILE_ID = TYPE_INTEGER;
        /**
         * link_speed is REAL, while frequency and signal_strength are INTEGER.
         */
        public static final String COLUMN_TYPE_LINK_SPEED = TYPE_REAL;
        public static final String COLUMN_TYPE_FREQUENCY = TYPE_INTEGER;
        /**
         * ssid and bssid are TEXT. The session table has columns with the same two names, so
         * session rows and radio_wifi rows can be compared on them as text.
         */
        public static final String COLUMN_TYPE_SSID = TYPE_TEXT;
        public static final String COLUMN_TYPE_BSSID = TYPE_TEXT;
        public static final String COLUMN_TYPE_SIGNAL_STRENGTH = TYPE_INTEGER;

        public static final String COLUMN_NAME_INSTALLATION_NUMBER = "installation_number";
        public static final String COLUMN_NAME_SESSION_NUMBER = "session_number";
        public static final String COLUMN_NAME_TIMESTAMP_SECONDS = "timestamp_seconds";
        public static final String COLUMN_NAME_TIMESTAMP_MICROS = "timestamp_micros";
        public static final String COLUMN_NAME_LATITUDE = "latitude";
        public static final String COLUMN_NAME_LONGITUDE = "longitude";
        public static final String COLUMN_NAME_LOCATION_ACCURACY = "location_accuracy";
        public static final String COLUMN_NAME_TILE_ID = "tile_id";
        public static final String COLUMN_NAME_LINK_SPEED = "link_speed";
        public static final String COLUMN_NAME_FREQUENCY = "frequency";
        public static final String COLUMN_NAME_SSID = "ssid";
        public static final String COLUMN_NAME_BSSID = "bssid";
        public static final String COLUMN_NAME_SIGNAL_STRENGTH = "signal_strength";

        /**
         * Here session_number comes before installation_number, the reverse of RadioEntry's shared
         * columns, so read rows by column name rather than by position.
         */
        public static final String SCHEMA = "CREATE TABLE " + TABLE_NAME + "("
                + COLUMN_NAME_SESSION_NUMBER + " " + COLUMN_TYPE_SESSION_NUMBER + ","
                + COLUMN_NAME_INSTALLATION_NUMBER + " " + COLUMN_TYPE_INSTALLATION_NUMBER + ","
                + COLUMN_NAME_TIMESTAMP_SECONDS + " " + COLUMN_TYPE_TIMESTAMP_SECONDS + ","
                + COLUMN_NAME_TIMESTAMP_MICROS + " " + COLUMN_TYPE_TIMESTAMP_MICROS + ","
                + COLUMN_NAME_LATITUDE + " " + COLUMN_TYPE_LATITUDE + ","
                + COLUMN_NAME_LONGITUDE + " " + COLUMN_TYPE_LONGITUDE + ","
                + COLUMN_NAME_LOCATION_ACCURACY + " " + COLUMN_TYPE_LOCATION_ACCURACY + ","
                + COLUMN_NAME_TILE_ID + " " + COLUMN_TYPE_TILE_ID + ","
                + COLUMN_NAME_LINK_SPEED + " " + COLUMN_TYPE_LINK_SPEED + ","
                + COLUMN_NAME_FREQUENCY + " " + COLUMN_TYPE_FREQUENCY + ","
                + COLUMN_NAME_SSID + " " + COLUMN_TYPE_SSID + ","
                + COLUMN_NAME_BSSID + " " + COLUMN_TYPE_BSSID + ","
                + COLUMN_NAME_SIGNAL_STRENGTH + " " + COLUMN_TYPE_SIGNAL_STRENGTH
                + ")";
    }

    /**
     * Base holder for radio_lte, radio_wcdma, radio_nr and radio_gsm. It defines sixteen shared
     * columns in BASE_SCHEMA but has no table name and does not implement BaseColumns; each
     * subclass's SCHEMA starts with BASE_SCHEMA and then adds its own columns.
     */
    public static class RadioEntry {

        public static final String COLUMN_TYPE_INSTALLATION_NUMBER = TYPE_INTEGER;
        public static final String COLUMN_TYPE_SESSION_NUMBER = TYPE_INTEGER;
        public static final String COLUMN_TYPE_TIMESTAMP_SECONDS = TYPE_INTEGER;
        public static final String COLUMN_TYPE_TIMESTAMP_MICROS = TYPE_INTEGER;
        /**
         * Cell identity is held in the INTEGER columns base_station_id, area_code and cell_id,
         * present in each of the four radio tables through BASE_SCHEMA.
         */
        public static final String COLUMN_TYPE_BASE_STATION_ID = TYPE_INTEGER;
        public static final String COLUMN_TYPE_AREA_CODE = TYPE_INTEGER;
        public static final String COLUMN_TYPE_CELL_ID = TYPE_INTEGER;
        public static final String COLUMN_TYPE_NET_TYPE = TYPE_INTEGER;
        public static final String COLUMN_TYPE_SIGNAL_STRENGTH = TYPE_INTEGER;
        /**
         * Network MCC and MNC are TEXT, as in missing_coverage and session, so leading zeros
         * survive.
         */
        public static final String COLUMN_TYPE_NETWORK_MCC = TYPE_TEXT;
        public static final String COLUMN_TYPE_NETWORK_MNC = TYPE_TEXT;
        public static final String COLUMN_TYPE_LATITUDE = TYPE_REAL;
        public static final String COLUMN_TYPE_LONGITUDE = TYPE_REAL;
        public static final String COLUMN_TYPE_LOCATION_ACCURACY = TYPE_REAL;
        public static final String COLUMN_TYPE_TILE_ID = TYPE_INTEGER;
        /**
         * wifi_connected is the last shared column; SQLite has no boolean type, so it is an
         * INTEGER.
         */
        public static final String COLUMN_TYPE_WIFI_CONNECTED = TYPE_INTEGER;


        public static final String COLUMN_NAME_INSTALLATION_NUMBER = "installation_number";
        public static final String COLUMN_NAME_SESSION_NUMBER = "session_number";
        public static final String COLUMN_NAME_TIMESTAMP_SECONDS = "timestamp_seconds";
        public static final String COLUMN_NAME_TIMESTAMP_MICROS = "timestamp_micros";
        public static final String COLUMN_NAME_BASE_STATION_ID = "base_station_id";
        public static final String COLUMN_NAME_AREA_CODE = "area_code";
        public static final String COLUMN_NAME_CELL_ID = "cell_id";
        public static final String COLUMN_NAME_NET_TYPE = "net_type";
        public static final String COLUMN_NAME_SIGNAL_STRENGTH = "signal_strength";
        public static final String COLUMN_NAME_NETWORK_MCC = "network_mcc";
        public static final String COLUMN_NAME_NETWORK_MNC = "network_mnc";
        public static final String COLUMN_NAME_LATITUDE = "latitude";
        public static final String COLUMN_NAME_LONGITUDE = "longitude";
        public static final String COLUMN_NAME_LOCATION_ACCURACY = "location_accuracy";
        public static final String COLUMN_NAME_TILE_ID = "tile_id";
        /**
         * BASE_SCHEMA below is built only from constants, so it is a compile-time constant, and so
         * are the subclass SCHEMA strings that use it. Java inlines such constants into the
         * classes that read them, so a change here requires those classes to be recompiled as
         * well.
         */
        public static final String COLUMN_NAME_WIFI_CONNECTED = "wifi_connected";

        // Column definitions shared by all radio tables; ends with a comma.
        public static final String BASE_SCHEMA = COLUMN_NAME_INSTALLATION_NUMBER + " " + COLUMN_TYPE_INSTALLATION_NUMBER + ","
                + COLUMN_NAME_SESSION_NUMBER + " " + COLUMN_TYPE_SESSION_NUMBER + ","
                + COLUMN_NAME_TIMESTAMP_SECONDS + " " + COLUMN_TYPE_TIMESTAMP_SECONDS + ","
                + COLUMN_NAME_TIMESTAMP_MICROS + " " + COLUMN_TYPE_TIMESTAMP_MICROS + ","
                + COLUMN_NAME_BASE_STATION_ID + " " + COLUMN_TYPE_BASE_STATION_ID + ","
                + COLUMN_NAME_AREA_CODE + " " + COLUMN_TYPE_AREA_CODE + ","
                + COLUMN_NAME_CELL_ID + " " + COLUMN_TYPE_CELL_ID + ","
                + COLUMN_NAME_NET_TYPE + " " + COLUMN_TYPE_NET_TYPE + ","
                + COLUMN_NAME_SIGNAL_STRENGTH + " " + COLUMN_TYPE_SIGNAL_STRENGTH + ","
                + COLUMN_NAME_NETWORK_MCC + " " + COLUMN_TYPE_NETWORK_MCC + ","
                + COLUMN_NAME_NETWORK_MNC + " " + COLUMN_TYPE_NETWORK_MNC + ","
                + COLUMN_NAME_LATITUDE + " " + COLUMN_TYPE_LATITUDE + ","
                + COLUMN_NAME_LONGITUDE + " " + COLUMN_TYPE_LONGITUDE + ","
                + COLUMN_NAME_LOCATION_ACCURACY + " " + COLUMN_TYPE_LOCATION_ACCURACY + ","
                + COLUMN_NAME_TILE_ID + " " + COLUMN_TYPE_TILE_ID + ","
                + COLUMN_NAME_WIFI_CONNECTED + " " + COLUMN_TYPE_WIFI_CONNECTED + ",";
    }

    /**
     * radio_lte: the sixteen shared columns followed by seven INTEGER measurement columns from asu
     * to earfcn, 23 columns in all.
     */
    public static class RadioLteEntry extends RadioEntry implements BaseColumns {

        public static final String TABLE_NAME = "radio_lte";

        /**
         * All seven added columns are INTEGER. The asu column also appears in radio_wcdma, and dbm
         * in radio_nr, with the same name and type.
         */
        public static final String COLUMN_TYPE_ASU = TYPE_INTEGER;
        public static final String COLUMN_TYPE_RSRQ = TYPE_INTEGER;
        public static final String COLUMN_TYPE_RSRP = TYPE_INTEGER;
        public static final String COLUMN_TYPE_CQI = TYPE_INTEGER;
        public static final String COLUMN_TYPE_RSSNR = TYPE_INTEGER;
        public static final String COLUMN_TYPE_DBM = TYPE_INTEGER;
        public static final String COLUMN_TYPE_EARFCN = TYPE_INTEGER;

        public static final String COLUMN_NAME_ASU = "asu";
        public static final String COLUMN_NAME_RSRQ = "rsrq";
        public static final String COLUMN_NAME_RSRP = "rsrp";
        public static final String COLUMN_NAME_CQI = "cqi";
        public static final String COLUMN_NAME_RSSNR = "rssnr";
        public static final String COLUMN_NAME_DBM = "dbm";
        public static final String COLUMN_NAME_EARFCN = "earfcn";

        /**
         * Expands to CREATE TABLE radio_lte(installation_number INTEGER,...,wifi_connected
         * INTEGER,asu INTEGER,...,earfcn INTEGER). BASE_SCHEMA supplies the comma before asu.
         */
        public static final String SCHEMA = "CREATE TABLE " + TABLE_NAME + "("
                + BASE_SCHEMA
                + COLUMN_NAME_ASU + " " + COLUMN_TYPE_ASU + ","
                + COLUMN_NAME_RSRQ + " " + COLUMN_TYPE_RSRQ + ","
                + COLUMN_NAME_RSRP + " " + COLUMN_TYPE_RSRP + ","
                + COLUMN_NAME_CQI + " " + COLUMN_TYPE_CQI + ","
                + COLUMN_NAME_RSSNR + " " + COLUMN_TYPE_RSSNR + ","
                + COLUMN_NAME_DBM + " " + COLUMN_TYPE_DBM + ","
                + COLUMN_NAME_EARFCN + " " + COLUMN_TYPE_EARFCN
                + ")";

    }

    /**
     * radio_wcdma: the shared columns plus asu, receive_power and uarfcn, 19 columns in all.
     */
    public static class RadioWcdmaEntry extends RadioEntry implements BaseColumns {

        public static final String TABLE_NAME = "radio_wcdma";

        /**
         * asu has the same name and type as in radio_lte, and receive_power the same as in
         * radio_gsm, so a UNION across radio tables can select these columns by name.
         */
        public static final String COLUMN_TYPE_ASU = TYPE_INTEGER;
        public static final String COLUMN_TYPE_RECEIVE_POWER = TYPE_INTEGER;
        public static final String COLUMN_TYPE_UARFCN = TYPE_INTEGER;

        public static final String COLUMN_NAME_ASU = "asu";
        public static final String COLUMN_NAME_RECEIVE_POWER = "receive_power";
        public static final String COLUMN_NAME_UARFCN = "uarfcn";


        /**
         * The last column, uarfcn, has no trailing comma, so the statement closes right after it.
         */
        public static final String SCHEMA = "CREATE TABLE " + TABLE_NAME + "("
                + BASE_SCHEMA
                + COLUMN_NAME_ASU + " " + COLUMN_TYPE_ASU + ","
                + COLUMN_NAME_RECEIVE_POWER + " " + COLUMN_TYPE_RECEIVE_POWER + ","
                + COLUMN_NAME_UARFCN + " " + COLUMN_TYPE_UARFCN
                + ")";

    }

    /**
     * radio_nr: the shared columns plus nine INTEGER measurement columns, 25 in all.
     */
    public static class RadioNrEntry extends RadioEntry implements BaseColumns {

        public static final String TABLE_NAME = "radio_nr";

        /**
         * The csi_ and ss_ prefixed forms of rsrq, rsrp and sinr are six separate INTEGER columns.
         */
        public static final String COLUMN_TYPE_CSI_RSRQ = TYPE_INTEGER;
        public static final String COLUMN_TYPE_CSI_RSRP = TYPE_INTEGER;
        public static final String COLUMN_TYPE_CSI_SINR = TYPE_INTEGER;
        public static final String COLUMN_TYPE_SS_RSRQ = TYPE_INTEGER;
        public static final String COLUMN_TYPE_SS_RSRP = TYPE_INTEGER;
        public static final String COLUMN_TYPE_SS_SINR = TYPE_INTEGER;
        public static final String COLUMN_TYPE_DBM = TYPE_INTEGER;
        public static final String COLUMN_TYPE_NRARFCN = TYPE_INTEGER;
        public static final String COLUMN_TYPE_NCI = TYPE_INTEGER;

        public static final String COLUMN_NAME_CSI_RSRQ = "csi_rsrq";
        public static final String COLUMN_NAME_CSI_RSRP = "csi_rsrp";
        public static final String COLUMN_NAME_CSI_SINR = "csi_sinr";
        public static final String COLUMN_NAME_SS_RSRQ = "ss_rsrq";
        public static final String COLUMN_NAME_SS_RSRP = "ss_rsrp";
        public static final String COLUMN_NAME_SS_SINR = "ss_sinr";
        public static final String COLUMN_NAME_DBM = "dbm";
        public static final String COLUMN_NAME_NRARFCN = "earfcn";
        public static final String COLUMN_NAME_NCI = "nci";

        /**
         * The nine added columns follow BASE_SCHEMA in declaration order, and nci closes the
         * statement.
         */
        public static final String SCHEMA = "CREATE TABLE " + TABLE_NAME + "("
                + BASE_SCHEMA
                + COLUMN_NAME_CSI_RSRQ + " " + COLUMN_TYPE_CSI_RSRQ + ","
                + COLUMN_NAME_CSI_RSRP + " " + COLUMN_TYPE_CSI_RSRP + ","
                + COLUMN_NAME_CSI_SINR + " " + COLUMN_TYPE_CSI_SINR + ","
                + COLUMN_NAME_SS_RSRQ + " " + COLUMN_TYPE_SS_RSRQ + ","
                + COLUMN_NAME_SS_RSRP + " " + COLUMN_TYPE_SS_RSRP + ","
                + COLUMN_NAME_SS_SINR + " " + COLUMN_TYPE_SS_SINR + ","
                + COLUMN_NAME_DBM + " " + COLUMN_TYPE_DBM + ","
                + COLUMN_NAME_NRARFCN + " " + COLUMN_TYPE_NRARFCN + ","
                + COLUMN_NAME_NCI + " " + COLUMN_TYPE_NCI
                + ")";

    }

    /**
     * radio_gsm: the shared columns plus rssi, ber, receive_power and arfcn, 20 columns in all.
     */
    public static class RadioGsmEntry extends RadioEntry implements BaseColumns {

        public static final String TABLE_NAME = "radio_gsm";

        /**
         * All four added columns are INTEGER; receive_power matches the radio_wcdma column of the
         * same name.
         */
        public static final String COLUMN_TYPE_RSSI = TYPE_INTEGER;
        public static final String COLUMN_TYPE_BER = TYPE_INTEGER;
        public static final String COLUMN_TYPE_RECEIVE_POWER = TYPE_INTEGER;
        public static final String COLUMN_TYPE_ARFCN = TYPE_INTEGER;

        public static final String COLUMN_NAME_RSSI = "rssi";
        public static final String COLUMN_NAME_BER = "ber";
        public static final String COLUMN_NAME_RECEIVE_POWER = "receive_power";
        public static final String COLUMN_NAME_ARFCN = "arfcn";

        /**
         * The result ends with rssi INTEGER,ber INTEGER,receive_power INTEGER,arfcn INTEGER).
         */
        public static final String SCHEMA = "CREATE TABLE " + TABLE_NAME + "("
                + BASE_SCHEMA
                + COLUMN_NAME_RSSI + " " + COLUMN_TYPE_RSSI + ","
                + COLUMN_NAME_BER + " " + COLUMN_TYPE_BER + ","
                + COLUMN_NAME_RECEIVE_POWER + " " + COLUMN_TYPE_RECEIVE_POWER + ","
                + COLUMN_NAME_ARFCN + " " + COLUMN_TYPE_ARFCN
                + ")";

    }


    /**
     * Table of sim_card records holding an id, a name and the subscriber MCC/MNC, stamped with
     * installation_number and a two-column time. session rows have a sim_card_id column of the
     * same name and type.
     */
    public static class SimCardEntry implements BaseColumns {

        public static final String TABLE_NAME = "sim_card";

        /**
         * sim_card_id is INTEGER and sim_card_name is TEXT; neither has a uniqueness constraint.
         */
        public static final String COLUMN_TYPE_SIM_CARD_ID = TYPE_INTEGER;
        public static final String COLUMN_TYPE_SIM_CARD_NAME = TYPE_TEXT;
        public static final String COLUMN_TYPE_TIMESTAMP_SECONDS = TYPE_INTEGER;
        public static final String COLUMN_TYPE_TIMESTAMP_MICROS = TYPE_INTEGER;
        public static final String COLUMN_TYPE_INSTALLATION_NUMBER = TYPE_INTEGER;
        public static final String COLUMN_TYPE_SUBSCRIBER_MCC = TYPE_TEXT;
        public static final String COLUMN_TYPE_SUBSCRIBER_MNC = TYPE_TEXT;

        public static final String COLUMN_NAME_SIM_CARD_ID = "sim_card_id";
        public static final String COLUMN_NAME_SIM_CARD_NAME = "sim_card_name";
        public static final String COLUMN_NAME_TIMESTAMP_SECONDS = "timestamp_seconds";
        public static final String COLUMN_NAME_TIMESTAMP_MICROS = "timestamp_micros";
        public static final String COLUMN_NAME_INSTALLATION_NUMBER = "installation_number";
        public static final String COLUMN_NAME_SUBSCRIBER_MCC = "subscriber_mcc";
        public static final String COLUMN_NAME_SUBSCRIBER_MNC = "subscriber_mnc";


        /**
         * installation_number is created first, ahead of sim_card_id, even though its constants
         * are declared later.
         */
        public static final String SCHEMA = "CREATE TABLE " + TABLE_NAME + "("
                + COLUMN_NAME_INSTALLATION_NUMBER + " " + COLUMN_TYPE_INSTALLATION_NUMBER + ","
                + COLUMN_NAME_SIM_CARD_ID + " " + COLUMN_TYPE_SIM_CARD_ID + ","
                + COLUMN_NAME_SIM_CARD_NAME + " " + COLUMN_TYPE_SIM_CARD_NAME + ","
                + COLUMN_NAME_TIMESTAMP_SECONDS + " " + COLUMN_TYPE_TIMESTAMP_SECONDS + ","
                + COLUMN_NAME_TIMESTAMP_MICROS + " " + COLUMN_TYPE_TIMESTAMP_MICROS + ","
                + COLUMN_NAME_SUBSCRIBER_MCC + " " + COLUMN_TYPE_SUBSCRIBER_MCC + ","
                + COLUMN_NAME_SUBSCRIBER_MNC + " " + COLUMN_TYPE_SUBSCRIBER_MNC
                + ")";

    }

    public static class SppedHistoryEntry implements BaseColumns {

        public static final String TABLE_NAME = "speed_history";

        public static final String COLUMN_TYPE_SIM_CARD_ID = TYPE_INTEGER;
        public static final String COLUMN_TYPE_SIM_CARD_NAME = TYPE_TEXT;
        public static final String COLUMN_TYPE_TIMESTAMP_SECONDS = TYPE_INTEGER;
        public static final String COLUMN_TYPE_TIMESTAMP_MICROS = TYPE_INTEGER;
        public static final String COLUMN_TYPE_INSTALLATION_NUMBER = TYPE_INTEGER;
        public static final String COLUMN_TYPE_SUBSCRIBER_MCC = TYPE_TEXT;
        public static final String COLUMN_TYPE_SUBSCRIBER_MNC = TYPE_TEXT;

        public static final String COLUMN_NAME_SIM_CARD_ID = "sim_card_id";
        public static final String COLUMN_NAME_SIM_CARD_NAME = "sim_card_name";
        public static final String COLUMN_NAME_TIMESTAMP_SECONDS = "timestamp_seconds";
        public static final String COLUMN_NAME_TIMESTAMP_MICROS = "timestamp_micros";
        public static final String COLUMN_NAME_INSTALLATION_NUMBER = "installation_number";
        public static final String COLUMN_NAME_SUBSCRIBER_MCC = "subscriber_mcc";
        public static final String COLUMN_NAME_SUBSCRIBER_MNC = "subscriber_mnc";


        public static final String SCHEMA = "CREATE TABLE " + TABLE_NAME + "("
                + COLUMN_NAME_INSTALLATION_NUMBER + " " + COLUMN_TYPE_INSTALLATION_NUMBER + ","
                + COLUMN_NAME_SIM_CARD_ID + " " + COLUMN_TYPE_SIM_CARD_ID + ","
                + COLUMN_NAME_SIM_CARD_NAME + " " + COLUMN_TYPE_SIM_CARD_NAME + ","
                + COLUMN_NAME_TIMESTAMP_SECONDS + " " + COLUMN_TYPE_TIMESTAMP_SECONDS + ","
                + COLUMN_NAME_TIMESTAMP_MICROS + " " + COLUMN_TYPE_TIMESTAMP_MICROS + ","
                + COLUMN_NAME_SUBSCRIBER_MCC + " " + COLUMN_TYPE_SUBSCRIBER_MCC + ","
                + COLUMN_NAME_SUBSCRIBER_MNC + " " + COLUMN_TYPE_SUBSCRIBER_MNC
                + ")";

    }


    /**
     * The widest table here, 45 columns. It holds the installation, session and user_session
     * numbers, network codes, a location fix with source, time, speed and accuracy, start times
     * and duration, speed figures for download and upload, latency, addresses, battery, connection
     * details, and ids matching sim_card, host_application and device.
     */
    public static class SessionEntry implements BaseColumns {

        public static final String TABLE_NAME = "session";

        public static final String COLUMN_TYPE_INSTALLATION_NUMBER = TYPE_INTEGER;
        /**
         * session_number together with installation_number is the pair that radio and radio_wifi
         * rows carry, so those are the columns to join on; the schema puts no unique constraint on
         * the pair.
         */
        public static final String COLUMN_TYPE_SESSION_NUMBER = TYPE_INTEGER;
        public static final String COLUMN_TYPE_USER_SESSION = TYPE_INTEGER;
        public static final String COLUMN_TYPE_NETWORK_MCC = TYPE_TEXT;
        public static final String COLUMN_TYPE_NETWORK_MNC = TYPE_TEXT;
        public static final String COLUMN_TYPE_LATITUDE = TYPE_REAL;
        public static final String COLUMN_TYPE_LONGITUDE = TYPE_REAL;
        /**
         * location_source is TEXT, and the fix has its own seconds/micros time pair, separate from
         * the session's start time.
         */
        public static final String COLUMN_TYPE_LOCATION_SOURCE = TYPE_TEXT;
        public static final String COLUMN_TYPE_LOCATION_TIME_SECONDS = TYPE_INTEGER;
        public static final String COLUMN_TYPE_LOCATION_TIME_MICROS = TYPE_INTEGER;
        public static final String COLUMN_TYPE_LOCATION_SPEED = TYPE_REAL;
        public static final String COLUMN_TYPE_LOCATION_ACCURACY = TYPE_REAL;
        public static final String COLUMN_TYPE_TILE_ID = TYPE_INTEGER;
        public static final String COLUMN_TYPE_DURATION = TYPE_INTEGER;
        /**
         * The start is held twice: once in the INTEGER started_monotonic, and once as a wall-clock
         * time split into seconds and micros columns. The schema does not relate the two.
         */
        public static final String COLUMN_TYPE_STARTED_MONOTONIC = TYPE_INTEGER;
        public static final String COLUMN_TYPE_STARTED_WALLCLOCK_SECONDS = TYPE_INTEGER;
        public static final String COLUMN_TYPE_STARTED_WALLCLOCK_MICROS = TYPE_INTEGER;
        /**
         * Each direction keeps a constrained and an unconstrained speed (REAL), each with its
         * duration (INTEGER), plus total bytes (INTEGER) and an average speed (REAL): six columns
         * for download and six for upload.
         */
        public static final String COLUMN_TYPE_DOWNLOAD_CONSTRAINED_SPEED = TYPE_REAL;
        public static final String COLUMN_TYPE_DOWNLOAD_CONSTRAINED_DURATION = TYPE_INTEGER;
        public static final String COLUMN_TYPE_DOWNLOAD_UNCONSTRAINED_SPEED = TYPE_REAL;
        public static final String COLUMN_TYPE_DOWNLOAD_UNCONSTRAINED_DURATION = TYPE_INTEGER;
        public static final String COLUMN_TYPE_DOWNLOAD_TOTAL_BYTES = TYPE_INTEGER;
        public static final String COLUMN_TYPE_DOWNLOAD_AVERAGE_SPEED = TYPE_REAL;
        public static final String COLUMN_TYPE_UPLOAD_CONSTRAINED_SPEED = TYPE_REAL;
        public static final String COLUMN_TYPE_UPLOAD_CONSTRAINED_DURATION = TYPE_INTEGER;
        public static final String COLUMN_TYPE_UPLOAD_UNCONSTRAINED_SPEED = TYPE_REAL;
        public static final String COLUMN_TYPE_UPLOAD_UNCONSTRAINED_DURATION = TYPE_INTEGER;
        public static final String COLUMN_TYPE_UPLOAD_TOTAL_BYTES = TYPE_INTEGER;
        public static final String COLUMN_TYPE_UPLOAD_AVERAGE_SPEED = TYPE_REAL;
        /**
         * latency and latency_average_deviation are REAL, but latency_max is INTEGER.
         */
        public static final String COLUMN_TYPE_LATENCY = TYPE_REAL;
        public static final String COLUMN_TYPE_LATENCY_AVERAGE_DEVIATION = TYPE_REAL;
        public static final String COLUMN_TYPE_LATENCY_MAX = TYPE_INTEGER;
        /**
         * ip_address and probe_server_ip_address are TEXT, so both IPv4 and IPv6 text forms fit
         * without conversion.
         */
        public static final String COLUMN_TYPE_IP_ADDRESS = TYPE_TEXT;
        public static final String COLUMN_TYPE_PROBE_SERVER_IP_ADDRESS = TYPE_TEXT;
        public static final String COLUMN_TYPE_BATTERY_LEVEL = TYPE_REAL;
        public static final String COLUMN_TYPE_TECH_TYPE = TYPE_TEXT;
        /**
         * tech_type is TEXT and cell_tech is INTEGER; they are separate columns with different
         * types.
         */
        public static final String COLUMN_TYPE_CELL_TECH = TYPE_INTEGER;
        public static final String COLUMN_TYPE_SIM_CHANGED = TYPE_INTEGER;
        public static final String COLUMN_TYPE_SSID = TYPE_TEXT;
        public static final String COLUMN_TYPE_SIM_CARD_ID = TYPE_INTEGER;
        /**
         * screen_on, host_active and sim_changed are INTEGER columns, since SQLite has no boolean
         * type.
         */
        public static final String COLUMN_TYPE_SCREEN_ON = TYPE_INTEGER;
        public static final String COLUMN_TYPE_BSSID = TYPE_TEXT;
        public static final String COLUMN_TYPE_HOST_ACTIVE = TYPE_INTEGER;
        public static final String COLUMN_TYPE_HOST_APPLICATION_ID = TYPE_INTEGER;
        public static final String COLUMN_TYPE_DEVICE_ID = TYPE_INTEGER;


        public static final String COLUMN_NAME_INSTALLATION_NUMBER = "installation_number";
        public static final String COLUMN_NAME_SESSION_NUMBER = "session_number";
        public static final String COLUMN_NAME_USER_SESSION = "user_session";
        public static final String COLUMN_NAME_NETWORK_MCC = "network_mcc";
        public static final String COLUMN_NAME_NETWORK_MNC = "network_mnc";
        public static final String COLUMN_NAME_LATITUDE = "latitude";
        public static final String COLUMN_NAME_LONGITUDE = "longitude";
        public static final String COLUMN_NAME_LOCATION_SOURCE = "location_source";
        public static final String COLUMN_NAME_LOCATION_TIME_SECONDS = "location_time_seconds";
        public static final String COLUMN_NAME_LOCATION_TIME_MICROS = "location_time_micros";
        public static final String COLUMN_NAME_LOCATION_SPEED = "location_speed";
        public static final String COLUMN_NAME_LOCATION_ACCURACY = "location_accuracy";
        public static final String COLUMN_NAME_TILE_ID = "tile_id";
        public static final String COLUMN_NAME_DURATION = "duration";
        public static final String COLUMN_NAME_STARTED_MONOTONIC = "started_monotonic";
        public static final String COLUMN_NAME_STARTED_WALLCLOCK_SECONDS = "started_wallclock_seconds";
        public static final String COLUMN_NAME_STARTED_WALLCLOCK_MICROS = "started_wallclock_micros";
        public static final String COLUMN_NAME_DOWNLOAD_CONSTRAINED_SPEED = "download_constrained_speed";
        public static final String COLUMN_NAME_DOWNLOAD_CONSTRAINED_DURATION = "download_constrained_duration";
        public static final String COLUMN_NAME_DOWNLOAD_UNCONSTRAINED_SPEED = "download_unconstrained_speed";
        public static final String COLUMN_NAME_DOWNLOAD_UNCONSTRAINED_DURATION = "download_unconstrained_duration";
        public static final String COLUMN_NAME_DOWNLOAD_TOTAL_BYTES = "download_total_bytes";
        public static final String COLUMN_NAME_DOWNLOAD_AVERAGE_SPEED = "download_average_speed";
        public static final String COLUMN_NAME_UPLOAD_CONSTRAINED_SPEED = "upload_constrained_speed";
        public static final String COLUMN_NAME_UPLOAD_CONSTRAINED_DURATION = "upload_constrained_duration";
        public static final String COLUMN_NAME_UPLOAD_UNCONSTRAINED_SPEED = "upload_unconstrained_speed";
        public static final String COLUMN_NAME_UPLOAD_UNCONSTRAINED_DURATION = "upload_unconstrained_duration";
        public static final String COLUMN_NAME_UPLOAD_TOTAL_BYTES = "upload_total_bytes";
        public static final String COLUMN_NAME_UPLOAD_AVERAGE_SPEED = "upload_average_speed";
        public static final String COLUMN_NAME_LATENCY = "latency";
        public static final String COLUMN_NAME_LATENCY_AVERAGE_DEVIATION = "latency_average_deviation";
        public static final String COLUMN_NAME_LATENCY_MAX = "latency_max";
        public static final String COLUMN_NAME_IP_ADDRESS = "ip_address";
        public static final String COLUMN_NAME_PROBE_SERVER_IP_ADDRESS = "probe_server_ip_address";
        public static final String COLUMN_NAME_BATTERY_LEVEL = "battery_level";
        public static final String COLUMN_NAME_TECH_TYPE = "tech_type";
        public static final String COLUMN_NAME_CELL_TECH = "cell_tech";
        public static final String COLUMN_NAME_SIM_CHANGED = "sim_changed";
        public static final String COLUMN_NAME_SSID = "ssid";
        public static final String COLUMN_NAME_SIM_CARD_ID = "sim_card_id";
        public static final String COLUMN_NAME_SCREEN_ON = "screen_on";
        public static final String COLUMN_NAME_BSSID = "bssid";
        public static final String COLUMN_NAME_HOST_ACTIVE = "host_active";
        public static final String COLUMN_NAME_HOST_APPLICATION_ID = "host_application_id";
        public static final String COLUMN_NAME_DEVICE_ID = "device_id";


        /**
         * The column order follows the names as declared, from installation_number to device_id. A
         * new column must be added both as name and type constants and inside this expression,
         * where every entry except the last ends in a comma.
         */
        public static final String SCHEMA = "CREATE TABLE " + TABLE_NAME + "("
                + COLUMN_NAME_INSTALLATION_NUMBER + " " + COLUMN_TYPE_INSTALLATION_NUMBER + ","
                + COLUMN_NAME_SESSION_NUMBER + " " + COLUMN_TYPE_SESSION_NUMBER + ","
                + COLUMN_NAME_USER_SESSION + " " + COLUMN_TYPE_USER_SESSION + ","
                + COLUMN_NAME_NETWORK_MCC + " " + COLUMN_TYPE_NETWORK_MCC + ","
                + COLUMN_NAME_NETWORK_MNC + " " + COLUMN_TYPE_NETWORK_MNC + ","
                + COLUMN_NAME_LATITUDE + " " + COLUMN_TYPE_LATITUDE + ","
                + COLUMN_NAME_LONGITUDE + " " + COLUMN_TYPE_LONGITUDE + ","
                + COLUMN_NAME_LOCATION_SOURCE + " " + COLUMN_TYPE_LOCATION_SOURCE + ","
                + COLUMN_NAME_LOCATION_TIME_SECONDS + " " + COLUMN_TYPE_LOCATION_TIME_SECONDS + ","
                + COLUMN_NAME_LOCATION_TIME_MICROS + " " + COLUMN_TYPE_LOCATION_TIME_MICROS + ","
                + COLUMN_NAME_LOCATION_SPEED + " " + COLUMN_TYPE_LOCATION_SPEED + ","
                + COLUMN_NAME_LOCATION_ACCURACY + " " + COLUMN_TYPE_LOCATION_ACCURACY + ","
                + COLUMN_NAME_TILE_ID + " " + COLUMN_TYPE_TILE_ID + ","
                + COLUMN_NAME_DURATION + " " + COLUMN_TYPE_DURATION + ","
                + COLUMN_NAME_STARTED_MONOTONIC + " " + COLUMN_TYPE_STARTED_MONOTONIC + ","
                + COLUMN_NAME_STARTED_WALLCLOCK_SECONDS + " " + COLUMN_TYPE_STARTED_WALLCLOCK_SECONDS + ","
                + COLUMN_NAME_STARTED_WALLCLOCK_MICROS + " " + COLUMN_TYPE_STARTED_WALLCLOCK_MICROS + ","
                + COLUMN_NAME_DOWNLOAD_CONSTRAINED_SPEED + " " + COLUMN_TYPE_DOWNLOAD_CONSTRAINED_SPEED + ","
                + COLUMN_NAME_DOWNLOAD_CONSTRAINED_DURATION + " " + COLUMN_TYPE_DOWNLOAD_CONSTRAINED_DURATION + ","
                + COLUMN_NAME_DOWNLOAD_UNCONSTRAINED_SPEED + " " + COLUMN_TYPE_DOWNLOAD_UNCONSTRAINED_SPEED + ","
                + COLUMN_NAME_DOWNLOAD_UNCONSTRAINED_DURATION + " " + COLUMN_TYPE_DOWNLOAD_UNCONSTRAINED_DURATION + ","
                + COLUMN_NAME_DOWNLOAD_TOTAL_BYTES + " " + COLUMN_TYPE_DOWNLOAD_TOTAL_BYTES + ","
                + COLUMN_NAME_DOWNLOAD_AVERAGE_SPEED + " " + COLUMN_TYPE_DOWNLOAD_AVERAGE_SPEED + ","
                + COLUMN_NAME_UPLOAD_CONSTRAINED_SPEED + " " + COLUMN_TYPE_UPLOAD_CONSTRAINED_SPEED + ","
                + COLUMN_NAME_UPLOAD_CONSTRAINED_DURATION + " " + COLUMN_TYPE_UPLOAD_CONSTRAINED_DURATION + ","
                + COLUMN_NAME_UPLOAD_UNCONSTRAINED_SPEED + " " + COLUMN_TYPE_UPLOAD_UNCONSTRAINED_SPEED + ","
                + COLUMN_NAME_UPLOAD_UNCONSTRAINED_DURATION + " " + COLUMN_TYPE_UPLOAD_UNCONSTRAINED_DURATION + ","
                + COLUMN_NAME_UPLOAD_TOTAL_BYTES + " " + COLUMN_TYPE_UPLOAD_TOTAL_BYTES + ","
                + COLUMN_NAME_UPLOAD_AVERAGE_SPEED + " " + COLUMN_TYPE_UPLOAD_AVERAGE_SPEED + ","
                + COLUMN_NAME_LATENCY + " " + COLUMN_TYPE_LATENCY + ","
                + COLUMN_NAME_LATENCY_AVERAGE_DEVIATION + " " + COLUMN_TYPE_LATENCY_AVERAGE_DEVIATION + ","
                + COLUMN_NAME_LATENCY_MAX + " " + COLUMN_TYPE_LATENCY_MAX + ","
                + COLUMN_NAME_IP_ADDRESS + " " + COLUMN_TYPE_IP_ADDRESS + ","
                + COLUMN_NAME_PROBE_SERVER_IP_ADDRESS + " " + COLUMN_TYPE_PROBE_SERVER_IP_ADDRESS + ","
                + COLUMN_NAME_BATTERY_LEVEL + " " + COLUMN_TYPE_BATTERY_LEVEL + ","
                + COLUMN_NAME_TECH_TYPE + " " + COLUMN_TYPE_TECH_TYPE + ","
                + COLUMN_NAME_CELL_TECH + " " + COLUMN_TYPE_CELL_TECH + ","
                + COLUMN_NAME_SIM_CHANGED + " " + COLUMN_TYPE_SIM_CHANGED + ","
                + COLUMN_NAME_SSID + " " + COLUMN_TYPE_SSID + ","
                + COLUMN_NAME_SIM_CARD_ID + " " + COLUMN_TYPE_SIM_CARD_ID + ","
                + COLUMN_NAME_SCREEN_ON + " " + COLUMN_TYPE_SCREEN_ON + ","
                + COLUMN_NAME_BSSID + " " + COLUMN_TYPE_BSSID + ","
                + COLUMN_NAME_HOST_ACTIVE + " " + COLUMN_TYPE_HOST_ACTIVE + ","
                + COLUMN_NAME_HOST_APPLICATION_ID + " " + COLUMN_TYPE_HOST_APPLICATION_ID + ","
                + COLUMN_NAME_DEVICE_ID + " " + COLUMN_TYPE_DEVICE_ID
                + ")";

    }


    /**
     * Table of stored JSON payloads with a timestamp and an INTEGER sent column. It is the only
     * table here with a primary key.
     */
    public static class TicketEntry implements BaseColumns {

        public static final String TABLE_NAME = "ticket";

        /**
         * id is declared with exactly the type INTEGER, which SQLite treats as an alias for the
         * rowid when combined with PRIMARY KEY.
         */
        public static final String COLUMN_TYPE_ID = TYPE_INTEGER;
        public static final String COLUMN_TYPE_TIMESTAMP = TYPE_INTEGER;
        public static final String COLUMN_TYPE_JSON = TYPE_TEXT;
        public static final String COLUMN_TYPE_SENT = TYPE_INTEGER;

        public static final String COLUMN_NAME_ID = "id";
        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
        /**
         * json is TEXT, and SQLite does not validate the content on insert.
         */
        public static final String COLUMN_NAME_JSON = "json";
        public static final String COLUMN_NAME_SENT = "sent";


        /**
         * Only id gets a suffix, giving id INTEGER PRIMARY KEY. If an insert leaves id NULL or
         * omits it, SQLite assigns a new rowid, normally one more than the current largest id:
         * with ids 1 to 4 present, the next row gets 5. Inserting an existing id fails with a
         * constraint error.
         */
        public static final String SCHEMA = "CREATE TABLE " + TABLE_NAME + "("
                + COLUMN_NAME_ID + " " + COLUMN_TYPE_ID + " PRIMARY KEY,"
                + COLUMN_NAME_TIMESTAMP + " " + COLUMN_TYPE_TIMESTAMP + ","
                + COLUMN_NAME_JSON + " " + COLUMN_TYPE_JSON + ","
                + COLUMN_NAME_SENT + " " + COLUMN_TYPE_SENT
                + ")";

    }
}
