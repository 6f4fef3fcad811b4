/*
 * Robolectric tests that start the app from a saved bike through HomeActivity and check what
 * reaches the BLE devices held in StandIns. startWithPairedBike saves the bike, boots the app,
 * sets battery levels, waits and accepts the latest dialog. openDrawerItem then switches pages by
 * drawer title. notices counts empty writes to the meter, so each mail, call or SMS notice shows
 * up as one more write, checked through PairSensorsJobTest.await.
 */
package com.welberel.wellfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.welberel.wellfit.dataholder.CycleSettingDataHolder;
import com.welberel.wellfit.entity.Bike;
import com.welberel.wellfit.entity.NavDrawerItem;
import com.welberel.wellfit.handler.BleCycleComputerHandler;
import com.welberel.wellfit.stubs.StandIns;
import com.welberel.wellfit.stubs.Start;
import com.welberel.wellfit.stubs.ble.BleDeviceStandIn;
import com.welberel.wellfit.stubs.ble.BleStandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Home connects the preferred bike's sensors and the Information page shows their batteries; mail, call and SMS notices reach the cycle computer. */
@RunWith(RobolectricTestRunner.class)
public class AutoConnectAndNotifyJobsTest {

	@Test
	public void homeConnectsSavedSensorsAndInformationShowsTheirBatteries() throws Exception {
		// The battery levels differ per sensor, so each Information row can be matched to its own
		// device.
		HomeActivity home = startWithPairedBike(55, 44, 33);
		BleStandIns ble = StandIns.ble;
		PairSensorsJobTest.await("all four connected", () -> ble.heartRate.isConnected() && ble.speedCadence.isConnected()
				&& ble.power.isConnected() && ble.cycleComputer.isConnected());
		// The power meter's connect toast is the tip string followed by the device name and its
		// address in parentheses.
		assertTrue(ShadowToast.showedToast(home.getString(R.string.connect_to_device_tip) + "Power Meter("
				+ BleStandIns.POWER_ADDRESS + ")"));

		openDrawerItem(home, R.string.menu_information);
		assertEquals("HR Strap", text(home, R.id.textView_info_hr_name));
		assertEquals("MIRROR100 Stand-in", text(home, R.id.textView_info_cycle_computer_name));
		assertEquals(home.getString(R.string.info_battery_percent, 55), text(home, R.id.textView_info_hr_battery));
		assertEquals(home.getString(R.string.info_battery_percent, 44), text(home, R.id.textView_info_csc_battery));
		assertEquals(home.getString(R.string.info_battery_percent, 33), text(home, R.id.textView_info_power_battery));
	}

	@Test
	public void mailCallAndSmsReachTheCycleComputer() throws Exception {
		HomeActivity home = startWithPairedBike(50, 50, 50);
		openDrawerItem(home, R.string.menu_email_setting);
		home.findViewById(R.id.goto_notify_setting).performClick();
		// The settings button must open the system notification listener settings, where
		// notification access is granted.
		assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
				shadowOf(JobSteps.app()).getNextStartedActivity().getAction());
		final BleDeviceStandIn meter = StandIns.ble.cycleComputer;
		// Waits until the meter is connected and its data update has ended, so the count below
		// starts after that exchange.
		PairSensorsJobTest.await("download over", () -> meter.isConnected() && !BleCycleComputerHandler.mIsUpdateData);
		// Builds the listener service directly, so onNotificationPosted can be called with made-up
		// notifications.
		NotifyListenerService listener = Robolectric.buildService(NotifyListenerService.class).create().get();

		// command payloads are empty in the app: each notice is one empty write
		int before = notices(meter);
		// A chat app's notification and an idle phone state must send nothing; the sleep and idle
		// give any such write time to appear before the count is compared.
		listener.onNotificationPosted(posted("com.example.chat"));
		JobSteps.app().sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		Thread.sleep(2500);
		JobSteps.idle(Duration.ofSeconds(1));
		assertEquals(before, notices(meter));

		// A notification from the mail app's package adds one empty write.
		listener.onNotificationPosted(posted("com.google.android.gm"));
		PairSensorsJobTest.await("mail notice", () -> notices(meter) == before + 1);
		// A ringing phone state counts as a call notice.
		JobSteps.app().sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		PairSensorsJobTest.await("call notice", () -> notices(meter) == before + 2);
		// An SMS_RECEIVED broadcast with no extras is enough for one more notice.
		JobSteps.app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		PairSensorsJobTest.await("SMS notice", () -> notices(meter) == before + 3);
	}

	/** A later start: the bike with all four stand-ins saved is the preferred one; they report the given battery levels. */
	private static HomeActivity startWithPairedBike(int hrBattery, int cscBattery, int powerBattery) throws Exception {
		Bike bike = new Bike();
		bike.setBikeName("Road");
		bike.setWheelSize(2155);
		bike.setCycleComputerBleName("MIRROR100 Stand-in");
		bike.setCycleComputerBleAddress(BleStandIns.CYCLE_COMPUTER_ADDRESS);
		bike.setHrBleName("HR Strap");
		bike.setHrBleAddress(BleStandIns.HEART_RATE_ADDRESS);
		bike.setCscBleName("Speed Cadence");
		bike.setCscBleAddress(BleStandIns.SPEED_CADENCE_ADDRESS);
		bike.setPowerBleName("Power Meter");
		bike.setPowerBleAddress(BleStandIns.POWER_ADDRESS);
		// Saved as the preferred bike before boot, so the start finds it and connects its four
		// sensors.
		new CycleSettingDataHolder(JobSteps.app()).setPreferredBike(bike);
		Activity home = Start.boot();
		StandIns.ble.heartRate.setBatteryLevel(hrBattery);
		StandIns.ble.speedCadence.setBatteryLevel(cscBattery);
		StandIns.ble.power.setBatteryLevel(powerBattery);
		// Waits seven seconds of idle time, then accepts the latest dialog with its positive
		// button.
		JobSteps.idle(Duration.ofSeconds(7));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		JobSteps.idle(Duration.ofSeconds(1));
		return (HomeActivity) home;
	}

	private static void openDrawerItem(HomeActivity home, int title) throws Exception {
		ListView drawer = (ListView) home.findViewById(R.id.listView_navigation);
		for (int i = 0; i < drawer.getCount(); i++) {
			// Matches by displayed title rather than position and clicks each item whose title
			// matches.
			if (((NavDrawerItem) drawer.getItemAtPosition(i)).getTitle().equals(home.getString(title))) {
				drawer.performItemClick(null, i, i);
			}
		}
		JobSteps.idle(Duration.ofSeconds(2));
	}

	private static int notices(BleDeviceStandIn meter) {
		int n = 0;
		for (byte[] w : meter.getWrites()) {
			// Only zero-length writes count, so data writes to the meter are ignored.
			n += w.length == 0 ? 1 : 0;
		}
		return n;
	}

	private static StatusBarNotification posted(String pkg) {
		// A notification from package pkg with a ticker text, posted now under this process's uid
		// and user.
		return new StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0, 0,
				new Notification.Builder(JobSteps.app()).setTicker("new").build(), Process.myUserHandle(),
				System.currentTimeMillis());
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
