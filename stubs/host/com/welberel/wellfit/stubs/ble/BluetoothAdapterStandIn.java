package com.welberel.wellfit.stubs.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.os.ParcelUuid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the phone's BluetoothAdapter where Robolectric differs from it: a phone's LE scan
 * with service UUIDs reports only advertisers of those services, Robolectric keeps no filter. This
 * keeps each scan's UUIDs for BleDeviceStandIn.advertise. Registered in robolectric.properties.
 */
@Implements(BluetoothAdapter.class)
public class BluetoothAdapterStandIn extends ShadowBluetoothAdapter {
	private final Map<BluetoothAdapter.LeScanCallback, UUID[]> mScanFilters = new ConcurrentHashMap<>();

	@Implementation
	@Override
	protected boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback) {
		mScanFilters.put(callback, serviceUuids == null ? new UUID[0] : serviceUuids);
		return super.startLeScan(serviceUuids, callback);
	}

	@Implementation
	@Override
	protected void stopLeScan(BluetoothAdapter.LeScanCallback callback) {
		mScanFilters.remove(callback);
		super.stopLeScan(callback);
	}

	/** Whether the scan of callback hears this advertisement: it asked for no services, or only for ones the advertisement names. */
	boolean reports(BluetoothAdapter.LeScanCallback callback, byte[] advertisement) {
		UUID[] filter = mScanFilters.get(callback);
		if (filter == null || filter.length == 0) {
			return true;
		}
		List<ParcelUuid> services = ScanRecord.parseFromBytes(advertisement).getServiceUuids();
		for (UUID uuid : filter) {
			if (services == null || !services.contains(new ParcelUuid(uuid))) {
				return false;
			}
		}
		return true;
	}
}
