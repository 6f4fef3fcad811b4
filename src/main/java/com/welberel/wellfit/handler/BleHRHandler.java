/*
 * Receives heart rate data from a Bluetooth LE sensor over GATT, turns each reading into session
 * figures and announces them with broadcasts. A connection leads to service discovery, which
 * stores the heart rate measurement characteristic, marks the link connected and enables
 * notifications while WellfitService.isGoClick is set. Each notification then updates the public
 * fields (current, max and average bpm, time, count, calorie) before the update broadcasts are
 * sent, so receivers read the fields after the broadcast. A disconnect during an active session
 * feeds a zero reading and starts a reconnect. reset() starts a fresh session by replacing every
 * calculator.
 */
package com.welberel.wellfit.handler;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.welberel.wellfit.WellfitService;
import com.welberel.wellfit.calculator.AvgBPMCalculator;
import com.welberel.wellfit.calculator.BPMPacer;
import com.welberel.wellfit.calculator.BleHrCountCalculator;
import com.welberel.wellfit.calculator.BleHrTimeCalculator;
import com.welberel.wellfit.calculator.CalorieCalculator;
import com.welberel.wellfit.calculator.MaxBPMCalculator;
import com.welberel.wellfit.entity.BPMDisplayValue;
import com.welberel.wellfit.entity.UserProfile;
import com.welberel.wellfit.util.ByteUtil;
import com.welberel.wellfit.util.DebugUtil;
import com.welberel.wellfit.util.GattAttributes;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class BleHRHandler extends BleBase {

	final String TAG = "Welberel/BleHRHandler";
	private CalorieCalculator mCalorieCalculator = new CalorieCalculator();
	private MaxBPMCalculator mMaxBPMCalculator = new MaxBPMCalculator();
	private AvgBPMCalculator mAvgBPMCalculator = new AvgBPMCalculator();

	private BPMPacer mBPMPacer = new BPMPacer();
	private BleHrTimeCalculator mBleHrTimeCalculator = new BleHrTimeCalculator();
	private BleHrCountCalculator mBleHrCountCalculator = new BleHrCountCalculator();
	/**
	 * Public so other code can read it after a display broadcast; reset() replaces this instance,
	 * so readers must fetch the field again rather than keep the old object.
	 */
	public BPMDisplayValue mBPMDisplayValue = new BPMDisplayValue();
	public int mBpm;
	public int mMaxBpm;
	public int mAvgBpm;
	public double mCalorie;
	public int mTime;
	public int mCount;
	/**
	 * Unmasked running totals; mCount and mTime are their masked views and are rebuilt from these
	 * on every reading.
	 */
	public int tempCount;
	public int tempTime;
	public int mBatteryLevel;
	Date disconnectDate = new Date();
	Date curDate = new Date();

	/**
	 * Stays null when the device has no battery service, and requestBatteryLevel then returns
	 * false.
	 */
	private BluetoothGattCharacteristic mBatteryLevelChar;

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		DebugUtil.d(TAG, "CSC pre GATT CODE =  " + status + ", GATT STATE = " + newState);
		// GATT error codes: release the profile proxy and close the connection
		if (status == BluetoothGatt.GATT_FAILURE) {
			DebugUtil.d(TAG, "CSC reconnect GATT CODE =  " + status + ", GATT STATE = " + newState);
			mBluetoothAdapter.closeProfileProxy(BluetoothProfile.GATT, mBluetoothGatt);
			close();
			return;
		}
		if (status == 133) {
			DebugUtil.d(TAG, "CSC reconnect GATT CODE =  " + status + ", GATT STATE = " + newState);
			mBluetoothAdapter.closeProfileProxy(BluetoothProfile.GATT, mBluetoothGatt);
			close();
			// A link lost with 133 goes on below as a disconnection.
			if (newState != BluetoothProfile.STATE_DISCONNECTED) {
				return;
			}
		}

		if (newState == BluetoothProfile.STATE_CONNECTED) {
			// A successful connection clears the error count kept by BleBase.
			mTryErrorCount = 0;
			if (mBluetoothGatt != null) {
				mBluetoothGatt.discoverServices();
			} else {
				DebugUtil.d(TAG, "mBluetoothGatt is null");
			}
			// Removes any callback posted with runnable once the link is up.
			handler.removeCallbacks(runnable);
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			disconnectDate = new Date(System.currentTimeMillis());
			mConnectedStatus = false;
			broadcast("com.welberel.action.hr.disconnected");
			// Readings are zeroed and a reconnect started only during an active session; outside
			// it the disconnect is only broadcast.
			if (WellfitService.isGoClick) {
				whenHRDisconnect();
				doReconnect();
			}
		} else if (status == 133 && newState == BluetoothProfile.STATE_DISCONNECTED) {
			close();
		}
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		boolean hrServiceFound = false;
		// Reads the services from the stored mBluetoothGatt rather than the gatt argument.
		List<BluetoothGattService> services = mBluetoothGatt.getServices();
		for (BluetoothGattService service : services) {
			if (service.getUuid().toString().equals(GattAttributes.HEART_RATE_SERVICE)) {
				DebugUtil.d(TAG, "Found HR Service");
				hrServiceFound = true;
				// Can be null if the service lacks this characteristic;
				// setCharacteristicNotification then logs and returns without enabling anything.
				mReadCharacteristic = service.getCharacteristic(UUID.fromString(GattAttributes.HEART_RATE_MEASUREMENT_CHARA));
				mConnectedStatus = true;
				broadcast("com.welberel.action.hr.connected");
				// Notifications are switched on here only if Go is already active. Otherwise a
				// later setNotifyEnable call turns them on.
				if (WellfitService.isGoClick) {
					setNotifyEnable(WellfitService.isGoClick);
				}
			} else {
				if (service.getUuid().toString().equals(GattAttributes.BATTERY_SERVICE)) {
					mBatteryLevelChar = service.getCharacteristic(UUID
							.fromString(GattAttributes.BATTERY_LEVEL_CHARA));
				}
			}
		}
		// A device without the heart rate service is reported as the wrong device and dropped;
		// after a failed discovery, which lists no services, it is only dropped.
		if (!hrServiceFound) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcast("com.welberel.action.wrong.ble.device");
			}
			disconnect();
		}
	}

	/**
	 * Returns true only when the read was started; the value arrives later in
	 * onCharacteristicRead.
	 */
	public boolean requestBatteryLevel() {
		if (mBatteryLevelChar != null && mBluetoothGatt != null)
			return mBluetoothGatt.readCharacteristic(mBatteryLevelChar);

		return false;
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		if (status == BluetoothGatt.GATT_SUCCESS) {
			// The battery level is the only characteristic this class reads, so any successful
			// read is taken as the battery level, decoded from the first byte as unsigned 8-bit.
			mBatteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			DebugUtil.d(TAG, "BLE HR mBatteryLevel = " + mBatteryLevel);
			broadcast("com.welberel.action.sensor.battery.data.display.update");
		}
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		// Notifications that arrive outside an active session change no totals.
		if (!WellfitService.isGoClick) {
			return;
		}
		DebugUtil.d(TAG, "HR : " + ByteUtil.toString(characteristic.getValue()));

		// The profile is loaded on every reading; its heart rate range drives the pacer and it
		// also feeds the calorie calculation.
		UserProfile userProfile = UserProfileHandler.getUserProfileFromLocal(mContext);

		// current
		mBpm = ByteUtil.toInt(characteristic.getValue()[1]);
		// Byte index 1 follows the flags byte in the standard heart rate measurement layout.
		// Out-of-range values are clamped: 25 becomes 0, 250 becomes 240, and 72 is kept.
		if (mBpm < 30 || mBpm > 240) {
			if (mBpm < 30) {
				mBpm = 0;
			}
			if (mBpm > 240) {
				mBpm = 240;
			}
		}
		
		DebugUtil.d(TAG, "Check HR = " + mBpm);
		mBPMDisplayValue.setValue(mBpm);
		// The pacer state comes from the bpm against the profile's min and max heart rate.
		mBPMDisplayValue.setPacerEnum(
				mBPMPacer.getPacerEnum(mBpm, userProfile.getHeartRateRange().getMax(), userProfile.getHeartRateRange().getMin()));

		// Max
		mMaxBpm = mMaxBPMCalculator.calculate(mBpm);
		// Avg
		mAvgBpm = mAvgBPMCalculator.calculate(mBpm);
		// Time
		tempTime = tempTime + mBleHrTimeCalculator.bpmToT(mBpm);
		// Only the low 16 bits are kept: a running total of 70000 gives mTime 70000 & 0xFFFF =
		// 4464.
		mTime = (tempTime) & 0x0000FFFF;
		// Count
		tempCount = tempCount + 1;
		// Only the low 8 bits are kept: after 300 readings mCount is 300 & 0xFF = 44.
		mCount = (tempCount) & 0x000000FF;
		
		DebugUtil.d(TAG, " Time = " + mTime);
		DebugUtil.d(TAG, " Count = " + mCount);

		DebugUtil.d(TAG, "T & C Time = " + mTime + ", Count = " + mCount);
		// Calorie
		mCalorie = mCalorieCalculator.calculate(mBpm, userProfile);
		
		// Sent only after every field is updated, so each receiver sees the figures from the same
		// reading.
		broadcast("com.welberel.action.bpm.display.update");
		broadcast("com.welberel.action.calorie.display.update");
		broadcast("com.welberel.action.max.bpm.update");
		broadcast("com.welberel.action.avg.bpm.update");

	}

	/**
	 * Runs a zero reading through the same steps as a notification, so the display drops to 0 and
	 * the max, average, time, count and calorie calculators each receive a 0 sample.
	 */
	public void whenHRDisconnect() {

		UserProfile userProfile = UserProfileHandler.getUserProfileFromLocal(mContext);

		mBpm = 0;
		mBPMDisplayValue.setValue(mBpm);
		mBPMDisplayValue.setPacerEnum(
				mBPMPacer.getPacerEnum(mBpm, userProfile.getHeartRateRange().getMax(), userProfile.getHeartRateRange().getMin()));

		// Max
		mMaxBpm = mMaxBPMCalculator.calculate(mBpm);
		// Avg
		mAvgBpm = mAvgBPMCalculator.calculate(mBpm);
		// Time
		tempTime = tempTime + mBleHrTimeCalculator.bpmToT(mBpm);
		mTime = (tempTime) & 0x0000FFFF;
		// Count
		tempCount = tempCount + 1;
		mCount = (tempCount) & 0x000000FF;
		
		DebugUtil.d(TAG, " Time = " + mTime);
		DebugUtil.d(TAG, " Count = " + mCount);

		DebugUtil.d(TAG, "T & C Time = " + mTime + ", Count = " + mCount);
		// Calorie
		mCalorie = mCalorieCalculator.calculate(mBpm, userProfile);
		
		broadcast("com.welberel.action.bpm.display.update");
		broadcast("com.welberel.action.calorie.display.update");
		broadcast("com.welberel.action.max.bpm.update");
		broadcast("com.welberel.action.avg.bpm.update");
	}

	/**
	 * Fresh calculator instances discard the accumulated max, average and calorie state; the
	 * display object is replaced as well.
	 */
	public void reset() {
		mCalorieCalculator = new CalorieCalculator();
		mMaxBPMCalculator = new MaxBPMCalculator();
		mAvgBPMCalculator = new AvgBPMCalculator();

		mBPMPacer = new BPMPacer();
		mBPMDisplayValue = new BPMDisplayValue();
		mBleHrTimeCalculator = new BleHrTimeCalculator();
		mBleHrCountCalculator = new BleHrCountCalculator();

		mBpm = 0;
		mMaxBpm = 0;
		mAvgBpm = 0;
		mCalorie = 0;
		tempCount = 0;
		tempTime = 0;
	}

	@Override
	public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
		super.onReadRemoteRssi(gatt, rssi, status);
	}

	/**
	 * Needs an initialised adapter and GATT connection plus a non-null characteristic; otherwise
	 * it logs and returns before changing anything.
	 */
	private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
			boolean enabled) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			DebugUtil.e(TAG, "BluetoothAdapter not initialized");
			return;
		}
		if (characteristic == null) {
			DebugUtil.e(TAG, "Characteristic not initialized");
			return;
		}
		// Enables delivery locally; the sensor only starts sending after the descriptor write
		// below.
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

		// The client characteristic configuration descriptor (0x2902) switches the notifications.
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
		if (descriptor == null) {
			DebugUtil.e(TAG, "BluetoothGattDescriptor not initialized");
			return;
		}
		// The same descriptor is written with either the enable or the disable value, so this one
		// method switches notifications both ways.
		descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(descriptor);
	}

	/**
	 * Does nothing until onServicesDiscovered has marked the link connected, so a call made before
	 * discovery is dropped; discovery itself calls this when a session is already active.
	 */
	public void setNotifyEnable(boolean isNotify) {
		if (mConnectedStatus) {
			setCharacteristicNotification(mReadCharacteristic, isNotify);
		}
	}
}
