/*
 * Keeps the last weather reading in SharedPreferences, one key per field, and rebuilds a Weather
 * from those keys. Each save writes the three fields plus a timestamp, while load reads only the
 * three fields.
 */
package com.welberel.wellfit.dataholder;

import android.content.Context;

import com.welberel.wellfit.entity.Weather;
import com.welberel.wellfit.util.SharedPreferencesUtil;

public class WeatherDataHolder {
	public static final String KEY_LAST_WEATHER_TIME = "last_weather_time";
	public static final String KEY_TEMPERATURE = "weather.temperature";
	public static final String KEY_ICON_ID = "weather.icon.id";
	public static final String KEY_CITY = "weather.city";
	/**
	 * Passed to every SharedPreferencesUtil call; whatever context the caller gives is held for
	 * the holder's lifetime.
	 */
	private Context mContext;

	public WeatherDataHolder(Context context) {
		mContext = context;
	}

	/**
	 * Never null: before the first save it gives 0 degrees, no icon and no city.
	 */
	public Weather load() {
		Weather weather = new Weather();
		weather.setTemperature(SharedPreferencesUtil.getInt(mContext, KEY_TEMPERATURE, 0));
		weather.setIconId(SharedPreferencesUtil.getInt(mContext, KEY_ICON_ID, 0));
		weather.setCity(SharedPreferencesUtil.getString(mContext, KEY_CITY, ""));
		return weather;
	}

	/**
	 * Also stamps last_weather_time (ms), which HomeFragment reads as "weather saved".
	 */
	public void save(Weather weather) {
		SharedPreferencesUtil.putInt(mContext, KEY_TEMPERATURE, weather.getTemperature());
		SharedPreferencesUtil.putInt(mContext, KEY_ICON_ID, weather.getIconId());
		SharedPreferencesUtil.putString(mContext, KEY_CITY, weather.getCity());
		// Written after the three fields, taken from the wall clock.
		SharedPreferencesUtil.putLong(mContext, KEY_LAST_WEATHER_TIME, System.currentTimeMillis());
	}
}
