package com.welberel.wellfit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welberel.wellfit.dao.DBHelper;
import com.welberel.wellfit.dataholder.SkingSettingDataHolder;

import java.io.File;
import java.io.IOException;

/**
 * The launcher: at the first start it seeds the ride screen's default skin setting, then opens Home.
 */
public class WellcomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SkingSettingDataHolder skingSettingDataHolder = new SkingSettingDataHolder(this);
		if (skingSettingDataHolder.getAll().isEmpty()) {
			skingSettingDataHolder.generateDefaultSetting();
		}
		startActivity(new Intent(this, HomeActivity.class));
		finish();
	}

	/**
	 * Copies the database file to the app's external files dir (the debug page's Export).
	 */
	public static void backupDatabase() throws IOException {
		Context context = GetInfoApplication.getAppContext();
		DBHelper.copyFile(context.getDatabasePath(DBHelper.DB_NAME), new File(context.getExternalFilesDir(null), DBHelper.DB_NAME));
	}

	/**
	 * Replaces the database with the exported copy (the debug page's Import); the next DAO opens it.
	 */
	public static void importDatabase() throws IOException {
		Context context = GetInfoApplication.getAppContext();
		DBHelper.closeDatabase();
		DBHelper.copyFile(new File(context.getExternalFilesDir(null), DBHelper.DB_NAME), context.getDatabasePath(DBHelper.DB_NAME));
	}
}
