/*
 * Typed get/put helpers over the private preferences file PREFERENCES_NAME. Each put uses apply,
 * so a get right after already sees the new value in memory while the disk write finishes later.
 */
package com.welberel.wellfit.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {
	public static final String PREFERENCES_NAME = "wellfit";

	/**
	 * Looks the file up on each call; within a process the platform hands back the same cached
	 * instance for a given name.
	 */
	private static SharedPreferences get(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return get(context).getBoolean(key, defValue);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		get(context).edit().putBoolean(key, value).apply();
	}

	public static int getInt(Context context, String key, int defValue) {
		return get(context).getInt(key, defValue);
	}

	public static void putInt(Context context, String key, int value) {
		get(context).edit().putInt(key, value).apply();
	}

	public static long getLong(Context context, String key, long defValue) {
		return get(context).getLong(key, defValue);
	}

	public static void putLong(Context context, String key, long value) {
		get(context).edit().putLong(key, value).apply();
	}

	public static float getFloat(Context context, String key, float defValue) {
		return get(context).getFloat(key, defValue);
	}

	public static void putFloat(Context context, String key, float value) {
		get(context).edit().putFloat(key, value).apply();
	}

	public static String getString(Context context, String key, String defValue) {
		return get(context).getString(key, defValue);
	}

	public static void putString(Context context, String key, String value) {
		get(context).edit().putString(key, value).apply();
	}

	/**
	 * Key gpsSpeed; false until true is stored under it.
	 */
	public static boolean getGPSEnableBoolean(Context context) {
		return getBoolean(context, "gpsSpeed", false);
	}

	/**
	 * Reads a separate file, stopClearMeterMemory, not PREFERENCES_NAME, so putBoolean in this
	 * class cannot change it; defaults to false.
	 */
	public static boolean getStopClearMeterMemory(Context context) {
		return context.getSharedPreferences("stopClearMeterMemory", Context.MODE_PRIVATE)
				.getBoolean("stopClearMemory", false);
	}
}
