/*
 * Manages the measurement database: it removes session and radio rows by time window, by age or by
 * file size, and reads sessions joined with their radio samples into one JSON string. Every method
 * gets the database through DatabaseHelperDataDB.getInstance, so callers only pass a Context and
 * no call order is needed. The read path runs one grouped SQL query and copies each result row,
 * column by column, into a CombinedResultRow through the null-aware getters at the end. It
 * collects the rows in a CombinedResult and serialises that. The three delete paths work over the
 * same six tables and log a count for each table.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Methods keep nothing between calls except the log tag. Each one fetches the database from
 * DatabaseHelperDataDB.getInstance itself.
 */
public class CombinedResultHandler {

	private DatabaseHelperDataDB databaseHelperDataDB;
	/**
	 * Log tag used by every log call in the class.
	 */
	private String TAG = "CombinedResultHandler";

	/**
	 * Deletes, from six tables, every row whose time falls in (from, to], and returns the summed
	 * count. Both bounds are given in seconds and turned into milliseconds. The session table is
	 * matched on started_wallclock and the radio tables on timestamp. No transaction wraps the six
	 * deletes, so if one throws, the deletes before it stay done.
	 */
	public Integer deleteCombinedResultRows(Context context, long fromTimeSeconds, long toTimeSeconds) {
		SQLiteDatabase db = DatabaseHelperDataDB.getInstance(context).getWritableDatabase();

		int rowsDeleted = 0;
		// Both bounds become milliseconds. The upper bound is clamped first so the multiply cannot
		// overflow: toTimeSeconds = Long.MAX_VALUE becomes 9223372036854775, and times 1000 that
		// is 9223372036854775000, still below Long.MAX_VALUE. With from = 1000 and to = 2000 the
		// args are "1000000" and "2000000".
		String[] whereArgs = new String[] {String.valueOf(fromTimeSeconds * 1000), String.valueOf(Math.min(toTimeSeconds, Long.MAX_VALUE / 1000) * 1000)};
		// The lower bound is exclusive and the upper bound inclusive. Back-to-back windows such as
		// (0, 1000] and (1000, 2000] therefore never match the same row twice. When from is at or
		// above to, nothing matches and each count is 0.
		int rowsDeletedSession = db.delete(
				"session",
				"started_wallclock > ? AND started_wallclock <= ?",
				whereArgs);
		Log.w(TAG, "rows deleted from session: " + rowsDeletedSession);
		rowsDeleted += rowsDeletedSession;

		// The radio tables use the same arguments on their own timestamp column. They are pruned
		// by sample time, not by the time of the session each sample belongs to.
		int rowsDeletedRadioLte = db.delete(
				"radio_lte",
				"timestamp > ? AND timestamp <= ?",
				whereArgs);
		Log.w(TAG, "rows deleted from radio_lte: " + rowsDeletedRadioLte);
		rowsDeleted += rowsDeletedRadioLte;

		int rowsDeletedRadioNr = db.delete(
				"radio_nr",
				"timestamp > ? AND timestamp <= ?",
				whereArgs);
		Log.w(TAG, "rows deleted from radio_nr: " + rowsDeletedRadioNr);
		rowsDeleted += rowsDeletedRadioNr;

		int rowsDeletedRadioWifi = db.delete(
				"radio_wifi",
				"timestamp > ? AND timestamp <= ?",
				whereArgs);
		Log.w(TAG, "rows deleted from radio_wifi: " + rowsDeletedRadioWifi);
		rowsDeleted += rowsDeletedRadioWifi;

		int rowsDeletedRadioWcdma = db.delete(
				"radio_wcdma",
				"timestamp > ? AND timestamp <= ?",
				whereArgs);
		Log.w(TAG, "rows deleted from radio_wcdma: " + rowsDeletedRadioWcdma);
		rowsDeleted += rowsDeletedRadioWcdma;

		int rowsDeletedRadioGsm = db.delete(
				"radio_gsm",
				"timestamp > ? AND timestamp <= ?",
				whereArgs);
		Log.w(TAG, "rows deleted from radio_gsm: " + rowsDeletedRadioGsm);
		rowsDeleted += rowsDeletedRadioGsm;


		// The total is the plain sum of the six per-table counts, so it mixes session rows with
		// radio samples.
		return rowsDeleted;
	}

	/**
	 * Removes, from the same six tables, every row older than a cutoff built from
	 * Time.getWallClockTimeInMicros and InternalSettings.getDatabaseAgeLimit, and returns the
	 * summed count. The comparison is a strict less-than, so a row stamped exactly at the cutoff
	 * survives.
	 */
	public Integer deleteOldCombinedResultRows(Context context) {
		SQLiteDatabase db = DatabaseHelperDataDB.getInstance(context).getWritableDatabase();

		int rowsDeleted = 0;
		Log.d(TAG, "Deleting old DB rows...");
		Log.d(TAG, "AgeLimit: " + InternalSettings.getDatabaseAgeLimit());
		String[] whereArgs;

		// Cutoff = current clock value minus the age limit times 1000. With an age limit of 5000,
		// the cutoff sits 5,000,000 below the clock value. The 1000L literal forces long
		// arithmetic, so the product cannot overflow int before the subtraction.
		long oldestTime =  Time.getWallClockTimeInMicros() - InternalSettings.getDatabaseAgeLimit() * 1000L;
		Log.d(TAG, "Deleting data older than: " + Util.getUTCTimestampStringFromMicros(oldestTime));
		// One argument array serves all six deletes, so every table is cut at the same instant
		// even if the clock moves during the run.
		whereArgs = new String[] {"" + oldestTime};
		// Session rows go by their start time. A session that began before the cutoff is removed
		// even if it ended after it.
		int rowsDeletedSession = db.delete(
				"session",
				"started_wallclock < ? ",
				whereArgs);
		Log.w(TAG, "old rows deleted from session: " + rowsDeletedSession);
		rowsDeleted += rowsDeletedSession;

		// Radio tables are cut on their own sample timestamp, whether or not the parent session
		// was kept.
		int rowsDeletedRadioLte = db.delete(
				"radio_lte",
				"timestamp < ? ",
				whereArgs);
		Log.w(TAG, "rows deleted from radio_lte: " + rowsDeletedRadioLte);
		rowsDeleted += rowsDeletedRadioLte;

		int rowsDeletedRadioNr = db.delete(
				"radio_nr",
				"timestamp < ? ",
				whereArgs);
		Log.w(TAG, "rows deleted from radio_nr: " + rowsDeletedRadioNr);
		rowsDeleted += rowsDeletedRadioNr;

		int rowsDeletedRadioWifi = db.delete(
				"radio_wifi",
				"timestamp < ? ",
				whereArgs);
		Log.w(TAG, "rows deleted from radio_wifi: " + rowsDeletedRadioWifi);
		rowsDeleted += rowsDeletedRadioWifi;

		int rowsDeletedRadioWcdma = db.delete(
				"radio_wcdma",
				"timestamp < ? ",
				whereArgs);
		Log.w(TAG, "rows deleted from radio_wcdma: " + rowsDeletedRadioWcdma);
		rowsDeleted += rowsDeletedRadioWcdma;

		int rowsDeletedRadioGsm = db.delete(
				"radio_gsm",
				"timestamp < ? ",
				whereArgs);
		Log.w(TAG, "rows deleted from radio_gsm: " + rowsDeletedRadioGsm);
		rowsDeleted += rowsDeletedRadioGsm;

		// Returned boxed, but never null on a normal return, since it starts at 0 and only adds
		// counts.
		return rowsDeleted;
	}

	public void deleteBySize(Context context){
		Log.w(TAG, "Checking db size...");
		SQLiteDatabase db = DatabaseHelperDataDB.getInstance(context).getWritableDatabase();
		String sql = "PRAGMA page_count;";
		Cursor cursor = db.rawQuery(sql,null);
		cursor.moveToFirst();
		int pageCount = cursor.getInt(0);
		cursor.close();

		sql = "PRAGMA page_size;";
		cursor = db.rawQuery(sql,null);
		cursor.moveToFirst();
		int pageSize = cursor.getInt(0);
		cursor.close();
		// The long cast on pageCount makes the product 64-bit before the division. Example: 2048
		// pages of 4096 bytes is 8,388,608 bytes, and divided by 1024.0 that gives 8192.0.
		double sizeKB = (long)pageCount * pageSize / 1024.0;
		// The KB figure is then scaled by 1000. The 8192.0 from the example above becomes
		// 8,192,000, and that is the value compared with the size limit and logged.
		sizeKB = sizeKB * 1000;
		Log.w(TAG, "db size: " + sizeKB);
		Log.w(TAG, "db size limit: " + InternalSettings.getDatabaseSizeLimit());

		// Strictly greater: a size equal to the limit triggers no deletion.
		if (sizeKB > InternalSettings.getDatabaseSizeLimit()){
			Log.w(TAG, "deleting  25%");
			// Sessions are ordered by started_wallclock and picked by session_number. Each radio
			// table uses timestamp for both roles. Every table is trimmed by its own oldest
			// quarter, so the radio samples removed do not follow the sessions removed.
			delete("session","session_number","started_wallclock",context);
			delete("radio_lte","timestamp","timestamp",context);
			delete("radio_nr","timestamp","timestamp",context);
			delete("radio_wifi","timestamp","timestamp",context);
			delete("radio_wcdma","timestamp","timestamp",context);
			delete("radio_gsm","timestamp","timestamp",context);
		}
	}

	/**
	 * Deletes roughly the oldest 25% of rows in tablename: rows are ordered ascending by the
	 * timestamp column and chosen through the id column. The count and the delete run as two
	 * statements outside any transaction here, so rows written in between change the share
	 * actually removed. The table and column names are pasted into the SQL text, so they must be
	 * literal names like those passed from deleteBySize.
	 */
	private void delete(String tablename,String id, String timestamp,Context context){
		SQLiteDatabase db = DatabaseHelperDataDB.getInstance(context).getWritableDatabase();
		// Retrieve the number of rows in the table
		String countQuery = "SELECT COUNT(*) FROM " + tablename;
		Cursor countCursor = db.rawQuery(countQuery, null);
		countCursor.moveToFirst();
		// COUNT(*) always yields exactly one row, so moveToFirst succeeds even on an empty table,
		// where rowCount is 0.
		int rowCount = countCursor.getInt(0);
		countCursor.close();
		Log.w(TAG, String.valueOf(rowCount));
		// Calculate the number of rows to delete (25%)
		int rowsToDelete = (int) (rowCount * 0.25);

		// Delete the first 25% of rows
		String deleteQuery = "DELETE FROM " + tablename + " WHERE " + id + " IN " +
				"(SELECT " + id + " FROM " + tablename + " ORDER BY " + timestamp + " ASC LIMIT " + rowsToDelete + ")";
		// The cast truncates. 10 rows give 2.5, so LIMIT 2. With 3 rows or fewer the result is
		// LIMIT 0 and nothing is removed, so a small table is never emptied by this path.
		Log.w(TAG, deleteQuery);
		// The outer delete matches by value. If the id column holds duplicates, as timestamp can
		// in the radio tables, every row sharing a selected value goes, which can exceed
		// rowsToDelete.
		db.execSQL(deleteQuery);
	}



	/**
	 * Reads every session whose end time (started_wallclock + duration) falls in [from, to), with
	 * the bounds given in seconds. Each session is joined with its radio samples and folded into
	 * one row, and the rows are returned as a JSON string. The window is inclusive at the bottom
	 * and exclusive at the top, and it keys on end time rather than start time. Each grouped
	 * result row becomes a CombinedResultRow added to a CombinedResult, which produces the output.
	 */
	public String getCombinedResult(Context context, long fromTimeSeconds, long toTimeSeconds) {
		Log.w(TAG, String.valueOf(fromTimeSeconds));
		Log.w(TAG, String.valueOf(toTimeSeconds));
		// Wall-clock times taken around the query are logged as START TIME and END TIME to show
		// how long the read took.
		DateFormat df = DateFormat.getTimeInstance();
		Calendar cal = Calendar.getInstance();
		Date time0 = cal.getTime();
		String time0s = df.format(time0);
		Log.w(TAG, "START TIME" + time0);

		CombinedResultRow cRR;
		CombinedResult combinedResult;
		combinedResult = new CombinedResult();

		// A readable handle is enough, since this path only runs a SELECT.
		SQLiteDatabase db = DatabaseHelperDataDB.getInstance(context).getReadableDatabase();
		// One row per session: GROUP BY lists every selected session column, so the joined radio
		// rows collapse into MAX or AVG values. cell_tech picks the source in each CASE. For asu,
		// 13 reads radio_lte, 2 reads radio_gsm and any other value reads radio_wcdma. For dbm and
		// the NR columns, 20 reads the radio_nr_sa alias and 13 reads radio_nr_nsa (radio_lte for
		// dbm). Any other value yields NULL, because those CASEs have no ELSE. radio_nr is joined
		// twice: as radio_nr_nsa by session only, and as radio_nr_sa also requiring cell_id = nci.
		// Left joins keep sessions without radio rows, with their aggregates NULL.
		String sql = "select\n" +
				"session.altitude,\n" +
				"session.altitude_accuracy,\n" +
				"session.area_code,\n" +
				"session.bssid,\n" +
				"session.cell_id,\n" +
				"session.cell_mcc,\n" +
				"session.cell_mnc,\n" +
				"session.cell_tech,\n" +
				"/*TYPO*/\n" +
				"session.download_average_speed,\n" +
				"session.dl_bytes_average_deviation,\n" +
				"session.download_constrained_speed,\n" +
				"session.dl_packets_average_deviation,\n" +
				"session.dl_speed_average_deviation,\n" +
				"session.download_total_bytes,\n" +
				"session.download_total_packets,\n" +
				"session.download_unconstrained_speed as download_top_speed,\n" +
				"session.echo_duplicates,\n" +
				"session.echos_received,\n" +
				"session.echos_sent,\n" +
				"session.end_reason,\n" +
				"session.latency,\n" +
				"session.latency_average_deviation,\n" +
				"session.echos_jitter as latency_jitter,\n" +
				"session.latency_max,\n" +
				"session.latency_min,\n" +
				"session.echos_out_of_order as latency_out_of_order,\n" +
				"session.latitude,\n" +
				"session.location_accuracy,\n" +
				"session.location_request_time,\n" +
				"session.location_source,\n" +
				"session.location_speed,\n" +
				"session.location_time,\n" +
				"session.longitude,\n" +
				"session.network_mcc,\n" +
				"session.network_mnc,\n" +
				"session.probe_relative_owd_avg as probe_interval_average,\n" +
				"session.probe_relative_owd_avg_deviation as probe_interval_average_deviation,\n" +
				"session.probe_relative_owd_max as probe_interval_max,\n" +
				"session.probe_relative_owd_min as probe_interval_min,\n" +
				"/*TYPO*/\n" +
				"session.probe_server_ip_address,\n" +
				"session.probes_lost,\n" +
				"session.probes_received,\n" +
				"session.is_roaming,\n" +
				"session.session_number as session_id,\n" +
				"session.sim_card_name,\n" +
				"session.ssid,\n" +
				"session.started_monotonic,\n" +
				"session.started_wallclock,\n" +
				"session.started_wallclock + duration  as ended_wallclock,\n" +
				"session.duration,\n" +
				"session.subscriber_mcc,\n" +
				"session.subscriber_mnc,\n" +
				"session.tech_type,\n" +
				"session.tile_id,\n" +
				"session.upload_average_speed,\n" +
				"session.ul_bytes_average_deviation,\n" +
				"session.upload_constrained_speed,\n" +
				"session.ul_packets_average_deviation,\n" +
				"session.ul_speed_average_deviation,\n" +
				"session.upload_total_bytes,\n" +
				"session.upload_total_packets,\n" +
				"session.upload_unconstrained_speed as upload_top_speed,\n" +
				"session.user_session,\n" +
				"session.voice_call,\n" +
				"session.screen_on,\n" +
				"MAX(radio_gsm.arfcn) as arfcn,\n" +
				"MAX(radio_wcdma.uarfcn) as uarfcn,\n" +
				"AVG(radio_gsm.ber) as ber,\n" +
				"CASE\n" +
				"    WHEN cell_tech = 2 THEN AVG(radio_gsm.receive_power)\n" +
				"    ELSE AVG(radio_wcdma.receive_power)\n" +
				"END as receive_power,\n" +
				"AVG(radio_gsm.rssi) as rssi,\n" +
				"session.signal_strength,\n" +
				"\n" +
				"CASE\n" +
				"    WHEN cell_tech = 13 THEN AVG(radio_lte.asu)\n" +
				"    WHEN cell_tech = 2 THEN AVG(radio_gsm.asu)\n" +
				"    ELSE AVG(radio_wcdma.asu)\n" +
				"END as asu,\n" +
				"\n" +
				"MAX(radio_lte.basestation_id) as basestation_id,\n" +
				"MAX(radio_lte.carrier_aggregation) as carrier_aggregation,\n" +
				"MAX(radio_lte.cqi) as cqi,\n" +
				"\n" +
				"CASE\n" +
				"    WHEN cell_tech = 20 THEN AVG(radio_nr_sa.dbm)\n" +
				"    WHEN cell_tech = 13 THEN AVG(radio_lte.dbm)\n" +
				"END as dbm,\n" +
				"\n" +
				"MAX(radio_lte.EARFCN) as EARFCN,\n" +
				"MAX(radio_lte.endc_available) as endc_available,\n" +
				"MAX(radio_lte.nr_available) as nr_available,\n" +
				"session.nr_state,\n" +
				"AVG(radio_lte.RSRP) as RSRP,\n" +
				"AVG(radio_lte.RSRQ) as RSRQ,\n" +
				"AVG(radio_lte.rssnr) as rssnr,\n" +
				"MAX(radio_lte.sector_id) as sector_id,\n" +
				"AVG(radio_lte.timing_advance) as timing_advance,\n" +
				"\n" +
				"CASE\n" +
				"    WHEN cell_tech = 20 THEN AVG(radio_nr_sa.asu)\n" +
				"    WHEN cell_tech = 13 THEN AVG(radio_nr_nsa.asu)\n" +
				"END as asu_nr,\n" +
				"\n" +
				"CASE\n" +
				"    WHEN cell_tech = 20 THEN AVG(radio_nr_sa.csi_rsrp)\n" +
				"    WHEN cell_tech = 13 THEN AVG(radio_nr_nsa.csi_rsrp)\n" +
				"END as csi_rsrp,\n" +
				"\n" +
				"CASE\n" +
				"    WHEN cell_tech = 20 THEN AVG(radio_nr_sa.csi_rsrq)\n" +
				"    WHEN cell_tech = 13 THEN AVG(radio_nr_nsa.csi_rsrq)\n" +
				"END as csi_rsrq,\n" +
				"\n" +
				"CASE\n" +
				"    WHEN cell_tech = 20 THEN AVG(radio_nr_sa.csi_sinr)\n" +
				"    WHEN cell_tech = 13 THEN AVG(radio_nr_nsa.csi_sinr)\n" +
				"END as csi_sinr,\n" +
				"\n" +
				"CASE\n" +
				"    WHEN cell_tech = 20 THEN AVG(radio_nr_sa.nci)\n" +
				"    WHEN cell_tech = 13 THEN AVG(radio_nr_nsa.nci)\n" +
				"END as nci,\n" +
				"\n" +
				"CASE\n" +
				"    WHEN cell_tech = 20 THEN AVG(radio_nr_sa.net_type)\n" +
				"    WHEN cell_tech = 13 THEN AVG(radio_nr_nsa.net_type)\n" +
				"END as net_type,\n" +
				"\n" +
				"CASE\n" +
				"    WHEN cell_tech = 20 THEN MAX(radio_nr_sa.nrarfcn)\n" +
				"    WHEN cell_tech = 13 THEN MAX(radio_nr_nsa.nrarfcn)\n" +
				"END as nrarfcn,\n" +
				"\n" +
				"CASE\n" +
				"    WHEN cell_tech = 20 THEN MAX(radio_nr_sa.cell_id)\n" +
				"    WHEN cell_tech = 13 THEN MAX(radio_nr_nsa.cell_id)\n" +
				"END as pci,\n" +
				"\n" +
				"CASE\n" +
				"    WHEN cell_tech = 20 THEN AVG(radio_nr_sa.signal_strength)\n" +
				"    WHEN cell_tech = 13 THEN AVG(radio_nr_nsa.signal_strength)\n" +
				"END as signal_strength_nr,\n" +
				"\n" +
				"CASE\n" +
				"    WHEN cell_tech = 20 THEN AVG(radio_nr_sa.ss_rsrp)\n" +
				"    WHEN cell_tech = 13 THEN AVG(radio_nr_nsa.ss_rsrp)\n" +
				"END as ss_rsrp,\n" +
				"\n" +
				"CASE\n" +
				"    WHEN cell_tech = 20 THEN AVG(radio_nr_sa.ss_rsrq)\n" +
				"    WHEN cell_tech = 13 THEN AVG(radio_nr_nsa.ss_rsrq)\n" +
				"END as ss_rsrq,\n" +
				"\n" +
				"\n" +
				"CASE\n" +
				"    WHEN cell_tech = 20 THEN AVG(radio_nr_sa.ss_sinr)\n" +
				"    WHEN cell_tech = 13 THEN AVG(radio_nr_nsa.ss_sinr)\n" +
				"END as ss_sinr,\n" +
				"\n" +
				"CASE\n" +
				"    WHEN cell_tech = 20 THEN MAX(radio_nr_sa.area_code)\n" +
				"    WHEN cell_tech = 13 THEN MAX(radio_nr_nsa.area_code)\n" +
				"END as tac\n" +
				"\n" +
				"From session\n" +
				"left join radio_gsm on session.session_number = radio_gsm.session_number and session.cell_id = radio_gsm.cell_id\n" +
				"left join radio_wcdma on session.session_number = radio_wcdma.session_number and session.cell_id = radio_wcdma.cell_id\n" +
				"left join radio_lte on session.session_number = radio_lte.session_number and session.cell_id = radio_lte.cell_id\n" +
				"left join radio_nr as radio_nr_nsa on session.session_number = radio_nr_nsa.session_number\n" +
				"left join radio_nr as radio_nr_sa on session.session_number = radio_nr_sa.session_number and session.cell_id = radio_nr_sa.nci\n" +
				"left join radio_wifi on session.session_number = radio_wifi.session_number and session.bssid = radio_wifi.bssid and session.ssid = radio_wifi.ssid\n" +
				"where (started_wallclock + duration) >= " + fromTimeSeconds * 1000 + " AND (started_wallclock + duration) < " + Math.min(toTimeSeconds, Long.MAX_VALUE / 1000) * 1000 +"\n" +
				"GROUP BY \n" +
				"session_id,\n" +
				"session.altitude,\n" +
				"session.altitude_accuracy,\n" +
				"session.area_code,\n" +
				"session.bssid,\n" +
				"session.cell_id,\n" +
				"session.cell_mcc,\n" +
				"session.cell_mnc,\n" +
				"session.cell_tech,\n" +
				"session.download_average_speed,\n" +
				"session.dl_bytes_average_deviation,\n" +
				"session.download_constrained_speed,\n" +
				"session.dl_packets_average_deviation,\n" +
				"session.dl_speed_average_deviation,\n" +
				"session.download_total_bytes,\n" +
				"session.download_total_packets,\n" +
				"download_top_speed,\n" +
				"session.echo_duplicates,\n" +
				"session.echos_received,\n" +
				"session.echos_sent,\n" +

				"session.end_reason,\n" +

				"session.latency,\n" +
				"session.latency_average_deviation,\n" +
				"latency_jitter,\n" +
				"session.latency_max,\n" +
				"session.latency_min,\n" +
				"latency_out_of_order,\n" +
				"session.latitude,\n" +
				"session.location_accuracy,\n" +
				"session.location_request_time,\n" +
				"session.location_source,\n" +
				"session.location_speed,\n" +
				"session.location_time,\n" +
				"session.longitude,\n" +
				"session.network_mcc,\n" +
				"session.network_mnc,\n" +
				"probe_interval_average,\n" +
				"probe_interval_average_deviation,\n" +
				"probe_interval_max,\n" +
				"probe_interval_min,\n" +
				"session.probe_server_ip_address,\n" +
				"session.probes_lost,\n" +
				"session.probes_received,\n" +
				"session.is_roaming,\n" +
				"session.sim_card_name,\n" +
				"session.ssid,\n" +
				"session.started_monotonic,\n" +
				"session.started_wallclock,\n" +
				"ended_wallclock,\n" +
				"session.duration,\n" +
				"session.subscriber_mcc,\n" +
				"session.subscriber_mnc,\n" +
				"session.tech_type,\n" +
				"session.tile_id,\n" +
				"session.upload_average_speed,\n" +
				"session.ul_bytes_average_deviation,\n" +
				"session.upload_constrained_speed,\n" +
				"session.ul_packets_average_deviation,\n" +
				"session.ul_speed_average_deviation,\n" +
				"session.upload_total_bytes,\n" +
				"session.upload_total_packets,\n" +
				"upload_top_speed,\n" +
				"session.user_session,\n" +
				"session.voice_call,\n" +
				"session.screen_on,\n" +
				"session.signal_strength,\n" +
				"session.nr_state";
		// The bounds are written into the SQL text, so rawQuery gets null for its arguments.
		// Example with from = 1000 and to = 2000 seconds: a session with started_wallclock 999,000
		// and duration 1,000 ends at 1,000,000 and is kept. A session ending at 2,000,000 is not
		// kept. The upper bound is clamped the same way as in deleteCombinedResultRows.
		Cursor cursor = db.rawQuery(sql, null);

		int columnIndex;
		// A fresh cursor sits before the first row, so moveToNext visits every row. On an empty
		// result the body never runs and the output is an empty CombinedResult.
		while (cursor.moveToNext()) {
			// A new row object for each result row, so no values carry over between sessions.
			cRR = new CombinedResultRow();
			// columns missing from the result are skipped
			columnIndex = cursor.getColumnIndex("altitude");
			if(columnIndex!=-1){
				cRR.setAltitude(getFloatOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("altitude_accuracy");
			if(columnIndex!=-1){
				cRR.setAltitudeAccuracy(getFloatOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("area_code");
			if(columnIndex!=-1){
				cRR.setAreaCode(cursor.getString(columnIndex));
			}
			columnIndex = cursor.getColumnIndex("bssid");
			if(columnIndex!=-1){
				cRR.setBssid(cursor.getString(columnIndex));
			}
			columnIndex = cursor.getColumnIndex("cell_id");
			if(columnIndex!=-1){
				// Read as a long, so a cell id above Integer.MAX_VALUE is kept whole.
				cRR.setCellId(getLongOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("cell_mcc");
			if(columnIndex!=-1){
				cRR.setCellMcc(cursor.getString(columnIndex));
			}
			columnIndex = cursor.getColumnIndex("cell_mnc");
			if(columnIndex!=-1){
				cRR.setCellMnc(cursor.getString(columnIndex));
			}
			columnIndex = cursor.getColumnIndex("cell_tech");
			if(columnIndex!=-1){
				cRR.setCellTech(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("download_average_speed");
			if(columnIndex!=-1){
				cRR.setDownloadAverageSpeed(getFloatOrNull(cursor, columnIndex));
			}

			columnIndex = cursor.getColumnIndex("download_constrained_speed");
			if (columnIndex != -1) {
				Integer downloadConstrainedSpeed = getIntegerOrNull(cursor, columnIndex);
				// download_constrained_speed is reduced to a flag. A value above 0 sets it true.
				// 0, a negative value or NULL leaves the row's flag as it was.
				if(downloadConstrainedSpeed != null && downloadConstrainedSpeed > 0) {
					cRR.setDownloadConstrained(true);
				}
			}

			columnIndex = cursor.getColumnIndex("dl_bytes_average_deviation");
			if(columnIndex!=-1){
				cRR.setDownloadBytesAverageDeviation(getFloatOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("dl_packets_average_deviation");
			if(columnIndex!=-1){
				cRR.setDownloadPacketsAverageDeviation(getFloatOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("dl_speed_average_deviation");
			if(columnIndex!=-1){
				cRR.setDownloadSpeedAverageDeviation(getFloatOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("download_total_bytes");
			if(columnIndex!=-1){
				cRR.setDownloadTotalBytes(getFloatOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("download_total_Packets");
			if(columnIndex!=-1){
				cRR.setDownloadTotalPackets(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("download_top_speed");
			if(columnIndex!=-1){
				cRR.setDownloadTopSpeed(getFloatOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("duration");
			if(columnIndex!=-1){
				cRR.setDuration(getFloatOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("echo_duplicates");
			if(columnIndex!=-1){
				cRR.setEchoDuplicates(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("echos_received");
			if(columnIndex!=-1){
				cRR.setEchosReceived(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("echos_sent");
			if(columnIndex!=-1){
				cRR.setEchosSent(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("end_reason");
			if(columnIndex!=-1){
				cRR.setEndReason(cursor.getString(columnIndex));
			}
			// ended_wallclock is the SQL expression started_wallclock + duration, so it is NULL
			// when either part is NULL.
			columnIndex = cursor.getColumnIndex("ended_wallclock");
			if(columnIndex!=-1){
				cRR.setEndedWallclock(getLongOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("latency");
			if(columnIndex!=-1){
				cRR.setLatency(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("latency_average_deviation");
			if(columnIndex!=-1){
				cRR.setLatencyAverageDeviation(getFloatOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("latency_jitter");
			if(columnIndex!=-1){
				cRR.setLatencyJitter(getFloatOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("latency_max");
			if(columnIndex!=-1){
				cRR.setLatencyMax(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("latency_min");
			if(columnIndex!=-1){
				cRR.setLatencyMin(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("latency_out_of_order");
			if(columnIndex!=-1){
				cRR.setLatencyOutOfOrder(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("latitude");
			if(columnIndex!=-1){
				cRR.setLatitude(getFloatOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("location_accuracy");
			if(columnIndex!=-1){
				cRR.setLocationAccuracy(getFloatOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("location_request_time");
			if(columnIndex!=-1){
				cRR.setLocationRequestTime(getLongOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("location_source");
			if(columnIndex!=-1){
				cRR.setLocationSource(cursor.getString(columnIndex));
			}
			columnIndex = cursor.getColumnIndex("location_speed");
			if(columnIndex!=-1){
				cRR.setLocationSpeed(getFloatOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("location_time");
			if(columnIndex!=-1){
				cRR.setLocationTime(getFloatOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("longitude");
			if(columnIndex!=-1){
				cRR.setLongitude(getFloatOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("network_mcc");
			if(columnIndex!=-1){
				cRR.setNetworkMcc(cursor.getString(columnIndex));
			}
			columnIndex = cursor.getColumnIndex("network_mnc");
			if(columnIndex!=-1){
				cRR.setNetworkMnc(cursor.getString(columnIndex));
			}
			columnIndex = cursor.getColumnIndex("probe_interval_average");
			if(columnIndex!=-1){
				// The probe_interval_* aliases carry the probe_relative_owd_* columns, which is
				// why they land in the ProbeRelativeOWD setters.
				cRR.setProbeRelativeOWDAverage(getFloatOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("probe_interval_average_deviation");
			if(columnIndex!=-1){
				cRR.setProbeRelativeOWDlAverageDeviation(getFloatOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("probe_interval_max");
			if(columnIndex!=-1){
				cRR.setProbeRelativeOWDMax(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("probe_interval_min");
			if(columnIndex!=-1){
				cRR.setProbeRelativeOWDMin(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("probe_server_ip_address");
			if(columnIndex!=-1){
				cRR.setProbeServerIPAddress(cursor.getString(columnIndex));
			}
			columnIndex = cursor.getColumnIndex("probes_lost");
			if(columnIndex!=-1){
				cRR.setProbesLost(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("probes_received");
			if(columnIndex!=-1){
				cRR.setProbesReceived(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("is_roaming");
			if(columnIndex!=-1){
				// is_roaming holds NetInfo's ROAMING, NOT_ROAMING or UNKNOWN, not a 0/1 flag.
				Integer isRoaming = getIntegerOrNull(cursor, columnIndex);
				// NULL or NetInfo.UNKNOWN becomes null. NetInfo.ROAMING becomes true. Any other
				// stored value becomes false.
				cRR.setRoaming(isRoaming == null || isRoaming == NetInfo.UNKNOWN ? null : isRoaming == NetInfo.ROAMING);
			}
			columnIndex = cursor.getColumnIndex("sim_card_name");
			if(columnIndex!=-1){
				cRR.setSimCardName(cursor.getString(columnIndex));
			}
			columnIndex = cursor.getColumnIndex("ssid");
			if(columnIndex!=-1){
				cRR.setSsid(cursor.getString(columnIndex));
			}
			columnIndex = cursor.getColumnIndex("started_monotonic");
			if(columnIndex!=-1){
				cRR.setStartedMonotonic(getFloatOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("started_wallclock");
			if(columnIndex!=-1){
				cRR.setStartedWallclock(getLongOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("subscriber_mcc");
			if(columnIndex!=-1){
				cRR.setSubscriberMcc(cursor.getString(columnIndex));
			}
			columnIndex = cursor.getColumnIndex("subscriber_mnc");
			if(columnIndex!=-1){
				cRR.setSubscriberMnc(cursor.getString(columnIndex));
			}
			columnIndex = cursor.getColumnIndex("tech_type");
			if(columnIndex!=-1){
				cRR.setTechType(cursor.getString(columnIndex));
			}
			columnIndex = cursor.getColumnIndex("tile_id");
			if(columnIndex!=-1){
				cRR.setTileId(getLongOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("upload_average_speed");
			if(columnIndex!=-1){
				cRR.setUploadAverageSpeed(getFloatOrNull(cursor, columnIndex));
			}

			columnIndex = cursor.getColumnIndex("upload_constrained_speed");
			if (columnIndex != -1) {
				Integer uploadConstrainedSpeed = getIntegerOrNull(cursor, columnIndex);
				if(uploadConstrainedSpeed != null && uploadConstrainedSpeed > 0) {
					// Same rule as the download flag: only a value above 0 sets it, and nothing
					// here sets it back to false.
					cRR.setUploadConstrained(true);
				}
			}

			columnIndex = cursor.getColumnIndex("ul_bytes_average_deviation");
			if(columnIndex!=-1){
				cRR.setUploadBytesAverageDeviation(getFloatOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("ul_packets_average_deviation");
			if(columnIndex!=-1){
				cRR.setUploadPacketsAverageDeviation(getFloatOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("ul_speed_average_deviation");
			if(columnIndex!=-1){
				cRR.setUploadSpeedAverageDeviation(getFloatOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("upload_total_bytes");
			if(columnIndex!=-1){
				cRR.setUploadTotalBytes(getFloatOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("upload_total_Packets");
			if(columnIndex!=-1){
				cRR.setUploadTotalPackets(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("upload_top_speed");
			if(columnIndex!=-1){
				cRR.setUploadTopSpeed(getFloatOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("user_session");
			if(columnIndex!=-1){
				cRR.setUserSession(cursor.getString(columnIndex));
			}
			columnIndex = cursor.getColumnIndex("voice_call");
			if(columnIndex!=-1){
				cRR.setVoiceCall(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("screen_on");
			if(columnIndex!=-1){
				// screen_on is true only for a stored 1. 0 or any other number gives false, and
				// NULL stays null.
				cRR.setScreenOn(getBooleanOrNull(cursor,columnIndex));
			}
			columnIndex = cursor.getColumnIndex("session_id");
			if(columnIndex!=-1){
				// session_id is the alias for session_number. It is read as a string whatever its
				// stored type.
				cRR.setSessionId(cursor.getString(columnIndex));
			}
			columnIndex = cursor.getColumnIndex("signal_strength");
			if(columnIndex!=-1){
				cRR.setSignalStrength(getFloatOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("arfcn");
			if(columnIndex!=-1){
				cRR.setArfcn(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("ber");
			if(columnIndex!=-1){
				cRR.setBer(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("receive_power");
			if(columnIndex!=-1){
				// receive_power is an average taken from radio_gsm when cell_tech is 2 and from
				// radio_wcdma otherwise. It is passed to an integer setter.
				cRR.setReceivePower(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("rssi");
			if(columnIndex!=-1){
				cRR.setRssi(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("uarfcn");
			if(columnIndex!=-1){
				cRR.setUarfcn(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("asu");
			if(columnIndex!=-1){
				cRR.setAsu(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("basestation_id");
			if(columnIndex!=-1){
				cRR.setBaseStationId(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("carrier_aggregation");
			if(columnIndex!=-1){
				// carrier_aggregation is the MAX over the session's joined LTE samples. With 0/1
				// values it reads true when any sample had 1; endc_available and nr_available
				// below work the same way.
				cRR.setCarrierAggregation(getBooleanOrNull(cursor,columnIndex));
			}
			columnIndex = cursor.getColumnIndex("cqi");
			if(columnIndex!=-1){
				cRR.setCqi(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("dbm");
			if(columnIndex!=-1){
				// dbm is NULL unless cell_tech is 20 or 13, so sessions with any other cell_tech
				// get null here.
				cRR.setDbm(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("EARFCN");
			if(columnIndex!=-1){
				cRR.setEarfcn(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("endc_available");
			if(columnIndex!=-1){
				cRR.setEndcAvailable(getBooleanOrNull(cursor,columnIndex));
			}
			columnIndex = cursor.getColumnIndex("nr_available");
			if(columnIndex!=-1){
				cRR.setNrAvailable(getBooleanOrNull(cursor,columnIndex));
			}
			columnIndex = cursor.getColumnIndex("nr_state");
			if(columnIndex!=-1){
				cRR.setNrState(cursor.getString(columnIndex));
			}
			columnIndex = cursor.getColumnIndex("RSRP");
			if(columnIndex!=-1){
				cRR.setRsrp(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("RSRQ");
			if(columnIndex!=-1){
				cRR.setRsrq(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("rssnr");
			if(columnIndex!=-1){
				cRR.setRssnr(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("sector_id");
			if(columnIndex!=-1){
				cRR.setSectorId(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("timing_advance");
			if(columnIndex!=-1){
				cRR.setTimingAdvance(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("asu_nr");
			if(columnIndex!=-1){
				cRR.setAsuNr(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("csi_rsrp");
			if(columnIndex!=-1){
				cRR.setCsiRsrp(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("csi_rsrq");
			if(columnIndex!=-1){
				cRR.setCsiRsrq(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("csi_sinr");
			if(columnIndex!=-1){
				cRR.setCsiSinr(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("dbm_nr");
			if(columnIndex!=-1){
				cRR.setDbmNr(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("nci");
			if(columnIndex!=-1){
				cRR.setNci(getLongOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("net_type");
			if(columnIndex!=-1){
				cRR.setNetType(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("nrarfcn");
			if(columnIndex!=-1){
				cRR.setNrarfcn(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("pci");
			if(columnIndex!=-1){
				// pci carries MAX(cell_id) from whichever radio_nr alias cell_tech selected.
				cRR.setPci(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("signal_strength_nr");
			if(columnIndex!=-1){
				cRR.setSignalStrengthNr(getFloatOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("ss_rsrp");
			if(columnIndex!=-1){
				cRR.setSsRsrp(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("ss_rsrq");
			if(columnIndex!=-1){
				cRR.setSsRsrq(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("ss_sinr");
			if(columnIndex!=-1){
				cRR.setSsSinr(getIntegerOrNull(cursor, columnIndex));
			}
			columnIndex = cursor.getColumnIndex("tac");
			if(columnIndex!=-1){
				// tac is MAX(area_code) from the selected NR alias, so it is null for any
				// cell_tech other than 20 or 13.
				cRR.setTac(getIntegerOrNull(cursor, columnIndex));
			}
			// Rows are added in cursor order. The query has no ORDER BY, so SQLite decides the
			// sequence.
			combinedResult.addRow(cRR);
		}
		// Closed once every row has been copied, since the CombinedResult holds all the data from
		// here on.
		cursor.close();

		// The whole result is logged as a JSON array at warning level. This log line grows with
		// the number of sessions in the window.
		Log.w(TAG, combinedResult.toJSONArray().toString());

		// toJSONString builds the returned text; its layout is defined by CombinedResult.
		String output = combinedResult.toJSONString();
		Calendar cal2 = Calendar.getInstance();
		Date time1 = cal2.getTime();
		String time1s = df.format(time1);
		Log.w(TAG, "END TIME" + time1);

		return output;
	}


	/**
	 * Each helper checks isNull first, so a SQL NULL becomes Java null rather than whatever the
	 * typed getter would return for it. Non-null values go through the plain getter and are boxed.
	 */
	private Float getFloatOrNull(Cursor cursor, int columnIndex) {
		return  cursor.isNull(columnIndex) ? null : cursor.getFloat(columnIndex);
	}
	private Integer getIntegerOrNull(Cursor cursor, int columnIndex) {
		return  cursor.isNull(columnIndex) ? null : cursor.getInt(columnIndex);
	}
	private Long getLongOrNull(Cursor cursor, int columnIndex) {
		return  cursor.isNull(columnIndex) ? null : cursor.getLong(columnIndex);
	}
	private Boolean getBooleanOrNull(Cursor cursor, int columnIndex) {
		// Only an exact 1 maps to true; 0, 2 or -1 all give false.
		return  cursor.isNull(columnIndex) ? null : cursor.getInt(columnIndex) == 1;
	}
}
