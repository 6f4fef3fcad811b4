package com.welberel.wellfit.stubs.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Common part of the BLE device stand-ins (no real BLE device is available here), built on
 * Robolectric's Bluetooth shadows. The device is the adapter's BluetoothDevice for its address; on
 * each connectGatt it offers fresh services, relays the GATT callbacks to the app's callback and
 * sees the app's characteristic writes. While advertising and not connected it hands its
 * advertisement (advertising data followed by scan response, zero-padded to 62 bytes as Android
 * reports legacy scans) once a second on the main looper to every LE scan callback whose scan asked
 * for its services or for all (BluetoothAdapterStandIn).
 * Notifications go out on the caller's thread, and only while the app has written
 * ENABLE_NOTIFICATION_VALUE to the characteristic's 0x2902 descriptor. As from a real Bluetooth
 * stack, a disconnection reaches the app later (on the main looper) and not at all once the app has
 * closed the connection.
 */
public abstract class BleDeviceStandIn {
	public static final UUID CLIENT_CONFIG = uuid16(0x2902);
	static final UUID BATTERY_SERVICE = uuid16(0x180F);
	static final UUID BATTERY_LEVEL = uuid16(0x2A19);
	private static final long ADVERTISING_INTERVAL_MS = 1000;
	private static final int RSSI = -60;

	private final String mAddress;
	private final String mName;
	private final BluetoothDevice mDevice;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final List<byte[]> mWrites = new ArrayList<byte[]>();
	private volatile BluetoothGatt mGatt;
	private volatile BluetoothGattCallback mCallback;
	private BluetoothGattCharacteristic mBatteryLevelChar;
	private Integer mBatteryLevel;
	private boolean mAdvertising;

	protected BleDeviceStandIn(String address, String name) {
		mAddress = address;
		mName = name;
		mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		ShadowBluetoothDevice device = Shadow.extract(mDevice);
		device.setName(name);
		device.setType(BluetoothDevice.DEVICE_TYPE_LE);
		device.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			@Override
			public void onNewGattConnection(BluetoothGatt gatt) {
				accept(gatt);
			}
		});
	}

	/** The services offered to a new connection, built afresh each time. */
	protected abstract List<BluetoothGattService> createServices();

	/** Advertising data followed by scan response data. */
	protected abstract byte[] advertisement();

	/** Called on the main looper after the app wrote a characteristic. */
	protected void onWrite(byte[] value) {
	}

	private void accept(BluetoothGatt gatt) {
		ShadowBluetoothGatt shadow = Shadow.extract(gatt);
		mCallback = new Relay(shadow.getGattCallback());
		shadow.setGattCallback(mCallback);
		for (BluetoothGattService service : createServices()) {
			shadow.addDiscoverableService(service);
			for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
				if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
					shadow.allowCharacteristicNotification(c);
				}
			}
		}
		mGatt = gatt;
	}

	public String getAddress() {
		return mAddress;
	}

	public String getName() {
		return mName;
	}

	public BluetoothDevice getDevice() {
		return mDevice;
	}

	public boolean isConnected() {
		BluetoothGatt gatt = mGatt;
		if (gatt == null) {
			return false;
		}
		ShadowBluetoothGatt shadow = Shadow.extract(gatt);
		return shadow.isConnected() && !shadow.isClosed();
	}

	/** The device ends the link (switched off or out of range). */
	public void dropConnection() {
		BluetoothGatt gatt = mGatt;
		if (isConnected()) {
			ShadowBluetoothGatt shadow = Shadow.extract(gatt);
			shadow.notifyDisconnection(mAddress);
		}
	}

	/** Every characteristic value the app has written, oldest first. */
	public List<byte[]> getWrites() {
		synchronized (mWrites) {
			return new ArrayList<byte[]>(mWrites);
		}
	}

	public synchronized void setBatteryLevel(int percent) {
		mBatteryLevel = percent;
		if (mBatteryLevelChar != null) {
			mBatteryLevelChar.setValue(new byte[] {(byte) percent});
		}
	}

	/** Battery service whose level is the one last given to setBatteryLevel; unset, reads go unanswered. */
	protected synchronized BluetoothGattService batteryService() {
		BluetoothGattService service = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		mBatteryLevelChar = new BluetoothGattCharacteristic(BATTERY_LEVEL,
				BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
		if (mBatteryLevel != null) {
			mBatteryLevelChar.setValue(new byte[] {(byte) mBatteryLevel.intValue()});
		}
		service.addCharacteristic(mBatteryLevelChar);
		return service;
	}

	/** A notifying characteristic with its client configuration descriptor as its first descriptor. */
	protected static BluetoothGattCharacteristic addNotifyCharacteristic(BluetoothGattService service, UUID uuid) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(c);
		return c;
	}

	/** Sends value as a notification of c; false when not connected or notifications are off. */
	protected boolean sendNotification(BluetoothGattCharacteristic c, byte[] value) {
		BluetoothGatt gatt = mGatt;
		BluetoothGattCallback callback = mCallback;
		if (c == null || !isConnected()) {
			return false;
		}
		BluetoothGattDescriptor config = c.getDescriptor(CLIENT_CONFIG);
		if (config == null || !Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
			return false;
		}
		c.setValue(value);
		callback.onCharacteristicChanged(gatt, c, value);
		return true;
	}

	public synchronized void startAdvertising() {
		if (!mAdvertising) {
			mAdvertising = true;
			mMainHandler.post(mAdvertiser);
		}
	}

	public synchronized void stopAdvertising() {
		mAdvertising = false;
		mMainHandler.removeCallbacks(mAdvertiser);
	}

	/** Hands one advertisement to the scan callbacks registered now that ask for it; returns how many got it. */
	public int advertise() {
		if (isConnected()) {
			return 0;
		}
		BluetoothAdapterStandIn adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
		byte[] record = Arrays.copyOf(advertisement(), 62);
		int count = 0;
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(adapter.getLeScanCallbacks())) {
			if (adapter.reports(callback, record)) {
				callback.onLeScan(mDevice, RSSI, record);
				count++;
			}
		}
		return count;
	}

	private final Runnable mAdvertiser = new Runnable() {
		@Override
		public void run() {
			advertise();
			synchronized (BleDeviceStandIn.this) {
				if (mAdvertising) {
					mMainHandler.postDelayed(this, ADVERTISING_INTERVAL_MS);
				}
			}
		}
	};

	public static UUID uuid16(int shortUuid) {
		return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
	}

	/** One advertising data structure: length, AD type, data. */
	protected static byte[] adStructure(int type, byte[] data) {
		byte[] out = new byte[data.length + 2];
		out[0] = (byte) (data.length + 1);
		out[1] = (byte) type;
		System.arraycopy(data, 0, out, 2, data.length);
		return out;
	}

	/** Flags (LE general discoverable, no BR/EDR) and the complete list of 16-bit service UUIDs. */
	protected static byte[] flagsAndServices16(int... shortUuids) {
		byte[] list = new byte[shortUuids.length * 2];
		for (int i = 0; i < shortUuids.length; i++) {
			list[i * 2] = (byte) shortUuids[i];
			list[i * 2 + 1] = (byte) (shortUuids[i] >> 8);
		}
		return concat(adStructure(0x01, new byte[] {0x06}), adStructure(0x03, list));
	}

	protected byte[] completeLocalName() {
		return adStructure(0x09, mName.getBytes(Charset.forName("UTF-8")));
	}

	protected static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	/** Passes every GATT callback to the app's callback and records the app's characteristic writes. */
	private final class Relay extends BluetoothGattCallback {
		private final BluetoothGattCallback mApp;

		Relay(BluetoothGattCallback app) {
			mApp = app;
		}

		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			if (newState != BluetoothProfile.STATE_DISCONNECTED) {
				mApp.onConnectionStateChange(gatt, status, newState);
				return;
			}
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					ShadowBluetoothGatt shadow = Shadow.extract(gatt);
					if (!shadow.isClosed()) {
						mApp.onConnectionStateChange(gatt, status, newState);
					}
				}
			});
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			mApp.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			mApp.onCharacteristicRead(gatt, c, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
			mApp.onCharacteristicRead(gatt, c, value, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			final byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
			synchronized (mWrites) {
				mWrites.add(value);
			}
			mApp.onCharacteristicWrite(gatt, c, status);
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					onWrite(value);
				}
			});
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
			mApp.onCharacteristicChanged(gatt, c);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
			mApp.onCharacteristicChanged(gatt, c, value);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			mApp.onDescriptorWrite(gatt, descriptor, status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			mApp.onReadRemoteRssi(gatt, rssi, status);
		}
	}
}
