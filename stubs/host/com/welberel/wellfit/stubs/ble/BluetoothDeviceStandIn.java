package com.welberel.wellfit.stubs.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stands in for the phone's BluetoothDevice where Robolectric differs from it: while Bluetooth is
 * off, a phone's connectGatt gives no GATT client (null), Robolectric always makes one.
 * Registered in robolectric.properties.
 */
@Implements(BluetoothDevice.class)
public class BluetoothDeviceStandIn extends ShadowBluetoothDevice {

	@Implementation
	@Override
	protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
		if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			return null;
		}
		return super.connectGatt(context, autoConnect, callback);
	}
}
