/*
 * Checks that values the BLE devices send reach the broadcasts the app's screens read. The devices
 * come from BleStandIns, and the service is WellfitService, bound the way the app binds it. Setup
 * registers the service's binder with Robolectric's shadow application so bindService delivers it,
 * then idles the main looper so mService is set before any test runs. Each test first registers
 * onBroadcast receivers, then connects, sets Go and sends packets, then idles the main looper so
 * the queued handler work and broadcasts run. Teardown stops the devices, clears the static
 * isGoClick flag and destroys the service.
 */
package com.welberel.wellfit;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.welberel.wellfit.entity.LapStatus;
import com.welberel.wellfit.stubs.ble.BleStandIns;
import com.welberel.wellfit.stubs.ble.CycleComputerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's WellfitService and its BLE handlers against the four BLE device stand-ins: each value a
 * device sends reaches the broadcast that the app's screens read it on.
 */
@RunWith(RobolectricTestRunner.class)
public class BleDeviceLinkTest {
	private Application mApp;
	private ServiceController<WellfitService> mController;
	/**
	 * Set only inside onServiceConnected, so it stays null until the idle() at the end of setup
	 * has run the queued connection.
	 */
	private WellfitService mService;
	private BleStandIns mDevices;

	@Before
	public void bindServiceAsTheAppDoes() {
		mApp = RuntimeEnvironment.getApplication();
		// create() runs the service's onCreate, so its onBind binder is ready before it is handed
		// to the shadow application.
		mController = Robolectric.buildService(WellfitService.class).create();
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, WellfitService.class),
				mController.get().onBind(new Intent(mApp, WellfitService.class)));
		mApp.bindService(new Intent(mApp, WellfitService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				mService = ((WellfitService.LocalBinder) binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// bindService delivers onServiceConnected through the main looper, so without this idle
		// every test would see a null mService.
		idle();
		mDevices = BleStandIns.startAll();
	}

	@After
	public void tearDown() {
		mDevices.stopAll();
		// isGoClick is static and outlives the service object, so it is reset here and the next
		// test starts with it false.
		WellfitService.isGoClick = false;
		mController.destroy();
	}

	@Test
	public void heartRateStrap() throws Exception {
		mDevices.heartRate.setBatteryLevel(87);
		// The receiver is registered before connecting so the first update is not missed;
		// assertEquals compares with equals, so getBpm must return a boxed Integer for 150 to
		// match.
		AtomicReference<Object> bpm = onBroadcast("com.welberel.action.bpm.display.update", () -> mService.getBpm());
		AtomicReference<Object> battery = onBroadcast("com.welberel.action.sensor.battery.data.display.update",
				() -> mService.getBleHRBatteryLevel());

		assertTrue(mService.connectToBleHR(mDevices.heartRate.getName(), mDevices.heartRate.getAddress()));
		assertTrue(mService.requestBleHRBatteryLevel());
		// Go is set before any packet is sent, so every value below arrives during a ride.
		mService.setGoClick(true);
		assertTrue(mDevices.heartRate.sendHeartRate(150, 820));
		idle();

		assertEquals(150, bpm.get());
		assertEquals(87, battery.get());

		// the strap drops out mid-ride: one reconnect, 3 s later, on a new GATT client, the old one released
		mDevices.heartRate.dropConnection();
		// Five seconds of looper time covers the 3 s reconnect delay with room to spare; the
		// looper clock moves, no real time passes.
		idle(Duration.ofSeconds(5));
		List<BluetoothGatt> gatts = shadowOf(mDevices.heartRate.getDevice()).getBluetoothGatts();
		// One GATT client from the first connect and one from the reconnect; the first must be
		// closed, or the device would hold two live clients.
		assertEquals(2, gatts.size());
		assertTrue(shadowOf(gatts.get(0)).isClosed());
		assertTrue(mDevices.heartRate.sendHeartRate(140));
		idle();
		assertEquals(140, bpm.get());

		// it drops out as Bluetooth is switched off: the reconnect gets no GATT client and gives up
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		mDevices.heartRate.dropConnection();
		// Thirty seconds is long enough for any queued reconnect to run and give up with the
		// adapter off.
		idle(Duration.ofSeconds(30));
		assertFalse(mService.isHrConnected());
	}

	@Test
	public void heartRateAndWheelUnderACommaDecimalLocale() throws Exception {
		Locale locale = Locale.getDefault();
		// Under Locale.GERMANY decimals format with a comma, so this checks that calorie and
		// distance still come out as the numbers 0.16 and 0.431.
		Locale.setDefault(Locale.GERMANY);
		try {
			AtomicReference<Object> calorie = onBroadcast("com.welberel.action.calorie.display.update", () -> WellfitService.getCalorie());
			AtomicReference<Object> distance = onBroadcast("com.welberel.action.distance.display.update", () -> mService.getDistance());
			assertTrue(mService.connectToBleHR(mDevices.heartRate.getName(), mDevices.heartRate.getAddress()));
			assertTrue(mService.connectToBleCSC(mDevices.speedCadence.getName(), mDevices.speedCadence.getAddress()));
			mService.setGoClick(true);
			assertTrue(mDevices.heartRate.sendHeartRate(150));
			// 200 turns of the default 2155 mm wheel
			assertTrue(mDevices.speedCadence.sendWheel(10, 1024));
			assertTrue(mDevices.speedCadence.sendWheel(210, 2048));
			idle();

			// Both values go through equals, so the readers must return Double objects; 0.16 as a
			// Float would fail.
			assertEquals(0.16, calorie.get());
			assertEquals(0.431, distance.get());
		} finally {
			// Restored in finally so a failed assertion cannot leave the German locale for later
			// tests.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void speedCadenceSensor() throws Exception {
		AtomicReference<Object> rpm = onBroadcast("com.welberel.action.rpm.display.update", () -> mService.getRPM());

		assertTrue(mService.connectToBleCSC(mDevices.speedCadence.getName(), mDevices.speedCadence.getAddress()));
		mService.setGoClick(true);
		// one crank revolution in 1024/1024 s: 60 rpm
		assertTrue(mDevices.speedCadence.sendCrank(10, 1024));
		assertTrue(mDevices.speedCadence.sendCrank(11, 2048));
		idle();

		assertEquals(60, rpm.get());
	}

	@Test
	public void powerMeter() throws Exception {
		AtomicReference<Object> watts = onBroadcast("com.welberel.action.power.display.update", () -> mService.getPower());

		assertTrue(mService.connectToBlePOWER(mDevices.power.getName(), mDevices.power.getAddress()));
		mService.setGoClick(true);
		assertTrue(mDevices.power.sendPower(150));
		idle();

		assertEquals(150, watts.get());

		// a meter that also sends its pedal power balance (flag bit 0): the crank data follows that byte
		AtomicReference<Object> rpm = onBroadcast("com.welberel.action.rpm.display.update", () -> mService.getRPM());
		// The crank counts 10 and 11, 1024 ticks apart, are the same as in the speed and cadence
		// test, so 60 rpm comes out only if the balance byte is skipped before the crank data.
		assertTrue(mDevices.power.sendPower(150, 100, null, null, 10, 1024, null));
		assertTrue(mDevices.power.sendPower(150, 100, null, null, 11, 2048, null));
		idle();
		assertEquals(60, rpm.get());

		// the link is lost with status 133 mid-ride: the meter shows as disconnected, and is reconnected 3 s later
		AtomicReference<Object> lost = onBroadcast("com.welberel.action.power.disconnected", () -> mService.isPowerConnected());
		// The connection change is reported with status 133 and the disconnected state on the
		// power meter's device.
		shadowOf(mDevices.power.getDevice()).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
		idle();
		// The receiver reads isPowerConnected when the disconnected broadcast arrives, so false
		// here means the state was cleared before the broadcast went out.
		assertEquals(false, lost.get());
		// A further 3 s of looper time lets the delayed reconnect run.
		idle(Duration.ofSeconds(3));
		assertTrue(mService.isPowerConnected());
	}

	@Test
	public void cycleComputer() throws Exception {
		CycleComputerStandIn meter = mDevices.cycleComputer;
		AtomicReference<Object> lap = onBroadcast("com.welberel.action.lap.command.update",
				() -> mService.getLapCommand().getLap() + " " + mService.getLapCommand().getStatus());
		AtomicReference<Object> antHr = onBroadcast("com.welberel.action.sensor.data.is.ready",
				() -> mService.getSensorData().getAntHRSensorId());

		assertTrue(mService.connectToBleCycleComputer(meter.getName(), meter.getAddress()));
		// Lap key with arguments 2 and 1; the broadcast that follows is expected to carry lap 2
		// with LapStatus.START.
		assertTrue(meter.pressKey(CycleComputerStandIn.KEY_LAP, 2, 1));
		// the app asks the meter to search an ANT heart-rate sensor; the meter answers with A1
		meter.setAntSensorInRange(3, 0x1234, 1);
		// The raw command goes out through the service's own send, the path the app uses to ask
		// for the search.
		assertTrue(mService.send(new byte[] {(byte) 0xE0, 0x29, 0x03}));
		// The meter's answer does not come from the main looper alone, so this waits real time, up
		// to 100 × 50 ms = 5 s, and idles after each sleep until the sensor id has been read.
		for (int i = 0; i < 100 && antHr.get() == null; i++) {
			Thread.sleep(50);
			idle();
		}

		assertEquals("2 " + LapStatus.START, lap.get());
		assertEquals(0x1234, antHr.get());
	}

	/** What read gives when the broadcast arrives, as the app's screens read the service then. */
	private AtomicReference<Object> onBroadcast(String action, final Callable<Object> read) {
		// Stays null until the broadcast arrives; a later broadcast of the same action overwrites
		// it, so get() gives the value at the last one.
		final AtomicReference<Object> seen = new AtomicReference<Object>();
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					seen.set(read.call());
				} catch (Exception e) {
					// Thrown on the main looper inside idle(), so a failing reader fails the test
					// instead of leaving the value null.
					throw new AssertionError(e);
				}
			}
		}, new IntentFilter(action), Context.RECEIVER_EXPORTED);
		return seen;
	}

	private static void idle() {
		// Runs every task due now without moving the looper clock, so delayed tasks stay queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idle(Duration duration) {
		// Advances the looper clock by duration and runs the tasks that become due, such as the 3
		// s reconnects.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}
}
