/*
 * Persists lap rows in history_lap, each tied to a parent through super_id and ordered by
 * lap_index. Laps are inserted one at a time, fetched for one parent in ascending lap order, and
 * deleted all together for that parent; there is no update or single-lap delete. Reads take every
 * column and map them by position in getRecord, so the create statement, toContentValues and
 * getRecord must change together.
 */
package com.welberel.wellfit.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welberel.wellfit.entity.HistoryLap;

import java.util.ArrayList;
import java.util.List;

public class HistoryLapDao {
	/**
	 * Fetched once in the constructor from DBHelper's shared handle.
	 */
	private SQLiteDatabase db;

	public final static String TABLE_NAME = "history_lap";
	public final static String ID_COLUMN = "id";
	public final static String SUPER_ID_COLUMN = "super_id";
	public final static String LAP_INDEX_COLUMN = "lap_index";
	public final static String TIME_COLUMN = "time";
	public final static String DISTANCE_COLUMN = "distance";
	public final static String RIDING_TIME_COLUMN = "riding_time";
	public final static String AVG_SPEED_COLUMN = "avg_speed";
	public final static String MAX_SPEED_COLUMN = "max_speed";
	public final static String AVG_RPM_COLUMN = "avg_rpm";
	public final static String MAX_RPM_COLUMN = "max_rpm";
	public final static String AVG_HR_COLUMN = "avg_hr";
	public final static String MAX_HR_COLUMN = "max_hr";
	public final static String AVG_POWER_COLUMN = "avg_power";
	public final static String MAX_POWER_COLUMN = "max_power";
	public final static String PEDAL_REVOLUTION_COLUMN = "pedal_revolution";
	public final static String CALORY_COLUMN = "calory";
	public final static String TIME_IN_TARGET_ZONE_COLUMN = "time_in_target_zone";
	public final static String TIME_OUT_TARGET_ZONE_COLUMN = "time_out_target_zone";
	public final static String PAUSE_TIME_COLUMN = "pause_time";

	public HistoryLapDao(Context context) {
		db = DBHelper.getDatabase(context);
	}

	/**
	 * This order fixes getRecord's indexes: super_id is 1, lap_index is 2 and pause_time is the
	 * last, at 18.
	 */
	public static String getCreateTableSql() {
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
		builder.append(ID_COLUMN).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		// A plain INTEGER with no foreign key, so nothing in the schema removes laps when their
		// parent row goes.
		builder.append(SUPER_ID_COLUMN).append(" INTEGER, ");
		builder.append(LAP_INDEX_COLUMN).append(" INTEGER, ");
		builder.append(TIME_COLUMN).append(" INTEGER, ");
		builder.append(DISTANCE_COLUMN).append(" INTEGER, ");
		builder.append(RIDING_TIME_COLUMN).append(" INTEGER, ");
		builder.append(AVG_SPEED_COLUMN).append(" INTEGER, ");
		builder.append(MAX_SPEED_COLUMN).append(" INTEGER, ");
		builder.append(AVG_RPM_COLUMN).append(" INTEGER, ");
		builder.append(MAX_RPM_COLUMN).append(" INTEGER, ");
		builder.append(AVG_HR_COLUMN).append(" INTEGER, ");
		builder.append(MAX_HR_COLUMN).append(" INTEGER, ");
		builder.append(AVG_POWER_COLUMN).append(" INTEGER, ");
		builder.append(MAX_POWER_COLUMN).append(" INTEGER, ");
		builder.append(PEDAL_REVOLUTION_COLUMN).append(" INTEGER, ");
		builder.append(CALORY_COLUMN).append(" INTEGER, ");
		builder.append(TIME_IN_TARGET_ZONE_COLUMN).append(" INTEGER, ");
		builder.append(TIME_OUT_TARGET_ZONE_COLUMN).append(" INTEGER, ");
		builder.append(PAUSE_TIME_COLUMN).append(" INTEGER)");

		return builder.toString();
	}

	public static String getDropTableSql() {
		return "DROP TABLE IF EXISTS " + TABLE_NAME;
	}

	/**
	 * The lap's getIndex value is written to lap_index, the column that getBySuperId sorts on.
	 */
	private ContentValues toContentValues(HistoryLap historyLap) {
		ContentValues cv = new ContentValues();
		cv.put(SUPER_ID_COLUMN, historyLap.getSuperId());
		cv.put(LAP_INDEX_COLUMN, historyLap.getIndex());
		cv.put(TIME_COLUMN, historyLap.getTime());
		cv.put(DISTANCE_COLUMN, historyLap.getDistance());
		cv.put(RIDING_TIME_COLUMN, historyLap.getRidingTime());
		cv.put(AVG_SPEED_COLUMN, historyLap.getAvgSpeed());
		cv.put(MAX_SPEED_COLUMN, historyLap.getMaxSpeed());
		cv.put(AVG_RPM_COLUMN, historyLap.getAvgRPM());
		cv.put(MAX_RPM_COLUMN, historyLap.getMaxRPM());
		cv.put(AVG_HR_COLUMN, historyLap.getAvgHR());
		cv.put(MAX_HR_COLUMN, historyLap.getMaxHR());
		cv.put(AVG_POWER_COLUMN, historyLap.getAvgPower());
		cv.put(MAX_POWER_COLUMN, historyLap.getMaxPower());
		cv.put(PEDAL_REVOLUTION_COLUMN, historyLap.getPedalRevolution());
		cv.put(CALORY_COLUMN, historyLap.getCalory());
		cv.put(TIME_IN_TARGET_ZONE_COLUMN, historyLap.getTimeInTargetZone());
		cv.put(TIME_OUT_TARGET_ZONE_COLUMN, historyLap.getTimeOutTargetZone());
		cv.put(PAUSE_TIME_COLUMN, historyLap.getPauseTime());
		return cv;
	}

	public HistoryLap insert(HistoryLap historyLap) {
		// The id is -1 if SQLite rejects the row; the passed object is updated in place and
		// returned.
		long id = db.insert(TABLE_NAME, null, toContentValues(historyLap));
		historyLap.setId(id);
		return historyLap;
	}

	/**
	 * Removes every lap of that parent without reporting how many; a parent with no laps is a
	 * no-op.
	 */
	public void deleteBySuperId(long superId) {
		db.delete(TABLE_NAME, SUPER_ID_COLUMN + "=?", new String[]{String.valueOf(superId)});
	}

	/**
	 * Never null; in lap order.
	 */
	public List<HistoryLap> getBySuperId(long superId) {
		List<HistoryLap> list = new ArrayList<HistoryLap>();
		// A parent with no laps gives an empty list; laps that share a lap_index come back in no
		// set order between them.
		Cursor cursor = db.query(TABLE_NAME, null, SUPER_ID_COLUMN + "=?", new String[]{String.valueOf(superId)}, null, null, LAP_INDEX_COLUMN + " ASC");
		while (cursor.moveToNext()) {
			list.add(getRecord(cursor));
		}
		cursor.close();
		return list;
	}

	/**
	 * Expects a cursor from a full-column query positioned on a row. Index 0 is id, 1 is super_id
	 * and 2 is lap_index, and pause time at 18 is the only value besides the two ids that is read
	 * as long.
	 */
	public HistoryLap getRecord(Cursor cursor) {
		HistoryLap historyLap = new HistoryLap();

		historyLap.setId(cursor.getLong(0));
		historyLap.setSuperId(cursor.getLong(1));
		historyLap.setIndex(cursor.getInt(2));
		historyLap.setTime(cursor.getInt(3));
		historyLap.setDistance(cursor.getInt(4));
		historyLap.setRidingTime(cursor.getInt(5));
		historyLap.setAvgSpeed(cursor.getInt(6));
		historyLap.setMaxSpeed(cursor.getInt(7));
		historyLap.setAvgRPM(cursor.getInt(8));
		historyLap.setMaxRPM(cursor.getInt(9));
		historyLap.setAvgHR(cursor.getInt(10));
		historyLap.setMaxHR(cursor.getInt(11));
		historyLap.setAvgPower(cursor.getInt(12));
		historyLap.setMaxPower(cursor.getInt(13));
		historyLap.setPedalRevolution(cursor.getInt(14));
		historyLap.setCalory(cursor.getInt(15));
		historyLap.setTimeInTargetZone(cursor.getInt(16));
		historyLap.setTimeOutTargetZone(cursor.getInt(17));
		historyLap.setPauseTime(cursor.getLong(18));
		return historyLap;
	}
}
