package com.welberel.wellfit.stubs;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.welberel.wellfit.stubs.ble.BleStandIns;
import com.welberel.wellfit.stubs.weather.WeatherServer;

/** Starts the stand-ins in stubs/ that the app talks to, for the start and for the tests. */
public class StandIns {
	public static BleStandIns ble;

	public static void start(Context context) {
		ble = BleStandIns.startAll();
		ble.heartRate.setBatteryLevel(90);
		ble.speedCadence.setBatteryLevel(80);
		ble.power.setBatteryLevel(70);
		WeatherServer.start(context);
		// the phone's own battery, which the phone keeps as a sticky broadcast
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 76).putExtra(BatteryManager.EXTRA_SCALE, 100));
	}
}
