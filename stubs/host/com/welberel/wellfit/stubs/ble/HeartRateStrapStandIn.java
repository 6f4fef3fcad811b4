package com.welberel.wellfit.stubs.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.welberel.wellfit.util.GattAttributes;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a BLE heart-rate strap: Heart Rate service 0x180D with the measurement 0x2A37
 * (flags, heart rate as uint8, or uint16 above 255, then RR intervals as uint16 in 1/1024 s) and
 * the battery service.
 */
public class HeartRateStrapStandIn extends BleDeviceStandIn {
	private BluetoothGattCharacteristic mMeasurement;

	public HeartRateStrapStandIn(String address, String name) {
		super(address, name);
	}

	@Override
	protected List<BluetoothGattService> createServices() {
		BluetoothGattService service = new BluetoothGattService(UUID.fromString(GattAttributes.HEART_RATE_SERVICE),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		mMeasurement = addNotifyCharacteristic(service, UUID.fromString(GattAttributes.HEART_RATE_MEASUREMENT_CHARA));
		return Arrays.asList(service, batteryService());
	}

	@Override
	protected byte[] advertisement() {
		return concat(flagsAndServices16(0x180D), completeLocalName());
	}

	/** Notifies one measurement; false when the app has not switched notifications on. */
	public boolean sendHeartRate(int bpm, int... rrIntervals) {
		boolean wide = bpm > 0xFF;
		int flags = (wide ? 0x01 : 0) | (rrIntervals.length > 0 ? 0x10 : 0);
		byte[] value = new byte[(wide ? 3 : 2) + rrIntervals.length * 2];
		value[0] = (byte) flags;
		value[1] = (byte) bpm;
		int offset = 2;
		if (wide) {
			value[offset++] = (byte) (bpm >> 8);
		}
		for (int rr : rrIntervals) {
			value[offset++] = (byte) rr;
			value[offset++] = (byte) (rr >> 8);
		}
		return sendNotification(mMeasurement, value);
	}
}
