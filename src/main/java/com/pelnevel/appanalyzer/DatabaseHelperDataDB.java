/*
 * Stores measurement reports in a local SQLite database, with one table per report kind. writeToDb
 * matches a Report's runtime class to a table and flattens the report into ContentValues keyed by
 * column name. It then queues the result as a DatabaseEntry on WriteReportToDbTask. The task's
 * constructor opens the shared writable handle on the calling thread, which is also where onCreate
 * builds the six tables the first time. The insert itself runs in doInBackground while holding a
 * lock on the singleton. writableDb is shared state that closeDbConnection closes and nulls under
 * that same lock, and the next task reopens it. Inserting a session row also passes its number,
 * start time and duration to PelnevelSDKInternalListener.
 */
package com.pelnevel.appanalyzer;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import java.util.List;

/**
 * Singleton SQLite helper for pelnevel_data.db. It stores session and radio reports as rows, one
 * table per report type, and WriteReportToDbTask performs the writes on a background thread.
 */
class DatabaseHelperDataDB extends SQLiteOpenHelper {
    private static final String TAG = "DatabaseHelperDataDB";
    /**
     * Set once by getInstance. WriteReportToDbTask and closeDbConnection read it directly and lock
     * on it, so getInstance must have run before either is used.
     */
    private static DatabaseHelperDataDB instance;
    /**
     * SQLiteOpenHelper records this number in the database file and compares it on open to choose
     * between onCreate and onUpgrade. onCreate also copies it into shared preferences.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "pelnevel_data.db";
    /**
     * The one handle that every write task shares. It is null until the first task is constructed,
     * and null again after closeDbConnection.
     */
    private SQLiteDatabase writableDb;

    /**
     * Resolved once in the constructor. onCreate writes the schema version here, and the listener
     * below is handed only to session write tasks.
     */
    private SharedPreferences sharedPreferences;
    private PelnevelSDKInternalListener pelnevelSDKInternalListener;

    /**
     * Synchronized so that concurrent first calls build a single helper. The application context
     * is kept rather than the caller's, so a passed-in Activity is not held for the life of the
     * process. Contexts passed on later calls are ignored.
     */
    public static synchronized DatabaseHelperDataDB getInstance(Context context){
        if (instance == null){
            instance = new DatabaseHelperDataDB(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Private, so instances come only from getInstance. SQLiteOpenHelper does not open the file
     * here. The database is created or opened on the first getWritableDatabase call, which the
     * WriteReportToDbTask constructor makes.
     */
    private DatabaseHelperDataDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        sharedPreferences = Util.getSharedpreferences(context);
        pelnevelSDKInternalListener = PelnevelSDKInternalListener.getInstance(context);

        Log.d(TAG, "Instance created, version: " + DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this only when pelnevel_data.db does not exist yet, from inside the
     * first getWritableDatabase call. It therefore runs on whichever thread constructs the first
     * WriteReportToDbTask.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        Log.d(TAG, "Creating tables");
        // A single try wraps all six CREATE statements, which run in order. If one throws, the
        // exception is only logged, and the statements after it never run. The database is still
        // recorded at DATABASE_VERSION, so onCreate is not called again for that file.
        try {
            //SESSION DATA
            String sessionTableQuery = "CREATE TABLE session(" +
                    "batch_id INTEGER," +
                    "sent INTEGER," +
                    "installation_number INTEGER," +
                    "session_number INTEGER," +
                    "user_session INTEGER," +

                    "latitude REAL," +
                    "longitude REAL," +

                    "location_source TEXT," +
                    "location_time INTEGER," +
                    "location_speed REAL," +
                    "location_accuracy REAL," +
                    "altitude REAL," +
                    "altitude_accuracy REAL," +
                    "tile_id INTEGER," +

                    "duration INTEGER," +
                    "started_monotonic INTEGER," +
                    "started_wallclock INTEGER," +

                    "download_constrained_speed REAL," +
                    "download_constrained_duration REAL," +
                    "download_unconstrained_speed REAL," +
                    "download_unconstrained_duration REAL," +
                    "download_total_bytes REAL," +

                    "upload_constrained_speed REAL," +
                    "upload_constrained_duration REAL," +
                    "upload_unconstrained_speed REAL," +
                    "upload_unconstrained_duration REAL," +
                    "upload_total_bytes REAL," +

                    "latency REAL," +
                    "latency_average_deviation REAL," +
                    "latency_max REAL," +

                    "ip_address TEXT," +
                    "probe_server_ip_address TEXT," +
                    "battery_level REAL," +
                    "tech_type TEXT," +
                    "cell_tech INTEGER," +

                    "ssid TEXT," +
                    "bssid TEXT," +

                    "host_application_active INTEGER," +    //1 true/0 false
                    "screen_on INTEGER," + //1 true/0 false

                    "device_id INTEGER," +
                    "host_application_id INTEGER," +
                    "sim_card_id INTEGER," +
                    "sim_changed INTEGER," +
                    "job_service INTEGER," +
                    "is_roaming INTEGER," +
                    "MULTI_SIM INTEGER," +

                    "network_mcc TEXT," +
                    "network_mnc TEXT," +
                    "optional_1 TEXT," +
                    "optional_2 TEXT," +
                    "optional_3 TEXT," +
                    "cell_id INTEGER," +
                    "area_code INTEGER," +
                    "arfcn INTEGER," +
                    "signal_strength INTEGER," +

                    "device_model TEXT," +
                    "device_os_version TEXT," +
                    "device_vendor device_vendor," +
                    "host_application_name TEXT," +
                    "host_application_package_name TEXT," +
                    "host_application_version TEXT," +
                    "sdk_version TEXT," +
                    "licence_key TEXT," +

                    "download_total_Packets INTEGER," +
                    "upload_total_Packets INTEGER," +

                    "probes_received INTEGER," +
                    "probes_lost INTEGER," +
                    "echos_sent INTEGER," +
                    "echos_received TEXT," +

                    "download_average_speed REAL," +
                    "upload_average_speed REAL," +

                    "nr_state TEXT," +

                    "location_request_time INTEGER," +

                    "subscriber_mcc TEXT," +
                    "subscriber_mnc TEXT," +
                    "sim_card_name TEXT," +
                    "service_uptime INTEGER," +
                    "service_started_on INTEGER," +
                    "end_reason TEXT," +
                    "latency_min INTEGER," +

                    "dl_speed_average_deviation REAL," +
                    "ul_speed_average_deviation REAL," +
                    "dl_bytes_average_deviation REAL," +
                    "ul_bytes_average_deviation REAL," +
                    "dl_packets_average_deviation REAL," +
                    "ul_packets_average_deviation REAL," +

                    "voice_call INTEGER," +

                    "probe_relative_owd_avg REAL," +
                    "probe_relative_owd_avg_deviation REAL," +
                    "probe_relative_owd_min INTEGER," +
                    "probe_relative_owd_max INTEGER," +
                    "echos_out_of_order INTEGER," +
                    "echos_jitter REAL," +

                    "echo_duplicates INTEGER," +
                    "echo_server_proseccing_offset_min REAL," +
                    "echo_server_proseccing_offset_max REAL," +
                    "echo_server_proseccing_offset_avg REAL," +
                    "cell_mcc TEXT," +
                    "cell_mnc TEXT," +
                    "cell_id_secondary INTEGER" +
                    ")";
            // Inserts match ContentValues keys to columns by name, so column order here does not
            // matter. SQLite column names are case-insensitive, so keys written as
            // "download_total_Packets" and "MULTI_SIM" match these columns as spelled.
            sqLiteDatabase.execSQL(sessionTableQuery);
            //RADIO LTE
            String radioLteTableQuery = "CREATE TABLE radio_lte("+

                    "batch_id INTEGER," +
                    "sent INTEGER," +
                    "installation_number TEXT," +
                    "session_number INTEGER," +
                    "timestamp INTEGER," +
                    "basestation_id INTEGER," +

                    "cell_id INTEGER," +
                    "area_code INTEGER," +

                    "net_type INTEGER," +
                    "signal_strength INTEGER," +
                    "network_mcc TEXT," +
                    "network_mnc TEXT," +

                    "latitude REAL," +
                    "longitude REAL," +
                    "location_accuracy REAL," +
                    "location_time INTEGER," +
                    "location_speed REAL," +
                    "altitude REAL," +
                    "altitude_accuracy REAL," +
                    "tile_id INTEGER," +

                    "asu INTEGER," +
                    "rsrq INTEGER," +
                    "rsrp INTEGER," +
                    "cqi INTEGER," +
                    "rssnr INTEGER," +
                    "dbm INTEGER," +
                    "earfcn INTEGER," +
                    "carrier_aggregation INTEGER," +
                    "location_request_time INTEGER," +
                    "timing_advance INTEGER," +
                    "endc_available INTEGER," +

                    "nr_available INTEGER," +
                    "nr_state TEXT," +
                    "sector_id INTEGER," +
                    "first_nr_sa TEXT," +
                    "first_nr TEXT," +
                    "first_4g TEXT," +

                    "subscriber_mcc TEXT," +
                    "subscriber_mnc TEXT," +
                    "cell_mcc TEXT," +
                    "cell_mnc TEXT," +
                    "cell_info_timestamp INTEGER," +

                    "bandwidth_1 INTEGER," +
                    "bandwidth_2 INTEGER," +
                    "bandwidth_3 INTEGER," +
                    "bandwidth_4 INTEGER," +
                    "bandwidth_5 INTEGER," +
                    "bandwidth_sum INTEGER," +
                    "bandwidth_count INTEGER," +


                    "pci INTEGER," +
                    "primary_cell INTEGER," +
                    "connection_number INTEGER," +
                    "cell_band_1 INTEGER," +
                    "cell_band_2 INTEGER," +
                    "cell_band_3 INTEGER," +
                    "cell_band_4 INTEGER," +
                    "cell_band_5 INTEGER," +
                    "bandwidth INTEGER," +
                    "display_info INTEGER," +
                    "override_display_info INTEGER," +
                    "device_id INTEGER," +
                    "host_application_id INTEGER" +
                    ")";
            // installation_number is INTEGER in session but TEXT in every radio table. The same
            // kind of value can therefore be stored with a different affinity depending on the
            // target table.
            sqLiteDatabase.execSQL(radioLteTableQuery);
            //RADIO 5G
            String radioNrTableQuery = "CREATE TABLE radio_nr(" +

                    "batch_id INTEGER," +
                    "sent INTEGER," +
                    "installation_number TEXT," +
                    "session_number INTEGER," +
                    "timestamp INTEGER," +
                    "basestation_id INTEGER," +

                    "cell_id INTEGER," +
                    "area_code INTEGER," +

                    "net_type INTEGER," +
                    "signal_strength INTEGER," +
                    "network_mcc TEXT," +
                    "network_mnc TEXT," +


                    "latitude REAL," +
                    "longitude REAL," +
                    "location_accuracy REAL," +
                    "location_time INTEGER," +
                    "location_speed REAL," +
                    "altitude REAL," +
                    "altitude_accuracy REAL," +
                    "tile_id INTEGER," +


                    "nci INTEGER," +

                    "asu INTEGER," +

                    "csi_rsrq INTEGER," +
                    "csi_rsrp INTEGER," +
                    "csi_sinr INTEGER," +
                    "ss_rsrq INTEGER," +
                    "ss_rsrp INTEGER," +
                    "ss_sinr INTEGER," +
                    "dbm INTEGER," +
                    "nrarfcn INTEGER," +
                    "location_request_time INTEGER," +

                    "first_nr_sa TEXT," +
                    "first_nr TEXT," +
                    "first_4g TEXT," +

                    "subscriber_mcc TEXT," +
                    "subscriber_mnc TEXT," +
                    "cell_mcc TEXT," +
                    "cell_mnc TEXT," +
                    "cell_info_timestamp INTEGER," +


                    "primary_cell INTEGER," +

                    "bandwidth_1 INTEGER," +
                    "bandwidth_2 INTEGER," +
                    "bandwidth_3 INTEGER," +
                    "bandwidth_4 INTEGER," +
                    "bandwidth_5 INTEGER," +
                    "bandwidth_sum INTEGER," +
                    "bandwidth_count INTEGER," +


                    "connection_number INTEGER," +
                    "cell_band_1 INTEGER," +
                    "cell_band_2 INTEGER," +
                    "cell_band_3 INTEGER," +
                    "cell_band_4 INTEGER," +
                    "cell_band_5 INTEGER," +
                    "display_info INTEGER," +
                    "override_display_info INTEGER," +
                    "device_id INTEGER," +
                    "host_application_id INTEGER" +
                    ")";
            // radio_nr holds split CSI and SS signal columns plus nci, and has no pci, bandwidth
            // or timing_advance columns. getRadioNrContentValues must not add keys for those.
            sqLiteDatabase.execSQL(radioNrTableQuery);

            //RADIO WIFI
            String radioWifiTableQuery = "CREATE TABLE radio_wifi(" +

                    "batch_id INTEGER," +
                    "sent INTEGER," +
                    "installation_number TEXT," +
                    "session_number INTEGER," +
                    "timestamp INTEGER," +

                    "latitude REAL," +
                    "longitude REAL," +
                    "location_accuracy REAL," +
                    "location_time INTEGER," +
                    "location_speed REAL," +
                    "altitude REAL," +
                    "altitude_accuracy REAL," +
                    "tile_id INTEGER," +

                    "ssid TEXT," +
                    "bssid TEXT," +
                    "link_speed INTEGER," +
                    "frequency INTEGER," +
                    "location_request_time INTEGER" +

                    ")";
            // radio_wifi has no basestation_id, cell, net_type, device_id or host_application_id
            // columns, so getRadioWifiContentValues must not add those keys.
            sqLiteDatabase.execSQL(radioWifiTableQuery);

            //RADIO WCDMA
            String radioWcdmaTableQuery = "CREATE TABLE radio_wcdma(" +

                    "batch_id INTEGER," +
                    "sent INTEGER," +
                    "installation_number TEXT," +
                    "session_number INTEGER," +
                    "timestamp INTEGER," +
                    "basestation_id INTEGER," +

                    "cell_id INTEGER," +
                    "area_code INTEGER," +

                    "net_type INTEGER," +
                    "signal_strength INTEGER," +
                    "network_mcc TEXT," +
                    "network_mnc TEXT," +

                    "latitude REAL," +
                    "longitude REAL," +
                    "location_accuracy REAL," +
                    "location_time INTEGER," +
                    "location_speed REAL," +
                    "altitude REAL," +
                    "altitude_accuracy REAL," +
                    "tile_id INTEGER," +

                    "asu INTEGER," +
                    "receive_power INTEGER," +
                    "uarfcn INTEGER," +
                    "location_request_time INTEGER," +

                    "first_nr_sa TEXT," +
                    "first_nr TEXT," +
                    "first_4g TEXT," +

                    "subscriber_mcc TEXT," +
                    "subscriber_mnc TEXT," +
                    "cell_mcc TEXT," +
                    "cell_mnc TEXT," +
                    "cell_info_timestamp INTEGER," +
                    "connection_number INTEGER," +

                    "device_id INTEGER," +
                    "host_application_id INTEGER" +

                    ")";

            // radio_wcdma and radio_gsm share every column except the radio-specific block: uarfcn
            // here, and rssi, ber and arfcn in radio_gsm.
            sqLiteDatabase.execSQL(radioWcdmaTableQuery);

            //RADIO GSM
            String radioGSMTableQuery = "CREATE TABLE radio_gsm(" +

                    "batch_id INTEGER," +
                    "sent INTEGER," +
                    "installation_number TEXT," +
                    "session_number INTEGER," +
                    "timestamp INTEGER," +
                    "basestation_id INTEGER," +

                    "cell_id INTEGER," +
                    "area_code INTEGER," +

                    "net_type INTEGER," +
                    "signal_strength INTEGER," +
                    "network_mcc TEXT," +
                    "network_mnc TEXT," +

                    "latitude REAL," +
                    "longitude REAL," +
                    "location_accuracy REAL," +
                    "location_time INTEGER," +
                    "location_speed REAL," +
                    "altitude REAL," +
                    "altitude_accuracy REAL," +
                    "tile_id INTEGER," +

                    "rssi INTEGER," +
                    "ber INTEGER," +
                    "receive_power INTEGER," +
                    "arfcn INTEGER," +
                    "asu INTEGER," +
                    "location_request_time INTEGER," +

                    "first_nr_sa TEXT," +
                    "first_nr TEXT," +
                    "first_4g TEXT," +

                    "subscriber_mcc TEXT," +
                    "subscriber_mnc TEXT," +
                    "cell_mcc TEXT," +
                    "cell_mnc TEXT," +
                    "cell_info_timestamp INTEGER," +
                    "connection_number INTEGER," +

                    "device_id INTEGER," +
                    "host_application_id INTEGER" +

                    ")";

            sqLiteDatabase.execSQL(radioGSMTableQuery);

        }catch (Exception e){
            // Nothing is rethrown, so getWritableDatabase still returns a handle after a failed
            // creation, and this log line is the only record of the failure.
            Log.w(TAG, "Failed to create tables:\n"+e.toString());
        }

        // Stores the schema version under "dataDbVersion" in the SDK's shared preferences, apart
        // from the app DB's "dbVersion" that the DB-version reply carries. This runs even when
        // table creation failed above.
        sharedPreferences.edit().putInt("dataDbVersion", DATABASE_VERSION).apply();
    }

    /**
     * Runs when DATABASE_VERSION is raised above the version stored in the file. It only logs, so
     * existing tables keep their current columns and "dataDbVersion" in preferences keeps its old
     * value.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        Log.d(TAG, "On upgrade: "+i +"-> "+i1);
    }

    /**
     * Returns as soon as the write is queued; the row is inserted later on AsyncTask's background
     * thread, and the caller gets neither a row id nor an error. report.getType() must not be
     * null, because it is dereferenced before anything is queued. A report whose class matches
     * none of the six types still queues a task, which then drops the empty entry.
     */
    public void writeToDb (Report report){
        DatabaseEntry entry;
        entry = getDatabaseEntry(report);

        Log.w(TAG, report.getType());
        Log.d(TAG, "Writing "+report.getType()+" to local db");
        // AsyncTask.execute uses the default serial executor, so queued writes run one at a time
        // in the order submitted. Only tasks for reports whose type is "session" carry the
        // internal listener. doInBackground also requires the table to be "session", so a report
        // whose type string and class disagree does not trigger onSessionReported.
        if(report.getType().equals("session"))
            new WriteReportToDbTask(pelnevelSDKInternalListener).execute(entry);
        else
            new WriteReportToDbTask().execute(entry);
    }

    /**
     * Chooses the table from the report's runtime class, not from getType(). Each branch pairs a
     * column map with its table name. If no branch matches, both stay null and the resulting entry
     * is skipped at write time.
     */
    private DatabaseEntry getDatabaseEntry(Report report){
        ContentValues cv = null;
        String table = null;

        if (report instanceof Session) {
            Session session = (Session) (report);
            cv = getSessionContentValues(session);
            table = "session";
        } else if (report instanceof RadioLte) {
            RadioLte rlte = (RadioLte) (report);
            cv = getRadioLteContentValues(rlte);
            table = "radio_lte";
        } else if (report instanceof RadioNr) {
            RadioNr rnr = (RadioNr) (report);
            cv = getRadioNrContentValues(rnr);
            table = "radio_nr";
        } else if (report instanceof RadioWifi) {
            RadioWifi rwifi = (RadioWifi) (report);
            cv = getRadioWifiContentValues(rwifi);
            table = "radio_wifi";
        } else if (report instanceof RadioWcdma) {
            RadioWcdma rwcdma = (RadioWcdma) (report);
            cv = getRadioWcdmaContentValues(rwcdma);
            table = "radio_wcdma";
        } else if (report instanceof RadioGsm) {
            RadioGsm rgsm = (RadioGsm) (report);
            cv = getRadioGsmContentValues(rgsm);
            table = "radio_gsm";
        }

        return new DatabaseEntry(cv, table);
    }

    /**
     * Builds one radio_wifi row. ContentValues keys are inserted as column names exactly as
     * written, so every key must name a column that onCreate declares for radio_wifi.
     */
    private ContentValues getRadioWifiContentValues(RadioWifi rwifi) {
        ContentValues cv = new ContentValues();

        // The (Integer) cast selects the put(String, Integer) overload; without it, put with a
        // bare null would be ambiguous. All six mappers write batch_id and sent as NULL, so every
        // new row starts with both empty.
        cv.put("batch_id", (Integer) null);
        cv.put("sent", (Integer) null);
        cv.put("installation_number", rwifi.getInstallationNumber());
        // Casting a getter result to Integer or Long boxes it, which makes the integer or long
        // overload of put apply. The declared column type has no effect on which overload is
        // chosen.
        cv.put("session_number", (Integer) rwifi.getSessionNumber());
        cv.put("timestamp", (Long) rwifi.getTimeStamp());
        cv.put("latitude", rwifi.getLatitude());
        cv.put("longitude", rwifi.getLongitude());
        cv.put("location_accuracy", rwifi.getLocationAccuracy());
        cv.put("location_time", (Long) rwifi.getLocationTime());
        cv.put("location_speed", rwifi.getLocationSpeed());
        cv.put("altitude", rwifi.getAltitude());
        cv.put("altitude_accuracy", rwifi.getAltitudeAccuracy());
        cv.put("tile_id", (Long) rwifi.getTileId());
        cv.put("ssid", rwifi.getSSID());
        cv.put("bssid", rwifi.getBSSID());
        cv.put("link_speed", (Integer) rwifi.getLinkSpeed());
        cv.put("frequency", (Integer) rwifi.getFrequency());
        cv.put("location_request_time", (Long) rwifi.getLocationRequestTime());

        return cv;
    }

    /**
     * Maps a RadioGsm to a radio_gsm row. The keys mirror getRadioWcdmaContentValues, except that
     * rssi, ber and arfcn take the place of uarfcn.
     */
    private ContentValues getRadioGsmContentValues(RadioGsm rgsm) {

        ContentValues cv = new ContentValues();

        cv.put("batch_id", (Integer) null);
        cv.put("sent", (Integer) null);
        cv.put("installation_number", rgsm.getInstallationNumber());
        cv.put("session_number", (Integer) rgsm.getSessionNumber());
        // Uncast getters, such as getTimeStamp and the location fields, are stored through
        // whichever put overload their declared return type selects.
        cv.put("timestamp", rgsm.getTimeStamp());
        cv.put("basestation_id", (Integer) rgsm.getBaseStationId());

        cv.put("cell_id", (Integer) rgsm.getCellId());
        cv.put("area_code", (Integer) rgsm.getAreaCode());

        cv.put("net_type", (Integer) rgsm.getNetType());
        cv.put("signal_strength", (Integer) rgsm.getSignalStrength());
        cv.put("network_mcc", rgsm.getNetworkMCC());
        cv.put("network_mnc", rgsm.getNetworkMNC());

        cv.put("latitude", rgsm.getLatitude());
        cv.put("longitude", rgsm.getLongitude());
        cv.put("location_accuracy", rgsm.getLocationAccuracy());
        cv.put("location_time", rgsm.getLocationTime());
        cv.put("location_speed", rgsm.getLocationSpeed());
        cv.put("altitude", rgsm.getAltitude());
        cv.put("altitude_accuracy", rgsm.getAltitudeAccuracy());
        cv.put("tile_id", rgsm.getTileId());

        cv.put("rssi", (Integer) rgsm.getRssi());
        cv.put("ber", (Integer) rgsm.getBer());
        cv.put("receive_power", (Integer) rgsm.getReceivePower());
        cv.put("arfcn", (Integer) rgsm.getArfcn());
        cv.put("asu", (Integer) rgsm.getAsu());

        cv.put("location_request_time", (Long) rgsm.getLocationRequestTime());

        cv.put("first_nr_sa", rgsm.getFirstNRSA());
        cv.put("first_nr", (String) rgsm.getFirstNR());
        cv.put("first_4g", rgsm.getFirst4G());

        cv.put("subscriber_mcc", rgsm.getSubscriberMCC());
        cv.put("subscriber_mnc", (String) rgsm.getSubscriberMNC());
        cv.put("cell_mcc", (String) rgsm.getCellMCC());
        cv.put("cell_mnc", (String) rgsm.getCellMNC());
        cv.put("cell_info_timestamp", (Long) rgsm.getCellInfoTimestamp());
        cv.put("connection_number", (Integer) rgsm.getConnectionNumber());

        cv.put("device_id", (Integer) rgsm.getDeviceId());
        cv.put("host_application_id", (Integer) rgsm.getHostApplicationId());

        return cv;
    }

    /**
     * Maps a RadioWcdma to a radio_wcdma row. Its key set must stay in step with the CREATE TABLE
     * radio_wcdma columns, or the insert fails for that row.
     */
    private ContentValues getRadioWcdmaContentValues(RadioWcdma rw) {
        ContentValues cv = new ContentValues();

        cv.put("batch_id", (Integer) null);
        cv.put("sent", (Integer) null);
        cv.put("installation_number", rw.getInstallationNumber());
        cv.put("session_number", (Integer) rw.getSessionNumber());
        cv.put("timestamp", rw.getTimeStamp());
        cv.put("basestation_id", (Integer) rw.getBaseStationId());

        cv.put("cell_id", (Integer) rw.getCellId());
        cv.put("area_code", (Integer) rw.getAreaCode());

        cv.put("net_type", (Integer) rw.getNetType());
        cv.put("signal_strength", (Integer) rw.getSignalStrength());
        cv.put("network_mcc", rw.getNetworkMCC());
        cv.put("network_mnc", rw.getNetworkMNC());

        cv.put("latitude", rw.getLatitude());
        cv.put("longitude", rw.getLongitude());
        cv.put("location_accuracy", rw.getLocationAccuracy());
        cv.put("location_time", rw.getLocationTime());
        cv.put("location_speed", rw.getLocationSpeed());
        cv.put("altitude", rw.getAltitude());
        cv.put("altitude_accuracy", rw.getAltitudeAccuracy());
        cv.put("tile_id", rw.getTileId());

        cv.put("asu", (Integer) rw.getAsu());
        cv.put("receive_power", (Integer) rw.getReceivePower());
        cv.put("uarfcn", (Integer) rw.getUarfcn());
        cv.put("location_request_time", (Long) rw.getLocationRequestTime());

        cv.put("first_nr_sa", rw.getFirstNRSA());
        cv.put("first_nr", (String) rw.getFirstNR());
        cv.put("first_4g", rw.getFirst4G());

        cv.put("subscriber_mcc", rw.getSubscriberMCC());
        cv.put("subscriber_mnc", (String) rw.getSubscriberMNC());
        cv.put("cell_mcc", (String) rw.getCellMCC());
        cv.put("cell_mnc", (String) rw.getCellMNC());
        cv.put("cell_info_timestamp", (Long) rw.getCellInfoTimestamp());
        cv.put("connection_number", (Integer) rw.getConnectionNumber());

        cv.put("device_id", (Integer) rw.getDeviceId());
        cv.put("host_application_id", (Integer) rw.getHostApplicationId());

        return cv;
    }

    /**
     * Maps a RadioNr to a radio_nr row. Signal quality is carried as separate CSI and SS values,
     * and none of them is derived here.
     */
    private ContentValues getRadioNrContentValues(RadioNr rnr) {
        ContentValues cv = new ContentValues();

        cv.put("batch_id", (Integer) null);
        cv.put("sent", (Integer) null);
        cv.put("installation_number", rnr.getInstallationNumber());
        cv.put("session_number", (Integer) rnr.getSessionNumber());
        cv.put("timestamp", rnr.getTimeStamp());
        cv.put("basestation_id", (Integer) rnr.getBaseStationId());

        cv.put("cell_id", (Integer) rnr.getCellId());
        cv.put("area_code", (Integer) rnr.getAreaCode());

        cv.put("net_type", (Integer) rnr.getNetType());
        cv.put("signal_strength", (Integer) rnr.getSignalStrength());
        cv.put("network_mcc", rnr.getNetworkMCC());
        cv.put("network_mnc", rnr.getNetworkMNC());

        cv.put("latitude", rnr.getLatitude());
        cv.put("longitude", rnr.getLongitude());
        cv.put("location_accuracy", rnr.getLocationAccuracy());
        cv.put("location_time", rnr.getLocationTime());
        cv.put("location_speed", rnr.getLocationSpeed());
        cv.put("altitude", rnr.getAltitude());
        cv.put("altitude_accuracy", rnr.getAltitudeAccuracy());
        cv.put("tile_id", rnr.getTileId());

        // nci is boxed as Long, so values wider than 32 bits are kept. SQLite INTEGER columns
        // store up to 8 bytes.
        cv.put("nci", (Long) rnr.getNci());
        cv.put("asu", (Integer) rnr.getAsu());
        cv.put("csi_rsrq", rnr.getCsiRsrq());
        cv.put("csi_rsrp", rnr.getCsiRsrp());
        cv.put("csi_sinr", rnr.getCsiSinr());
        cv.put("ss_rsrq", rnr.getSsRsrq());
        cv.put("ss_rsrp", rnr.getSsRsrp());
        cv.put("ss_sinr", rnr.getSsSinr());
        cv.put("dbm", rnr.getDbm());
        cv.put("nrarfcn", rnr.getNrarfcn());
        cv.put("location_request_time", (Long) rnr.getLocationRequestTime());

        cv.put("first_nr_sa", rnr.getFirstNRSA());
        cv.put("first_nr", (String) rnr.getFirstNR());
        cv.put("first_4g", rnr.getFirst4G());

        cv.put("subscriber_mcc", rnr.getSubscriberMCC());
        cv.put("subscriber_mnc", (String) rnr.getSubscriberMNC());
        cv.put("cell_mcc", (String) rnr.getCellMCC());
        cv.put("cell_mnc", (String) rnr.getCellMNC());
        cv.put("cell_info_timestamp", (Long) rnr.getCellInfoTimestamp());

        cv.put("primary_cell", (Integer) rnr.getPrimaryCell());

        cv.put("bandwidth_1", (Integer) rnr.getBandwidth1());
        cv.put("bandwidth_2", (Integer) rnr.getBandwidth2());
        cv.put("bandwidth_3", (Integer) rnr.getBandwidth3());
        cv.put("bandwidth_4", (Integer) rnr.getBandwidth4());
        cv.put("bandwidth_5", (Integer) rnr.getBandwidth5());
        cv.put("bandwidth_sum", (Integer) rnr.getBandwidthSum());
        cv.put("bandwidth_count", (Integer) rnr.getBandwidthCount());

        cv.put("connection_number", (Integer) rnr.getConnectionNumber());
        cv.put("cell_band_1", rnr.getCellBand1());
        cv.put("cell_band_2", rnr.getCellBand2());
        cv.put("cell_band_3", rnr.getCellBand3());
        cv.put("cell_band_4", rnr.getCellBand4());
        cv.put("cell_band_5", rnr.getCellBand5());
        cv.put("display_info", (Integer) rnr.getDisplayInfo());
        cv.put("override_display_info", (Integer) rnr.getOverrideDisplayInfo());

        cv.put("device_id", (Integer) rnr.getDeviceId());
        cv.put("host_application_id", (Integer) rnr.getHostApplicationId());

        return cv;
    }

    /**
     * Maps a RadioLte to a radio_lte row, with five slots each for bandwidth and cell band.
     * bandwidth_sum and bandwidth_count are copied from the report as given, not computed from the
     * five slots.
     */
    private ContentValues getRadioLteContentValues(RadioLte rlte) {
        ContentValues cv = new ContentValues();

        cv.put("batch_id", (Integer) null);
        cv.put("sent", (Integer) null);
        cv.put("installation_number", rlte.getInstallationNumber());
        cv.put("session_number", (Integer) rlte.getSessionNumber());
        cv.put("timestamp", rlte.getTimeStamp());
        cv.put("basestation_id", (Integer) rlte.getBaseStationId());

        cv.put("cell_id", (Integer) rlte.getCellId());
        cv.put("area_code", (Integer) rlte.getAreaCode());

        cv.put("net_type", (Integer) rlte.getNetType());
        cv.put("signal_strength", (Integer) rlte.getSignalStrength());
        cv.put("network_mcc", rlte.getNetworkMCC());
        cv.put("network_mnc", rlte.getNetworkMNC());

        cv.put("latitude", rlte.getLatitude());
        cv.put("longitude", rlte.getLongitude());
        cv.put("location_accuracy", rlte.getLocationAccuracy());
        cv.put("location_time", rlte.getLocationTime());
        cv.put("location_speed", rlte.getLocationSpeed());
        cv.put("altitude", rlte.getAltitude());
        cv.put("altitude_accuracy", rlte.getAltitudeAccuracy());
        cv.put("tile_id", rlte.getTileId());

        cv.put("asu", (Integer) rlte.getAsu());
        cv.put("rsrq", (Integer) rlte.getRsrq());
        cv.put("rsrp", (Integer) rlte.getRsrp());
        cv.put("cqi", (Integer) rlte.getCqi());
        cv.put("rssnr", (Integer) rlte.getRssnr());
        cv.put("dbm", (Integer) rlte.getDbm());
        cv.put("earfcn", (Integer) rlte.getEarfcn());
        cv.put("carrier_aggregation", (Integer) rlte.getCarrierAggregation());
        cv.put("location_request_time", (Long) rlte.getLocationRequestTime());
        cv.put("timing_advance", (Integer) rlte.getTimingAdvance());
        cv.put("endc_available", (Integer) rlte.getEndcAvailable());

        cv.put("nr_available", (Integer) rlte.getNrAvailable());
        cv.put("nr_state", rlte.getNrState());
        cv.put("sector_id", (Integer) rlte.getSectorId());
        cv.put("first_nr_sa", rlte.getFirstNRSA());
        cv.put("first_nr", (String) rlte.getFirstNR());
        cv.put("first_4g", rlte.getFirst4G());

        cv.put("subscriber_mcc", rlte.getSubscriberMCC());
        cv.put("subscriber_mnc", (String) rlte.getSubscriberMNC());
        cv.put("cell_mcc", (String) rlte.getCellMCC());
        cv.put("cell_mnc", (String) rlte.getCellMNC());
        cv.put("cell_info_timestamp", (Long) rlte.getCellInfoTimestamp());
        cv.put("bandwidth_1", (Integer) rlte.getBandwidth1());
        cv.put("bandwidth_2", (Integer) rlte.getBandwidth2());
        cv.put("bandwidth_3", (Integer) rlte.getBandwidth3());
        cv.put("bandwidth_4", (Integer) rlte.getBandwidth4());
        cv.put("bandwidth_5", (Integer) rlte.getBandwidth5());



        cv.put("bandwidth_sum", (Integer) rlte.getBandwidthSum());
        cv.put("bandwidth_count", (Integer) rlte.getBandwidthCount());

        cv.put("pci", (Integer) rlte.getPci());
        cv.put("primary_cell", (Integer) rlte.getPrimaryCell());
        cv.put("connection_number", (Integer) rlte.getConnectionNumber());
        cv.put("cell_band_1", rlte.getCellBand1());
        cv.put("cell_band_2", rlte.getCellBand2());
        cv.put("cell_band_3", rlte.getCellBand3());
        cv.put("cell_band_4", rlte.getCellBand4());
        cv.put("cell_band_5", rlte.getCellBand5());
        cv.put("bandwidth", (Integer) rlte.getBandwidth());
        cv.put("display_info", (Integer) rlte.getDisplayInfo());
        cv.put("override_display_info", (Integer) rlte.getOverrideDisplayInfo());

        cv.put("device_id", (Integer) rlte.getDeviceId());
        cv.put("host_application_id", (Integer) rlte.getHostApplicationId());

        return cv;
    }

    /**
     * Maps a Session to a session row. Unlike the radio mappers, nothing here is cast, so each
     * getter's declared type picks the put overload. doInBackground reads session_number,
     * started_wallclock and duration back with getAsInteger and getAsLong and unboxes them, so a
     * null in any of the three would throw on the background thread.
     */
    private ContentValues getSessionContentValues(Session session) {
        ContentValues cv = new ContentValues();
        Log.w(TAG, String.valueOf(session.getStartedWallclock()));

        cv.put("batch_id", (Integer) null);
        cv.put("sent", (Integer) null);
        cv.put("installation_number", session.getInstallationNumber());
        cv.put("session_number", session.getSessionNumber());
        cv.put("user_session", session.getUserSession());


        cv.put("latitude", session.getLatitude());
        cv.put("longitude", session.getLongitude());

        // Location source
        cv.put("location_source", session.getLocationSource());
        cv.put("location_time", session.getLocationTime());
        cv.put("location_speed", session.getLocationSpeed());
        cv.put("location_accuracy", session.getLocationAccuracy());

        cv.put("altitude", session.getAltitude());
        cv.put("altitude_accuracy", session.getAltitudeAccuracy());
        cv.put("tile_id", session.getTileId());

        cv.put("duration", session.getDuration());
        cv.put("started_monotonic", session.getStartedMonotonic());
        cv.put("started_wallclock", session.getStartedWallclock());

        cv.put("download_constrained_speed", session.getDownloadConstrainedSpeed());
        cv.put("download_constrained_duration", session.getDownloadConstrainedDuration());
        cv.put("download_unconstrained_speed", session.getDownloadUnconstrainedSpeed());
        cv.put("download_unconstrained_duration", session.getDownloadUnconstrainedDuration());
        cv.put("download_total_bytes", session.getDownloadTotalBytes());

        cv.put("upload_constrained_speed", session.getUploadConstrainedSpeed());
        cv.put("upload_constrained_duration", session.getUploadConstrainedDuration());
        cv.put("upload_unconstrained_speed", session.getUploadUnconstrainedSpeed());
        cv.put("upload_unconstrained_duration", session.getUploadUnconstrainedDuration());
        cv.put("upload_total_bytes", session.getUploadTotalBytes());

        // Latency
        cv.put("latency", session.getLatency());
        cv.put("latency_average_deviation", session.getLatencyAverageDeviation());
        cv.put("latency_max", session.getLatencyMax());

        cv.put("ip_address", session.getIpAddress());
        cv.put("probe_server_ip_address", session.getProbeServerIpAddress());
        cv.put("battery_level", session.getBatteryLevel());
        cv.put("tech_type", session.getTechType());
        cv.put("cell_tech", session.getCellTech());
        cv.put("ssid", session.getSsid());
        cv.put("bssid", session.getBssid());

        cv.put("host_application_active", session.isHostApplicationActive());
        cv.put("screen_on", session.isScreenOn());

        cv.put("device_id", session.getDeviceId());
        cv.put("host_application_id", session.getHostApplicationId());
        cv.put("sim_card_id", session.getSimCardId());

        cv.put("sim_changed", session.isSimChanged());
        cv.put("job_service", session.isJobService());
        cv.put("is_roaming", session.getIsRoaming());
        cv.put("MULTI_SIM", session.getMultiSim());
        cv.put("network_mcc", session.getNetworkMCC());
        cv.put("network_mnc", session.getNetworkMNC());

        cv.put("optional_1", session.getOptional1());
        cv.put("optional_2", session.getOptional2());
        cv.put("optional_3", session.getOptional3());
        cv.put("cell_id", session.getCellId());
        cv.put("area_code", session.getAreaCode());
        cv.put("arfcn", session.getArfcn());
        cv.put("signal_strength", session.getSignalStrength());
        cv.put("device_model", session.getDeviceModel());
        cv.put("device_os_version", session.getDeviceOsVersion());
        cv.put("device_vendor", session.getDeviceVendor());
        cv.put("host_application_name", session.getHostApplicationName());
        cv.put("host_application_package_name", session.getHostApplicationPackageName());
        cv.put("host_application_version", session.getHostApplicationVersion());
        cv.put("sdk_version", session.getSdkVersion());
        cv.put("licence_key", session.getLicenceKey());

        cv.put("download_total_Packets", session.getDownloadTotalPackets());
        cv.put("upload_total_Packets", session.getUploadTotalPackets());
        cv.put("probes_received", session.getProbesReceived());
        cv.put("probes_lost", session.getProbesLost());
        cv.put("echos_sent", session.getEchosSent());
        cv.put("echos_received", session.getEchosReceived());
        cv.put("download_average_speed", session.getDownloadAverageSpeed());
        cv.put("upload_average_speed", session.getUploadAverageSpeed());
        cv.put("nr_state", session.getNrState());
        cv.put("location_request_time", session.getLocationRequestTime());
        cv.put("subscriber_mcc", session.getSubscriberMCC());
        cv.put("subscriber_mnc", session.getSubscriberMNC());
        cv.put("sim_card_name", session.getSimCardName());
        cv.put("service_uptime", session.getServiceUptime());
        cv.put("service_started_on", session.getServiceStartedOn());
        cv.put("end_reason", session.getEndReason());
        cv.put("latency_min", session.getLatencyMin());
        cv.put("dl_speed_average_deviation", session.getDlSpeedAverageDeviation());
        cv.put("ul_speed_average_deviation", session.getUlSpeedAverageDeviation());
        cv.put("dl_bytes_average_deviation", session.getDlBytesAverageDeviation());
        cv.put("ul_bytes_average_deviation", session.getUlBytesAverageDeviation());
        cv.put("dl_packets_average_deviation", session.getDlPacketsAverageDeviation());
        cv.put("ul_packets_average_deviation", session.getUlPacketsAverageDeviation());
        cv.put("voice_call", session.getVoiceCall());
        cv.put("probe_relative_owd_avg", session.getProbeRelativeOWDAvg());
        cv.put("probe_relative_owd_avg_deviation", session.getProbeRelativeOWDAverageDeviation());
        cv.put("probe_relative_owd_min", session.getProbeRelativeOWDMin());
        cv.put("probe_relative_owd_max", session.getProbeRelativeOWDMax());
        cv.put("echos_out_of_order", session.getEchosOutOfOrder());
        cv.put("echos_jitter", session.getEchosJitter());

        // These keys keep the schema's spelling "proseccing" while the getters spell "Processing".
        // Renaming only one side would make the key name no column and break the insert.
        cv.put("echo_server_proseccing_offset_min", session.getEchoServerProcessingOffsetMin());
        cv.put("echo_server_proseccing_offset_max", session.getEchoServerProcessingOffsetMax());
        cv.put("echo_server_proseccing_offset_avg", session.getEchoServerProcessingOffsetAvg());

        cv.put("cell_mcc", session.getCellMCC());
        cv.put("cell_mnc", session.getCellMNC());
        cv.put("cell_id_secondary", session.getCellIdSecondary());

        return cv;
    }


    /**
     * Closes the shared handle under the same lock that doInBackground holds for each insert, so a
     * close never interrupts an insert in progress. A task that was queued earlier but runs
     * afterwards finds writableDb null and drops its entries, and the next task constructed
     * reopens the database.
     */
    void closeDbConnection(){
        synchronized(instance) {
            if (instance.writableDb != null)
                instance.writableDb.close();
            // Nulling the field, not just closing the handle, is what lets doInBackground skip
            // stale writes and makes the next task's constructor reopen the database.
            instance.writableDb = null;
        }
    }

    /**
     * Static, so the task holds no reference to an outer helper; it reaches the database only
     * through the static instance. Each task runs once, as AsyncTask requires, and writeToDb
     * builds a new one per report.
     */
    private static class WriteReportToDbTask extends AsyncTask<DatabaseEntry, Void, Void> {
        DBQueryListener dbQueryListener;
        PelnevelSDKInternalListener pelnevelSDKInternalListener;

        /**
         * Delegates to the no-argument constructor first, so the writable handle is opened before
         * the listener is stored.
         */
        WriteReportToDbTask(DBQueryListener dbQueryListener){
            this();
            this.dbQueryListener = dbQueryListener;
        }
        WriteReportToDbTask(PelnevelSDKInternalListener pelnevelSDKInternalListener){
            this();
            this.pelnevelSDKInternalListener = pelnevelSDKInternalListener;
        }

        /**
         * Runs on the thread that creates the task, not on the background thread. The first
         * getWritableDatabase call may create the file and run onCreate there, and it can block
         * that thread while doing so.
         */
        WriteReportToDbTask(){
            if (instance.writableDb == null || !instance.writableDb.isOpen()) {
                instance.writableDb = instance.getWritableDatabase();
            }
        }
        @Override
        protected Void doInBackground(DatabaseEntry ... entries) {
            // Starts at 0 and is overwritten by each insert. insertWithOnConflict returns the new
            // row id, or -1 when the insert fails.
            long res = 0;

            // writeToDb passes one entry, but the loop accepts any number. It takes the lock per
            // entry, so closeDbConnection can run between two entries.
            for(DatabaseEntry entry : entries){
                synchronized(instance){
                    // Drops entries whose class had no matching table, and writes that arrive
                    // after closeDbConnection. Neither case is logged or reported to a listener.
                    if(entry.contentValues != null &&
                            entry.table != null &&
                            instance != null &&
                            instance.writableDb != null){

                        // No table in the schema declares a primary key or UNIQUE column, so
                        // CONFLICT_REPLACE never finds a conflicting row, and each call appends a
                        // new row.
                        res = instance.writableDb.insertWithOnConflict(entry.table, null, entry.contentValues, SQLiteDatabase.CONFLICT_REPLACE);

                        // Fires after the insert returns, even when it returned -1, and while the
                        // instance lock is still held. The listener therefore runs on the
                        // background thread and delays other writes and closeDbConnection until it
                        // returns. For example, a row with session_number 12, started_wallclock
                        // 5000 and duration 300 produces onSessionReported(12, 5000, 300).
                        if(pelnevelSDKInternalListener != null && entry.table.equals("session")){
                            // getAsInteger and getAsLong convert any stored Number, so a
                            // session_number stored as a Long is narrowed to int here.
                            int sessionNumber = entry.contentValues.getAsInteger("session_number");
                            long wallclock = entry.contentValues.getAsLong("started_wallclock");
                            long duration = entry.contentValues.getAsLong("duration");

                            pelnevelSDKInternalListener.onSessionReported(sessionNumber, wallclock, duration);
                        }

                        // Called once per entry that passed the checks above, with the row id or
                        // -1.
                        if(dbQueryListener != null)
                            dbQueryListener.onWriteComplete(res);
                    }
                }
            }


            return null;
        }
    }
    /**
     * Pairs the column map with its target table and is the only parameter type of
     * WriteReportToDbTask. Both fields are null when getDatabaseEntry found no matching report
     * class.
     */
    private class DatabaseEntry{
        ContentValues contentValues;
        String table;

        DatabaseEntry(ContentValues cv, String table){
            this.contentValues = cv;
            this.table = table;
        }
    }




    /**
     * Callback contract for database access. WriteReportToDbTask calls only onWriteComplete,
     * passing the value that insertWithOnConflict returned.
     */
    public interface DBQueryListener{
        void onResults(List<?> list);
        void onError(String err);
        void onWriteComplete(long id);
    }
}
