/*
 * Keeps the per-sample readings of a recording in history_sub_data: speed, rpm, hr and power as
 * integers, and alt, lat and lon as reals. Samples are inserted one by one, listed for one parent
 * by sample_index and deleted per parent through super_id. getRecord maps the columns by position,
 * as the other history DAOs do.
 */
package com.welberel.wellfit.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welberel.wellfit.entity.HistorySubData;

import java.util.ArrayList;
import java.util.List;

public class HistorySubDataDao {
	private SQLiteDatabase db;

	public final static String TABLE_NAME = "history_sub_data";
	public final static String ID_COLUMN = "id";
	public final static String SUPER_ID_COLUMN = "super_id";
	public final static String SAMPLE_INDEX_COLUMN = "sample_index";
	public final static String SPEED_COLUMN = "speed";
	public final static String RPM_COLUMN = "rpm";
	public final static String HR_COLUMN = "hr";
	public final static String POWER_COLUMN = "power";
	public final static String ALT_COLUMN = "alt";
	public final static String LAT_COLUMN = "lat";
	public final static String LON_COLUMN = "lon";

	public HistorySubDataDao(Context context) {
		db = DBHelper.getDatabase(context);
	}

	public static String getCreateTableSql() {
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
		builder.append(ID_COLUMN).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		builder.append(SUPER_ID_COLUMN).append(" INTEGER, ");
		builder.append(SAMPLE_INDEX_COLUMN).append(" INTEGER, ");
		builder.append(SPEED_COLUMN).append(" INTEGER, ");
		builder.append(RPM_COLUMN).append(" INTEGER, ");
		builder.append(HR_COLUMN).append(" INTEGER, ");
		builder.append(POWER_COLUMN).append(" INTEGER, ");
		// alt, lat and lon are REAL and are read back with getDouble at indexes 7 to 9; every
		// earlier column is INTEGER.
		builder.append(ALT_COLUMN).append(" REAL, ");
		builder.append(LAT_COLUMN).append(" REAL, ");
		builder.append(LON_COLUMN).append(" REAL)");

		return builder.toString();
	}

	public static String getDropTableSql() {
		return "DROP TABLE IF EXISTS " + TABLE_NAME;
	}

	private ContentValues toContentValues(HistorySubData historySubData) {
		ContentValues cv = new ContentValues();
		cv.put(SUPER_ID_COLUMN, historySubData.getSuperId());
		// getIndex is stored as sample_index, the sort key used by getBySuperId.
		cv.put(SAMPLE_INDEX_COLUMN, historySubData.getIndex());
		cv.put(SPEED_COLUMN, historySubData.getSpeed());
		cv.put(RPM_COLUMN, historySubData.getRPM());
		cv.put(HR_COLUMN, historySubData.getHR());
		cv.put(POWER_COLUMN, historySubData.getPower());
		cv.put(ALT_COLUMN, historySubData.getAlt());
		cv.put(LAT_COLUMN, historySubData.getLat());
		cv.put(LON_COLUMN, historySubData.getLon());
		return cv;
	}

	public HistorySubData insert(HistorySubData historySubData) {
		// The id becomes -1 when the insert fails.
		long id = db.insert(TABLE_NAME, null, toContentValues(historySubData));
		historySubData.setId(id);
		return historySubData;
	}

	public void deleteBySuperId(long superId) {
		db.delete(TABLE_NAME, SUPER_ID_COLUMN + "=?", new String[]{String.valueOf(superId)});
	}

	/**
	 * Never null; in sample order.
	 */
	public List<HistorySubData> getBySuperId(long superId) {
		List<HistorySubData> list = new ArrayList<HistorySubData>();
		// A parent with no samples gives an empty list. Ordering by sample_index rather than id
		// keeps the sequence even if samples were inserted out of order.
		Cursor cursor = db.query(TABLE_NAME, null, SUPER_ID_COLUMN + "=?", new String[]{String.valueOf(superId)}, null, null, SAMPLE_INDEX_COLUMN + " ASC");
		while (cursor.moveToNext()) {
			list.add(getRecord(cursor));
		}
		cursor.close();
		return list;
	}

	public HistorySubData getRecord(Cursor cursor) {
		// Indexes 2 to 5 (sample_index, speed, rpm, hr) go to the constructor in column order; id,
		// super_id, power and the three reals are set afterwards.
		HistorySubData historySubData = new HistorySubData(cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5));

		historySubData.setId(cursor.getLong(0));
		historySubData.setSuperId(cursor.getLong(1));
		historySubData.setPower(cursor.getInt(6));
		historySubData.setAlt(cursor.getDouble(7));
		historySubData.setLat(cursor.getDouble(8));
		historySubData.setLon(cursor.getDouble(9));
		return historySubData;
	}
}
