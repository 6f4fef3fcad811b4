/*
 * Stores one row per ride summary in history_data and maps it to and from HistoryData. There is a
 * single insert, a delete by id and three lookups (all rides newest first, one by id, one by start
 * time), all sharing the database handle taken from DBHelper in the constructor. Reads select
 * every column and read them by position, so getRecord depends on the column order set by
 * getCreateTableSql, and toContentValues must cover the same columns except id.
 */
package com.welberel.wellfit.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welberel.wellfit.entity.HistoryData;

import java.util.ArrayList;
import java.util.List;

public class HistoryDataDao {
	/**
	 * Taken once in the constructor; a DAO created before DBHelper.closeDatabase keeps that closed
	 * handle, so create DAOs after the database is reopened.
	 */
	private SQLiteDatabase db;

	public final static String TABLE_NAME = "history_data";
	public final static String ID_COLUMN = "id";
	public final static String BIKE_ID_COLUMN = "bike_id";
	public final static String BIKE_NAME_COLUMN = "bike_name";
	public final static String START_RIDING_TIME_COLUMN = "start_riding_time";
	public final static String STOP_RIDING_TIME_COLUMN = "stop_riding_time";
	public final static String DATA_SIZE_COLUMN = "data_size";
	public final static String LAP_SIZE_COLUMN = "lap_size";
	public final static String CALORY_COLUMN = "calory";
	public final static String TIME_IN_TARGET_ZONE_COLUMN = "time_in_target_zone";
	public final static String TIME_OUT_TARGET_ZONE_COLUMN = "time_out_target_zone";
	public final static String AVG_SPEED_COLUMN = "avg_speed";
	public final static String MAX_SPEED_COLUMN = "max_speed";
	public final static String AVG_RPM_COLUMN = "avg_rpm";
	public final static String MAX_RPM_COLUMN = "max_rpm";
	public final static String AVG_HR_COLUMN = "avg_hr";
	public final static String MAX_HR_COLUMN = "max_hr";
	public final static String AVG_POWER_COLUMN = "avg_power";
	public final static String MAX_POWER_COLUMN = "max_power";
	public final static String DIST_COLUMN = "dist";
	public final static String RIDING_TIME_COLUMN = "riding_time";

	public HistoryDataDao(Context context) {
		db = DBHelper.getDatabase(context);
	}

	/**
	 * The column order here fixes the cursor indexes used by getRecord, with id at 0 and
	 * riding_time at 19, so a new column must go at the end or every later index shifts.
	 */
	public static String getCreateTableSql() {
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
		// AUTOINCREMENT keeps SQLite from reusing the id of a deleted ride.
		builder.append(ID_COLUMN).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		builder.append(BIKE_ID_COLUMN).append(" INTEGER, ");
		builder.append(BIKE_NAME_COLUMN).append(" TEXT, ");
		builder.append(START_RIDING_TIME_COLUMN).append(" INTEGER, ");
		builder.append(STOP_RIDING_TIME_COLUMN).append(" INTEGER, ");
		builder.append(DATA_SIZE_COLUMN).append(" INTEGER, ");
		builder.append(LAP_SIZE_COLUMN).append(" INTEGER, ");
		builder.append(CALORY_COLUMN).append(" INTEGER, ");
		builder.append(TIME_IN_TARGET_ZONE_COLUMN).append(" INTEGER, ");
		builder.append(TIME_OUT_TARGET_ZONE_COLUMN).append(" INTEGER, ");
		builder.append(AVG_SPEED_COLUMN).append(" INTEGER, ");
		builder.append(MAX_SPEED_COLUMN).append(" INTEGER, ");
		builder.append(AVG_RPM_COLUMN).append(" INTEGER, ");
		builder.append(MAX_RPM_COLUMN).append(" INTEGER, ");
		builder.append(AVG_HR_COLUMN).append(" INTEGER, ");
		builder.append(MAX_HR_COLUMN).append(" INTEGER, ");
		builder.append(AVG_POWER_COLUMN).append(" INTEGER, ");
		builder.append(MAX_POWER_COLUMN).append(" INTEGER, ");
		builder.append(DIST_COLUMN).append(" INTEGER, ");
		builder.append(RIDING_TIME_COLUMN).append(" INTEGER)");

		return builder.toString();
	}

	public static String getDropTableSql() {
		return "DROP TABLE IF EXISTS " + TABLE_NAME;
	}

	/**
	 * id is left out so that SQLite assigns it on insert.
	 */
	private ContentValues toContentValues(HistoryData historyData) {
		ContentValues cv = new ContentValues();
		cv.put(BIKE_ID_COLUMN, historyData.getBikeId());
		cv.put(BIKE_NAME_COLUMN, historyData.getBikeName());
		cv.put(START_RIDING_TIME_COLUMN, historyData.getStartRidingTime());
		cv.put(STOP_RIDING_TIME_COLUMN, historyData.getStopRidingTime());
		cv.put(DATA_SIZE_COLUMN, historyData.getDataSize());
		cv.put(LAP_SIZE_COLUMN, historyData.getLapSize());
		cv.put(CALORY_COLUMN, historyData.getCalory());
		cv.put(TIME_IN_TARGET_ZONE_COLUMN, historyData.getTimeInTargetZone());
		cv.put(TIME_OUT_TARGET_ZONE_COLUMN, historyData.getTimeOutTargetZone());
		cv.put(AVG_SPEED_COLUMN, historyData.getAvgSpeed());
		cv.put(MAX_SPEED_COLUMN, historyData.getMaxSpeed());
		cv.put(AVG_RPM_COLUMN, historyData.getAvgRPM());
		cv.put(MAX_RPM_COLUMN, historyData.getMaxRPM());
		cv.put(AVG_HR_COLUMN, historyData.getAvgHR());
		cv.put(MAX_HR_COLUMN, historyData.getMaxHR());
		cv.put(AVG_POWER_COLUMN, historyData.getAvgPOWER());
		cv.put(MAX_POWER_COLUMN, historyData.getMaxPOWER());
		cv.put(DIST_COLUMN, historyData.getDist());
		cv.put(RIDING_TIME_COLUMN, historyData.getRidingTime());
		return cv;
	}

	public HistoryData insert(HistoryData historyData) {
		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails; either value
		// is stored on the object, and the same object is returned.
		long id = db.insert(TABLE_NAME, null, toContentValues(historyData));
		historyData.setId(id);
		return historyData;
	}

	public boolean delete(long id) {
		// True only when at least one row was removed; an unknown id gives false. Only the summary
		// row is touched.
		return db.delete(TABLE_NAME, ID_COLUMN + "=?", new String[]{String.valueOf(id)}) > 0;
	}

	/**
	 * A new ArrayList, which callers may change.
	 */
	public List<HistoryData> getAll() {
		List<HistoryData> list = new ArrayList<HistoryData>();
		// Null columns select every column in table order, which getRecord needs. Sorting by start
		// time descending puts the latest ride first, and an empty table gives an empty list.
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, START_RIDING_TIME_COLUMN + " DESC");
		while (cursor.moveToNext()) {
			list.add(getRecord(cursor));
		}
		cursor.close();
		return list;
	}

	public HistoryData get(long id) {
		Cursor cursor = db.query(TABLE_NAME, null, ID_COLUMN + "=?", new String[]{String.valueOf(id)}, null, null, null);

		HistoryData historyData = null;
		// Returns null when no row has this id.
		if (cursor.moveToFirst()) {
			historyData = getRecord(cursor);
		}

		cursor.close();
		return historyData;
	}

	/**
	 * The ride that started at this time, or null; a ride downloaded again is found by it.
	 */
	public HistoryData getByStartRidingTime(long startRidingTime) {
		// The time is bound as a string, but the column's INTEGER affinity makes SQLite compare it
		// as a number. If several rows share the time, the first row returned is used, since no
		// order is given.
		Cursor cursor = db.query(TABLE_NAME, null, START_RIDING_TIME_COLUMN + "=?", new String[]{String.valueOf(startRidingTime)}, null, null, null);

		HistoryData historyData = null;
		if (cursor.moveToFirst()) {
			historyData = getRecord(cursor);
		}

		cursor.close();
		return historyData;
	}

	/**
	 * Reads by position, so the cursor must hold all columns in create order (as a query with null
	 * columns gives) and already sit on a row. id, bike id and both times are read as long, and
	 * the rest as int.
	 */
	public HistoryData getRecord(Cursor cursor) {
		HistoryData historyData = new HistoryData();

		historyData.setId(cursor.getLong(0));
		historyData.setBikeId(cursor.getLong(1));
		historyData.setBikeName(cursor.getString(2));
		historyData.setStartRidingTime(cursor.getLong(3));
		historyData.setStopRidingTime(cursor.getLong(4));
		historyData.setDataSize(cursor.getInt(5));
		historyData.setLapSize(cursor.getInt(6));
		historyData.setCalory(cursor.getInt(7));
		historyData.setTimeInTargetZone(cursor.getInt(8));
		historyData.setTimeOutTargetZone(cursor.getInt(9));
		historyData.setAvgSpeed(cursor.getInt(10));
		historyData.setMaxSpeed(cursor.getInt(11));
		historyData.setAvgRPM(cursor.getInt(12));
		historyData.setMaxRPM(cursor.getInt(13));
		historyData.setAvgHR(cursor.getInt(14));
		historyData.setMaxHR(cursor.getInt(15));
		historyData.setAvgPOWER(cursor.getInt(16));
		historyData.setMaxPOWER(cursor.getInt(17));
		historyData.setDist(cursor.getInt(18));
		historyData.setRidingTime(cursor.getInt(19));
		return historyData;
	}
}
