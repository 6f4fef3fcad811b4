/*
 * Maps each Bike to one row of a single SQLite table through the database handle DBHelper shares.
 * getCreateTableSql fixes the column order, toContentValues writes every column except the id, and
 * getRecord reads them back by position, so all three must change together. Every read and write
 * runs synchronously on the calling thread.
 */
package com.welberel.wellfit.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welberel.wellfit.entity.Bike;

import java.util.ArrayList;
import java.util.List;

/**
 * The bike's picture is not a column: CycleBitmapHandler keeps it in a file named by the bike id.
 */
public class BikeDao {
	/**
	 * Borrowed from DBHelper and never closed here.
	 */
	private SQLiteDatabase db;

	/**
	 * Also used in getDropTableSql and every query.
	 */
	public final static String TABLE_NAME = "bike";
	/**
	 * AUTOINCREMENT key; SQLite assigns it and never reuses a deleted id.
	 */
	public final static String ID_COLUMN = "id";
	public final static String BIKE_NAME_COLUMN = "bike_name";
	public final static String WHEEL_SIZE_COLUMN = "wheel_size";
	public final static String WARRANTY_KM_COLUMN = "warranty_km";
	public final static String WARRANTY_DAY_COLUMN = "warranty_day";
	public final static String HR_TARGET_ZONE_MIN_COLUMN = "hr_target_zone_min";
	public final static String HR_TARGET_ZONE_MAX_COLUMN = "hr_target_zone_max";
	public final static String CALORIE_GOAL_COLUMN = "calorie_goal";
	public final static String RPM_LIMIT_COLUMN = "rpm_limit";
	public final static String ODOMETER_COLUMN = "odometer";
	public final static String TOTAL_CALORIE_COLUMN = "total_calorie";
	public final static String TOTAL_PEDAL_REVOLUTION_COLUMN = "total_pedal_revolution";
	/**
	 * Name and address of a BLE device, one pair per sensor kind: cycle computer, heart rate, CSC
	 * and power.
	 */
	public final static String CYCLE_COMPUTER_BLE_NAME_COLUMN = "cycle_computer_ble_name";
	public final static String CYCLE_COMPUTER_BLE_ADDRESS_COLUMN = "cycle_computer_ble_address";
	public final static String HR_BLE_NAME_COLUMN = "hr_ble_name";
	public final static String HR_BLE_ADDRESS_COLUMN = "hr_ble_address";
	public final static String CSC_BLE_NAME_COLUMN = "csc_ble_name";
	public final static String CSC_BLE_ADDRESS_COLUMN = "csc_ble_address";
	public final static String POWER_BLE_NAME_COLUMN = "power_ble_name";
	public final static String POWER_BLE_ADDRESS_COLUMN = "power_ble_address";
	/**
	 * ANT device id and transmission type, one pair each for the CSC, HR, RPM and speed sensors.
	 */
	public final static String CSC_ANT_ID_COLUMN = "csc_ant_id";
	public final static String CSC_ANT_TRANS_TYPE_COLUMN = "csc_ant_trans_type";
	public final static String HR_ANT_ID_COLUMN = "hr_ant_id";
	public final static String HR_ANT_TRANS_TYPE_COLUMN = "hr_ant_trans_type";
	public final static String RPM_ANT_ID_COLUMN = "rpm_ant_id";
	public final static String RPM_ANT_TRANS_TYPE_COLUMN = "rpm_ant_trans_type";
	public final static String SPEED_ANT_ID_COLUMN = "speed_ant_id";
	public final static String SPEED_ANT_TRANS_TYPE_COLUMN = "speed_ant_trans_type";
	public final static String LAST_DIST_COLUMN = "last_dist";
	public final static String LAST_RIDING_TIME_COLUMN = "last_riding_time";
	public final static String LAST_START_RIDING_TIME_COLUMN = "last_start_riding_time";

	public BikeDao(Context context) {
		// The handle is fetched once here, so a DAO built before importDatabase's closeDatabase
		// keeps that older handle.
		db = DBHelper.getDatabase(context);
	}

	/**
	 * Column order here is what getRecord's indexes 0 to 30 follow, so a new column goes at the
	 * end of both lists or every later index shifts.
	 */
	public static String getCreateTableSql() {
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
		builder.append(ID_COLUMN).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		builder.append(BIKE_NAME_COLUMN).append(" TEXT, ");
		// Wheel size, warranty km and odometer are REAL and come back through getFloat.
		builder.append(WHEEL_SIZE_COLUMN).append(" REAL, ");
		builder.append(WARRANTY_KM_COLUMN).append(" REAL, ");
		builder.append(WARRANTY_DAY_COLUMN).append(" INTEGER, ");
		builder.append(HR_TARGET_ZONE_MIN_COLUMN).append(" INTEGER, ");
		builder.append(HR_TARGET_ZONE_MAX_COLUMN).append(" INTEGER, ");
		builder.append(CALORIE_GOAL_COLUMN).append(" INTEGER, ");
		builder.append(RPM_LIMIT_COLUMN).append(" INTEGER, ");
		builder.append(ODOMETER_COLUMN).append(" REAL, ");
		builder.append(TOTAL_CALORIE_COLUMN).append(" INTEGER, ");
		builder.append(TOTAL_PEDAL_REVOLUTION_COLUMN).append(" INTEGER, ");
		builder.append(CYCLE_COMPUTER_BLE_NAME_COLUMN).append(" TEXT, ");
		builder.append(CYCLE_COMPUTER_BLE_ADDRESS_COLUMN).append(" TEXT, ");
		builder.append(HR_BLE_NAME_COLUMN).append(" TEXT, ");
		builder.append(HR_BLE_ADDRESS_COLUMN).append(" TEXT, ");
		builder.append(CSC_BLE_NAME_COLUMN).append(" TEXT, ");
		builder.append(CSC_BLE_ADDRESS_COLUMN).append(" TEXT, ");
		builder.append(POWER_BLE_NAME_COLUMN).append(" TEXT, ");
		builder.append(POWER_BLE_ADDRESS_COLUMN).append(" TEXT, ");
		builder.append(CSC_ANT_ID_COLUMN).append(" INTEGER, ");
		builder.append(CSC_ANT_TRANS_TYPE_COLUMN).append(" INTEGER, ");
		builder.append(HR_ANT_ID_COLUMN).append(" INTEGER, ");
		builder.append(HR_ANT_TRANS_TYPE_COLUMN).append(" INTEGER, ");
		builder.append(RPM_ANT_ID_COLUMN).append(" INTEGER, ");
		builder.append(RPM_ANT_TRANS_TYPE_COLUMN).append(" INTEGER, ");
		builder.append(SPEED_ANT_ID_COLUMN).append(" INTEGER, ");
		builder.append(SPEED_ANT_TRANS_TYPE_COLUMN).append(" INTEGER, ");
		// The last_* columns are INTEGER and read back with getInt.
		builder.append(LAST_DIST_COLUMN).append(" INTEGER, ");
		builder.append(LAST_RIDING_TIME_COLUMN).append(" INTEGER, ");
		builder.append(LAST_START_RIDING_TIME_COLUMN).append(" INTEGER)");

		return builder.toString();
	}

	/**
	 * IF EXISTS lets it run on a database that has no bike table yet.
	 */
	public static String getDropTableSql() {
		return "DROP TABLE IF EXISTS " + TABLE_NAME;
	}

	/**
	 * Leaves out the id, so insert lets SQLite choose it and update never changes a row's key.
	 */
	private ContentValues toContentValues(Bike bike) {
		ContentValues cv = new ContentValues();
		cv.put(BIKE_NAME_COLUMN, bike.getBikeName());
		cv.put(WHEEL_SIZE_COLUMN, bike.getWheelSize());
		cv.put(WARRANTY_KM_COLUMN, bike.getWarrantyKm());
		cv.put(WARRANTY_DAY_COLUMN, bike.getWarrantyDay());
		cv.put(HR_TARGET_ZONE_MIN_COLUMN, bike.getHrTargetZoneMin());
		cv.put(HR_TARGET_ZONE_MAX_COLUMN, bike.getHrTargetZoneMax());
		cv.put(CALORIE_GOAL_COLUMN, bike.getCalorieGoal());
		cv.put(RPM_LIMIT_COLUMN, bike.getRpmLimit());
		cv.put(ODOMETER_COLUMN, bike.getOdometer());
		cv.put(TOTAL_CALORIE_COLUMN, bike.getTotalCalorie());
		// Values go in by column name, so their order here does not matter, unlike in getRecord.
		cv.put(TOTAL_PEDAL_REVOLUTION_COLUMN, bike.getTotalPedalRevolution());
		cv.put(CYCLE_COMPUTER_BLE_NAME_COLUMN, bike.getCycleComputerBleName());
		cv.put(CYCLE_COMPUTER_BLE_ADDRESS_COLUMN, bike.getCycleComputerBleAddress());
		cv.put(HR_BLE_NAME_COLUMN, bike.getHrBleName());
		cv.put(HR_BLE_ADDRESS_COLUMN, bike.getHrBleAddress());
		cv.put(CSC_BLE_NAME_COLUMN, bike.getCscBleName());
		cv.put(CSC_BLE_ADDRESS_COLUMN, bike.getCscBleAddress());
		cv.put(POWER_BLE_NAME_COLUMN, bike.getPowerBleName());
		cv.put(POWER_BLE_ADDRESS_COLUMN, bike.getPowerBleAddress());
		cv.put(CSC_ANT_ID_COLUMN, bike.getCscAntId());
		cv.put(CSC_ANT_TRANS_TYPE_COLUMN, bike.getCscAntTransType());
		cv.put(HR_ANT_ID_COLUMN, bike.getHrAntId());
		cv.put(HR_ANT_TRANS_TYPE_COLUMN, bike.getHrAntTransType());
		cv.put(RPM_ANT_ID_COLUMN, bike.getRpmAntId());
		cv.put(RPM_ANT_TRANS_TYPE_COLUMN, bike.getRpmAntTransType());
		cv.put(SPEED_ANT_ID_COLUMN, bike.getSpeedAntId());
		cv.put(SPEED_ANT_TRANS_TYPE_COLUMN, bike.getSpeedAntTransType());
		cv.put(LAST_DIST_COLUMN, bike.getLastDist());
		cv.put(LAST_RIDING_TIME_COLUMN, bike.getLastRidingTime());
		cv.put(LAST_START_RIDING_TIME_COLUMN, bike.getLastStartRidingTime());
		return cv;
	}

	public Bike insert(Bike bike) {
		// SQLiteDatabase.insert returns -1 when the row is not written, and that -1 becomes the
		// bike's id.
		long id = db.insert(TABLE_NAME, null, toContentValues(bike));
		// The given object is changed in place and returned, not copied.
		bike.setId(id);
		return bike;
	}

	public boolean update(Bike bike) {
		// True only when a row with this id changed; a bike never inserted updates nothing and
		// gets false, with no row created.
		return db.update(TABLE_NAME, toContentValues(bike), ID_COLUMN + "=?", new String[]{String.valueOf(bike.getId())}) > 0;
	}

	public boolean delete(long id) {
		// False when no row had this id, so deleting twice gives true then false.
		return db.delete(TABLE_NAME, ID_COLUMN + "=?", new String[]{String.valueOf(id)}) > 0;
	}

	/**
	 * A new ArrayList, which callers may change.
	 */
	public List<Bike> getAll() {
		List<Bike> list = new ArrayList<Bike>();
		// Null columns select all of them in table order, which getRecord's indexes need;
		// ascending id puts the oldest bike first.
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, ID_COLUMN + " ASC");
		while (cursor.moveToNext()) {
			list.add(getRecord(cursor));
		}
		cursor.close();
		// An empty table gives an empty list, not null.
		return list;
	}

	public Bike get(long id) {
		Cursor cursor = db.query(TABLE_NAME, null, ID_COLUMN + "=?", new String[]{String.valueOf(id)}, null, null, null);

		Bike bike = null;
		// Returns null when no row has this id.
		if (cursor.moveToFirst()) {
			bike = getRecord(cursor);
		}

		// Closed whether or not a row was found.
		cursor.close();
		return bike;
	}

	/**
	 * Public so any cursor over all bike columns in table order can be turned into a Bike; a
	 * cursor with a different column list fills the wrong fields.
	 */
	public Bike getRecord(Cursor cursor) {
		Bike bike = new Bike();

		// Index 0 is the id, then each column in create order: 9 is the odometer, 30 the last
		// start riding time.
		bike.setId(cursor.getLong(0));
		bike.setBikeName(cursor.getString(1));
		// getFloat narrows the stored REAL value to float.
		bike.setWheelSize(cursor.getFloat(2));
		bike.setWarrantyKm(cursor.getFloat(3));
		bike.setWarrantyDay(cursor.getInt(4));
		bike.setHrTargetZoneMin(cursor.getInt(5));
		bike.setHrTargetZoneMax(cursor.getInt(6));
		bike.setCalorieGoal(cursor.getInt(7));
		bike.setRpmLimit(cursor.getInt(8));
		bike.setOdometer(cursor.getFloat(9));
		bike.setTotalCalorie(cursor.getInt(10));
		bike.setTotalPedalRevolution(cursor.getInt(11));
		bike.setCycleComputerBleName(cursor.getString(12));
		bike.setCycleComputerBleAddress(cursor.getString(13));
		bike.setHrBleName(cursor.getString(14));
		bike.setHrBleAddress(cursor.getString(15));
		bike.setCscBleName(cursor.getString(16));
		bike.setCscBleAddress(cursor.getString(17));
		bike.setPowerBleName(cursor.getString(18));
		bike.setPowerBleAddress(cursor.getString(19));
		bike.setCscAntId(cursor.getInt(20));
		bike.setCscAntTransType(cursor.getInt(21));
		bike.setHrAntId(cursor.getInt(22));
		bike.setHrAntTransType(cursor.getInt(23));
		bike.setRpmAntId(cursor.getInt(24));
		bike.setRpmAntTransType(cursor.getInt(25));
		bike.setSpeedAntId(cursor.getInt(26));
		bike.setSpeedAntTransType(cursor.getInt(27));
		bike.setLastDist(cursor.getInt(28));
		bike.setLastRidingTime(cursor.getInt(29));
		bike.setLastStartRidingTime(cursor.getInt(30));
		return bike;
	}
}
