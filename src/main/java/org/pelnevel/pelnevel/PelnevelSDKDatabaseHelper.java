/*
 * Reads an existing SQLite file of measurement sessions, radio samples and missing-coverage
 * records, and turns the results into React Native bridge maps and arrays for tile overlays, speed
 * histories, tile counts and trend charts. A single helper instance exists only after
 * databaseReady sees the database file and a matching database version. onCreate and onUpgrade do
 * nothing, so the tables must already be in the file. The query methods open the readable
 * database, run raw SQL, walk the cursor, then close the cursor and the database. Tile methods
 * turn a map zoom into a bucket with getZoomInt, merge per-tile maps keyed by tile id in a
 * LongSparseArray, attach a polygon from createTilePolygon, and flatten the result with
 * createTileWritableMap.
 */
package org.pelnevel.pelnevel;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.collection.LongSparseArray;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.android.gms.maps.model.LatLng;
import com.pelnevel.appanalyzer.PelnevelSDK;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Singleton SQLiteOpenHelper whose methods only read. Each method opens the readable database
 * through getReadableDb and closes it again once its cursor is done.
 */
public class PelnevelSDKDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "PelnevelSDKDatabaseHelper";
    /**
     * File name given both to SQLiteOpenHelper and to getDatabasePath in databaseReady and
     * dbExists, so the readiness check looks at the same file the helper opens.
     */
    private static final String DATABASE_NAME = "pelnevel_traffic_monitor.db";

    /**
     * Must equal PelnevelSDKBroadcastReceiver.pelnevelSDKDBVersion, or databaseReady refuses an
     * instance.
     */
    private static final int DATABASE_VERSION = 4;
    /**
     * Static flag set from dbExists when an instance is constructed, so it records whether the
     * file was present at that moment.
     */
    private static boolean dbExists = false;

    /**
     * Cached helper. It stays null while databaseReady returns false, so a failed check is tried
     * again on the next getInstance call.
     */
    private static PelnevelSDKDatabaseHelper instance;

    /**
     * Application context from getInstance, handed to the operator-name lookup in
     * getLocationDlSpeeds.
     */
    private Context context;

    /**
     * Returns the shared helper, or null while the database is not ready, so every caller has to
     * handle null. It is synchronized so that two threads arriving first together build one
     * instance only. The instance keeps the application context rather than the caller's, so the
     * static field does not hold a shorter-lived context.
     */
    public static synchronized PelnevelSDKDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            if (databaseReady(context)) {
                instance = new PelnevelSDKDatabaseHelper(context.getApplicationContext());
            } else {
                Log.w(TAG, "Can't get SDKDatabaseHelper instance, DB not ready");
            }
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to get an instance. It passes no cursor factory and
     * DATABASE_VERSION to SQLiteOpenHelper.
     */
    private PelnevelSDKDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        dbExists = dbExists(context);
        Log.d(TAG, "DB exists: " + dbExists(context));
    }

    /**
     * Empty because the helper only reads tables that are already in the file; it never creates
     * them.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Empty, so a version change reported by SQLiteOpenHelper alters no tables here. The version
     * match is instead checked by databaseReady before any instance exists.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Holds one row of a license trend query: its local date string, the bar value, the line value
     * and an optional unit. getLicenseTrends fills these and createLicenseTrendsArray reads them
     * back by date.
     */
    private static class Trend {
        String date;
        double bar;
        double line;
        String unit;

        public Trend(String date, double bar, double line, String unit) {
            this.date = date;
            this.bar = bar;
            this.line = line;
            this.unit = unit;
        }

        @Override
        public String toString() {
            return "Trend{" +
                    "date='" + date + '\'' +
                    ", bar=" + bar +
                    ", line=" + line +
                    ", unit='" + unit + '\'' +
                    '}';
        }
    }

    /**
     * Returns one map per (tech, identifier) group of sessions in one tile, each with speed in
     * Mb/s rounded to two decimals, a rating from 0 to 1, the network name and the unit. Only
     * sessions whose constrained download speed is above zero count, and for those the
     * unconstrained download speed is averaged. If the query throws, the empty array is returned.
     */
    public WritableArray getLocationDlSpeeds(long tileId) {
        Log.d(TAG, "Getting LOCATION_SPEEDS for tileId: " + tileId);
        SQLiteDatabase db = null;
        Cursor c = null;
        WritableArray retArray = Arguments.createArray();
        db = getReadableDb();
        // tech is 'WiFi' for wlan and otherwise is chosen by the cell_tech codes listed. Code 13
        // becomes '5G' when location_source is 'CONNECTED' and '4G' otherwise; code 20 is also
        // '5G'. A cell row whose code is not listed gets a null tech, and the loop drops it.
        // identifier is the ssid for WiFi and "mcc-mnc" for cells, and the query groups on both
        // columns.
        String locationSpeedsQuery = "SELECT " +
                "AVG(download_unconstrained_speed) as dl_speed, " +
                "CASE " +
                "WHEN tech_type = 'wlan' THEN ssid " +
                "WHEN tech_type = 'cell' THEN (network_mcc || '-' || network_mnc) " +
                "END as identifier, " +
                "CASE " +
                "WHEN tech_type = 'wlan' THEN 'WiFi' " +
                "WHEN tech_type = 'cell' AND cell_tech in (1,2,4,7,11,16) THEN '2G' " +
                "WHEN tech_type = 'cell' AND cell_tech in (3,5,6,8,9,10,12,14,15,17) THEN '3G' " +
                "WHEN tech_type = 'cell' AND cell_tech = 13 AND location_source != 'CONNECTED' THEN '4G' " +
                "WHEN tech_type = 'cell' AND ((cell_tech = 13 AND location_source = 'CONNECTED') OR cell_tech = 20) THEN '5G' " +
                "END as tech " +
                "FROM session WHERE download_constrained_speed > 0 AND tile_id = ? group by tech, identifier; ";
        Log.d(TAG, "LOCATION_SPEEDS query:\n" + locationSpeedsQuery);
        try {
            // The tile id is bound as a string argument rather than joined into the SQL text.
            c = db.rawQuery(locationSpeedsQuery,
                    new String[]{tileId + ""});
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            return retArray;
        }

        try {
            if (c.moveToFirst()) {
                do {
                    String techType = c.getString(c.getColumnIndex("tech"));
                    Log.d(TAG, "techType: " + techType);
                    double dlSpeed = c.getDouble(c.getColumnIndex("dl_speed"));
                    // Converts to Mb/s with two decimals: an average of 23,456,789 becomes
                    // 23.456789, then 2345.6789 after ×100, then rounds to 2346, then 23.46 after
                    // /100.
                    dlSpeed = (double) Math.round(dlSpeed / 1000000.0 * 100) / 100;
                    double rating;
                    // The rating grows linearly to a cap: 23.46 Mb/s gives 0.2346, 50 gives 0.5,
                    // and 100 or more gives 1.
                    if (dlSpeed < 100) {
                        rating = dlSpeed * 0.01;
                    } else {
                        rating = 1;
                    }
                    WritableMap map = Arguments.createMap();
                    map.putString("tech", techType);
                    map.putDouble("speed", dlSpeed);
                    String identifier = c.getString(c.getColumnIndex("identifier"));
                    // Rows with no tech label (null or empty) are skipped, so each pushed map has
                    // a tech.
                    if (techType != null && !techType.isEmpty()) {
                        if (!techType.equals("WiFi") && identifier != null) {
                            Log.d(TAG, "Network: " + identifier);
                            // A cellular identifier that splits into exactly two parts is replaced
                            // by the operator name that MccMnc returns for that MCC and MNC. Any
                            // other shape, and every WiFi ssid, is sent as it is.
                            String[] values = identifier.split("-");
                            if (values.length == 2) {
                                String operatorName = MccMnc.getOperatorName(context, values[0], values[1]);
                                identifier = operatorName;
                            }
                        }
                        map.putString("network", identifier);
                        map.putString("unit", "Mb/s");
                        map.putDouble("rating", rating);
                        retArray.pushMap(map);
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Log.d(TAG, "Error while trying to get location speeds from db:\n" + e.toString());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        // Runs after the finally block has closed the cursor, so the database is closed last.
        db.close();
        Log.d(TAG, retArray.toString());
        return retArray;
    }

    /**
     * Builds a flat map of how many records have data, per tile type and technology, for instance
     * "speed_tile-cell-dl", "speed_tile-wlan-ul" or "signal_tile-4G". Keys whose count is zero are
     * left out, so a missing key means zero.
     */
    public WritableMap getMapTileCounts() {
        WritableMap tileCountMap = Arguments.createMap();
        SQLiteDatabase db = getReadableDb();
        Cursor c = null;
        // The union gives rows with five positional columns, and its column names come from the
        // first SELECT. That is why the loop reads by index 0 to 4 and not by name. Speed rows
        // fill columns 2 and 3, signal rows fill column 4. Only records with a tile_id above zero
        // count, and signal rows count only readings below zero.
        String mapTileCountsQuery = "SELECT \"speed_tile\" as tile_type, tech_type, " +
                "count(CASE WHEN download_constrained_speed > 0 THEN 1 END) as dl, " +
                "count(CASE WHEN upload_constrained_speed > 0 THEN 1 END) as ul, " +
                "null as signal_count " +
                "FROM session " +
                "WHERE tile_id > 0 " +
                "group by tech_type " +
                "UNION " +
                "SELECT \"signal_tile\" as tile_type, \"5G\" as tech_type, null as dl_speed_count, null as ul_speed_count, count(*) as signal_count FROM radio_nr WHERE ss_rsrp < 0 AND tile_id > 0 " +
                "UNION " +
                "SELECT \"signal_tile\" as tile_type, \"4G\" as tech_type, null as dl_speed_count, null as ul_speed_count, count(*) as signal_count FROM radio_lte WHERE rsrp < 0 AND tile_id > 0 " +
                "UNION " +
                "SELECT \"signal_tile\" as tile_type, \"3G\" as tech_type, null as dl_speed_count, null as ul_speed_count, count(*) as signal_count FROM radio_wcdma WHERE receive_power < 0 AND tile_id > 0";

        try {
            c = db.rawQuery(mapTileCountsQuery, null);

            if (c.moveToFirst()) {
                do {
                    Log.d(TAG, "Cursor:\n" + c.toString());
                    String tileType = c.getString(0);
                    String techType = c.getString(1);
                    // A speed row whose tech_type is NULL gets the key "speed_tile-null", since
                    // Java string concatenation writes null as "null".
                    String key = tileType + "-" + techType;
                    if (tileType.equals("signal_tile")) {
                        int signalTileCount = c.getInt(4);
                        if (signalTileCount > 0) {
                            tileCountMap.putInt(key, signalTileCount);
                        }
                    }
                    // Speed rows give two keys, one per direction. Example: 12 cell sessions with
                    // a positive download speed and none with a positive upload speed give only
                    // "speed_tile-cell-dl" = 12.
                    if (tileType.equals("speed_tile")) {
                        int dlSpeedCount = c.getInt(2);
                        int ulSpeedCount = c.getInt(3);
                        if (dlSpeedCount > 0) {
                            tileCountMap.putInt(key + "-dl", dlSpeedCount);
                        }
                        if (ulSpeedCount > 0) {
                            tileCountMap.putInt(key + "-ul", ulSpeedCount);
                        }
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Log.d(TAG, "Error while trying to get tile counts from database:\n" + e.toString());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        db.close();
        Log.d(TAG, "tileCountMap:\n" + tileCountMap.toString());
        return tileCountMap;
    }

    /**
     * Accepts exactly "5G", "4G" or "3G". Any other value, null included, runs no branch and
     * returns an empty map. Each label is turned into the radioTech name that
     * composeSignalStrengthTileQuery switches on and that prefixes the output keys.
     */
    public WritableMap getSignalStrengthTiles(String technologies, double zoomLevel,
                                              double latitude1, double longitude1,
                                              double latitude2, double longitude2) {
        Log.d(TAG, "Zoom level " + zoomLevel);
        LongSparseArray<WritableMap> signalTiles = new LongSparseArray<>();
        // Example: a map zoom of 12.7 gives bucket 2. The query then groups by zoom_level_2 and
        // the polygons are built at zoom 15.
        int zoomInt = getZoomInt(zoomLevel);

        if (technologies != null && technologies.equals("5G")) {
            getSignalStrengthTiles("5g", zoomInt, latitude1, longitude1, latitude2, longitude2, signalTiles);
        }
        if (technologies != null && technologies.equals("4G")) {
            getSignalStrengthTiles("lte", zoomInt, latitude1, longitude1, latitude2, longitude2, signalTiles);
        }
        if (technologies != null && technologies.equals("3G")) {
            getSignalStrengthTiles("3g", zoomInt, latitude1, longitude1, latitude2, longitude2, signalTiles);
        }
        return createTileWritableMap(signalTiles);
    }

    /**
     * Returns the number of session rows that have a non-null session_number. It returns -1 if the
     * query throws or the cursor has no row, although a count with no GROUP BY always gives one
     * row.
     */
    public int getSessionCount() {
        SQLiteDatabase db = getReadableDb();
        Cursor c = null;
        String query = "SELECT count(session_number) as session_count from session";
        try {
            c = db.rawQuery(query, null);
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            return -1;
        }
        int sessionCount = -1;
        try {
            if (c.moveToFirst()) {
                do {
                    sessionCount = c.getInt(c.getColumnIndex("session_count"));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Log.d(TAG, "Error while trying to get session count from database:\n" + e.toString());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        db.close();

        return sessionCount;
    }

    /**
     * Runs the tile query for one radio tech and merges each result row into signalTiles under its
     * tile id. The keys take radioTech as a prefix, such as "lteSignal" and "lteRadioCount", while
     * missingCoverageCount has no prefix. If the query throws, signalTiles is left as it was.
     */
    private void getSignalStrengthTiles(String radioTech, int zoomLevel,
                                        double latitude1, double longitude1,
                                        double latitude2, double longitude2,
                                        LongSparseArray<WritableMap> signalTiles) {
        Log.d(TAG, "get " + radioTech + " tiles " + ", zoomLevel: " + zoomLevel);
        SQLiteDatabase db = getReadableDb();
        Cursor c = null;
        // The SQL text already holds the padded bounding box and the bucket's tile column, so
        // rawQuery needs no arguments.
        String query = composeSignalStrengthTileQuery(zoomLevel, radioTech, latitude1, longitude1, latitude2, longitude2);
        Log.d(TAG, "Signal tile query:\n" + query);
        try {
            c = db.rawQuery(query, null);
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            return;
        }
        try {
            if (c.moveToFirst()) {
                do {
                    long tileId = c.getLong(c.getColumnIndex("tileid"));
                    double signalStrength = c.getDouble(c.getColumnIndex("signal"));
                    long updatedOnSeconds = c.getLong(c.getColumnIndex("updated_on"));
                    int radioObservationCount = c.getInt(c.getColumnIndex("radio_observations"));
                    int missingCoverageCount = c.getInt(c.getColumnIndex("missing_coverage_observations"));
                    Log.d(TAG, "Signal strength (" + radioTech + ") tile - tile id: " + tileId +
                            ", signal strength: " + signalStrength + ", updated on: " + updatedOnSeconds +
                            ", radio observations: " + radioObservationCount + ", missing coverage observations: " +
                            missingCoverageCount);
                    // Reuses a tile's map when it is already in the array, so the polygon is built
                    // only the first time a tile id is seen.
                    WritableMap tileMap = signalTiles.get(tileId);
                    if (tileMap == null) {
                        tileMap = Arguments.createMap();
                        WritableArray tilePolygonFromSDK = createTilePolygon(tileId, zoomLevel);
                        tileMap.putArray("tilePolygon", tilePolygonFromSDK);
                    }

                    // Only show coverage in signal tile if we have actually detected network
                    if (signalStrength < 0) {
                        // The signal value is written only when the average is negative. Radio
                        // rows are already limited to readings below zero, so this key appears
                        // only for a tile that has at least one radio reading.
                        tileMap.putDouble(radioTech + "Signal", signalStrength);
                    }
                    tileMap.putInt(radioTech + "RadioCount", radioObservationCount);
                    tileMap.putInt("missingCoverageCount", missingCoverageCount);
                    // Needed for maps made in this pass. For a reused map it stores the same
                    // object again.
                    signalTiles.put(tileId, tileMap);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Log.d(TAG, "Error while trying to get signal tiles from database:\n" + e.toString());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        Log.d(TAG, signalTiles.toString());
        db.close();
    }

    /**
     * Builds the SQL for one radio tech. Each row gives one tile's average signal, latest
     * timestamp, number of radio readings and number of 'NEW' missing-coverage records inside the
     * padded bounding box. It returns null for a radioTech other than "lte", "5g" or "3g". It
     * expects latitude1 ≥ latitude2 and longitude1 ≥ longitude2: with the corners swapped the
     * padding comes out negative and the range checks match nothing.
     */
    private String composeSignalStrengthTileQuery(int zoom,
                                                  String radioTech,
                                                  double latitude1,
                                                  double longitude1,
                                                  double latitude2,
                                                  double longitude2) {

        Log.d(TAG, "Composing " + radioTech + " signal tile query for zoom level " + zoom);
        double zoomMultiplierLatitude = 0.15;
        double zoomMultiplierLongitude = 0.10;
        // Pad the bounding box on each side
        double latitudeDifference = latitude1 - latitude2;
        double longitudeDifference = longitude1 - longitude2;
        double latPadding = zoomMultiplierLatitude * latitudeDifference;
        double longPadding = zoomMultiplierLongitude * longitudeDifference;

        Log.d(TAG, "Latitude difference: " + latitudeDifference + ", longitudeDifference: " + longitudeDifference);
        Log.d(TAG, "Before: latitude1: " + latitude1 + ", latitude2: " + latitude2 + ", longitude1: " + longitude1 + ", longitude2: " + longitude2);

        // The top and right edges move out by the padding, and the bottom and left edges move out
        // the other way.
        latitude1 += latPadding;
        latitude2 -= latPadding;
        longitude1 += longPadding;

        longitude2 -= longPadding;

        Log.d(TAG, "After: latitude1: " + latitude1 + ", latitude2: " + latitude2 + ", longitude1: " + longitude1 + ", longitude2: " + longitude2);

        String fromLocation;
        String signalColumn;
        // Chooses the radio table and the column read as signal for each tech. Both end up as
        // literal text in the query.
        switch (radioTech) {
            case "lte":
                signalColumn = "rsrp";
                fromLocation = "radio_lte";
                break;
            case "5g":
                signalColumn = "ss_rsrp";
                fromLocation = "radio_nr";
                break;
            case "3g":
                signalColumn = "receive_power";
                fromLocation = "radio_wcdma";
                break;
            default:
                Log.w(TAG, "Unknown radio tech " + radioTech + ", query won't be composed!");
                return null;
        }

        String tileString = "tile_id";
        String zoomLevelQueryPart = "";

        // Bucket 0, or any value outside 1 to 5, groups by the raw tile_id. Buckets 1 to 5 join
        // zoom_tiles and group by its zoom_level_N column, so several fine tiles merge into one
        // coarser tile id.
        if (zoom > 0 && zoom <= 5) {
            tileString = "zoom_level_" + zoom;
            zoomLevelQueryPart =
                    "LEFT JOIN zoom_tiles b \n" +
                            "ON a.tile_id = b.tile_id \n";
        }

        // Radio rows each add radio_count 1 and a signal, and missing-coverage rows each add
        // missing_coverage_count 1 and a null signal. avg skips nulls, so the signal is averaged
        // over radio rows only, and each sum counts one kind of row. Missing-coverage timestamps
        // are divided by 1,000,000 before max(timestamp) compares them with the radio rows'
        // timestamp_seconds values. GROUP BY tileid uses the alias, so with a zoom join the
        // grouping uses the zoom column.
        String query = "" +
                "SELECT \n" +
                "  " + tileString + " as tileid, \n" +
                "  avg(signal) as signal, \n" +
                "  max(timestamp) as updated_on, \n" +
                "  sum(radio_count) as radio_observations, \n" +
                "  sum(missing_coverage_count) as missing_coverage_observations \n" +
                "FROM ( \n" +
                "SELECT  \n" +
                "  tile_id, \n" +
                "  timestamp_seconds as timestamp, \n" +
                "  1 as radio_count, \n" +
                "  null as missing_coverage_count, \n" +
                "  " + signalColumn + " as signal \n" +
                "FROM " + fromLocation + " \n" +
                "WHERE \n" +
                "  tile_id is not null AND \n" +
                "  tile_id > 0 AND \n" +
                "  latitude <= " + latitude1 + " AND \n" +
                "  latitude >= " + latitude2 + " AND \n" +
                "  longitude <= " + longitude1 + " AND \n" +
                "  longitude >= " + longitude2 + " AND \n" +
                "  signal < 0 \n" +
                "UNION ALL \n" +
                "SELECT  \n" +
                "  tile_id, \n" +
                "  timestamp / 1000000 as timestamp, \n" +
                "  null as radio_count, \n" +
                "  1 as missing_coverage_count, \n" +
                "  null as signal \n" +
                "FROM missing_coverage \n" +
                "WHERE \n" +
                "  tile_id is not null AND \n" +
                "  tile_id > 0 AND \n" +
                "  type = 'NEW' AND \n" +
                "  latitude <= " + latitude1 + " AND \n" +
                "  latitude >= " + latitude2 + " AND \n" +
                "  longitude <= " + longitude1 + " AND\n" +
                "  longitude >= " + longitude2 + " \n" +
                ") as a \n" +
                zoomLevelQueryPart +

                "GROUP BY tileid";

        return query;
    }

    /**
     * Collects cell and then wlan speed tiles into the same sparse array. One tile can therefore
     * carry both "cellDlSpeed" and "wlanDlSpeed" keys under one polygon.
     */
    public WritableMap getSpeedTiles(double zoomLevel,
                                     double latitude1, double longitude1,
                                     double latitude2, double longitude2) {
        LongSparseArray<WritableMap> speedTiles = new LongSparseArray<>();
        int zoomInt = getZoomInt(zoomLevel);
        getSpeedTiles("cell", zoomInt, latitude1, longitude1, latitude2, longitude2, speedTiles);
        getSpeedTiles("wlan", zoomInt, latitude1, longitude1, latitude2, longitude2, speedTiles);
        return createTileWritableMap(speedTiles);
    }

    /**
     * Adds each tile that has data for one techType, with download speed, upload speed, latency
     * and last update, under keys such as "cellDlSpeed" or "wlanLatency". If the query throws,
     * tiles is left as it was.
     */
    private void getSpeedTiles(String techType, int zoomLevel,
                               double latitude1, double longitude1,
                               double latitude2, double longitude2,
                               LongSparseArray<WritableMap> tiles) {
        Log.d(TAG, "get " + techType + " speed tiles");

        SQLiteDatabase db = getReadableDb();
        Cursor c = null;
        StringBuilder queryBuilder = new StringBuilder();

        String tileString = "tile_id";
        // nullif turns this latency value into NULL so that avg skips it. It is -1 when grouping
        // by the raw tile_id and 0 when grouping through zoom_tiles.
        String latencyNullValue = "-1";
        String queryFrom = " from session where tile_id is not null and tile_id > 0 ";
        if (zoomLevel > 0 && zoomLevel <= 5) {
            // When joined, the filter tests the tileid alias, which here is the zoom column, so
            // sessions whose zoom tile is missing or not positive are left out.
            queryFrom = "  from session as s join zoom_tiles as z on s.tile_id = z.tile_id where tileid is not null and tileid > 0 ";
            tileString = "zoom_level_" + zoomLevel;
            latencyNullValue = "0";
        }

        queryBuilder.append("select " + tileString + " as tileid, ");
        // A session adds its unconstrained speed to the average only if its constrained speed is
        // above zero. Other sessions become NULL, which avg ignores, and a tile with no such
        // session gets a NULL dlspeed.
        queryBuilder.append("avg(CASE WHEN download_constrained_speed > 0 THEN download_unconstrained_speed ELSE null END) as dlspeed, ");
        queryBuilder.append("avg(CASE WHEN upload_constrained_speed > 0 THEN upload_unconstrained_speed ELSE null END) as ulspeed, ");
        queryBuilder.append("avg(nullif(latency, " + latencyNullValue + ")) as latency, ");
        queryBuilder.append("max(started_wallclock_seconds) as updated_on");
        queryBuilder.append(queryFrom +
                "and tech_type = '" + techType + "' ");

        // The coordinates are written into the SQL as Java's text form of the doubles. These
        // bounds are not padded, unlike the signal tile query.
        queryBuilder.append("and latitude <= " + latitude1 + " ");
        queryBuilder.append("and latitude >= " + latitude2 + " ");
        queryBuilder.append("and longitude <= " + longitude1 + " ");
        queryBuilder.append("and longitude >= " + longitude2 + " ");
        queryBuilder.append("group by tileid");

        String query = queryBuilder.toString();
        Log.d(TAG, "Speed tiles query: " + query);
        try {
            c = db.rawQuery(query, null);
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            return;
        }

        try {
            if (c.moveToFirst()) {
                do {

                    // Each NULL aggregate is read as 0, so the sum test below can tell whether a
                    // tile has any data.
                    long lastSuccessfulMeasurement = 0;
                    if (!c.isNull(c.getColumnIndex("updated_on"))) {
                        lastSuccessfulMeasurement = c.getLong(c.getColumnIndex("updated_on"));
                    }
                    double downloadSpeed = 0;
                    if (!c.isNull(c.getColumnIndex("dlspeed"))) {
                        downloadSpeed = c.getDouble(c.getColumnIndex("dlspeed"));
                    }
                    double uploadSpeed = 0;
                    if (!c.isNull(c.getColumnIndex("ulspeed"))) {
                        uploadSpeed = c.getDouble(c.getColumnIndex("ulspeed"));
                    }
                    double latency = 0;
                    if (!c.isNull(c.getColumnIndex("latency"))) {
                        latency = c.getDouble(c.getColumnIndex("latency"));
                    }

                    if (!c.isNull(c.getColumnIndex("updated_on"))) {
                        latency = c.getDouble(c.getColumnIndex("latency"));

                    }
                    // Only show tiles with actual data polygons
                    if (((downloadSpeed + uploadSpeed + latency)) > 0.0) {
                        long tileId = c.getLong(c.getColumnIndex("tileid"));
                        WritableMap map = tiles.get(tileId);
                        if (map == null) {
                            map = Arguments.createMap();
                            WritableArray tilePolygonFromSDK = createTilePolygon(tileId, zoomLevel);
                            map.putArray("tilePolygon", tilePolygonFromSDK);
                        }
                        map.putDouble((techType + "DlSpeed"), downloadSpeed);
                        map.putDouble((techType + "UlSpeed"), uploadSpeed);
                        map.putDouble((techType + "Latency"), latency);
                        // updated_on is the largest started_wallclock_seconds value; ×1000 turns
                        // it into milliseconds, so 1,000 seconds becomes 1,000,000.
                        map.putDouble((techType + "UpdatedOn"), (lastSuccessfulMeasurement * 1000));
                        Log.d(TAG, "Speed Tile\n:" + map.toString());
                        tiles.put(tileId, map);
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Log.d(TAG, "Error while trying to get sessions from database");
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        db.close();
    }

    /**
     * Expands the per-date trends into one map for every date that Util.generateDateRange returns
     * for startDate. Dates with data get a bar value, and every date gets a line value. A date
     * counts as having data only when generateDateRange's strings exactly match the SQL DATE()
     * strings used as keys in trendsMap.
     */
    private WritableArray createLicenseTrendsArray(String trend,
                                                   HashMap<String, Trend> trendsMap,
                                                   double line,
                                                   long startDate) {
        // For any trend except bitrate, the line starts at 0. For bitrate it starts from the
        // passed overall average, so dates before the first data already show that average.
        if (!trend.equals(TRENDS_BITRATE)) {
            line = 0;
        }
        List<String> dateRangeList = Util.generateDateRange(startDate);
        WritableArray outArray = Arguments.createArray();
        for (String date : dateRangeList) {
            WritableMap trendMap = Arguments.createMap();
            trendMap.putString("date", date);
            Trend queryTrend = null;
            // line carries forward from the last date that had data. Example for a running count
            // with bars 5 on the first date and 3 on the third: the lines are 5, 5, 8, and the
            // middle date has no "bar" key.
            if (trendsMap.containsKey(date)) {
                queryTrend = trendsMap.get(date);
                line = queryTrend.line;
                trendMap.putDouble("bar", queryTrend.bar);
                if (queryTrend.unit != null) {
                    trendMap.putString("unit", queryTrend.unit);
                }
                // Each Trend is stored under its own date in getLicenseTrends, so a mismatch here
                // only leads to a warning in the log.
                if (!date.equals(queryTrend.date)) {
                    Log.w(TAG, trend + ": date " + date + " does not equal trend.date: " + queryTrend.date + "!!!");
                }
            } else if (trend.equals(TRENDS_BITRATE)) {
                trendMap.putString("unit", "Mb/s");
            }
            Log.d(TAG, trend + "DATE:" + date + (queryTrend != null ? queryTrend.toString() : "Trend:null"));
            trendMap.putDouble("line", line);

            Log.d(TAG, trend + ":\n" + trendMap);
            outArray.pushMap(trendMap);
        }
        return outArray;
    }

    /**
     * Names of the trends that getLicenseTrends accepts. Each one picks a query in
     * getLicenseTrendsQuery and decides how the line is computed.
     */
    static final String TRENDS_SESSION = "TRENDS_SESSION";
    static final String TRENDS_WIFI = "TRENDS_WIFI";
    static final String TRENDS_2G = "TRENDS_2G";
    static final String TRENDS_3G = "TRENDS_3G";
    static final String TRENDS_4G = "TRENDS_4G";
    static final String TRENDS_5G = "TRENDS_5G";
    static final String TRENDS_BITRATE = "TRENDS_BITRATE";
    static final String TRENDS_TILE = "TRENDS_TILE";


    /**
     * Returns one chart entry per date from startDate onward for the chosen trend. For the count
     * trends the line is a running total of the bars. For bitrate it is the overall average in
     * Mb/s, and for tiles it is the number of distinct tiles over the whole period.
     */
    public WritableArray getLicenseTrends(String trend, long startDate) {
        Log.d(TAG, "getLicenseTrends - trend: " + trend + ", time: " + startDate);

        HashMap<String, Trend> trendsMap = new HashMap<>();
        double totalCount = 0;
        double bitrateLine = 0;
        SQLiteDatabase db = null;
        Cursor c = null;
        String query = getLicenseTrendsQuery(trend, startDate);
        Log.d(TAG, "getLicenseTrends - query:\n" + query);

        db = getReadableDb();

        try {
            c = db.rawQuery(query, null);
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            // If the query throws, every date is still returned, with no bars and a line of 0,
            // because totalCount is still 0 at this point.
            return createLicenseTrendsArray(trend, trendsMap, totalCount, startDate);
        }

        try {
            if (c.moveToFirst()) {
                do {
                    String date = c.getString(c.getColumnIndex("date"));
                    double bar = c.getDouble(c.getColumnIndex("bar"));
                    // A running sum of bars in cursor order. The count queries order by date
                    // ascending, so the line on each date is the total up to and including that
                    // date.
                    totalCount += bar;
                    String unit = null;
                    double line = totalCount;


                    // The bitrate and tile queries give their own line column, which overrides the
                    // running total. bitrateLine keeps the last value read, and
                    // createLicenseTrendsArray then uses it as the starting line.
                    if (trend.equals(TRENDS_BITRATE)) {
                        line = c.getDouble(c.getColumnIndex("line"));
                        bitrateLine = line;
                        unit = "Mb/s";
                    } else if (trend.equals(TRENDS_TILE)) {
                        line = c.getDouble(c.getColumnIndex("line"));
                    }


                    Trend newTrend = new Trend(date, bar, line, unit);
                    Log.d(TAG, trend + ", date:" + date + " " + newTrend.toString());
                    // Keeps only the first row for a date. A later row with the same date adds to
                    // totalCount but is not stored.
                    if (!trendsMap.containsKey(date)) {
                        trendsMap.put(date, newTrend);
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Log.d(TAG, "Error while trying to get license trends from the database:\n" + e.toString());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        db.close();

        // bitrateLine is passed for every trend. createLicenseTrendsArray resets it to 0 unless
        // the trend is bitrate.
        return createLicenseTrendsArray(trend, trendsMap, bitrateLine, startDate);
    }

    /**
     * Writes the activity totals since time into the caller's licenseStats and returns that same
     * map. If the query throws, the map is returned unchanged.
     */
    public WritableMap getLicenseStats(WritableMap licenseStats, long time) {
        StringBuilder queryBuilder = new StringBuilder();
        // Unions sessions with five radio tables. In each branch only its own marker column is
        // non-null, so each count(...) above counts the rows of one source, and COUNT(DISTINCT
        // tile_id) counts the tiles seen in any source. Radio rows count only if their
        // timestamp_micros is not null.
        queryBuilder.append("SELECT ");
        queryBuilder.append("COUNT(DISTINCT tile_id) as tiles, ");
        queryBuilder.append("count(session_id) as sessions, ");
        queryBuilder.append("count(radio_2g) as samples_2g, ");
        queryBuilder.append("count(radio_3g) as samples_3g, ");
        queryBuilder.append("count(radio_4g) as samples_4g, ");
        queryBuilder.append("count(radio_5g) as samples_5g, ");
        queryBuilder.append("count(radio_wifi) as samples_wifi, ");
        // The bit rate is averaged or maximised over sessions with a positive constrained download
        // speed, using their unconstrained speed, then divided by 1,000,000 and rounded to two
        // decimals.
        queryBuilder.append("round(avg(bit_rate) / (1000 * 1000), 2) as bit_rate_avg, ");
        queryBuilder.append("round(max(bit_rate) / (1000 * 1000), 2) as bit_rate_max ");
        queryBuilder.append("FROM (");
        queryBuilder.append("select tile_id, ");
        queryBuilder.append("session_number as session_id, ");
        queryBuilder.append("null as radio_2g, ");
        queryBuilder.append("null as radio_3g, ");
        queryBuilder.append("null as radio_4g, ");
        queryBuilder.append("null as radio_5g, ");
        queryBuilder.append("null as radio_wifi, ");
        queryBuilder.append("CASE WHEN download_constrained_speed > 0 THEN download_unconstrained_speed ELSE null END as bit_rate ");
        queryBuilder.append("from session WHERE started_wallclock_seconds > ");
        // time is written into the SQL as a number and compared with strict > against the seconds
        // columns of every branch.
        queryBuilder.append(time);
        queryBuilder.append(" ");
        queryBuilder.append("UNION ALL ");
        queryBuilder.append("select tile_id, ");
        queryBuilder.append("null as session_id, ");
        queryBuilder.append("timestamp_micros as radio_2g, ");
        queryBuilder.append("null as radio_3g, ");
        queryBuilder.append("null as radio_4g, ");
        queryBuilder.append("null as radio_5g, ");
        queryBuilder.append("null as radio_wifi, ");
        queryBuilder.append("null as bit_rate ");
        queryBuilder.append("from radio_gsm where timestamp_seconds > ");
        queryBuilder.append(time);
        queryBuilder.append(" ");
        queryBuilder.append("UNION ALL ");
        queryBuilder.append("select tile_id, ");
        queryBuilder.append("null as session_id, ");
        queryBuilder.append("null as radio_2g, ");
        queryBuilder.append("timestamp_micros as radio_3g, ");
        queryBuilder.append("null as radio_4g, ");
        queryBuilder.append("null as radio_5g, ");
        queryBuilder.append("null as radio_wifi, ");
        queryBuilder.append("null as bit_rate ");
        queryBuilder.append("from radio_wcdma where timestamp_seconds > ");
        queryBuilder.append(time);
        queryBuilder.append(" ");
        queryBuilder.append("UNION ALL ");
        queryBuilder.append("select tile_id, ");
        queryBuilder.append("null as session_id, ");
        queryBuilder.append("null as radio_2g, ");
        queryBuilder.append("null as radio_3g, ");
        queryBuilder.append("timestamp_micros as radio_4g, ");
        queryBuilder.append("null as radio_5g, ");
        queryBuilder.append("null as radio_wifi, ");
        queryBuilder.append("null as bit_rate ");
        queryBuilder.append("from radio_lte where timestamp_seconds > ");
        queryBuilder.append(time);
        queryBuilder.append(" ");
        queryBuilder.append("UNION ALL ");
        queryBuilder.append("select tile_id, ");
        queryBuilder.append("null as session_id, ");
        queryBuilder.append("null as radio_2g, ");
        queryBuilder.append("null as radio_3g, ");
        queryBuilder.append("null as radio_4g, ");
        queryBuilder.append("timestamp_micros as radio_5g, ");
        queryBuilder.append("null as radio_wifi, ");
        queryBuilder.append("null as bit_rate ");
        queryBuilder.append("from radio_nr where timestamp_seconds > ");
        queryBuilder.append(time);
        queryBuilder.append(" ");
        queryBuilder.append("UNION ALL ");
        queryBuilder.append("select tile_id, ");
        queryBuilder.append("null as session_id, ");
        queryBuilder.append("null as radio_2g, ");
        queryBuilder.append("null as radio_3g, ");
        queryBuilder.append("null as radio_4g, ");
        queryBuilder.append("null as radio_5g, ");
        queryBuilder.append("timestamp_micros as radio_wifi, ");
        queryBuilder.append("null as bit_rate ");
        queryBuilder.append("from radio_wifi where timestamp_seconds > ");
        queryBuilder.append(time);
        queryBuilder.append(")");
        queryBuilder.append(";");
        String query = queryBuilder.toString();
        SQLiteDatabase db = getReadableDb();
        Cursor c = null;
        try {
            c = db.rawQuery(query, null);
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            return licenseStats;
        }
        try {
            // An aggregate with no GROUP BY gives exactly one row, so the loop body runs once even
            // when no row matches. The counts are then 0.
            if (c.moveToFirst()) {
                do {
                    int tiles = c.getInt(c.getColumnIndex("tiles"));
                    int sessions = c.getInt(c.getColumnIndex("sessions"));
                    int samples2g = c.getInt(c.getColumnIndex("samples_2g"));
                    int samples3g = c.getInt(c.getColumnIndex("samples_3g"));
                    int samples4g = c.getInt(c.getColumnIndex("samples_4g"));
                    int samples5g = c.getInt(c.getColumnIndex("samples_5g"));
                    int samplesWifi = c.getInt(c.getColumnIndex("samples_wifi"));
                    double bitRateAvg = c.getDouble(c.getColumnIndex("bit_rate_avg"));
                    double bitRateMax = c.getDouble(c.getColumnIndex("bit_rate_max"));
                    licenseStats.putInt("tiles", tiles);
                    licenseStats.putInt("sessions", sessions);
                    licenseStats.putInt("samples2g", samples2g);
                    licenseStats.putInt("samples3g", samples3g);
                    licenseStats.putInt("samples4g", samples4g);
                    licenseStats.putInt("samples5g", samples5g);
                    licenseStats.putInt("samplesWifi", samplesWifi);
                    licenseStats.putDouble("bitRateAvg", bitRateAvg);
                    licenseStats.putDouble("bitRateMax", bitRateMax);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Log.d(TAG, "Error while trying to get license trends from the database");
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        db.close();
        Log.d(TAG, licenseStats.toString());
        return licenseStats;
    }

    /**
     * Session history for tech_type 'cell'.
     */
    public WritableMap getCellSpeedHistory() {
        return getSpeedHistory("cell");
    }

    /**
     * Session history for tech_type 'wlan'.
     */
    public WritableMap getWifiSpeedHistory() {
        return getSpeedHistory("wlan");

    }

    /**
     * Turns a tile id and a zoom bucket into an array of {latitude, longitude} maps, taken from
     * Tile's polygon coordinates at the map zoom that matches the bucket.
     */
    private WritableArray createTilePolygon(long tileId, int zoomLevel) {
        // Used for bucket 0 and for any bucket outside 1 to 5, since the switch has no default.
        double zoom = 17.5;
        WritableArray polygonCoordinates = new WritableNativeArray();

        switch (zoomLevel) {
            case 1:
                zoom = 16;
                break;
            case 2:
                zoom = 15;
                break;
            case 3:
                zoom = 13;
                break;
            case 4:
                zoom = 11;
                break;
            case 5:
                zoom = 10;
                break;
        }

        Log.d(TAG, "Creating new tile: " + tileId + " - " + zoom + " - " + zoomLevel);
        Tile tile = new Tile(tileId, zoom);
        Log.d(TAG, tile.toString());
        List<LatLng> latlngPolygon = tile.getPolygonCoordinates();
        for (LatLng l : latlngPolygon) {
            WritableMap latLngMap = new WritableNativeMap();
            latLngMap.putDouble("latitude", l.latitude);
            latLngMap.putDouble("longitude", l.longitude);
            polygonCoordinates.pushMap(latLngMap);
        }
        return polygonCoordinates;
    }


    /**
     * Returns the sessions of one techType from the last 14 days, oldest first, in a map keyed
     * "0", "1", and so on. Sessions with no positive download and no positive upload speed are
     * left out.
     */
    private WritableMap getSpeedHistory(String techType) {
        Log.d(TAG, "get " + techType + "speed history");
        WritableMap historyMap = Arguments.createMap();

        SQLiteDatabase db = getReadableDb();
        Cursor c = null;
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT ");
        // A speed counts only when its constrained value is above zero, and then the unconstrained
        // value is returned. Otherwise it is 0, and the loop uses that 0 to filter.
        queryBuilder.append("CASE WHEN download_constrained_speed > 0 THEN download_unconstrained_speed ELSE 0 END as dl_speed, ");
        queryBuilder.append("CASE WHEN upload_constrained_speed > 0 THEN upload_unconstrained_speed ELSE 0 END as ul_speed, ");
        queryBuilder.append("network_mcc, network_mnc, started_wallclock_micros ");
        queryBuilder.append("FROM session WHERE tech_type='" + techType + "' ");

        // 14 × 24 × 60 × 60 × 1000 = 1,209,600,000 ms. The cutoff is then multiplied by 1000 to
        // compare with started_wallclock_micros.
        long millisTwoWeeksAgo = System.currentTimeMillis() - (14 * 24 * 60 * 60 * 1000L);
        queryBuilder.append("AND started_wallclock_micros > " + (millisTwoWeeksAgo * 1000));
        queryBuilder.append(" ORDER BY started_wallclock_micros ASC");
        String query = queryBuilder.toString();
        try {
            c = db.rawQuery(query, null);
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            return historyMap;
        }
        try {
            if (c.moveToFirst()) {
                int i = 0;
                do {
                    double dlSpeed = c.getDouble(c.getColumnIndex("dl_speed"));
                    double ulSpeed = c.getDouble(c.getColumnIndex("ul_speed"));
                    // Only show speeds that have an actual value
                    if (dlSpeed > 0.0 || ulSpeed > 0.0) {
                        String mcc = c.getString(c.getColumnIndex("network_mcc"));
                        String mnc = c.getString(c.getColumnIndex("network_mnc"));
                        WritableMap map = new WritableNativeMap();

                        // dlBytes and dlDuration are 1 when a download capacity is present and 0
                        // when it is not. Upload uses the same rule.
                        if (dlSpeed > 0.0) {
                            map.putDouble("dlCapacity", dlSpeed);
                            map.putDouble("dlBytes", 1);
                            map.putDouble("dlDuration", 1);
                        } else {
                            map.putDouble("dlCapacity", 0);
                            map.putDouble("dlBytes", 0);
                            map.putDouble("dlDuration", 0);
                        }
                        if (ulSpeed > 0.0) {
                            map.putDouble("ulCapacity", ulSpeed);
                            map.putDouble("ulBytes", 1);
                            map.putDouble("ulDuration", 1);
                        } else {
                            map.putDouble("ulCapacity", 0);
                            map.putDouble("ulBytes", 0);
                            map.putDouble("ulDuration", 0);
                        }
                        if (mcc != null) {
                            map.putString("mcc", mcc);
                        }
                        if (mnc != null) {
                            map.putString("mnc", mnc);
                        }
                        // Microseconds are divided with long division, giving whole milliseconds:
                        // 5,000,123 µs becomes 5,000.
                        map.putDouble("timestamp", c.getLong(c.getColumnIndex("started_wallclock_micros")) / 1000);
                        Log.d(TAG, map.toString());
                        // i grows only for sessions that are kept, so the keys stay consecutive
                        // even when rows are skipped.
                        historyMap.putMap(Integer.toString(i), map);
                        i++;
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Log.d(TAG, "Error while trying to get sessions from database");
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        db.close();

        Log.d(TAG, historyMap.toString());
        return historyMap;
    }

    /**
     * Maps a trend name to its SQL. The count trends give one row per local date with the count of
     * records from startDate onward (>=). Any other trend string leaves the query empty.
     */
    private String getLicenseTrendsQuery(String trend, long startDate) {
        String query = "";
        switch (trend) {
            case TRENDS_SESSION:
                // DATE(..., 'unixepoch', 'localtime') turns seconds into a local 'YYYY-MM-DD'
                // string, and that string is the key in trendsMap.
                query = "SELECT DATE(started_wallclock_seconds, 'unixepoch', 'localtime') as date, count(*) as bar from session where started_wallclock_seconds >= "+startDate+" group by date order by date asc;";
                break;
            case TRENDS_WIFI:
                query = "SELECT DATE(timestamp_seconds, 'unixepoch', 'localtime') as date, count(*) as bar from radio_wifi where timestamp_seconds >= "+startDate+" group by date order by date asc;";
                break;
            case TRENDS_2G:
                query = "SELECT DATE(timestamp_seconds, 'unixepoch', 'localtime') as date, count(*) as bar from radio_gsm where timestamp_seconds >= "+startDate+" group by date order by date asc;";
                break;
            case TRENDS_3G:
                query = "SELECT DATE(timestamp_seconds, 'unixepoch', 'localtime') as date, count(*) as bar from radio_wcdma where timestamp_seconds >= "+startDate+" group by date order by date asc;";
                break;
            case TRENDS_4G:
                query = "SELECT DATE(timestamp_seconds, 'unixepoch', 'localtime') as date, count(*) as bar from radio_lte where timestamp_seconds >= "+startDate+" group by date order by date asc;";
                break;
            case TRENDS_5G:
                query = "SELECT DATE(timestamp_seconds, 'unixepoch', 'localtime') as date, count(*) as bar from radio_nr where timestamp_seconds >= "+startDate+" group by date order by date asc;";
                break;
            case TRENDS_BITRATE:
                // The CTE works out one overall average download speed in Mb/s over the whole
                // period. The JOIN copies it onto every daily row as line, and bar is the average
                // for that day. These bounds use strict > on startDate.
                query = "WITH avg_bit_rate AS (SELECT AVG(download_unconstrained_speed / 1000000) as avg_bit_rate FROM session " +
                        "WHERE download_constrained_speed is not null AND started_wallclock_seconds > " + startDate + ") " +
                        "SELECT DATE(started_wallclock_seconds, 'unixepoch', 'localtime') as date, " +
                        "ROUND(AVG(download_unconstrained_speed / 1000000), 2) as bar, " +
                        "ROUND(avg_bit_rate.avg_bit_rate, 2) as line " +
                        "FROM session JOIN avg_bit_rate WHERE download_constrained_speed is not null AND started_wallclock_seconds > " + startDate + " " +
                        "GROUP BY date ORDER BY date asc;";
                break;
            case TRENDS_TILE:
                query = "WITH all_data AS (\n" +
                        "  SELECT started_wallclock_seconds AS time, tile_id FROM session WHERE tile_id IS NOT NULL AND started_wallclock_seconds >= "+startDate+"\n" +
                        "  UNION \n" +
                        "  SELECT timestamp_seconds AS time, tile_id FROM radio_gsm WHERE tile_id IS NOT NULL AND timestamp_seconds >= "+startDate+"\n" +
                        "  UNION \n" +
                        "  SELECT timestamp_seconds AS time, tile_id FROM radio_wcdma WHERE tile_id IS NOT NULL AND timestamp_seconds  >= "+startDate+"\n" +
                        "  UNION \n" +
                        "  SELECT timestamp_seconds AS time, tile_id FROM radio_lte WHERE tile_id IS NOT NULL AND timestamp_seconds  >= "+startDate+"\n" +
                        "  UNION \n" +
                        "  SELECT timestamp_seconds AS time, tile_id FROM radio_nr WHERE tile_id IS NOT NULL AND timestamp_seconds  >= "+startDate+"\n" +
                        "  UNION \n" +
                        "  SELECT timestamp_seconds AS time, tile_id FROM radio_wifi WHERE tile_id IS NOT NULL AND timestamp_seconds  >= "+startDate+"\n" +
                        "),\n" +
                        "total_data AS (\n" +
                        "  SELECT COUNT(DISTINCT tile_id) AS total_distinct_tile_count FROM all_data\n" +
                        ")\n" +
                        "\n" +
                        "SELECT \n" +
                        "  DATE(time, 'unixepoch', 'localtime') AS date,\n" +
                        "  COUNT(DISTINCT tile_id) AS bar,\n" +
                        "  total_data.total_distinct_tile_count AS line\n" +
                        "FROM all_data\n" +
                        "CROSS JOIN total_data\n" +
                        "GROUP BY date;";
                break;
        }
        return query;
    }

    /**
     * Returns 0 with probability 1/20. Otherwise it returns a number from 0 to 40 chosen evenly,
     * which can also be 0.
     */
    private int getCount() {
        Random random = new Random();

        // 5% chance for no count at all
        if (random.nextInt(20) < 1) return 0;

        return random.nextInt(41);
    }

    /**
     * Returns a random speed from 1,000,000 up to but not including 50,000,000.
     */
    private double getRandomSpeed() {
        Random random = new Random();
        return random.nextDouble() * 49000000 + 1000000;
    }

    /**
     * Builds the same shape as getOneWeekSpeedHistory, but every speed and count is random. The
     * SQL is used only to list the days and tech types.
     */
    public WritableMap getMockSpeedHistory() {
        WritableMap mockSpeedHistory = Arguments.createMap();
        SQLiteDatabase db = getReadableDb();
        // The recursive CTE lists eight dates, from seven days ago through today (SQLite's 'now'
        // is UTC). The outer filter keeps the last seven, and each is paired with 'wlan' and
        // 'cell', giving 14 rows with all aggregates NULL.
        String query = "SELECT AVG(download_constrained_speed) as dl_constrained,\n" +
                "count(download_constrained_speed) as dl_constrained_count,\n" +
                "AVG(download_unconstrained_speed) as dl_unconstrained, \n" +
                "count(download_constrained_speed) as dl_unconstrained_count,\n" +
                "AVG(upload_constrained_speed) as ul_constrained, \n" +
                "count(upload_constrained_speed) as ul_constrained_count,\n" +
                "AVG(upload_unconstrained_speed) as ul_unconstrained,\n" +
                "count(upload_unconstrained_speed) as ul_unconstrained_count,\n" +
                "tech_type, \n" +
                "day \n" +
                "FROM (\n" +
                "WITH RECURSIVE dates(date) AS (\n" +
                "  VALUES(date('now', '-7 day'))\n" +
                "  UNION ALL\n" +
                "  SELECT date(date, '+1 day')\n" +
                "  FROM dates\n" +
                "  WHERE date < date('now')\n" +
                ")\n" +
                "SELECT date as day, null as download_constrained_speed, \n" +
                "null as download_unconstrained_speed,\n" +
                "null as upload_constrained_speed, \n" +
                "null as upload_unconstrained_speed,\n" +
                "'wlan' as tech_type FROM dates\n" +
                "UNION ALL\n" +
                "SELECT date as day, null as download_constrained_speed, \n" +
                "null as download_unconstrained_speed,\n" +
                "null as upload_constrained_speed, \n" +
                "null as upload_unconstrained_speed,\n" +
                "'cell' as tech_type FROM dates)\n" +
                "WHERE \n" +
                "day > date('now', '-7 day')\n" +
                "GROUP BY tech_type, day\n" +
                "ORDER BY day asc";

        Cursor c = null;
        try {
            c = db.rawQuery(query, null);
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            return mockSpeedHistory;
        }
        WritableArray cellArray = new WritableNativeArray();
        WritableArray wifiArray = new WritableNativeArray();
        try {
            if (c.moveToFirst()) {
                int cellCount = 0;
                int wifiCount = 0;
                do {
                    String techType = c.getString(c.getColumnIndex("tech_type"));

                    WritableMap map = new WritableNativeMap();

                    // Each count is drawn first, and its speed is 0.0 when the count is 0, so a
                    // map never shows a speed with no samples behind it.
                    int dlConstrainedCount = getCount();
                    double dlConstrained = dlConstrainedCount > 0 ? getRandomSpeed() : 0.0;
                    int ulConstrainedCount = getCount();
                    double ulConstrained = ulConstrainedCount > 0 ? getRandomSpeed() : 0.0;
                    int dlUnconstrainedCount = getCount();
                    double dlUnconstrained = dlUnconstrainedCount > 0 ? getRandomSpeed() : 0.0;
                    int ulUnconstrainedCount = getCount();
                    double ulUnconstrained = ulUnconstrainedCount > 0 ? getRandomSpeed() : 0.0;

                    map.putString("date", c.getString(c.getColumnIndex("day")));
                    map.putString("techType", techType);
                    map.putDouble("dlConstrained", dlConstrained);
                    map.putInt("dlConstrainedCount", dlConstrainedCount);
                    map.putDouble("ulConstrained", ulConstrained);
                    map.putInt("ulConstrainedCount", ulConstrainedCount);
                    map.putDouble("dlUnconstrained", dlUnconstrained);
                    map.putInt("dlUnconstrainedCount", dlUnconstrainedCount);
                    map.putDouble("ulUnconstrained", ulUnconstrained);
                    map.putInt("ulUnconstrainedCount", ulUnconstrainedCount);

                    // At most six maps per tech are kept. Rows come in ascending day order, so the
                    // six oldest of the seven days are kept and today's row is dropped.
                    if (techType.equals("cell")) {
                        if (cellCount < 6) {
                            cellArray.pushMap(map);
                        }
                        cellCount++;
                    }
                    if (techType.equals("wlan")) {
                        if (wifiCount < 6) {
                            wifiArray.pushMap(map);
                        }
                        wifiCount++;
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Log.d(TAG, "Error while trying to get speed history from db:\n" + e.toString());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        mockSpeedHistory.putArray("wifi", wifiArray);
        mockSpeedHistory.putArray("cellular", cellArray);

        db.close();

        return mockSpeedHistory;
    }

    /**
     * Returns a "wifi" array and a "cellular" array. Each map covers one tech and one day, with
     * the average and count of constrained and unconstrained download and upload speeds.
     */
    public WritableMap getOneWeekSpeedHistory() {
        WritableMap oneWeekSpeedHistory = Arguments.createMap();
        SQLiteDatabase db = getReadableDb();
        // Session rows (tech_type not 'unknown', latency > 1) turn each non-positive speed into
        // NULL. The constrained columns carry the unconstrained speed of sessions whose
        // constrained speed is positive. The dates rows add an empty wlan row and an empty cell
        // row for each of the last seven UTC days, so days without sessions still appear with a
        // count of 0. Session days are UTC, while the trend queries use local dates.
        String query = "SELECT \n" +
                "AVG(download_constrained_speed) as dl_constrained,\n" +
                "count(download_constrained_speed) as dl_constrained_count,\n" +
                "AVG(download_unconstrained_speed) as dl_unconstrained, \n" +
                "count(download_unconstrained_speed) as dl_unconstrained_count,\n" +
                "AVG(upload_constrained_speed) as ul_constrained, \n" +
                "count(upload_constrained_speed) as ul_constrained_count,\n" +
                "AVG(upload_unconstrained_speed) as ul_unconstrained,\n" +
                "count(upload_unconstrained_speed) as ul_unconstrained_count,\n" +
                "tech_type,\n" +
                "day \n" +
                "FROM (\n" +
                "WITH RECURSIVE dates(date) AS (\n" +
                "  VALUES(date('now', '-7 day'))\n" +
                "  UNION ALL\n" +
                "  SELECT date(date, '+1 day')\n" +
                "  FROM dates\n" +
                "  WHERE date < date('now')\n" +
                ")\n" +
                "SELECT \n" +
                "date(started_wallclock_seconds, 'unixepoch') as day, \n" +
                "CASE WHEN download_constrained_speed > 0 THEN download_unconstrained_speed ELSE null END as download_constrained_speed,\n" +
                "CASE WHEN download_unconstrained_speed > 0 THEN download_unconstrained_speed ELSE null END as download_unconstrained_speed, \n" +
                "CASE WHEN upload_constrained_speed > 0 THEN upload_unconstrained_speed ELSE null END as upload_constrained_speed, \n" +
                "CASE WHEN upload_unconstrained_speed > 0 THEN upload_unconstrained_speed ELSE null END as upload_unconstrained_speed, \n" +
                "tech_type \n" +
                "FROM session\n" +
                "WHERE tech_type != 'unknown'\n" +
                "AND latency > 1\n" +
                "UNION ALL\n" +
                "SELECT date as day, null as download_constrained_speed, \n" +
                "null as download_unconstrained_speed,\n" +
                "null as upload_constrained_speed, \n" +
                "null as upload_unconstrained_speed,\n" +
                "'wlan' as tech_type FROM dates\n" +
                "UNION ALL\n" +
                "SELECT date as day, null as download_constrained_speed, \n" +
                "null as download_unconstrained_speed,\n" +
                "null as upload_constrained_speed, \n" +
                "null as upload_unconstrained_speed,\n" +
                "'cell' as tech_type FROM dates)\n" +
                "WHERE \n" +
                "day > date('now', '-7 day')\n" +
                "GROUP BY tech_type, day\n" +
                "ORDER BY day asc";

        Cursor c = null;
        try {
            c = db.rawQuery(query, null);
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            return oneWeekSpeedHistory;
        }
        WritableArray cellArray = new WritableNativeArray();
        WritableArray wifiArray = new WritableNativeArray();
        try {
            if (c.moveToFirst()) {
                int cellCount = 0;
                int wifiCount = 0;
                do {
                    WritableMap map = new WritableNativeMap();

                    // A day with no sessions has NULL averages, which are read here through
                    // getDouble.
                    double dlConstrained = c.getDouble(c.getColumnIndex("dl_constrained"));
                    int dlConstrainedCount = c.getInt(c.getColumnIndex("dl_constrained_count"));
                    double ulConstrained = c.getDouble(c.getColumnIndex("ul_constrained"));
                    int ulConstrainedCount = c.getInt(c.getColumnIndex("ul_constrained_count"));
                    double dlUnconstrained = c.getDouble(c.getColumnIndex("dl_unconstrained"));
                    int dlUnconstrainedCount = c.getInt(c.getColumnIndex("dl_unconstrained_count"));
                    double ulUnconstrained = c.getDouble(c.getColumnIndex("ul_unconstrained"));
                    int ulUnconstrainedCount = c.getInt(c.getColumnIndex("ul_unconstrained_count"));

                    String date = c.getString(c.getColumnIndex("day"));
                    String techType = c.getString(c.getColumnIndex("tech_type"));

                    map.putString("date", date);
                    map.putString("techType", techType);
                    map.putDouble("dlConstrained", dlConstrained);
                    map.putInt("dlConstrainedCount", dlConstrainedCount);
                    map.putDouble("ulConstrained", ulConstrained);
                    map.putInt("ulConstrainedCount", ulConstrainedCount);
                    map.putDouble("dlUnconstrained", dlUnconstrained);
                    map.putInt("dlUnconstrainedCount", dlUnconstrainedCount);
                    map.putDouble("ulUnconstrained", ulUnconstrained);
                    map.putInt("ulUnconstrainedCount", ulUnconstrainedCount);

                    // Other tech_type groups coming from sessions fall through both checks. For
                    // cell and wlan only the first six days in ascending order are pushed.
                    if (techType.equals("cell")) {
                        if (cellCount < 6) {
                            cellArray.pushMap(map);
                        }
                        cellCount++;
                    }
                    if (techType.equals("wlan")) {
                        if (wifiCount < 6) {
                            wifiArray.pushMap(map);
                        }
                        wifiCount++;
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Log.d(TAG, "Error while trying to get speed history from db:\n" + e.toString());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        oneWeekSpeedHistory.putArray("wifi", wifiArray);
        oneWeekSpeedHistory.putArray("cellular", cellArray);

        db.close();

        return oneWeekSpeedHistory;
    }

    /**
     * Flattens the sparse array into a map keyed "0" to "n-1" in LongSparseArray order, that is,
     * ascending tile id. The tile ids themselves stay only in the polygons.
     */
    private WritableMap createTileWritableMap(LongSparseArray<WritableMap> tilesMap) {
        WritableMap map = Arguments.createMap();
        for (int i = 0; i < tilesMap.size(); i++) {
            WritableMap tileMap = tilesMap.valueAt(i);
            map.putMap("" + i, tileMap);
        }
        return map;
    }


    // Utility methods

    /**
     * Used to determine if database has been initialized
     *
     * @param context Any Context
     * @return True if database is ready
     */
    static boolean databaseReady(Context context) {
        File dbFile = context.getDatabasePath(DATABASE_NAME);
        Log.d(TAG, "DB Path: " + dbFile.getAbsolutePath() + " Exists: " + dbFile.exists());
        // Both checks are needed: the file has to exist, and the version reported through the
        // broadcast receiver has to equal DATABASE_VERSION.
        boolean canQueryDb = dbExists(context) &&
                (PelnevelSDKBroadcastReceiver.pelnevelSDKDBVersion == DATABASE_VERSION);

        Log.d(TAG, "Can query SDK DB (broadcast): " + canQueryDb);
        // Asks the SDK for its DB version when versions differ. canQueryDb is already computed, so
        // this call still returns false; a later call sees whatever pelnevelSDKDBVersion holds by
        // then.
        if (PelnevelSDKBroadcastReceiver.pelnevelSDKDBVersion != DATABASE_VERSION) {
            Log.d(TAG, "DB versions do not match (broadcast): "
                    + PelnevelSDKBroadcastReceiver.pelnevelSDKDBVersion + " " + DATABASE_VERSION);
            PelnevelSDK.queryDBVersion(context);
        }
        return canQueryDb;
    }


    /**
     * Every query path gets its database here, and each of them closes it again after use.
     */
    private SQLiteDatabase getReadableDb() {
        SQLiteDatabase db = getReadableDatabase();
        return db;
    }

    /**
     * Only checks that the file exists at the database path. It does not open the file or read its
     * version.
     */
    private static boolean dbExists(Context context) {
        File dbFile = context.getDatabasePath(DATABASE_NAME);
        return dbFile.exists();
    }

    /**
     * Sorts a map zoom into buckets: 15 or more gives 0, 13 up to 15 gives 1, 12 up to 13 gives 2,
     * 10 up to 12 gives 3, 9 up to 10 gives 4, and anything lower gives 5. Bucket 0 keeps raw tile
     * ids, and 1 to 5 select zoom_level_N and the polygon zoom in createTilePolygon.
     */
    private int getZoomInt(double zoom) {
        int zoomInt;
        if (zoom >= 15.0) {
            zoomInt = 0;
        } else if (zoom >= 13.0) {
            zoomInt = 1;
        } else if (zoom >= 12.0) {
            zoomInt = 2;
        } else if (zoom >= 10.0) {
            zoomInt = 3;
        } else if (zoom >= 9.0) {
            zoomInt = 4;
        } else {
            zoomInt = 5;
        }
        return zoomInt;
    }
}
