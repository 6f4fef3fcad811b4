/*
 * Turns cycling speed and cadence notifications from a BLE sensor into speed, cadence, distance,
 * averages, maxima and riding time. The results are stored in public fields, and each update is
 * announced with an extra-free broadcast. Once connected, service discovery picks the CSC
 * measurement and battery level characteristics, marks the link connected and, while
 * WellfitService.isGoClick is set, enables notifications. Each notification then passes through
 * the calculator objects, whose state builds up across calls until reset(). On a disconnect while
 * isGoClick is set, the live values are zeroed and a reconnect is scheduled; the battery level is
 * read on demand.
 */
package com.welberel.wellfit.handler;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.welberel.wellfit.GetInfoApplication;
import com.welberel.wellfit.WellfitService;
import com.welberel.wellfit.calculator.AvgRPMCalculator;
import com.welberel.wellfit.calculator.AvgSpeedCalculator2;
import com.welberel.wellfit.calculator.DistanceCalculator;
import com.welberel.wellfit.calculator.MaxRPMCalculator;
import com.welberel.wellfit.calculator.MaxSpeedCalculator;
import com.welberel.wellfit.calculator.PedalRevolutionCounter;
import com.welberel.wellfit.calculator.RPMCalculator;
import com.welberel.wellfit.calculator.RPMPacer;
import com.welberel.wellfit.calculator.RidingTimeCalculator;
import com.welberel.wellfit.calculator.SpeedCalculator;
import com.welberel.wellfit.calculator.SpeedPacer;
import com.welberel.wellfit.entity.RPMDisplayValue;
import com.welberel.wellfit.entity.RidingTime;
import com.welberel.wellfit.entity.SpeedDisplayValue;
import com.welberel.wellfit.entity.Unit;
import com.welberel.wellfit.entity.UserProfile;
import com.welberel.wellfit.util.ByteUtil;
import com.welberel.wellfit.util.DebugUtil;
import com.welberel.wellfit.util.GattAttributes;
import com.welberel.wellfit.util.SharedPreferencesUtil;

import java.util.List;
import java.util.UUID;

/**
 * Handler to process the bluetooth callback message.
 */
public class BleCSCHandler extends BleBase {

	/* Debug tag */
	final String TAG = "Debug/BleCSCHandler";

	/**
	 * Bit masks for the first, flags, byte of a measurement: bit 0 marks wheel data and bit 1
	 * marks crank data.
	 */
	private static final byte WHEEL_REVOLUTIONS_DATA_PRESENT = 0x01;
	private static final byte CRANK_REVOLUTION_DATA_PRESENT = 0x02;

	/**
	 * The calculators keep state between notifications; reset() replaces most of them but resets
	 * the average and maximum RPM calculators in place.
	 */
	private RPMCalculator mRPMCalculator = new RPMCalculator();
	private AvgRPMCalculator mAvgRPMCalculator = new AvgRPMCalculator();
	private MaxRPMCalculator mMaxRPMCalculator = new MaxRPMCalculator();
	private SpeedCalculator mSpeedCalculator = new SpeedCalculator();
	private RidingTimeCalculator mRidingTimeCalculator = new RidingTimeCalculator();
	private DistanceCalculator mDistanceCalculator = new DistanceCalculator();
	private AvgSpeedCalculator2 mAvgSpeedCalculator = new AvgSpeedCalculator2();
	private MaxSpeedCalculator mMaxSpeedCalculator = new MaxSpeedCalculator();
	private SpeedPacer mSpeedPacer = new SpeedPacer();
	private RPMPacer mRPMPacer = new RPMPacer();
	private PedalRevolutionCounter mPedalRevolutionCounter = new PedalRevolutionCounter();

	/**
	 * Public results that receivers read after the matching update broadcast, since the broadcasts
	 * themselves carry no values.
	 */
	public int mRPM;
	/*has calulated distance*/
	public double mlastDistance;

	public int mBatteryLevel;

	public int mAvgRPM;
	public int mMaxRPM;

	public int mWheelRevolution;
	public int mWheelEventTime;
	public int mCrankRevolution;
	public int mCrankEventTime;
	public double mSpeed;
	public double mDistance;
	public double mAvgSpeed;
	public double mMaxSpeed;
	public SpeedDisplayValue mSpeedDisplayValue;
	public RPMDisplayValue mRPMDisplayValue;
	public RidingTime mRidingTime;
	public int mPedalRevolution;


	/**
	 * Null until discovery finds the battery service, and requestBatteryLevel() returns false
	 * until then.
	 */
	private BluetoothGattCharacteristic mBatteryLevelChar;


	public BleCSCHandler() {

		mSpeedDisplayValue = new SpeedDisplayValue();
		mRPMDisplayValue = new RPMDisplayValue();
		mRidingTime = new RidingTime();
	}
	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		DebugUtil.d(TAG, "CSC pre GATT CODE =  " + status + ", GATT STATE = " + newState);

		// For these two status codes the connection is released and the method returns before the
		// state checks, with no broadcast and no reconnect, unless a 133 comes with the link lost.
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
			if (newState != BluetoothProfile.STATE_DISCONNECTED) {
				return;
			}
		}
		// Clears the stored gpsSpeed preference, zeroes the retry count and starts service
		// discovery; the link only counts as connected once discovery finds the CSC service.
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			SharedPreferencesUtil.putBoolean(GetInfoApplication.getAppContext(), "gpsSpeed", false);
			mTryErrorCount = 0;
			if (mBluetoothGatt != null) {
				mBluetoothGatt.discoverServices();
				DebugUtil.d(TAG, "CSC reconnect process success. " + mTryErrorCount);
			}else{
				DebugUtil.e(TAG, "mBluetoothGatt is null");
			}
			// Cancels a pending reconnect run, which would otherwise call reconnect() and close
			// the client that has just connected.
			handler.removeCallbacks(runnable);

		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			// close() keeps mName and mAddress, which the reconnect timer needs, whereas
			// disconnect() would clear them.
			mConnectedStatus = false;
			close();

			broadcast("com.welberel.action.csc.disconnected");
			// Outside a ride, the disconnect is only reported and no reconnect is scheduled.
			if (WellfitService.isGoClick) {
				whenCSCDisconnect();
				doReconnect();
			}
		} else if ((status == 133) && (newState == BluetoothProfile.STATE_DISCONNECTED)) {
			close();
		}
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		boolean discovered = false;
		// Reads the service list from the stored client rather than the gatt argument.
		List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();
		for (BluetoothGattService gattService : gattServices) {
			// UUID.toString() gives lower-case hex, so the GattAttributes strings must be lower
			// case for these matches to succeed.
			if (gattService.getUuid().toString().equals(GattAttributes.CSC_SERVICE)) {
				DebugUtil.d(TAG, "Found CSC Service");
				discovered = true;
				// This is null when the service lacks the measurement characteristic;
				// setCharacteristicNotification() then logs the problem and returns.
				mReadCharacteristic = gattService.getCharacteristic(UUID.fromString(GattAttributes.CSC_MEASUREMENT_CHARA));
				// Must be set before setNotifyEnable(), which does nothing while disconnected.
				mConnectedStatus = true;
				broadcast("com.welberel.action.csc.connected");
				if (WellfitService.isGoClick){
					setNotifyEnable(WellfitService.isGoClick);
				}
			}
			if (gattService.getUuid().toString().equals(GattAttributes.BATTERY_SERVICE)) {
				mBatteryLevelChar = gattService.getCharacteristic(UUID.fromString(GattAttributes.BATTERY_LEVEL_CHARA));
			}
		}

		// A device without the CSC service is reported as the wrong device and dropped; after a
		// failed discovery, which lists no services, it is only dropped.
		if (discovered == false) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcast("com.welberel.action.wrong.ble.device");
			}
			disconnect();
		}
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		if (status == BluetoothGatt.GATT_SUCCESS) {
			// Every successful read is taken as the battery level, because requestBatteryLevel()
			// is the only read this class starts; the first byte is read unsigned, so 0x55 gives
			// 85.
			mBatteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			DebugUtil.d(TAG, "BLE CSC mBatteryLevel = " + mBatteryLevel);
			broadcast("com.welberel.action.sensor.battery.data.display.update");
		}
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
	}

	/**
	 * @see BluetoothGattCallback#onCharacteristicChanged(BluetoothGatt, BluetoothGattCharacteristic)
	 */
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		// Notifications are ignored outside a ride, so no calculator state builds up then.
		if(!WellfitService.isGoClick){
			return;
		}
		byte[] val = characteristic.getValue();

		/*
		 * Flags byte, then optional wheel revolutions (uint32) and wheel event time (uint16),
		 * then optional crank revolutions (uint16) and crank event time (uint16).
		 */

		int index = 0;

		// The wheel and crank bits are tested on the flags byte at offset 0; a measurement with no
		// data after that byte still runs the calculators, using the previous field values.
		boolean isWheelRevPresent = ((val[index] & WHEEL_REVOLUTIONS_DATA_PRESENT) > 0);
		boolean isCrankRevPresent = ((val[index] & CRANK_REVOLUTION_DATA_PRESENT) > 0);

		DebugUtil.d(TAG, "CSC Wheel Rev Present: " + isWheelRevPresent + ", CSC Crank Rev Present: " + isCrankRevPresent);

		DebugUtil.d(TAG, "CSC : " + ByteUtil.toString(characteristic.getValue()));
		// The profile is loaded again for each notification and supplies the wheel circumference,
		// unit and RPM limit.
		UserProfile userProfile = UserProfileHandler.getUserProfileFromLocal(mContext);

		// Wheel data always comes straight after the flags, so its offsets are fixed at 1 and 5.
		if (isWheelRevPresent) {
			mWheelRevolution = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 1);
			mWheelEventTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 5);
			index += 6;
		}
		// The index points at the last byte read before each pre-increment. With flags 0x03, index
		// is 6, the crank revolutions are read at 7 and the crank time at 9. With flags 0x02,
		// index is 0, giving offsets 1 and 3.
		if (isCrankRevPresent) {
			mCrankRevolution = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, ++index);
			index++;
			mCrankEventTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, ++index);
		}

		// When a packet has only crank data, the wheel fields keep their last values, so the
		// distance and speed calculators get the previous wheel readings again; the circumference
		// is cast to int here but passed to the speed calculator as is.
		mDistance = mDistanceCalculator.calculate(mWheelRevolution, mWheelEventTime, (int) userProfile.getWheelCircumference(), userProfile.getUnit());
		/*For use in case of disconnect*/
		mlastDistance = mDistance;
		mRPM = mRPMCalculator.calculate(mCrankRevolution, mCrankEventTime);

		mAvgRPM = mAvgRPMCalculator.calculate(mRPM);

		mMaxRPM = mMaxRPMCalculator.calculate(mRPM);

		mRPMDisplayValue.setValue(mRPM);
		mRPMDisplayValue.setPacerEnum(mRPMPacer.getPacerEnum(mRPM, userProfile.getRPMLimit()));

		DebugUtil.d(TAG," 1 BLE CSC mPedalRevolution = "+mPedalRevolution +", mCrankRevolution = " + mCrankRevolution);
		// Receives the cumulative crank count from the packet, not the cadence.
		mPedalRevolution = mPedalRevolutionCounter.calculate(mCrankRevolution);
		DebugUtil.d(TAG," 2 BLE CSC mPedalRevolution = "+mPedalRevolution +", mCrankRevolution = " + mCrankRevolution);


		mSpeed = mSpeedCalculator.calculate(mWheelRevolution, mWheelEventTime, userProfile.getWheelCircumference(), false);

		// The cap depends on the unit setting, and negative results become 0; both limits apply
		// before the average, maximum and pacer see the speed.
		if(userProfile.getUnit() == Unit.METRIC){
			if(mSpeed > 199.9){
				mSpeed = 199.9;
			}
		}else{
			if(mSpeed > 193.12128){
				mSpeed = 193.12128;
			}
		}

		if(mSpeed < 0) {
			mSpeed = 0;
		}

		mAvgSpeed = mAvgSpeedCalculator.calculate(mSpeed);

		mMaxSpeed = mMaxSpeedCalculator.calculate(mSpeed);

		mSpeedDisplayValue.setValue(mSpeed);
		// The speed pacer compares the current speed with the running average, whereas the RPM
		// pacer uses the profile limit.
		mSpeedDisplayValue.setPacerEnum(mSpeedPacer.getPacerEnum(mSpeed, mAvgSpeed));

		// Riding time is derived from the wheel event time, so it stays unchanged while packets
		// carry only crank data.
		mRidingTime = mRidingTimeCalculator.calculate(mWheelEventTime);

		// Receivers must read the public fields, since these Intents carry only the action.
		broadcast("com.welberel.action.speed.display.update");
		broadcast("com.welberel.action.rpm.display.update");
		broadcast("com.welberel.action.avg.rpm.update");
		broadcast("com.welberel.action.max.rpm.update");
		broadcast("com.welberel.action.distance.display.update");
		broadcast("com.welberel.action.avg.speed.update");
		broadcast("com.welberel.action.max.speed.update");
	}

	/**
	 * Restores distance from mlastDistance, runs zero speed and cadence through the average,
	 * maximum and pacer steps the way a notification would, then sends the same seven broadcasts.
	 */
	public void whenCSCDisconnect() {

		UserProfile userProfile = UserProfileHandler.getUserProfileFromLocal(mContext);
		mDistance = mlastDistance;

		mRPM = 0;
		mAvgRPM = mAvgRPMCalculator.calculate(mRPM);
		mMaxRPM = mMaxRPMCalculator.calculate(mRPM);
		mRPMDisplayValue.setValue(mRPM);
		mRPMDisplayValue.setPacerEnum(mRPMPacer.getPacerEnum(mRPM, userProfile.getRPMLimit()));

		mSpeed = 0;
		mAvgSpeed = mAvgSpeedCalculator.calculate(mSpeed);
		mMaxSpeed = mMaxSpeedCalculator.calculate(mSpeed);
		mSpeedDisplayValue.setValue(mSpeed);
		mSpeedDisplayValue.setPacerEnum(mSpeedPacer.getPacerEnum(mSpeed, mAvgSpeed));

		// Uses the last wheel event time, as no new packet has arrived.
		mRidingTime = mRidingTimeCalculator.calculate(mWheelEventTime);
		broadcast("com.welberel.action.speed.display.update");
		broadcast("com.welberel.action.rpm.display.update");
		broadcast("com.welberel.action.avg.rpm.update");
		broadcast("com.welberel.action.max.rpm.update");
		broadcast("com.welberel.action.distance.display.update");
		broadcast("com.welberel.action.avg.speed.update");
		broadcast("com.welberel.action.max.speed.update");
	}

	/**
	 * True only means the read was started; the value arrives later in onCharacteristicRead().
	 */
	public boolean requestBatteryLevel() {
		DebugUtil.d(TAG, "requestBatteryLevel()");
		boolean result;
		if ((mBatteryLevelChar == null) || (mBluetoothGatt == null)) {
			DebugUtil.d(TAG, "Battery level not found!");
			return false;
		}

		result = mBluetoothGatt.readCharacteristic(mBatteryLevelChar);
		DebugUtil.d(TAG, "Battery level result = " + result);
		return result;
	}

	/**
	 * mPedalRevolution and mBatteryLevel are not cleared here; the pedal count changes at the next
	 * notification.
	 */
	public void reset() {
		mRPMCalculator = new RPMCalculator();
		mSpeedCalculator = new SpeedCalculator();
		mRidingTimeCalculator = new RidingTimeCalculator();
		mDistanceCalculator = new DistanceCalculator();
		mAvgSpeedCalculator = new AvgSpeedCalculator2();
		mMaxSpeedCalculator = new MaxSpeedCalculator();
		mAvgRPMCalculator.reset();
		mMaxRPMCalculator.reset();
		mSpeedPacer = new SpeedPacer();
		mRPMPacer = new RPMPacer();
		mPedalRevolutionCounter = new PedalRevolutionCounter();

		mRPM = 0;
		mSpeed = 0;
		mAvgSpeed = 0;
		mMaxSpeed = 0;
		mAvgRPM = 0;
		mMaxRPM = 0;
		mWheelRevolution = 0;
		mWheelEventTime = 0;
		mCrankRevolution = 0;
		mCrankEventTime = 0;

		mSpeedDisplayValue = new SpeedDisplayValue();
		mRPMDisplayValue = new RPMDisplayValue();
		mRidingTime = new RidingTime();
		mRidingTime.setTotalSeconds(0);
		mDistance = 0;
		mlastDistance = 0;
	}

	@Override
	public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
		super.onReadRemoteRssi(gatt, rssi, status);
	}

	/**
	 * Enable or disable BLE notification.
	 *
	 * @param characteristic The characteristic which you want to set notification.
	 * @param enabled        True the notification on or false to off.
	 */
	private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		// Needs a live client and the characteristic found during discovery; otherwise it logs and
		// returns without changing anything.
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			DebugUtil.e(TAG, "BluetoothAdapter not initialized");
			return;
		}
		if (characteristic == null) {
			DebugUtil.e(TAG, "Characteristic not initialized");
			return;
		}
		// Sets local delivery first. The descriptor write below turns notifications on or off at the
		// sensor.
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

		// The client characteristic configuration descriptor (0x2902) switches the notifications.
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
		if (descriptor == null) {
			DebugUtil.e(TAG, "BluetoothGattDescriptor not initialized");
			return;
		}
		// The CCCD value selects notify or not; the write is asynchronous and its result is not
		// checked here.
		descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(descriptor);
	}
	/**
	 * Sets the CSC measurement notification while connected.
	 */
	public void setNotifyEnable(boolean bool) {
		// Does nothing until discovery has marked the link connected, or after a disconnect has
		// cleared that flag.
		if (mConnectedStatus) {
			setCharacteristicNotification(mReadCharacteristic, bool);
		}
	}

	/**
	 * Touches only the distance calculator, passing the call to its forRidingTimeOver99Hour()
	 * method.
	 */
	public void resetDistance(){
		mDistanceCalculator.forRidingTimeOver99Hour();
	}
}
