/*
 * The throttle state, last request time and position, lives in shared preferences and is checked
 * and updated under a static lock, so two tasks in one process cannot both pass; the fetch and
 * parse run outside the lock. A successful fetch replaces every stored slot. The listener is
 * called on the main thread with the result, null included.
 */
package com.welberel.wellfit.asynctask;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.welberel.wellfit.R;
import com.welberel.wellfit.dao.WeatherDao;
import com.welberel.wellfit.entity.Weather;
import com.welberel.wellfit.util.DebugUtil;
import com.welberel.wellfit.util.SharedPreferencesUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Fetches a 3-hourly forecast ({base}forecast?lat=..&lon=..&units=metric&appid=..; city.name, list[].dt,
 * list[].main.temp, list[].weather[0].icon) for the location, stores the slots in WeatherDao and returns
 * the current slot with the city. The base URL is the preference KEY_BASE_URL. At most one request per
 * REQUEST_INTERVAL unless the location moved more than REQUEST_DISTANCE; a skipped or failed fetch
 * returns null, and a failed one may be retried after RETRY_INTERVAL.
 */
public class WeatherAsyncTask extends AsyncTask<Void, Void, Weather> {
	final String TAG = "Welberel/WeatherAsyncTask";
	/**
	 * The stored base URL must end with a slash, since forecast is appended to it directly.
	 */
	public final static String KEY_BASE_URL = "weather_api_base_url";
	public final static String DEFAULT_BASE_URL = "https://api.openweathermap.org/data/2.5/";
	private final static String API_KEY = "YOUR_WEATHER_API_KEY";
	private final static String KEY_REQUEST_TIME = "weather_request_time";
	private final static String KEY_REQUEST_LAT = "weather_request_lat";
	private final static String KEY_REQUEST_LON = "weather_request_lon";
	/**
	 * Ten minutes, or 600000 ms; the retry wait is 60000 ms and the distance is in metres.
	 */
	private final static long REQUEST_INTERVAL = 10 * 60 * 1000;
	private final static long RETRY_INTERVAL = 60 * 1000;
	private final static float REQUEST_DISTANCE = 5000;
	/**
	 * Static, so every instance of the task shares one lock.
	 */
	private final static Object LOCK = new Object();

	private double mLongitude, mLatitude;
	private Context mContext;
	private AsyncTaskResultListener mListener;

	public interface AsyncTaskResultListener {
		void onSuccess(Weather result);
	}

	public WeatherAsyncTask(double longitude, double latitude, Context context) {
		mLongitude = longitude;
		mLatitude = latitude;
		mContext = context.getApplicationContext();
	}

	public void setAsyncTaskResultListener(AsyncTaskResultListener listener) {
		mListener = listener;
	}

	@Override
	protected Weather doInBackground(Void... params) {
		long now = System.currentTimeMillis();
		synchronized (LOCK) {
			long last = SharedPreferencesUtil.getLong(mContext, KEY_REQUEST_TIME, 0);
			float[] moved = new float[1];
			// Nothing stored reads as time 0 and position 0,0; with time 0 the interval test
			// cannot hold, so the first call always fetches.
			Location.distanceBetween(SharedPreferencesUtil.getFloat(mContext, KEY_REQUEST_LAT, 0),
					SharedPreferencesUtil.getFloat(mContext, KEY_REQUEST_LON, 0), mLatitude, mLongitude, moved);
			// A skip needs both: 4 minutes after the last request and 3 km away skips, while 4
			// minutes and 6 km away fetches.
			if (now - last < REQUEST_INTERVAL && moved[0] < REQUEST_DISTANCE) {
				return null;
			}
			// Recorded before the fetch, so a task that takes the lock meanwhile sees the request
			// as recent.
			SharedPreferencesUtil.putLong(mContext, KEY_REQUEST_TIME, now);
			SharedPreferencesUtil.putFloat(mContext, KEY_REQUEST_LAT, (float) mLatitude);
			SharedPreferencesUtil.putFloat(mContext, KEY_REQUEST_LON, (float) mLongitude);
		}
		try {
			JSONObject json = new JSONObject(get(SharedPreferencesUtil.getString(mContext, KEY_BASE_URL, DEFAULT_BASE_URL)
					+ "forecast?lat=" + mLatitude + "&lon=" + mLongitude + "&units=metric&appid=" + API_KEY));
			JSONArray list = json.getJSONArray("list");
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			WeatherDao weatherDao = new WeatherDao(mContext);
			weatherDao.deleteAll();
			Weather current = null;
			for (int i = 0; i < list.length(); i++) {
				JSONObject item = list.getJSONObject(i);
				long dt = item.getLong("dt");
				Weather weather = new Weather();
				weather.setTemperature((int) Math.round(item.getJSONObject("main").getDouble("temp")));
				weather.setIconId(toIconId(item.getJSONArray("weather").getJSONObject(0).getString("icon")));
				weather.setWeatherTime(String.valueOf(dt));
				// dt is in seconds and Date wants milliseconds; the text uses the device's default
				// time zone.
				weather.setWeatherTimeForHuman(format.format(new Date(dt * 1000)));
				weatherDao.insert(weather);
				// The slot in progress is the last one that has started; the first slot if none has.
				if (current == null || dt * 1000 <= now) {
					// With slots at 12:00, 15:00 and 18:00 and now 16:10, 15:00 is kept; at 11:00
					// the first slot, 12:00, stays.
					current = weather;
				}
			}
			// An empty list leaves current null, which looks the same to the listener as a skipped
			// fetch.
			if (current != null) {
				current.setCity(json.getJSONObject("city").getString("name"));
			}
			return current;
		} catch (Exception e) {
			DebugUtil.e(TAG, "weather fetch failed: " + e);
			// Back-dates the request time: now minus 600000 plus 60000 is 540000 ms ago, so the
			// interval test passes again 60000 ms later.
			SharedPreferencesUtil.putLong(mContext, KEY_REQUEST_TIME, now - REQUEST_INTERVAL + RETRY_INTERVAL);
			return null;
		}
	}

	@Override
	protected void onPostExecute(Weather result) {
		if (mListener != null) {
			// Also called with null, for skipped and failed fetches.
			mListener.onSuccess(result);
		}
	}

	private static String get(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		try {
			// Any status other than 200 becomes an exception holding the code, so the caller's
			// retry path runs.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			// In finally so the connection is released when reading or the status check throws.
			connection.disconnect();
		}
	}

	// Icon codes are two digits plus d/n: 01 clear, 02-04 clouds, 09-11 rain and storms, 13 snow, 50 mist.
	private static int toIconId(String icon) {
		// A code shorter than two characters falls through to the unknown icon; 10n gives 10 and
		// the rain drawable.
		String code = icon.length() >= 2 ? icon.substring(0, 2) : "";
		if (code.equals("01")) {
			return R.drawable.weather_sunny;
		} else if (code.equals("02") || code.equals("03") || code.equals("04") || code.equals("50")) {
			return R.drawable.weather_cloudy;
		} else if (code.equals("09") || code.equals("10") || code.equals("11")) {
			return R.drawable.weather_rain;
		} else if (code.equals("13")) {
			return R.drawable.weather_snow;
		}
		return R.drawable.weather_unknown;
	}
}
