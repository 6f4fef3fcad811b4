package com.welberel.wellfit.stubs.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.welberel.wellfit.util.GattAttributes;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a BLE speed and cadence sensor: Cycling Speed and Cadence service 0x1816 with the
 * measurement 0x2A5B (flags; cumulative wheel revolutions uint32 and last wheel event time uint16;
 * cumulative crank revolutions uint16 and last crank event time uint16; times in 1/1024 s) and the
 * battery service.
 */
public class SpeedCadenceSensorStandIn extends BleDeviceStandIn {
	private BluetoothGattCharacteristic mMeasurement;

	public SpeedCadenceSensorStandIn(String address, String name) {
		super(address, name);
	}

	@Override
	protected List<BluetoothGattService> createServices() {
		BluetoothGattService service = new BluetoothGattService(UUID.fromString(GattAttributes.CSC_SERVICE),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		mMeasurement = addNotifyCharacteristic(service, UUID.fromString(GattAttributes.CSC_MEASUREMENT_CHARA));
		return Arrays.asList(service, batteryService());
	}

	@Override
	protected byte[] advertisement() {
		return concat(flagsAndServices16(0x1816), completeLocalName());
	}

	public boolean sendWheelAndCrank(long wheelRevolutions, int wheelEventTime, int crankRevolutions, int crankEventTime) {
		return sendNotification(mMeasurement, new byte[] {0x03,
				(byte) wheelRevolutions, (byte) (wheelRevolutions >> 8), (byte) (wheelRevolutions >> 16), (byte) (wheelRevolutions >> 24),
				(byte) wheelEventTime, (byte) (wheelEventTime >> 8),
				(byte) crankRevolutions, (byte) (crankRevolutions >> 8),
				(byte) crankEventTime, (byte) (crankEventTime >> 8)});
	}

	public boolean sendWheel(long wheelRevolutions, int wheelEventTime) {
		return sendNotification(mMeasurement, new byte[] {0x01,
				(byte) wheelRevolutions, (byte) (wheelRevolutions >> 8), (byte) (wheelRevolutions >> 16), (byte) (wheelRevolutions >> 24),
				(byte) wheelEventTime, (byte) (wheelEventTime >> 8)});
	}

	public boolean sendCrank(int crankRevolutions, int crankEventTime) {
		return sendNotification(mMeasurement, new byte[] {0x02,
				(byte) crankRevolutions, (byte) (crankRevolutions >> 8),
				(byte) crankEventTime, (byte) (crankEventTime >> 8)});
	}
}
