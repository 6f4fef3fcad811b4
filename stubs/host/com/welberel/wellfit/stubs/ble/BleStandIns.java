package com.welberel.wellfit.stubs.ble;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * The four BLE device stand-ins with default addresses and names, for the start and the tests.
 */
public class BleStandIns {
	public static final String HEART_RATE_ADDRESS = "C0:FF:EE:00:00:01";
	public static final String SPEED_CADENCE_ADDRESS = "C0:FF:EE:00:00:02";
	public static final String POWER_ADDRESS = "C0:FF:EE:00:00:03";
	public static final String CYCLE_COMPUTER_ADDRESS = "C0:FF:EE:00:00:04";

	public final HeartRateStrapStandIn heartRate;
	public final SpeedCadenceSensorStandIn speedCadence;
	public final PowerMeterStandIn power;
	public final CycleComputerStandIn cycleComputer;

	private BleStandIns() {
		heartRate = new HeartRateStrapStandIn(HEART_RATE_ADDRESS, "HR Strap");
		speedCadence = new SpeedCadenceSensorStandIn(SPEED_CADENCE_ADDRESS, "Speed Cadence");
		power = new PowerMeterStandIn(POWER_ADDRESS, "Power Meter");
		cycleComputer = new CycleComputerStandIn(CYCLE_COMPUTER_ADDRESS, "MIRROR100 Stand-in");
	}

	/**
	 * Switches the phone's Bluetooth on and creates the four devices, each advertising once a
	 * second on the main looper while not connected. Call on the main thread of a Robolectric
	 * environment, after it is set up.
	 */
	public static BleStandIns startAll() {
		ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
		adapter.setEnabled(true);
		BleStandIns devices = new BleStandIns();
		devices.heartRate.startAdvertising();
		devices.speedCadence.startAdvertising();
		devices.power.startAdvertising();
		devices.cycleComputer.startAdvertising();
		return devices;
	}

	public void stopAll() {
		heartRate.stopAdvertising();
		speedCadence.stopAdvertising();
		power.stopAdvertising();
		cycleComputer.stopAdvertising();
	}
}
