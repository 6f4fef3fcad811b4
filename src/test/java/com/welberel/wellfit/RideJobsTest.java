/*
 * Exercises the ride screen end to end: a preferred bike is set up with chosen sensors, Home
 * connects them, and Go opens the ride. Readings are sent through the BLE devices in StandIns.ble
 * and GPS fixes through the location shadow, then time is moved with pass, which advances the
 * looper and sleeps on the wall clock together, and the tiles, map, notifications, laps, saved
 * history and odometer are read back. The helpers goWith, pedal, fix and pass set up the inputs
 * and keep their values consistent across calls, and tearDown clears the BLE connections and the
 * static Go flag so that tests don't leak into each other.
 */
package com.welberel.wellfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.welberel.wellfit.dataholder.CycleSettingDataHolder;
import com.welberel.wellfit.dataholder.UserProfileSettingDataHolder;
import com.welberel.wellfit.dao.HistoryDataDao;
import com.welberel.wellfit.dao.HistoryLapDao;
import com.welberel.wellfit.dao.HistorySubDataDao;
import com.welberel.wellfit.entity.Bike;
import com.welberel.wellfit.entity.HistoryData;
import com.welberel.wellfit.entity.LapStatus;
import com.welberel.wellfit.entity.Unit;
import com.welberel.wellfit.stubs.ServiceHost;
import com.welberel.wellfit.stubs.Start;
import com.welberel.wellfit.stubs.StandIns;
import com.welberel.wellfit.stubs.ble.BleDeviceStandIn;
import com.welberel.wellfit.stubs.ble.BleStandIns;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The ride: Go, the tiles and map, GPS speed, laps, finish and save. */
@RunWith(RobolectricTestRunner.class)
public class RideJobsTest {

	@After
	public void tearDown() {
		// Stops every BLE device and clears the service's static Go flag, so the next test starts
		// with no ride marked as running.
		StandIns.ble.stopAll();
		WellfitService.isGoClick = false;
	}

	@Test
	public void rideShowsSensorValuesInTilesAndPathOnMap() throws Exception {
		JobSteps.startAndAgree();
		BleStandIns ble = StandIns.ble;
		Activity ride = goWith(Unit.METRIC, ble.heartRate, ble.speedCadence, ble.power);
		ble.heartRate.sendHeartRate(150, 800);
		// Arguments are cumulative wheel turns, wheel event time, cumulative crank turns and crank
		// event time; the times count in 1/1024 s, so 1024 apart is one second.
		ble.speedCadence.sendWheelAndCrank(10, 1024, 5, 1024);
		ble.power.sendPower(200);
		// The first GPS fix starts the map path at this latitude.
		fix(ride, 25.0330, 121.5654);
		pass(1);
		// 2, then 3 turns of a 2000 mm wheel and 1 crank turn in 1 s: 14.4, then 21.6 km/h (above average), 60 rpm
		ble.speedCadence.sendWheelAndCrank(12, 2048, 6, 2048);
		pass(1);
		ble.speedCadence.sendWheelAndCrank(15, 3072, 7, 3072);
		fix(ride, 25.0340, 121.5654);
		// Two seconds let the last readings reach the tiles and the second fix reach the map.
		pass(2);

		assertEquals("150", text(ride, R.id.textView_hr));
		assertEquals("21.6", text(ride, R.id.textView_speed));
		assertEquals("60", text(ride, R.id.textView_cadence));
		assertEquals("200", text(ride, R.id.textView_power));
		assertTrue(Double.parseDouble(text(ride, R.id.textView_calorie)) > 0);
		// 0.01 km fits the 2 + 3 wheel turns of 2000 mm since the first reading, 10 m.
		assertEquals("0.01", text(ride, R.id.textView_distance));
		assertTrue(Integer.parseInt(text(ride, R.id.textView_riding_time_s)) >= 2);
		assertEquals(R.drawable.img_pacer_up, shadowOf(((ImageView) ride.findViewById(R.id.imageView_speed_pacer))
				.getDrawable()).getCreatedFromResId());
		// The last polyline holds the ride's path: the two fixes in order, with the camera on the
		// latest one.
		GoogleMap map = map(ride);
		List<LatLng> path = map.getPolylines().get(map.getPolylines().size() - 1).getPoints();
		assertEquals(25.0330, path.get(0).latitude, 1e-6);
		assertEquals(25.0340, path.get(1).latitude, 1e-6);
		assertEquals(25.0340, map.getCameraTarget().latitude, 1e-6);

		// Dropping all three links should clear the live values; after 2 s heart rate and cadence
		// read 0.
		ble.heartRate.dropConnection();
		ble.speedCadence.dropConnection();
		ble.power.dropConnection();
		pass(2);
		assertEquals("0", text(ride, R.id.textView_hr));
		assertEquals("0", text(ride, R.id.textView_cadence));
	}

	@Test
	public void gpsRideDrivesSpeedDistanceAndRidingTimeNotification() throws Exception {
		JobSteps.startAndAgree();
		BleStandIns ble = StandIns.ble;
		// With GPS on in the profile, speed and distance come from the fixes, not from a speed
		// sensor.
		new UserProfileSettingDataHolder(JobSteps.app()).setGPS(true);
		Activity ride = goWith(Unit.IMPERIAL, ble.heartRate);
		// 5 m/s fixes about 111 m apart
		for (int i = 0; i < 3; i++) {
			// Each fix is 0.001 degrees of latitude further north, about 111 m, and reports 5 m/s.
			fix(ride, 25.0330 + i * 0.001, 121.5654);
			pass(1);
		}
		pass(1);
		// 18 km/h in mph; 2 x 111 m in miles
		assertEquals("11.2", text(ride, R.id.textView_speed));
		// Two steps of about 111 m come to 222 m, 0.138 miles, shown as 0.14.
		assertEquals("0.14", text(ride, R.id.textView_distance));
		// The tile holds only the seconds, so the full time is rebuilt as 00:00:ss, which holds
		// only while the ride is under a minute.
		String time = "00:00:" + text(ride, R.id.textView_riding_time_s);
		assertTrue(time, time.compareTo("00:00:02") >= 0);
		boolean shown = false;
		// Every posted notification is checked; one whose title ends with the riding-time label
		// and whose text equals that time is enough.
		for (Notification n : shadowOf((NotificationManager) ride.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			shown |= String.valueOf(n.extras.get(Notification.EXTRA_TITLE)).endsWith(ride.getString(R.string.riding_time))
					&& time.equals(String.valueOf(n.extras.get(Notification.EXTRA_TEXT)));
		}
		assertTrue(shown);
		// no fix for 4 s: speed falls to 0
		pass(4);
		assertEquals("0", text(ride, R.id.textView_speed));
		// the satellites go: no GPS signal, so the speed reads "--"
		shadowOf((LocationManager) ride.getSystemService(Context.LOCATION_SERVICE)).simulateGnssStatus(new GnssStatus.Builder().build());
		pass(1);
		assertEquals("--", text(ride, R.id.textView_speed));
		// a fix 1034 miles on passes 999.99 miles: the distance starts again from 0 and goes on from there
		fix(ride, 40.0350, 121.5654);
		pass(1);
		fix(ride, 40.0360, 121.5654);
		pass(1);
		// The 0.001-degree step after the reset is about 111 m, 0.069 miles, shown as 0.07.
		assertEquals("0.07", text(ride, R.id.textView_distance));
	}

	@Test
	public void lapButtonStartsAndAdvancesLapsAndDialogShowsCurrentLap() throws Exception {
		JobSteps.startAndAgree();
		BleStandIns ble = StandIns.ble;
		Activity ride = goWith(Unit.METRIC, ble.heartRate, ble.speedCadence);
		Button control = ride.findViewById(R.id.button_lap_control);
		Button status = ride.findViewById(R.id.button_lap_status);
		// The first click starts lap 1; the second at once is ignored.
		control.performClick();
		control.performClick(); // a double tap counts once
		for (int i = 0; i < 4; i++) {
			ble.heartRate.sendHeartRate(140);
			// Each second adds 3 wheel turns and 1 crank turn 1024 time units later: with the 2000
			// mm wheel that is 6 m/s, 21.6 km/h, and 60 rpm.
			ble.speedCadence.sendWheelAndCrank(10 + 3 * i, 1024 * (i + 1), 5 + i, 1024 * (i + 1));
			pass(1);
		}
		assertEquals("Lap 1", status.getText().toString());
		assertEquals(LapStatus.START, ((WellfitService) ServiceHost.get(WellfitService.class)).getLapCommand().getStatus());
		// Tapping the status button opens a dialog with the current lap's figures.
		status.performClick();
		JobSteps.idle(Duration.ZERO);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Lap1", shadowOf(dialog).getTitle().toString());
		// 3 wheel turns of 2000 mm a second
		String lap = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		// "Time: 0h:00m:0" only requires the lap time to be under ten seconds.
		assertTrue(lap, lap.contains("Avg speed: 21.6km/h") && lap.contains("Distance: 0.01km") && lap.contains("Time: 0h:00m:0"));
		pass(4);
		// After 4 more seconds the lap dialog has closed itself.
		assertFalse(dialog.isShowing());
		// A click ends lap 1 and the next one, a second later, starts lap 2, so the lap command is
		// back to START.
		control.performClick();
		pass(1);
		control.performClick();
		pass(1);
		assertEquals("Lap 2", status.getText().toString());
		assertEquals(LapStatus.START, ((WellfitService) ServiceHost.get(WellfitService.class)).getLapCommand().getStatus());
	}

	@Test
	public void finishSavesRideWithSamplesAndLapsOrTotalsAndResetsLaps() throws Exception {
		JobSteps.startAndAgree();
		BleStandIns ble = StandIns.ble;
		Activity ride = goWith(Unit.METRIC, ble.heartRate, ble.speedCadence);
		Button control = ride.findViewById(R.id.button_lap_control);
		Button status = ride.findViewById(R.id.button_lap_status);
		// The shared counter keeps wheel and crank totals rising across pedal calls, as the
		// sensor's cumulative values would.
		int[] second = {0};
		control.performClick();
		pedal(ble, second, 3);
		control.performClick();
		pass(1);
		control.performClick();
		pedal(ble, second, 58);
		// 3 + 1 + 58 seconds puts the ride past one minute, which selects the longer finish menu
		// checked below.
		assertEquals("Lap 2", status.getText().toString());

		AlertDialog finish = finishMenu(ride);
		assertEquals(ride.getResources().getStringArray(R.array.riding_view_stop_over_one_dialog).length,
				finish.getListView().getCount());
		// Item 2 resets the laps, so the status drops back to Lap 1.
		shadowOf(finish).clickOnItem(2); // reset laps
		pass(1);
		assertEquals("Lap 1", status.getText().toString());
		control.performClick();
		pedal(ble, second, 2);
		finish = finishMenu(ride);
		shadowOf(finish).clickOnItem(1); // save the ride
		Activity next = null;
		// Polls up to 100 times, 100 ms apart, until the saved ride opens its lap screen.
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(100);
			next = JobSteps.follow();
		}
		assertTrue(String.valueOf(next), next instanceof HistoryLapActivity);
		assertEquals(ride.getString(R.string.save_complete), ShadowToast.getTextOfLatestToast());
		List<HistoryData> rides = new HistoryDataDao(ride).getAll();
		assertEquals(1, rides.size());
		HistoryData saved = rides.get(0);
		// about 63 s at 21.6 km/h, one sample a second; the laps before the reset are gone
		assertTrue(saved.getRidingTime() >= 60 && saved.getDist() >= 35);
		assertTrue(new HistorySubDataDao(ride).getBySuperId(saved.getId()).size() >= 60);
		// Only the lap started after the reset is saved.
		assertEquals(1, new HistoryLapDao(ride).getBySuperId(saved.getId()).size());
		// This bike object is read once here; its odometer is compared again after the second
		// ride.
		Bike bike = new CycleSettingDataHolder(ride).getPreferredBike();
		assertEquals(saved.getDist() * 0.01, bike.getOdometer(), 0.01);
		Activity home = Start.launch(JobSteps.app(), new Intent(JobSteps.app(), HomeActivity.class));
		// Home formats the odometer with up to two decimals, for example 0.37 as "0.37km".
		assertEquals(new java.text.DecimalFormat("#0.##").format(saved.getDist() * 0.01) + "km", text(home, R.id.textView_distance));
		// Assumes a riding time of 60 to 119 s: 63 s gives "00:01:03".
		assertEquals(String.format("00:01:%02d", saved.getRidingTime() - 60), text(home, R.id.textView_riding_time));

		home.findViewById(R.id.button_go).performClick();
		ride = JobSteps.follow();
		pedal(ble, second, 3);
		finish = finishMenu(ride);
		// The second ride lasts only 3 s, so the menu is the under-one-minute list.
		assertEquals(ride.getResources().getStringArray(R.array.riding_view_stop_not_over_one_dialog).length,
				finish.getListView().getCount());
		float odometer = bike.getOdometer();
		// Item 0 saves the totals and leaves without the lap screen; the ride screen finishes and
		// the odometer grows.
		shadowOf(finish).clickOnItem(0); // save totals and exit
		pass(1);
		assertTrue(ride.isFinishing());
		assertTrue(new CycleSettingDataHolder(ride).getPreferredBike().getOdometer() > odometer);
	}

	private static void pedal(BleStandIns ble, int[] second, int seconds) throws Exception {
		// For the n-th second overall the wheel total is 3n and the crank total n, both timed at
		// 1024 n, giving 21.6 km/h and 60 rpm throughout.
		for (int i = 0; i < seconds; i++) {
			int n = ++second[0];
			ble.heartRate.sendHeartRate(140);
			ble.speedCadence.sendWheelAndCrank(3 * n, 1024 * n, n, 1024 * n);
			pass(1);
		}
	}

	private static AlertDialog finishMenu(Activity ride) throws Exception {
		// The back text opens the finish menu; idling lets the dialog appear before it is read.
		ride.findViewById(R.id.textView_back).performClick();
		JobSteps.idle(Duration.ZERO);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** A preferred bike with the given sensors, Home connecting them, then Go; returns the ride screen. */
	static Activity goWith(Unit unit, BleDeviceStandIn... sensors) throws Exception {
		// The unit is saved before Home opens, so the ride screen starts with it.
		new UserProfileSettingDataHolder(JobSteps.app()).setUnit(unit);
		BleStandIns ble = StandIns.ble;
		Bike bike = new Bike();
		bike.setBikeName("Road");
		// The 2000 mm wheel is what the speed and distance numbers in these tests are worked out
		// from.
		bike.setWheelSize(2000);
		bike.setWarrantyKm(500);
		bike.setHrTargetZoneMin(90);
		bike.setHrTargetZoneMax(160);
		bike.setCalorieGoal(500);
		bike.setRpmLimit(100);
		for (BleDeviceStandIn s : sensors) {
			// Devices are matched by identity; one that is not heart rate, speed-cadence or power
			// is stored as the cycle computer.
			if (s == ble.heartRate) {
				bike.setHrBleName(s.getName());
				bike.setHrBleAddress(s.getAddress());
			} else if (s == ble.speedCadence) {
				bike.setCscBleName(s.getName());
				bike.setCscBleAddress(s.getAddress());
			} else if (s == ble.power) {
				bike.setPowerBleName(s.getName());
				bike.setPowerBleAddress(s.getAddress());
			} else {
				bike.setCycleComputerBleName(s.getName());
				bike.setCycleComputerBleAddress(s.getAddress());
			}
		}
		new CycleSettingDataHolder(JobSteps.app()).setPreferredBike(bike);
		Activity home = Start.launch(JobSteps.app(), new Intent(JobSteps.app(), HomeActivity.class));
		// Two seconds on Home for the sensors to connect before Go.
		pass(2);
		home.findViewById(R.id.button_go).performClick();
		return JobSteps.follow();
	}

	/** Lets the given seconds pass on the phone's clock and the wall clock alike (the app reads both). */
	static void pass(int seconds) throws Exception {
		// Ten steps a second, each a 100 ms sleep and 100 ms of looper time: pass(2) is 20 steps.
		for (int i = 0; i < seconds * 10; i++) {
			Thread.sleep(100);
			JobSteps.idle(Duration.ofMillis(100));
		}
	}

	/** A GPS fix, as the phone's location service hands it to the app. */
	static void fix(Context context, double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		// The fix carries the current wall-clock time and the current elapsed-realtime clock, and
		// always reports 5 m/s.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		location.setSpeed(5f);
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static GoogleMap map(Activity activity) throws Exception {
		final AtomicReference<GoogleMap> map = new AtomicReference<>();
		((MapFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_map)).getMapAsync(map::set);
		JobSteps.idle(Duration.ZERO);
		return map.get();
	}
}
