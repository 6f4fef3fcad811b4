/*
 * Owns the app's single SQLite connection: getDatabase lazily builds one helper per application
 * context and opens one writable handle, which the DAO constructors fetch, and closeDatabase
 * releases it so that the next getDatabase reopens it. onCreate runs the create statements of five
 * DAOs in turn, and onUpgrade drops all five tables and rebuilds them, so any change of DB_VERSION
 * discards every stored row. copyFile copies one file to another byte for byte.
 */
package com.welberel.wellfit.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welberel.wellfit.GetInfoApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One shared open database for every DAO; a rollback journal (no WAL) keeps the whole database in
 * the single file that the debug page exports and imports.
 */
public class DBHelper extends SQLiteOpenHelper {
	public final static String DB_NAME = "wellfit.db";
	public final static int DB_VERSION = 1;

	private static DBHelper mInstance;
	private static SQLiteDatabase mDatabase;
	private static Context mAppContext;

	private DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		setWriteAheadLoggingEnabled(false);
	}

	/**
	 * A new Application (a fresh process, or a test run) gets its own helper.
	 */
	public static synchronized SQLiteDatabase getDatabase(Context context) {
		// Every Activity or Service in one process reduces to the same application context, so
		// they all pass the identity check below and share one helper.
		Context ctx = (context != null) ? context.getApplicationContext() : GetInfoApplication.getAppContext();
		if (mInstance == null || mAppContext != ctx) {
			closeDatabase();
			mAppContext = ctx;
			mInstance = new DBHelper(ctx);
		}
		// This also reopens after closeDatabase, which nulls the handle but keeps the helper.
		if (mDatabase == null || !mDatabase.isOpen()) {
			mDatabase = mInstance.getWritableDatabase();
		}
		return mDatabase;
	}

	public static synchronized void closeDatabase() {
		if (mInstance != null) {
			mInstance.close();
		}
		mDatabase = null;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(WeatherDao.getCreateTableSql());
		db.execSQL(BikeDao.getCreateTableSql());
		db.execSQL(HistoryDataDao.getCreateTableSql());
		db.execSQL(HistoryLapDao.getCreateTableSql());
		db.execSQL(HistorySubDataDao.getCreateTableSql());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(WeatherDao.getDropTableSql());
		db.execSQL(BikeDao.getDropTableSql());
		db.execSQL(HistoryDataDao.getDropTableSql());
		db.execSQL(HistoryLapDao.getDropTableSql());
		db.execSQL(HistorySubDataDao.getDropTableSql());
		onCreate(db);
	}

	/**
	 * Overwrites the target file. The loop stops when read returns 0 or -1, and the output is
	 * closed before the input even when a read or write throws.
	 */
	public static void copyFile(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				int length;
				while ((length = in.read(buffer)) > 0) {
					out.write(buffer, 0, length);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
