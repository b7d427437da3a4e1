/*
 * Opens measurements.db through one shared SQLiteOpenHelper and scans a table chosen from a fixed
 * list. getInstance builds that helper lazily on the application context. readTable checks the
 * name, runs SELECT * on it, steps through the cursor, and then closes both the cursor and the
 * database. onCreate and onUpgrade are empty, so the helper creates and migrates no schema.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite database helper giving read access to the legacy measurements database.
 * Kept as a singleton.
 */

class LegacyDatabaseHelper extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 1;
    // Database Name
    private static final String DATABASE_NAME = "measurements.db";

    private static final String TAG = "LegacyDatabaseHelper";
    private static LegacyDatabaseHelper instance = null;

    /**
     * Synchronized so that concurrent first calls still build a single instance.
     */
    public static synchronized LegacyDatabaseHelper getInstance(Context context) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (instance == null) {
            instance = new LegacyDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Constructor of the database helper that uses the current context
     *
     * @param context current application context
     */
    private LegacyDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void readTable(String table) {
        // SQL cannot bind table names as parameters, so this check keeps the formatted query
        // limited to the listed tables. An unknown name returns before the database is opened, and
        // a null name throws from isValidTableName.
        if (!isValidTableName(table)) return;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = String.format("SELECT * FROM %s", table);
        Cursor cursor;
        try {
            cursor = db.rawQuery(selectQuery, null);
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            return;
        }

        try {
            if (cursor.moveToFirst()) {
                while (cursor.moveToNext()) {

                }
            }

        } catch (Exception e) {
            Log.w(TAG, "Error while trying to get sessions from database");
        } finally {
            // Runs whether or not the cursor walk threw, so the cursor is always released.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // Closes the shared connection; the next getReadableDatabase call reopens it.
        db.close();
    }

    /**
     * Matching is exact and case-sensitive, so "Session" is rejected while "session" passes.
     */
    private boolean isValidTableName(String table) {
        return (table
                .equals("capacity_measurements")
                || table
                .equals("applications")
                || table
                .equals("data_usage")
                || table
                .equals("device")
                || table
                .equals("host_application")
                || table
                .equals("radio_gsm")
                || table
                .equals("radio_lte")
                || table
                .equals("radio_wcdma")
                || table
                .equals("radio_wifi")
                || table
                .equals("session")
                || table
                .equals("sim_card"));
    }

    /**
     * If measurements.db does not exist, it is created empty at version 1; the SELECT then fails,
     * and readTable logs the failure and returns.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }


}
