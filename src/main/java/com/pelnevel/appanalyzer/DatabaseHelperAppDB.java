/*
 * Stores the app's measurement reports, tickets and tile lookups in a local SQLite database
 * through one shared helper. Callers pass objects to the writeToDb overloads, which map each one
 * to a table name and column values and hand them to background AsyncTasks for insertion. Reports
 * that carry a location also trigger a zoom-tile update, which records the tile's parent tiles at
 * five coarser zoom levels. onCreate builds the schema for new installs, and onUpgrade brings
 * older schemas up to version 4, which can also backfill zoom tiles from stored tile ids. Tickets
 * go through a write, a query for rows with sent=0, and an update that marks them sent, and every
 * task shares one lazily opened writable handle held on the singleton.
 */
package com.pelnevel.appanalyzer;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Singleton SQLiteOpenHelper. The framework calls onCreate or onUpgrade the first time a handle is
 * opened, which here happens lazily through getWritableDatabase inside the task constructors.
 */
class DatabaseHelperAppDB extends SQLiteOpenHelper {
    /**
     * Single shared helper. The inner tasks read and set writableDb through it, so getInstance
     * must have run before any task is constructed.
     */
    private static DatabaseHelperAppDB instance;
    /**
     * Shared handle that every task uses. It stays null until a task constructor or
     * updateZoomTile's task opens it, and closeDbConnection closes it.
     */
    private SQLiteDatabase writableDb;
    /**
     * Tile ids already passed to updateZoomTile in this process, kept only in memory.
     * writeToDb(Radio...) checks it, and updateZoomTile trims it once it grows past 1000 entries.
     */
    private HashSet<Long> updatedTileIds = new HashSet<>();

    private static final String DATABASE_NAME = "pelnevel_traffic_monitor.db";
    private static final String TAG = "DatabaseHelperApp";
    /**
     * Raising this number makes the framework call onUpgrade with the stored version as
     * oldVersion, so each bump needs a matching branch there as well as in onCreate.
     */
    private static final int DATABASE_VERSION = 4;
    private SharedPreferences sharedPreferences;

    /**
     * Synchronized so that concurrent first calls cannot build two helpers over the same database
     * file.
     */
    public static synchronized DatabaseHelperAppDB getInstance(Context context) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (instance == null) {
            instance = new DatabaseHelperAppDB(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseHelperAppDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Kept so that onCreate and onUpgrade can record the schema version under the dbVersion
        // key.
        sharedPreferences = Util.getSharedpreferences();
        Log.i(TAG, "Instance created, version: " + DATABASE_VERSION);
    }

    /**
     * Runs only when no database file exists and builds the full version-4 schema. Any table added
     * in onUpgrade must also be added here, or new installs will lack it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        Log.i(TAG, "Creating tables");

        // All CREATE statements share one try block, so a failure stops the ones after it. The
        // error is only logged, and the dbVersion write below still runs.
        try {
            // The four cellular tables share the same leading columns, which getRadioContentValues
            // fills, followed by technology-specific columns.
            db.execSQL("CREATE TABLE radio_gsm("
                    + "installation_number INTEGER,"
                    + "session_number INTEGER,"
                    + "timestamp_seconds INTEGER,"
                    + "timestamp_micros INTEGER,"
                    + "base_station_id INTEGER,"
                    + "area_code INTEGER,"
                    + "cell_id INTEGER,"
                    + "net_type INTEGER,"
                    + "signal_strength INTEGER,"
                    + "network_mcc TEXT,"
                    + "network_mnc TEXT,"
                    + "latitude REAL,"
                    + "longitude REAL,"
                    + "location_accuracy REAL,"
                    + "tile_id INTEGER,"
                    + "wifi_connected INTEGER,"
                    + "rssi INTEGER,"
                    + "ber INTEGER,"
                    + "receive_power INTEGER,"
                    + "arfcn INTEGER"
                    + ")");

            db.execSQL("CREATE TABLE radio_wcdma(" +
                    "installation_number INTEGER," +
                    "session_number INTEGER," +
                    "timestamp_seconds INTEGER," +
                    "timestamp_micros INTEGER," +
                    "base_station_id INTEGER," +
                    "area_code INTEGER," +
                    "cell_id INTEGER," +
                    "net_type INTEGER," +
                    "signal_strength INTEGER," +
                    "network_mcc TEXT," +
                    "network_mnc TEXT," +
                    "latitude REAL," +
                    "longitude REAL," +
                    "location_accuracy REAL," +
                    "tile_id INTEGER," +
                    "wifi_connected INTEGER," +
                    "asu INTEGER," +
                    "receive_power INTEGER," +
                    "uarfcn INTEGER" +
                    ")");

            db.execSQL("CREATE TABLE radio_lte(" +
                    "installation_number INTEGER," +
                    "session_number INTEGER," +
                    "timestamp_seconds INTEGER," +
                    "timestamp_micros INTEGER," +
                    "base_station_id INTEGER," +
                    "area_code INTEGER," +
                    "cell_id INTEGER," +
                    "net_type INTEGER," +
                    "signal_strength INTEGER," +
                    "network_mcc TEXT," +
                    "network_mnc TEXT," +
                    "latitude REAL," +
                    "longitude REAL," +
                    "location_accuracy REAL," +
                    "tile_id INTEGER," +
                    "wifi_connected INTEGER," +
                    "asu INTEGER," +
                    "rsrq INTEGER," +
                    "rsrp INTEGER," +
                    "cqi INTEGER," +
                    "rssnr INTEGER," +
                    "dbm INTEGER," +
                    "earfcn INTEGER" +
                    ")");
            db.execSQL("CREATE TABLE radio_nr(" +
                    "installation_number INTEGER," +
                    "session_number INTEGER," +
                    "timestamp_seconds INTEGER," +
                    "timestamp_micros INTEGER," +
                    "base_station_id INTEGER," +
                    "area_code INTEGER," +
                    "cell_id INTEGER," +
                    "net_type INTEGER," +
                    "signal_strength INTEGER," +
                    "network_mcc TEXT," +
                    "network_mnc TEXT," +
                    "latitude REAL," +
                    "longitude REAL," +
                    "location_accuracy REAL," +
                    "tile_id INTEGER," +
                    "wifi_connected INTEGER," +
                    "csi_rsrq INTEGER," +
                    "csi_rsrp INTEGER," +
                    "csi_sinr INTEGER," +
                    "ss_rsrq INTEGER," +
                    "ss_rsrp INTEGER," +
                    "ss_sinr INTEGER," +
                    "dbm INTEGER," +
                    "earfcn INTEGER," +
                    "nci INTEGER" +
                    ")");
            db.execSQL("CREATE TABLE sim_card(" +
                    "installation_number INTEGER," +
                    "sim_card_id INTEGER," +
                    "sim_card_name TEXT," +
                    "timestamp_seconds INTEGER," +
                    "timestamp_micros INTEGER," +
                    "subscriber_mcc TEXT," +
                    "subscriber_mnc TEXT" +
                    ")");
            // getSessionContentValues fills only part of these columns, so rows written by this
            // class leave the others NULL.
            db.execSQL("CREATE TABLE session(" +
                    "installation_number INTEGER," +
                    "session_number INTEGER," +
                    "user_session INTEGER," +
                    "network_mcc TEXT," +
                    "network_mnc TEXT," +
                    "latitude REAL," +
                    "longitude REAL," +
                    "location_source TEXT," +
                    "location_time_seconds INTEGER," +
                    "location_time_micros INTEGER," +
                    "location_speed REAL," +
                    "location_accuracy REAL," +
                    "tile_id INTEGER," +
                    "duration INTEGER," +
                    "started_monotonic INTEGER," +
                    "started_wallclock_seconds INTEGER," +
                    "started_wallclock_micros INTEGER," +
                    "download_constrained_speed REAL," +
                    "download_constrained_duration INTEGER," +
                    "download_unconstrained_speed REAL," +
                    "download_unconstrained_duration INTEGER," +
                    "download_total_bytes INTEGER," +
                    "download_average_speed REAL," +
                    "upload_constrained_speed REAL," +
                    "upload_constrained_duration INTEGER," +
                    "upload_unconstrained_speed REAL," +
                    "upload_unconstrained_duration INTEGER," +
                    "upload_total_bytes INTEGER," +
                    "upload_average_speed REAL," +
                    "latency REAL," +
                    "latency_average_deviation REAL," +
                    "latency_max INTEGER," +
                    "ip_address TEXT," +
                    "probe_server_ip_address TEXT," +
                    "battery_level REAL," +
                    "tech_type TEXT," +
                    "cell_tech INTEGER," +
                    "sim_changed INTEGER," +
                    "ssid TEXT," +
                    "sim_card_id INTEGER," +
                    "screen_on INTEGER," +
                    "bssid TEXT," +
                    "host_active INTEGER," +
                    "host_application_id INTEGER," +
                    "device_id INTEGER" +
                    ")");
            // Session_number comes before installation_number here, unlike the cellular tables.
            // This has no effect on writes, which go by column name through ContentValues.
            db.execSQL("CREATE TABLE radio_wifi(" +
                    "session_number INTEGER," +
                    "installation_number INTEGER," +
                    "timestamp_seconds INTEGER," +
                    "timestamp_micros INTEGER," +
                    "latitude REAL," +
                    "longitude REAL," +
                    "location_accuracy REAL," +
                    "tile_id INTEGER," +
                    "link_speed REAL," +
                    "frequency INTEGER," +
                    "ssid TEXT," +
                    "bssid TEXT," +
                    "signal_strength INTEGER" +
                    ")");
            db.execSQL("CREATE TABLE missing_coverage("
                    + "installation_number INTEGER,"
                    + "timestamp INTEGER,"
                    + "type TEXT,"
                    + "subscriber_mcc TEXT,"
                    + "subscriber_mnc TEXT,"
                    + "network_mcc TEXT,"
                    + "network_mnc TEXT,"
                    + "latitude REAL,"
                    + "longitude REAL,"
                    + "location_accuracy REAL,"
                    + "tile_id INTEGER"
                    + ")");
            // Holds one row per tile. The UNIQUE constraint on tile_id makes a second insert of
            // the same tile fail, which UpdateZoomTileTask avoids by checking for the row first.
            db.execSQL("CREATE TABLE zoom_tiles("
                    + "tile_id INTEGER,"
                    + "zoom_level_1 INTEGER,"
                    + "zoom_level_2 INTEGER,"
                    + "zoom_level_3 INTEGER,"
                    + "zoom_level_4 INTEGER,"
                    + "zoom_level_5 INTEGER,"
                    + "CONSTRAINT constraint_name UNIQUE(tile_id)"
                    + ")");
            // An INTEGER PRIMARY KEY column is an alias for the rowid, so an insert without an id
            // gets a fresh one. That rowid is what WriteReportToDbTask passes to onWriteComplete.
            db.execSQL("CREATE TABLE ticket("
                    + "id INTEGER PRIMARY KEY,"
                    + "timestamp INTEGER,"
                    + "json TEXT,"
                    + "sent INTEGER"
                    + ")");

        } catch (Exception e) {
            Log.i(TAG, "Failed to create tables:\n" + e.toString());
        }
        // Records the schema version in shared preferences. apply() writes it asynchronously.
        sharedPreferences.edit().putInt("dbVersion", DATABASE_VERSION).apply();

    }

    /**
     * Steps are cumulative and keyed only on oldVersion, so each branch covers every older version
     * that lacks its table. Example: oldVersion 2 skips radio_nr, creates zoom_tiles and
     * missing_coverage, starts the backfill, then creates ticket, while oldVersion 3 only creates
     * ticket.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        Log.i(TAG, "On upgrade: " + oldVersion + "-> " + newVersion);

        // Only version-1 schemas lack radio_nr.
        if (oldVersion == 1) {
            Log.i(TAG, "Creating table: radio_nr");
            db.execSQL("CREATE TABLE radio_nr("
                    + "installation_number INTEGER,"
                    + "session_number INTEGER,"
                    + "timestamp_seconds INTEGER,"
                    + "timestamp_micros INTEGER,"
                    + "base_station_id INTEGER,"
                    + "area_code INTEGER,"
                    + "cell_id INTEGER,"
                    + "net_type INTEGER,"
                    + "signal_strength INTEGER,"
                    + "network_mcc TEXT,"
                    + "network_mnc TEXT,"
                    + "latitude REAL,"
                    + "longitude REAL,"
                    + "location_accuracy REAL,"
                    + "tile_id INTEGER,"
                    + "wifi_connected INTEGER,"
                    + "csi_rsrq INTEGER,"
                    + "csi_rsrp INTEGER,"
                    + "csi_sinr INTEGER,"
                    + "ss_rsrq INTEGER,"
                    + "ss_rsrp INTEGER,"
                    + "ss_sinr INTEGER,"
                    + "dbm INTEGER,"
                    + "earfcn INTEGER,"
                    + "nci INTEGER"
                    + ")");
        }

        if (oldVersion == 1 || oldVersion == 2) {
            Log.i(TAG, "Creating table: zoom_tiles");
            db.execSQL("CREATE TABLE zoom_tiles(" +
                    "tile_id INTEGER," +
                    "zoom_level_1 INTEGER," +
                    "zoom_level_2 INTEGER," +
                    "zoom_level_3 INTEGER," +
                    "zoom_level_4 INTEGER," +
                    "zoom_level_5 INTEGER," +
                    "CONSTRAINT constraint_name UNIQUE(tile_id)" +
                    ")");

            Log.i(TAG, "Creating table: missing_coverage");
            db.execSQL("CREATE TABLE missing_coverage("
                    + "installation_number INTEGER,"
                    + "timestamp INTEGER,"
                    + "type TEXT,"
                    + "subscriber_mcc TEXT,"
                    + "subscriber_mnc TEXT,"
                    + "network_mcc TEXT,"
                    + "network_mnc TEXT,"
                    + "latitude REAL,"
                    + "longitude REAL,"
                    + "location_accuracy REAL,"
                    + "tile_id INTEGER"
                    + ")");
            // Backfills zoom_tiles in the background from tile ids already stored in the
            // measurement tables. It uses the db handle passed to onUpgrade because the helper's
            // own writableDb may not be assigned yet while the framework is still opening it.
            PopulateZoomTileDBTask task = new PopulateZoomTileDBTask(db);
            task.execute();

        }

        // Every version from 1 through 3 lacks the ticket table.
        if (oldVersion >= 1 && oldVersion <= 3) {

            db.execSQL("CREATE TABLE ticket("
                    + "id INTEGER PRIMARY KEY,"
                    + "timestamp INTEGER,"
                    + "json TEXT,"
                    + "sent INTEGER"
                    + ")");
        }
        // Keeps the recorded version in step with the schema after an upgrade, just as onCreate
        // does.
        sharedPreferences.edit().putInt("dbVersion", DATABASE_VERSION).apply();
    }

    /**
     * Negative ids mean there is no tile and are ignored. Otherwise the id is recorded and a
     * background task adds its zoom row. The task runs even when the id was already recorded, and
     * the lookup inside it prevents a duplicate row.
     */
    void updateZoomTile(long tileId) {
        if (tileId < 0) return;
        updatedTileIds.add(tileId);
        // Caps memory use. On reaching 1001 entries, up to 100 ids are dropped in HashSet
        // iteration order, which is arbitrary, leaving 901. A dropped id can pass the contains
        // check in writeToDb(Radio...) again later.
        if (updatedTileIds.size() > 1000) {
            // Ids are copied into a list first, because removing from the set while iterating over
            // it would throw ConcurrentModificationException.
            ArrayList<Long> tileIdsToRemove = new ArrayList<>();
            int count = 0;
            for (long tileID : updatedTileIds) {
                tileIdsToRemove.add(tileID);
                count++;
                if (count >= 100) break;
            }
            updatedTileIds.removeAll(tileIdsToRemove);
        }

        // instance.writableDb may still be null here, in which case the task constructor opens the
        // writable database itself.
        UpdateZoomTileTask task = new UpdateZoomTileTask(instance.writableDb);
        task.execute(tileId);

    }

    /**
     * Decides per report type whether to store the row and whether to update the zoom tile, then
     * launches both as background tasks. Types not matched below are always queued for writing. If
     * getDatabaseEntry has no mapping for them, the entry's table and values are null and
     * WriteReportToDbTask skips it.
     */
    void writeToDb(Report report) {
        boolean updateTile = false;
        boolean toDb = false;
        // -1 stands for no tile. It is only passed on when updateTile is set, and updateZoomTile
        // ignores negative ids anyway.
        long TileId = -1;

        DatabaseEntry databaseEntry = getDatabaseEntry(report);
        // Radio, RadioWifi and MissingCoverage reports are kept only when they carry a location,
        // and in that case they always update their tile.
        if (report instanceof Radio) {

            Radio radio = (Radio) report;
            if(radio.hasLocation) {
                toDb = true;
                updateTile = true;
                TileId = radio.tileId;
            }

        } else if (report instanceof RadioWifi) {

            RadioWifi wifi = (RadioWifi) report;
            if(wifi.hasLocation) {
                toDb = true;
                updateTile = true;
                TileId = wifi.tileId;
            }

        } else if (report instanceof MissingCoverage) {

            MissingCoverage missingCoverage = (MissingCoverage) report;
            if(missingCoverage.hasLocation) {
                toDb = true;
                updateTile = true;
                TileId = missingCoverage.tileId;
            }

        } else if (report instanceof Session) {

            Session session = (Session) report;
            // A session row is stored only when at least one of the four measured speeds is
            // non-zero. Example: all four at 0 means no row, though the tile is still updated when
            // the session has a location.
            toDb = (session.uploadConstrainedSpeed != 0 || session.downloadConstrainedSpeed != 0
                    || session.uploadUnconstrainedSpeed != 0 || session.downloadUnconstrainedSpeed != 0);

            if(session.hasLocation) {
                updateTile = true;
                TileId = session.tileId;
            }

        } else {
            toDb = true;
        }

        // The tile task is queued before the write task, and both run off the calling thread.
        if(updateTile) updateZoomTile(TileId);
        if(toDb) {
            Log.i(TAG, "Writing " + report.getType() + " to local db");
            new WriteReportToDbTask().execute(databaseEntry);
        }
    }

    /**
     * The caller's short i is stored as the direction column of capacity_measurements. Every call
     * is written without any filtering.
     */
    void writeToDb(CapacityMeasurement report, short i) {

        DatabaseEntry databaseEntry = getDatabaseEntry(report, i);
        new WriteReportToDbTask().execute(databaseEntry);
    }

    /**
     * Writes each radio that is not already flagged reported. Each write through writeToDb(Report)
     * already updates that radio's tile. Ids that were not in updatedTileIds before that write are
     * gathered in a set and passed to updateZoomTile once more after the loop, each id once.
     */
    void writeToDb(Radio ... report) {

        HashSet<Long> ids = new HashSet<>();
        for(Radio radio : report) {
            // Radios flagged reported are skipped entirely, including their tile update.
            if (radio.reported) continue;
            Log.i(TAG, "Writing " + radio.getType() + " to local db");

            // The check runs before writeToDb(radio) adds the id to updatedTileIds, so it sees the
            // set as it was before this radio.
            if (radio.hasLocation && !updatedTileIds.contains(radio.tileId))
                ids.add(radio.tileId);

            writeToDb(radio);
        }

        for(Long id : ids) {
            updateZoomTile(id);
        }

    }

    /**
     * Inserts the ticket in the background and reports its new row id, or -1 if the insert failed,
     * to the listener's onWriteComplete.
     */
    void writeToDb(Ticket ticket, DBQueryListener dbQueryListener) {
        DatabaseEntry databaseEntry = getDatabaseEntry(ticket);
        new WriteReportToDbTask(dbQueryListener).execute(databaseEntry);
    }

    /**
     * The query reads rows whose sent column is 0 and delivers them on the main thread through
     * onResults.
     */
    void getUnsentTickets(DBQueryListener dbQueryListener) {
        QueryUnsentTicketsTask queryTask =new QueryUnsentTicketsTask(instance.writableDb, dbQueryListener);
        queryTask.execute();
    }

    /**
     * Runs in the background, and nothing reports completion back to the caller.
     */
    void updateTicketToSent(TicketLogic.UnsentTicket unsentTicket) {
        Log.i(TAG, "Update Ticket to sent");
        UpdateTicketToSentTask updateTicketToSentTask = new UpdateTicketToSentTask();
        updateTicketToSentTask.execute(unsentTicket);
    }

    /**
     * Collects every positive tile id stored in the WCDMA, LTE, NR, Wi-Fi and session tables, then
     * queues one UpdateZoomTileTask per id on the same handle.
     */
    private class PopulateZoomTileDBTask extends AsyncTask<Void, Void, ArrayList<Long>> {
        SQLiteDatabase db;
        PopulateZoomTileDBTask (SQLiteDatabase db) {
            this.db = db;
        }

        @Override
        protected ArrayList<Long> doInBackground(Void... voids) {

            ArrayList<Long> tileIds = new ArrayList<>();
            Cursor cursor = null;
            try {
                // UNION ALL keeps duplicates across tables and the outer DISTINCT removes them, so
                // each tile id appears once. NULL and non-positive ids are dropped. radio_gsm and
                // missing_coverage are not read.
                String query = "select distinct tile_id from (" +
                        "select distinct tile_id from radio_wcdma UNION ALL " +
                        "select distinct tile_id from radio_lte UNION ALL " +
                        "select distinct tile_id from radio_nr UNION ALL " +
                        "select distinct tile_id from radio_wifi UNION ALL " +
                        "select distinct tile_id from session) " +
                        "WHERE tile_id is not null AND tile_id > 0";

                cursor = db.rawQuery(query, null);
                // moveToFirst returns false on an empty result, so the loop is skipped and an
                // empty list is returned.
                if (cursor.moveToFirst()){
                    do
                    {
                        long tile_id = cursor.getLong(0);
                        Log.i(TAG, "Tile id to populate: " + tile_id);
                        tileIds.add(tile_id);
                    }
                    while (cursor.moveToNext());
                }



            }catch(Exception e)
            {
                // The error is only logged, and any ids read before the failure are still returned
                // and backfilled.
                Log.i(TAG, "Error while fetching tile ids:\n" + e.toString());
            }finally
            {
                // Closed in finally so the cursor is released on both the normal and the error
                // path.
                if(cursor != null) cursor.close();
            }
            return tileIds;
        }

        /**
         * Runs on the main thread and only queues work. Tasks started with execute() run one after
         * another on AsyncTask's shared serial executor, and each one does its own lookup and
         * insert.
         */
        @Override
        protected void onPostExecute(ArrayList<Long> tileIds) {

            for(long tileId : tileIds) {
                Log.i(TAG, "Updating zoom tiles for tile id: " + tileId);
                UpdateZoomTileTask task = new UpdateZoomTileTask(db);
                task.execute(tileId);
            }
        }
    }




    //Task to write a report to database asynchronously

    private class WriteReportToDbTask extends AsyncTask<DatabaseEntry, Void, Void> {

        /**
         * Optional. When it is null, writes complete without notifying anyone.
         */
        DBQueryListener dbQueryListener;

        WriteReportToDbTask() {
            this(null);
        }

        /**
         * Opens the shared writable handle on the constructing thread if needed. That first open
         * is what triggers onCreate or onUpgrade, so it can take noticeable time.
         */
        WriteReportToDbTask(DBQueryListener dbQueryListener) {
            this.dbQueryListener = dbQueryListener;
            if(instance.writableDb == null) {
                instance.writableDb = getWritableDatabase();
            }
        }

        /**
         * Inserts each entry with CONFLICT_REPLACE, so a row that clashes with a UNIQUE or PRIMARY
         * KEY constraint replaces the old row instead of failing. Entries with null values or a
         * null table are skipped and produce no callback.
         */
        protected Void doInBackground(DatabaseEntry... databaseEntries) {

            long id;
            for(DatabaseEntry da : databaseEntries) {
                if(da.contentValues != null && da.table != null) {
                    id = instance.writableDb.insertWithOnConflict(da.table, null, da.contentValues,
                            SQLiteDatabase.CONFLICT_REPLACE);
                    if(dbQueryListener != null) {
                        // Called on the background thread, once per inserted entry, with the new
                        // row id or -1 if the insert failed.
                        dbQueryListener.onWriteComplete(id);
                    }
                }
            }
            return null;
        }
    }

    /**
     * Pairs column values with the name of the table they go into. Either field may be null, in
     * which case the write task skips the entry.
     */
    private class DatabaseEntry{

        ContentValues contentValues;
        String table;
        DatabaseEntry(ContentValues contentValues, String table) {
            this.contentValues = contentValues;
            this.table = table;
        }
    }

    private DatabaseEntry getDatabaseEntry(Ticket ticket) {

        ContentValues contentValues = getTicketContentValues(ticket);
        return new DatabaseEntry(contentValues, "ticket");
    }

    //Returns the database entry for the report
    private DatabaseEntry getDatabaseEntry(Report report) {

            // The checks are independent ifs rather than else-ifs, so a report matching more than
            // one type takes the last match below. A report matching none yields an entry with
            // null values and a null table.
            ContentValues contentValues = null;
            String table = null;

            if (report instanceof Device) {

                Device device = (Device) report;
                contentValues = getDeviceContentValues(device);
                table = "device";

            }
            if (report instanceof Session) {

                Session session = (Session) report;
                contentValues = getSessionContentValues(session);
                table = "session";

            }
            if (report instanceof RadioNr) {

                RadioNr radio = (RadioNr) report;
                contentValues = getRadioNrContentValues(radio);
                table = "radio_nr";

            }
            if (report instanceof RadioLte) {

                RadioLte radio = (RadioLte) report;
                contentValues = getRadioLteContentValues(radio);
                table = "radio_lte";
            }
            if (report instanceof RadioGsm) {

                RadioGsm radio = (RadioGsm) report;
                contentValues = getRadioGsmContentValues(radio);
                table = "radio_gsm";
            }
            if (report instanceof RadioWcdma) {

                RadioWcdma radio = (RadioWcdma) report;
                contentValues = getRadioWcdmaContentValues(radio);
                table = "radio_wcdma";
            }
            if (report instanceof RadioWifi) {

                RadioWifi radio = (RadioWifi) report;
                contentValues = getRadioWifiContentValues(radio);
                table = "radio_wifi";
            }
            if (report instanceof MissingCoverage) {

                MissingCoverage missingCoverage = (MissingCoverage) report;
                contentValues = getMissingCoverageContentValues(missingCoverage);
                table = "missing_coverage";

            }

            return new DatabaseEntry(contentValues, table);
    }

    private DatabaseEntry getDatabaseEntry(AppData appData) {

        ContentValues contentValues = getAppDataContentValues(appData);
        return new DatabaseEntry(contentValues, "app_data");
    }

    /**
     * Maps a capacity measurement to capacity_measurements, with i stored as its direction.
     */
    private DatabaseEntry getDatabaseEntry(CapacityMeasurement report, short i) {

        ContentValues contentValues = getCapacityMeasurementContentValues(report, i);
        return new DatabaseEntry(contentValues, "capacity_measurements");
    }

    /**
     * Adds a zoom_tiles row for each given tile that lacks one, listing the tile itself and its
     * parents at five coarser zoom levels.
     */
    private class UpdateZoomTileTask extends AsyncTask<Long, Void, Void> {
        SQLiteDatabase db;

        /**
         * Uses the given handle when it is non-null, as the onUpgrade backfill does. Otherwise it
         * uses the shared handle, opening it first if needed.
         */
        UpdateZoomTileTask(SQLiteDatabase db) {
            if(db != null) this.db = db;
            else {
                if(instance.writableDb != null) this.db = instance.writableDb;
                else {
                    instance.writableDb = getWritableDatabase();
                    this.db = instance.writableDb;
                }
            }
        }

        protected Void doInBackground(Long ... tileIds) {

            for(long tileId : tileIds) {

                boolean tileFound = false;
                boolean exceptionOccurred = false;
                Cursor cursor = null;
                try {
                    // The id is a long concatenated into the SQL, and the query only tests whether
                    // a row for it exists.
                    cursor = db.rawQuery("SELECT * FROM zoom_tiles WHERE tile_id=" + tileId,
                            null);
                    if (cursor.moveToFirst()) {
                        do{
                            long tileIdFromDB = cursor.getLong(cursor.getColumnIndex("tile_id"));
                            Log.i(TAG, "tileIdFromDB:" + tileIdFromDB);

                            tileFound = true;

                        } while (cursor.moveToNext());
                    }
                } catch(Exception e) {
                    // After a query error no insert is attempted, so the tile is left for a later
                    // call instead of risking a duplicate.
                    exceptionOccurred = true;
                    Log.i(TAG, "Failed to get tile data from zoom_tiles table:\n" + e.toString());
                }finally {
                    if(cursor != null) cursor.close();
                }

                Log.i(TAG, "tileFound:" + tileFound);
                // Inserts only when the lookup succeeded and found no row.
                if (!tileFound && !exceptionOccurred) {

                    // Parents are computed from the Tile's lat/lng at zoom levels 16, 15, 13, 11
                    // and 10, in that order, and stored as zoom_level_1 to zoom_level_5. The tile
                    // itself goes in tile_id.
                    Tile tile = new Tile(tileId);
                    long parentId = tile.getTileId();
                    long parentId1 = Tile.calculateTileId(tile.getLat(), tile.getLng(), 16);
                    long parentId2 = Tile.calculateTileId(tile.getLat(), tile.getLng(), 15);
                    long parentId3 = Tile.calculateTileId(tile.getLat(), tile.getLng(), 13);
                    long parentId4 = Tile.calculateTileId(tile.getLat(), tile.getLng(), 11);
                    long parentId5 = Tile.calculateTileId(tile.getLat(), tile.getLng(), 10);
                    ContentValues zoomTiles = getZoomTilesContentValues(parentId, parentId1,
                            parentId2, parentId3, parentId4, parentId5);

                    DatabaseEntry databaseEntry = new DatabaseEntry(zoomTiles, "zoom_tiles");
                    // Plain insert. If another task added the same tile between the lookup and
                    // here, the UNIQUE constraint makes insert fail and return -1 rather than
                    // throw.
                    db.insert(databaseEntry.table, null, databaseEntry.contentValues);
                }
            }
            return null;
        }
    }




    private ContentValues getAppDataContentValues(AppData appData) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("timestamp", appData.timestamp);
        contentValues.put("type", appData.type);
        contentValues.put("tech_type", appData.techType);
        // signal_strength is kept only strictly between -200 and 0. Example: -85 is stored, while
        // 0 or -200 become NULL.
        contentValues.put("signal_strength", appData.signalStrength < 0 && appData.signalStrength > -200 ?  appData.signalStrength : null);
        // Long.MIN_VALUE marks a missing value and becomes NULL, while any other value is stored
        // as is; tile_id below follows the same rule.
        contentValues.put("dl_unconstrained_speed", appData.dlUnconstrainedSpeed > Long.MIN_VALUE ?  appData.dlUnconstrainedSpeed : null);
        contentValues.put("ul_unconstrained_speed", appData.ulUnconstrainedSpeed > Long.MIN_VALUE ?  appData.ulUnconstrainedSpeed : null);
        contentValues.put("dl_constrained", appData.dlConstrained);
        contentValues.put("ul_constrained", appData.ulConstrained);
        contentValues.put("timestamp", appData.timestamp);
        contentValues.put("tile_id", appData.tileId > Long.MIN_VALUE ?  appData.tileId : null);

        return contentValues;
    }

    private ContentValues getDeviceContentValues(Device device) {
        ContentValues contentValues = new ContentValues();
        // The timestamp is in microseconds, and integer division gives whole seconds. Example:
        // 5_250_000 becomes 5.
        contentValues.put("timestamp_seconds", device.getTimeStamp() / 1000000);
        contentValues.put("timestamp_micros", device.getTimeStamp());
        contentValues.put("vendor", device.getVendor());
        contentValues.put("platform", device.getPlatform());
        contentValues.put("os_version", device.getOsVersion());
        contentValues.put("model", device.getModel());
        contentValues.put("device_id", device.getDeviceId());
        contentValues.put("android_sdk_version", device.getAndroidSdkVersion());
        contentValues.put("installation_number", device.getInstallationNumber());
        return contentValues;
    }

    private ContentValues getDataUsageContentValues(DataUsage dataUsage) {
        ContentValues contentValues = new ContentValues();
        return contentValues;
    }

    /**
     * Fills only the session columns listed here. installation_number and the other columns of the
     * session table stay NULL.
     */
    private ContentValues getSessionContentValues(Session session) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("cell_tech", session.cellTech);
        contentValues.put("download_constrained_speed", session.downloadConstrainedSpeed);
        contentValues.put("download_unconstrained_speed", session.downloadUnconstrainedSpeed);
        contentValues.put("latency", session.latency);
        contentValues.put("latitude", session.latitude);
        contentValues.put("location_accuracy", session.locationAccuracy);
        // The nrState value is written into the location_source column.
        contentValues.put("location_source", session.nrState);
        contentValues.put("location_speed", session.locationSpeed);
        contentValues.put("location_time_micros", session.locationTime);
        // Whole seconds come from the microsecond value by integer division, as with the other
        // timestamps.
        contentValues.put("location_time_seconds", session.locationTime/1000000);
        contentValues.put("longitude", session.longitude);
        contentValues.put("network_mcc", session.networkMCC);
        contentValues.put("network_mnc", session.networkMNC);
        contentValues.put("session_number", session.sessionNumber);
        contentValues.put("started_wallclock_micros", session.startedWallclock);
        contentValues.put("started_wallclock_seconds", session.startedWallclock/1000000);
        contentValues.put("tile_id", session.tileId);
        contentValues.put("tech_type", session.techType);
        contentValues.put("upload_constrained_duration", session.uploadConstrainedDuration);
        contentValues.put("upload_constrained_speed", session.uploadConstrainedSpeed);
        // Unlike the other session values, the unconstrained upload duration is read through a
        // getter.
        contentValues.put("upload_unconstrained_duration", session.getUploadUnconstrainedDuration());
        contentValues.put("upload_unconstrained_speed", session.uploadUnconstrainedSpeed);
        contentValues.put("ssid", session.ssid);
        return contentValues;
    }

    private ContentValues getHostApplicationContentValues(HostApplication hostApplication) {
        ContentValues contentValues = new ContentValues();
        return contentValues;
    }

    private ContentValues getSimCardContentValues(SimCard simCard) {
        ContentValues contentValues = new ContentValues();
        return contentValues;
    }

    /**
     * Builds the columns common to all four cellular tables. Each technology builder starts from
     * this set and adds its own columns.
     */
    private ContentValues getRadioContentValues(Radio radio) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("area_code", radio.areaCode);
        contentValues.put("base_station_id", radio.baseStationId);
        contentValues.put("cell_id", radio.cellId);
        contentValues.put("installation_number", radio.installationNumber);
        contentValues.put("latitude", radio.latitude);
        contentValues.put("location_accuracy", radio.locationAccuracy);
        contentValues.put("longitude", radio.longitude);
        contentValues.put("net_type", radio.netType);
        contentValues.put("network_mcc", radio.cellMCC);
        contentValues.put("network_mnc", radio.cellMNC);
        contentValues.put("session_number", radio.sessionNumber);
        contentValues.put("signal_strength", radio.signalStrength);
        contentValues.put("tile_id", radio.tileId);
        contentValues.put("timestamp_micros", radio.timeStamp);
        contentValues.put("timestamp_seconds", radio.timeStamp/1000000);
        contentValues.put("wifi_connected", radio.wifi);
        return contentValues;
    }

    private ContentValues getRadioNrContentValues(RadioNr radioNr) {
        ContentValues contentValues = getRadioContentValues(radioNr);
        contentValues.put("csi_rsrq", radioNr.csiRsrq);
        contentValues.put("csi_rsrp", radioNr.csiRsrp);
        contentValues.put("csi_sinr", radioNr.csiSinr);
        contentValues.put("ss_rsrq", radioNr.ssRsrq);
        contentValues.put("ss_rsrp", radioNr.ssRsrp);
        contentValues.put("ss_sinr", radioNr.ssSinr);
        contentValues.put("dbm", radioNr.dbm);
        // The NR channel number is stored in the earfcn column of radio_nr.
        contentValues.put("earfcn", radioNr.nrarfcn);
        contentValues.put("nci", radioNr.nci);
        return contentValues;
    }

    private ContentValues getRadioLteContentValues(RadioLte radioLte) {
        ContentValues contentValues = getRadioContentValues(radioLte);
        contentValues.put("asu", radioLte.asu);
        contentValues.put("cqi", radioLte.cqi);
        contentValues.put("dbm", radioLte.dbm);
        contentValues.put("earfcn", radioLte.earfcn);
        contentValues.put("rsrp", radioLte.rsrp);
        contentValues.put("rsrq", radioLte.rsrq);
        contentValues.put("rssnr", radioLte.rssnr);
        return contentValues;
    }

    private ContentValues getRadioGsmContentValues(RadioGsm radioGsm) {
        ContentValues contentValues = getRadioContentValues(radioGsm);
        contentValues.put("arfcn", radioGsm.arfcn);
        contentValues.put("ber", radioGsm.ber);
        contentValues.put("receive_power", radioGsm.receivePower);
        contentValues.put("rssi", radioGsm.rssi);
        return contentValues;
    }

    private ContentValues getRadioWcdmaContentValues(RadioWcdma radioWcdma) {
        ContentValues contentValues = getRadioContentValues(radioWcdma);
        contentValues.put("asu", radioWcdma.asu);
        contentValues.put("receive_power", radioWcdma.receivePower);
        contentValues.put("uarfcn", radioWcdma.uarfcn);
        return contentValues;
    }

    /**
     * Wi-Fi rows have no cell fields, so their values are built from scratch instead of starting
     * from getRadioContentValues.
     */
    private ContentValues getRadioWifiContentValues(RadioWifi radioWifi) {

        ContentValues contentValues = new ContentValues();
        contentValues.put("installation_number", radioWifi.installationNumber);
        contentValues.put("latitude", radioWifi.latitude);
        contentValues.put("location_accuracy", radioWifi.locationAccuracy);
        contentValues.put("longitude", radioWifi.longitude);
        contentValues.put("session_number", radioWifi.sessionNumber);
        contentValues.put("signal_strength", radioWifi.signalStrength);
        contentValues.put("bssid", radioWifi.BSSID);
        contentValues.put("ssid", radioWifi.SSID);
        contentValues.put("link_speed", radioWifi.linkSpeed);
        contentValues.put("frequency", radioWifi.frequency);
        contentValues.put("tile_id", radioWifi.tileId);
        contentValues.put("timestamp_micros", radioWifi.timeStamp);
        contentValues.put("timestamp_seconds", radioWifi.timeStamp/1000000);
        return contentValues;
    }

    /**
     * Argument order fixes the column mapping: parentId is the tile itself, and parentId1 to
     * parentId5 go to zoom_level_1 to zoom_level_5.
     */
    private ContentValues getZoomTilesContentValues (long parentId, long parentId1,
           long parentId2, long parentId3, long parentId4, long parentId5) {

       ContentValues contentValues = new ContentValues();
        contentValues.put("tile_id", parentId);
        contentValues.put("zoom_level_1", parentId1);
        contentValues.put("zoom_level_2", parentId2);
        contentValues.put("zoom_level_3", parentId3);
        contentValues.put("zoom_level_4", parentId4);
        contentValues.put("zoom_level_5", parentId5);
        return contentValues;
    }

    private ContentValues getMissingCoverageContentValues(MissingCoverage missingCoverage) {

        ContentValues contentValues = new ContentValues();
        contentValues.put("installation_number", missingCoverage.installationNumber);
        contentValues.put("timestamp", missingCoverage.timestamp);
        contentValues.put("type", missingCoverage.type);
        contentValues.put("subscriber_mcc", missingCoverage.subscriberMCC);
        contentValues.put("subscriber_mnc", missingCoverage.subscriberMNC);
        contentValues.put("network_mcc", missingCoverage.networkMCC);
        contentValues.put("network_mnc", missingCoverage.networkMNC);
        contentValues.put("latitude", missingCoverage.latitude);
        contentValues.put("longitude", missingCoverage.longitude);
        contentValues.put("location_accuracy", missingCoverage.locationAccuracy);
        contentValues.put("tile_id", missingCoverage.tileId);
        return contentValues;
    }

    /**
     * All values are copied straight from the report except direction, which is the caller's i.
     */
    private ContentValues getCapacityMeasurementContentValues(CapacityMeasurement report, short i) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("bytes", report.bytes);
        contentValues.put("direction", i);
        contentValues.put("duration", report.duration);
        contentValues.put("latitude", report.lat);
        contentValues.put("longitude", report.lon);
        contentValues.put("location_accuracy", report.acc);
        contentValues.put("net_type", report.netType);
        contentValues.put("total_bytes", report.totalBytes);
        contentValues.put("timestamp", report.timestamp);

        return contentValues;
    }

    private ContentValues getTicketContentValues(Ticket ticket) {

        ContentValues contentValues = new ContentValues();
        // The ticket timestamp is divided by 1000 before storage, so 12_345 becomes 12.
        // QueryUnsentTicketsTask reads this stored value back unchanged.
        contentValues.put("timestamp", ticket.getTimestamp()/1000);
        contentValues.put("json", ticket.toJSONString());
        // QueryUnsentTicketsTask later selects only rows whose sent value is 0.
        contentValues.put("sent", ticket.isSent());
        return contentValues;
    }

    /**
     * Closes the shared handle if one was opened.
     */
    void closeDbConnection() {
        if(instance.writableDb != null) instance.writableDb.close();
    }


    /**
     * Callback for the ticket operations. QueryUnsentTicketsTask calls onResults on the main
     * thread, and WriteReportToDbTask calls onWriteComplete on its background thread.
     */
    public interface DBQueryListener {

        void onResults(List<?> results);
        void onError(String message);
        void onWriteComplete(long rowId);

    }


    void populateZoomLevelDB(Context context) {
    }


    /**
     * Reads all unsent tickets through the shared handle, which the constructor opens on first
     * use.
     */
    private class QueryUnsentTicketsTask extends AsyncTask<Void, Void,
            ArrayList<TicketLogic.UnsentTicket>> {
        DBQueryListener dbQueryListener;

        QueryUnsentTicketsTask(SQLiteDatabase db, DBQueryListener dbQueryListener) {
            if(instance.writableDb == null) {
                instance.writableDb = getWritableDatabase();
            }
            this.dbQueryListener = dbQueryListener;
        }

        /**
         * Builds one UnsentTicket per row from its id, stored timestamp and JSON. On an error the
         * tickets read so far are returned and the error is only logged, so a failure looks the
         * same as a short list.
         */
        @Override
        protected ArrayList<TicketLogic.UnsentTicket> doInBackground(Void... voids) {
            ArrayList<TicketLogic.UnsentTicket> unsentTickets = new ArrayList<>();
            Cursor cursor = null;
            try {
                String query = "SELECT * FROM ticket WHERE sent=0;";
                Log.i(TAG, "Ticket query:\n" + query);
                cursor = instance.writableDb.rawQuery(query, null);
                if (cursor.moveToFirst()){
                    int count = 0;
                    do
                    {
                        count++;
                        Log.i(TAG, "Ticket: " + count);
                        int id = cursor.getInt(cursor.getColumnIndex("id"));
                        long timestamp = cursor.getInt(cursor.getColumnIndex("timestamp"));
                        String json = cursor.getString(cursor.getColumnIndex("json"));
                        TicketLogic.UnsentTicket ticket = new TicketLogic.UnsentTicket(id, timestamp, json);
                        unsentTickets.add(ticket);
                    }
                    while (cursor.moveToNext());
                }



            }catch(Exception e)
            {
                Log.i(TAG, "Error while fetching unsent Ticket JSONs:\n" + e.toString());
            }finally
            {
                if(cursor != null) cursor.close();
            }
            return unsentTickets;
        }

        @Override
        protected void onPostExecute(ArrayList<TicketLogic.UnsentTicket> unsentTickets) {
            // Runs on the main thread, and the listener must be non-null or this throws a
            // NullPointerException.
            dbQueryListener.onResults(unsentTickets);
        }
    }

    /**
     * Sets sent to 1 and rewrites the stored JSON for each given ticket.
     */
    private class UpdateTicketToSentTask extends AsyncTask<TicketLogic.UnsentTicket, Void, Void> {
        UpdateTicketToSentTask() {
            if(instance.writableDb == null) {
                instance.writableDb = getWritableDatabase();
            }
        }

        @Override
        protected Void doInBackground(TicketLogic.UnsentTicket... ticketJSONObjects) {
            // Below Android N (API 24) no ticket is updated, so those tickets stay at sent=0 and
            // come back on the next query.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                for (TicketLogic.UnsentTicket ticket : ticketJSONObjects) {
                    try {
                        int id = ticket.id;
                        String json = ticket.json;

                        ContentValues contentValues = new ContentValues();
                        contentValues.put("sent", 1);
                        contentValues.put("json", json);
                        // writableDb here is the enclosing helper's field, which is the same
                        // object as instance, so it holds the handle the constructor opened. The
                        // id is concatenated into the WHERE clause, and rowsAffected is 0 when no
                        // row has that id.
                        int rowsAffected = writableDb.update("ticket", contentValues,
                                "id= " + id, null);
                        Log.i(TAG, "Ticket " + id + " updated? + " + rowsAffected);
                    } catch (Exception e){
                        Log.i(TAG, "Error while updating Ticket:\n" + e.toString());
                    }
                }
            }
            return null;
        }
    }

}
