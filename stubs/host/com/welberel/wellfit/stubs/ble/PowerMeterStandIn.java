package com.welberel.wellfit.stubs.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.welberel.wellfit.util.GattAttributes;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a BLE power meter: Cycling Power service 0x1818 with the measurement 0x2A63 (flags
 * uint16, instantaneous power sint16 in W, then when present: pedal power balance uint8 in 1/2 %
 * (flag bit 0), wheel revolutions uint32 with last wheel event time uint16 in 1/2048 s (bit 4), crank
 * revolutions uint16 with last crank event time uint16 in 1/1024 s (bit 5), accumulated energy uint16
 * in kJ (bit 11)) and the battery service.
 */
public class PowerMeterStandIn extends BleDeviceStandIn {
	private BluetoothGattCharacteristic mMeasurement;

	public PowerMeterStandIn(String address, String name) {
		super(address, name);
	}

	@Override
	protected List<BluetoothGattService> createServices() {
		BluetoothGattService service = new BluetoothGattService(UUID.fromString(GattAttributes.POWER_SERVICE),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		mMeasurement = addNotifyCharacteristic(service, UUID.fromString(GattAttributes.POWER_MEASUREMENT_CHARA));
		return Arrays.asList(service, batteryService());
	}

	@Override
	protected byte[] advertisement() {
		return concat(flagsAndServices16(0x1818), completeLocalName());
	}

	public boolean sendPower(int watts) {
		return sendPower(watts, null, null, null, null, null, null);
	}

	/** Any of the optional fields may be null to leave it out. */
	public boolean sendPower(int watts, Integer pedalBalance, Long wheelRevolutions, Integer wheelEventTime,
			Integer crankRevolutions, Integer crankEventTime, Integer energyKj) {
		int flags = (pedalBalance != null ? 0x01 : 0) | (wheelRevolutions != null ? 0x10 : 0) | (crankRevolutions != null ? 0x20 : 0)
				| (energyKj != null ? 0x800 : 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		put(out, flags, 2);
		put(out, watts, 2);
		if (pedalBalance != null) {
			put(out, pedalBalance, 1);
		}
		if (wheelRevolutions != null) {
			put(out, wheelRevolutions.longValue(), 4);
			put(out, wheelEventTime, 2);
		}
		if (crankRevolutions != null) {
			put(out, crankRevolutions, 2);
			put(out, crankEventTime, 2);
		}
		if (energyKj != null) {
			put(out, energyKj, 2);
		}
		return sendNotification(mMeasurement, out.toByteArray());
	}

	private static void put(ByteArrayOutputStream out, long value, int size) {
		for (int i = 0; i < size; i++) {
			out.write((int) (value >> (8 * i)));
		}
	}
}
