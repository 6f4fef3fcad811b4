/*
 * Serves a forecast on the loopback port from readings loaded once from weather/places.csv, and
 * stores its base URL in the app's preferences. Each request takes the nearest listed place and
 * builds the JSON by hand.
 */
package com.welberel.wellfit.stubs.weather;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welberel.wellfit.asynctask.WeatherAsyncTask;
import com.welberel.wellfit.util.SharedPreferencesUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the weather web API (3-hourly forecast) on 127.0.0.1:PORT. GET /data/2.5/forecast with
 * lat, lon, units (metric = C, imperial = F, none = K) and appid answers the nearest place in
 * weather/places.csv: eight 3-hour slots from the one in progress, each with that place's reading for
 * the slot's UTC hour, the icon getting "d" or "n" by the local solar hour.
 */
public class WeatherServer {
	public static final int PORT = 18930;
	public static final String BASE_URL = "http://127.0.0.1:" + PORT + "/data/2.5/";
	private static final long SLOT = 3 * 3600 * 1000L;
	private static HttpServer server;
	private static final List<Place> places = new ArrayList<>();

	public static class Place {
		public String city;
		public double lat, lon;
		public double[] celsius = new double[8];
		public String[] code = new String[8];
	}

	/** Starts the server once and points the app's weather setting at it; returns the base URL. */
	public static synchronized String start(Context context) {
		if (places.isEmpty()) {
			try {
				load();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		if (server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
				server.createContext("/data/2.5/forecast", WeatherServer::handle);
				server.start();
			} catch (BindException e) {
				// already serving from another class loader in this JVM
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		SharedPreferencesUtil.putString(context, WeatherAsyncTask.KEY_BASE_URL, BASE_URL);
		return BASE_URL;
	}

	private static void load() throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				WeatherServer.class.getResourceAsStream("/weather/places.csv"), StandardCharsets.UTF_8));
		for (String line; (line = reader.readLine()) != null; ) {
			if (line.startsWith("#") || line.trim().isEmpty()) {
				continue;
			}
			String[] f = line.split(",");
			Place place = new Place();
			place.city = f[0];
			place.lat = Double.parseDouble(f[1]);
			place.lon = Double.parseDouble(f[2]);
			for (int i = 0; i < 8; i++) {
				String[] reading = f[3 + i].split("/");
				place.celsius[i] = Double.parseDouble(reading[0]);
				place.code[i] = reading[1];
			}
			places.add(place);
		}
		reader.close();
	}

	/** The listed place nearest to the point (great-circle distance). */
	public static Place nearest(double lat, double lon) {
		Place best = null;
		double bestDistance = Double.MAX_VALUE;
		for (Place place : places) {
			double dLat = Math.toRadians(place.lat - lat), dLon = Math.toRadians(place.lon - lon);
			double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
					* Math.cos(Math.toRadians(place.lat)) * Math.pow(Math.sin(dLon / 2), 2);
			if (a < bestDistance) {
				bestDistance = a;
				best = place;
			}
		}
		return best;
	}

	/** Index into a place's readings of the slot holding the given time. */
	public static int slot(long timeMillis) {
		return (int) ((timeMillis / SLOT) % 8);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		int status = 200;
		String body;
		try {
			if (query.get("appid") == null || query.get("appid").isEmpty()) {
				status = 401;
				body = "{\"cod\":401,\"message\":\"Invalid API key\"}";
			} else {
				body = forecast(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")),
						query.get("units"), System.currentTimeMillis());
			}
		} catch (RuntimeException e) {
			status = 400;
			body = "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String forecast(double lat, double lon, String units, long now) {
		if (Math.abs(lat) > 90 || Math.abs(lon) > 180) {
			throw new IllegalArgumentException();
		}
		Place place = nearest(lat, lon);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder list = new StringBuilder();
		long start = now / SLOT * SLOT;
		// Only eight slots are sent, and any cnt parameter is ignored, unlike the real forecast
		// API, which returns up to forty and honours cnt.
		for (int i = 0; i < 8; i++) {
			long time = start + i * SLOT;
			int slot = slot(time);
			double c = place.celsius[slot];
			double temp = "metric".equals(units) ? c : "imperial".equals(units) ? c * 9 / 5 + 32 : c + 273.15;
			double solarHour = ((time / 3600000.0 + lon / 15) % 24 + 24) % 24;
			String icon = place.code[slot] + (solarHour >= 6 && solarHour < 18 ? "d" : "n");
			// Each entry carries only dt, main.temp, the weather icon and dt_txt, while the real
			// API also sends fields such as humidity, wind and weather descriptions.
			list.append(i == 0 ? "" : ",").append(String.format(Locale.US,
					"{\"dt\":%d,\"main\":{\"temp\":%.2f},\"weather\":[{\"icon\":\"%s\"}],\"dt_txt\":\"%s\"}",
					time / 1000, temp, icon, format.format(time)));
		}
		return String.format(Locale.US, "{\"cod\":\"200\",\"cnt\":8,\"list\":[%s],"
				+ "\"city\":{\"name\":\"%s\",\"coord\":{\"lat\":%.4f,\"lon\":%.4f}}}", list, place.city, place.lat, place.lon);
	}
}
