/*
 * Keeps weather readings in a local SQLite table. It builds the table's create and drop SQL,
 * inserts, deletes and reads rows, and turns each cursor row into a Weather object through
 * getRecord. Every method uses the one database handle that DBHelper supplies when the DAO is
 * built, and each read closes its cursor before returning.
 */
package com.welberel.wellfit.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welberel.wellfit.entity.Weather;
import com.welberel.wellfit.util.DebugUtil;

import java.util.ArrayList;
import java.util.List;

public class WeatherDao {
	private SQLiteDatabase db;

	public final static String TABLE_NAME = "weather";
	public final static String ID_COLUMN = "id";
	public final static String TEMPERATURE_COLUMN = "temperature";
	public final static String ICON_COLUMN = "icon";
	public final static String WEATHER_TIME_COLUMN = "weather_time";
	public final static String WEATHER_TIME_FOR_HUMAN_COLUMN = "weather_time_for_human";

	public WeatherDao(Context context) {
		db = DBHelper.getDatabase(context);
	}

	/**
	 * The column order here fixes the positions 0 to 4 that getRecord reads, so adding or
	 * reordering columns means changing getRecord too.
	 */
	public static String getCreateTableSql() {
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
		builder.append(ID_COLUMN).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		builder.append(TEMPERATURE_COLUMN).append(" TEXT NOT NULL, ");
		builder.append(ICON_COLUMN).append(" TEXT NOT NULL, ");
		builder.append(WEATHER_TIME_COLUMN).append(" DATETIME NOT NULL, ");
		builder.append(WEATHER_TIME_FOR_HUMAN_COLUMN).append(" TEXT NOT NULL)");

		return builder.toString();
	}

	public static String getDropTableSql() {
		return "DROP TABLE IF EXISTS " + TABLE_NAME;
	}

	public Weather insert(Weather weather) {
		ContentValues cv = new ContentValues();
		cv.put(TEMPERATURE_COLUMN, weather.getTemperature());
		cv.put(ICON_COLUMN, weather.getIconId());
		cv.put(WEATHER_TIME_COLUMN, weather.getWeatherTime());
		cv.put(WEATHER_TIME_FOR_HUMAN_COLUMN, weather.getWeatherTimeForHuman());
		// SQLiteDatabase.insert returns the new row id, or -1 if the insert failed, and that value
		// is written back into the Weather passed in and returned.
		long id = db.insert(TABLE_NAME, null, cv);
		weather.setId(id);
		return weather;
	}

	public boolean delete(long id) {
		String where = ID_COLUMN + "=" + id;
		return db.delete(TABLE_NAME, where, null) > 0;
	}

	public void deleteAll() {
		String sql = "delete from " + TABLE_NAME;
		db.execSQL(sql);

		// sqlite_sequence holds the last AUTOINCREMENT id for each table; setting it to 0 makes
		// the next insert get id 1 again.
		sql = "Update sqlite_sequence SET seq = 0 Where name = '" + TABLE_NAME + "'";
		db.execSQL(sql);
	}

	public List<Weather> getAll() {
		List<Weather> list = new ArrayList<Weather>();
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null, null);
		while (cursor.moveToNext()) {
			list.add(getRecord(cursor));
		}
		cursor.close();
		return list;
	}

	public Weather get(long id) {
		String where = ID_COLUMN + "=" + id;
		Cursor cursor = db.query(TABLE_NAME, null, where, null, null, null, null,  null);

		Weather weather = null;
		if (cursor.moveToFirst()) {
			weather = getRecord(cursor);
		}

		cursor.close();
		return weather;
	}

	public Weather getCurrentTimeTemperature(long id) {
		Weather weather = null;
		// The stored time text is compared as a string with datetime('now','localtime'), which
		// yields YYYY-MM-DD HH:MM:SS, so rows only order correctly against it when stored in that
		// same form.
		Cursor cursor = db.rawQuery("select * from " + TABLE_NAME + " where " + WEATHER_TIME_FOR_HUMAN_COLUMN + " <= datetime('now','localtime')", null);
		// The body runs at most once, because after moveToLast the next moveToNext returns false.
		// With three matching rows it starts on row 0, jumps to row 2, maps it and returns it;
		// with none it returns null. There is no ORDER BY, so "last" is whatever order SQLite
		// yields.
		while(cursor.moveToNext()){ 
			cursor.moveToLast();
			DebugUtil.d("ReadCursor", "ReadCursor " + cursor.getString(1) + " " + cursor.getInt(2) + " " + cursor.getString(3) + " " + cursor.getString(4));
			weather = getRecord(cursor);
		}

		cursor.close();
		return weather;
	}

	public Weather getRecord(Cursor cursor) {
		Weather weather = new Weather();

		weather.setId(cursor.getLong(0));
		// Temperature is stored as TEXT and parsed here, so a non-integer value throws
		// NumberFormatException.
		weather.setTemperature(Integer.valueOf(cursor.getString(1)));
		weather.setIconId(cursor.getInt(2));
		weather.setWeatherTime(cursor.getString(3));
		weather.setWeatherTimeForHuman(cursor.getString(4));
		return weather;
	}
}
