/*
 * Connects to a Bluetooth LE cycling power sensor, finds its power measurement and battery
 * characteristics, and turns power measurement notifications into live power, speed, distance,
 * cadence and calorie values. Notifications are decoded only while WellfitService.isGoClick is
 * true. Flag bits in the first two bytes decide which optional fields are read, and a running
 * offset moves through the value in field order. Each decoded value goes through calculator
 * objects that keep running averages, maxima and totals, lands in public fields, and is announced
 * by broadcast actions. reset() replaces the calculators to start a fresh session, and
 * whenPOWERDisconnect() pushes zero samples so displays drop to zero while the last distance is
 * kept.
 */
package com.welberel.wellfit.handler;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.welberel.wellfit.GetInfoApplication;
import com.welberel.wellfit.WellfitService;
import com.welberel.wellfit.calculator.AvgPOWERCalculator;
import com.welberel.wellfit.calculator.AvgRPMCalculator;
import com.welberel.wellfit.calculator.AvgSpeedCalculator2;
import com.welberel.wellfit.calculator.CalorieCalculator;
import com.welberel.wellfit.calculator.DistanceCalculator;
import com.welberel.wellfit.calculator.MaxPOWERCalculator;
import com.welberel.wellfit.calculator.MaxRPMCalculator;
import com.welberel.wellfit.calculator.MaxSpeedCalculator;
import com.welberel.wellfit.calculator.PedalRevolutionCounter;
import com.welberel.wellfit.calculator.RPMCalculator;
import com.welberel.wellfit.calculator.RPMPacer;
import com.welberel.wellfit.calculator.RidingTimeCalculator;
import com.welberel.wellfit.calculator.SpeedCalculator;
import com.welberel.wellfit.calculator.SpeedPacer;
import com.welberel.wellfit.entity.PowerDisplayValue;
import com.welberel.wellfit.entity.RPMDisplayValue;
import com.welberel.wellfit.entity.RidingTime;
import com.welberel.wellfit.entity.SpeedDisplayValue;
import com.welberel.wellfit.entity.Unit;
import com.welberel.wellfit.entity.UserProfile;
import com.welberel.wellfit.util.ByteUtil;
import com.welberel.wellfit.util.DebugUtil;
import com.welberel.wellfit.util.GattAttributes;
import com.welberel.wellfit.util.SharedPreferencesUtil;

import java.util.UUID;

public class BlePOWERHandler extends BleBase {

    final String TAG = "Debug/BlePOWERHandler";


    /**
     * Masks for the first flags byte: bit 4 marks wheel revolution data and bit 5 marks crank
     * revolution data.
     */
    private static final byte WHEEL_REVOLUTIONS_DATA_PRESENT = 0x10;
    private static final byte CRANK_REVOLUTION_DATA_PRESENT = 0x20;

    /**
     * Applied to the second flags byte, so this is bit 11 of the full 16-bit flags field, the
     * accumulated energy field.
     */
    private static final byte ACCUMULATED_ENERGY_DATA_PRESENT = 0x08;


    //field
    private AvgPOWERCalculator mAvgPOWERCalculator;
    private MaxPOWERCalculator mMaxPOWERCalculator;
    /**
     * Latest instantaneous power after sign conversion; it can be negative.
     */
    public int mPower;
    public int mMaxPower;
    public int mAvgPower;
    public double mCalorie;


    /**
     * Flags from the most recent notification; they keep their values between notifications.
     */
    public boolean wheelRevPresent ;
    public boolean crankRevPresent ;
    public boolean caloriePresent ;



    public PowerDisplayValue mPowerDisplayValue;
    public SpeedDisplayValue mSpeedDisplayValue;
    public RPMDisplayValue mRPMDisplayValue;
    public RidingTime mRidingTime;


    /**
     * Raw cumulative values from the latest notification, read as uint32 revolutions and uint16
     * event time, before any calculator sees them.
     */
    public int mWheelRevolution;
    public int mWheelEventTime;


    public int mCrankRevolution;
    public int mCrankEventTime;

    /**
     * Copy of the last wheel-based distance, which whenPOWERDisconnect() writes back into
     * mDistance.
     */
    public double mLastDistance;

    public int mRPM;
    public double mSpeed;
    public double mAvgSpeed;
    public double mMaxSpeed;
    public int mAvgRPM;
    public int mMaxRPM;

    public double mDistance;

    /**
     * Set only by a successful onCharacteristicRead, from the first byte read as unsigned, so it
     * ranges 0 to 255.
     */
    public int mBatteryLevel;

    /**
     * Accumulated energy divided by 4.184 and kept as a double. For example, a raw field of 100
     * gives about 23.9.
     */
    public double mCalorieFromKj;

    private DistanceCalculator mDistanceCalculator;
    private RPMCalculator mRPMCalculator;
    private AvgRPMCalculator mAvgRPMCalculator;
    private MaxRPMCalculator mMaxRPMCalculator;
    private RPMPacer mRPMPacer;
    private PedalRevolutionCounter mPedalRevolutionCounter;
    private SpeedCalculator mSpeedCalculator;
    private AvgSpeedCalculator2 mAvgSpeedCalculator;
    private MaxSpeedCalculator mMaxSpeedCalculator;
    private SpeedPacer mSpeedPacer;
    private RidingTimeCalculator mRidingTimeCalculator;
    private CalorieCalculator mCalorieCalculator;
    public int mPedalRevolution;


    /**
     * Stays null until discovery finds the battery service, and requestBatteryLevel() checks for
     * that.
     */
    private BluetoothGattCharacteristic mBatteryLevelChar;


    /**
     * Builds the same calculator and display objects that reset() later replaces.
     */
    public BlePOWERHandler() {
        mAvgPOWERCalculator = new AvgPOWERCalculator();
        mMaxPOWERCalculator = new MaxPOWERCalculator();
        mPowerDisplayValue = new PowerDisplayValue();
        mSpeedDisplayValue = new SpeedDisplayValue();
        mRPMDisplayValue = new RPMDisplayValue();
        mRidingTime = new RidingTime();

        mDistanceCalculator = new DistanceCalculator();
        mRPMCalculator = new RPMCalculator();
        mAvgRPMCalculator = new AvgRPMCalculator();
        mMaxRPMCalculator = new MaxRPMCalculator();
        mRPMPacer = new RPMPacer();
        mPedalRevolutionCounter = new PedalRevolutionCounter();
        mSpeedCalculator = new SpeedCalculator();
        mAvgSpeedCalculator = new AvgSpeedCalculator2();
        mMaxSpeedCalculator = new MaxSpeedCalculator();
        mSpeedPacer = new SpeedPacer();
        mRidingTimeCalculator = new RidingTimeCalculator();

        mCalorieCalculator = new CalorieCalculator();
    }


    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        DebugUtil.d(TAG, "POWER pre GATT CODE =  " + status + ", GATT STATE = " + newState);
        // A plain failure closes the proxy and the connection and returns with no disconnect
        // broadcast and no reconnect attempt.
        if (status == BluetoothGatt.GATT_FAILURE) {
            DebugUtil.d(TAG,"POWER reconnect GATT CODE =  "+status+", GATT STATE = "+newState);
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.GATT, mBluetoothGatt);
            close();
            return;
        }
        if (status ==133){
            DebugUtil.d(TAG,"POWER reconnect GATT CODE =  "+status+", GATT STATE = "+newState);
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.GATT, mBluetoothGatt);
            close();
            // A link lost with 133 goes on below as a disconnection.
            if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                return;
            }
        }
        // On connection the error counter resets, service discovery
        // starts, and the pending runnable is cancelled.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Clears the shared "gpsSpeed" preference each time this sensor connects.
            SharedPreferencesUtil.putBoolean(GetInfoApplication.getAppContext(),"gpsSpeed",false);
            mTryErrorCount = 0;
            if (mBluetoothGatt != null) {
                mBluetoothGatt.discoverServices();
                DebugUtil.d(TAG,"POWER reconnect process success. "+mTryErrorCount);
            } else {
                DebugUtil.e(TAG, "mBluetoothGatt is null");
            }
            handler.removeCallbacks(runnable);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Marks the link as down so setNotifyEnable() does nothing until discovery runs again.
            // Live values are zeroed and a reconnect is scheduled only while recording.
            mConnectedStatus = false;
            close();
            broadcast("com.welberel.action.power.disconnected");
            if (WellfitService.isGoClick) {
                whenPOWERDisconnect();
                doReconnect();
            }
        } else if (status==133 && newState==BluetoothProfile.STATE_DISCONNECTED) {
            close();
        }
    }


    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Becomes true if any discovered service matches the power service, whatever order the
        // services arrive in.
        boolean foundPOWERService = false;
        for (BluetoothGattService service : mBluetoothGatt.getServices()) {
            if (service.getUuid().toString().equals(GattAttributes.POWER_SERVICE)) {
                DebugUtil.d(TAG, "Found POWER Service");
                // The characteristic may be null if the service lacks it.
                // setCharacteristicNotification() then logs and returns.
                mReadCharacteristic = service.getCharacteristic(UUID.fromString(GattAttributes.POWER_MEASUREMENT_CHARA));
                mConnectedStatus = true;
                broadcast("com.welberel.action.power.connected");
                // Notifications are enabled here only while recording. Otherwise setNotifyEnable
                // has to be called later, after mConnectedStatus is set.
                if (WellfitService.isGoClick) {
                    setNotifyEnable(WellfitService.isGoClick);
                }
                foundPOWERService = true;
            } else if (service.getUuid().toString().equals(GattAttributes.BATTERY_SERVICE)) {
                // Kept for requestBatteryLevel(). A device with only this service is still
                // rejected below.
                mBatteryLevelChar = service.getCharacteristic(UUID.fromString(GattAttributes.BATTERY_LEVEL_CHARA));
            }
        }
        // A device without the power service is reported as the wrong sensor and disconnected,
        // even if a battery service was found; after a failed discovery it is only disconnected.
        if (!foundPOWERService) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast("com.welberel.action.wrong.ble.device");
            }
            this.disconnect();
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Any successful read is taken as the battery level, because the characteristic is not
            // checked. Byte 0 is read as uint8.
            mBatteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            DebugUtil.d(TAG, "BLE Power mBatteryLevel = " + mBatteryLevel);
            broadcast("com.welberel.action.sensor.battery.data.display.update");
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // When not recording, notifications are dropped and every field keeps its last value.
        if (WellfitService.isGoClick == false) {
            return ;
        }


        // The value must hold at least the two flag bytes and, for the power read below, bytes 2
        // and 3.
        byte flags1 = characteristic.getValue()[0];
        byte flags2 = characteristic.getValue()[1];

        DebugUtil.d(TAG,"POWER CSCflags "+flags1);

        // flags1 is a signed byte, but the masked result is 0 or the mask itself. For example,
        // (byte)0xB0 & 0x10 gives 0x10, which is above 0, so a set high bit still works.
        wheelRevPresent = (flags1&WHEEL_REVOLUTIONS_DATA_PRESENT)>0;
        crankRevPresent = (flags1&CRANK_REVOLUTION_DATA_PRESENT)>0;
        caloriePresent = (flags2&ACCUMULATED_ENERGY_DATA_PRESENT)>0;

        DebugUtil.d(TAG,"POWER Wheel Rev Present: "+wheelRevPresent+", "+"POWER Crank Rev Present: "+crankRevPresent);
        DebugUtil.d(TAG,"POWER : "+ByteUtil.toString(characteristic.getValue()));


        // The profile is reloaded on every notification. It supplies wheel circumference, unit,
        // RPM limit and calorie inputs.
        UserProfile userProfile = UserProfileHandler.getUserProfileFromLocal(mContext);

        // optional fields follow the 2-byte flags and the 2-byte instantaneous power, in flag order:
        // pedal power balance (1 byte, bit 0) and accumulated torque (2 bytes, bit 2) come first
        int offset = 4;
        // Worked offset example: flags1 = 0x05 moves the offset from 4 to 7 before the wheel
        // fields.
        if ((flags1 & 0x01) > 0) offset += 1;
        if ((flags1 & 0x04) > 0) offset += 2;

        // The raw bytes are kept for the power read, which uses fixed indexes 2 and 3 whatever the
        // flags say.
        final byte[] data = characteristic.getValue();
        if (wheelRevPresent) {
            // With only bit 4 set, revolutions come from bytes 4 to 7 and event time from bytes 8
            // and 9, leaving the offset at 10 for the crank fields.
            mWheelRevolution = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32,offset);
            offset+=4;
            mWheelEventTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,offset);
            offset+=2;


            // Yamaha devices use a fixed wheel size
            if (getName().startsWith("Yamaha ")) {
                // Distance and speed below make the same choice: the fixed 2135 replaces the
                // profile circumference for these devices.
                mDistance = mDistanceCalculator.calculate(mWheelRevolution, mWheelEventTime, 2135, userProfile.getUnit());
            } else {
                mDistance = mDistanceCalculator.calculate(mWheelRevolution, mWheelEventTime, (int)userProfile.getWheelCircumference(), userProfile.getUnit());
            }
            // Saved so that a disconnection can restore the distance.
            mLastDistance = mDistance;
            if (getName().startsWith("Yamaha ")) {
                mSpeed = mSpeedCalculator.calculate(mWheelRevolution, mWheelEventTime, 2135.0, true);
            } else {
                mSpeed = mSpeedCalculator.calculate(mWheelRevolution, mWheelEventTime, userProfile.getWheelCircumference(), true);
            }



            // The cap depends on the profile unit, so a computed 250 becomes 199.9 in metric.
            // Negative results are then raised to 0, so the average and maximum only ever see
            // values in range.
            if (userProfile.getUnit()== Unit.METRIC){
                if (mSpeed > 199.9){
                    mSpeed = 199.9;
                }
            }else {
                if (mSpeed > 193.12128){
                    mSpeed = 193.12128;
                }
            }

            if (mSpeed<0){
                mSpeed = 0;
            }


            mAvgSpeed = mAvgSpeedCalculator.calculate(mSpeed);
            mMaxSpeed = mMaxSpeedCalculator.calculate(mSpeed);
            mSpeedDisplayValue.setValue(mSpeed);
            mSpeedDisplayValue.setPacerEnum(mSpeedPacer.getPacerEnum(mSpeed, mAvgSpeed));
            // Riding time advances only from wheel event times. Notifications that carry crank
            // data alone leave it unchanged.
            mRidingTime = mRidingTimeCalculator.calculate(mWheelEventTime);
        }
        if (crankRevPresent) {
            // Crank fields follow any wheel fields. With flags1 = 0x30 they sit at bytes 10 to 13.
            mCrankRevolution = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,offset);
            offset+=2;
            mCrankEventTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,offset);
            offset+=2;

            // Cumulative crank count and event time go in, and the calculator works out cadence
            // against the previous sample it holds.
            mRPM = mRPMCalculator.calculate(mCrankRevolution, mCrankEventTime);
            mAvgRPM = mAvgRPMCalculator.calculate(mRPM);
            mMaxRPM = mMaxRPMCalculator.calculate(mRPM);
            mRPMDisplayValue.setValue(mRPM);
            mRPMDisplayValue.setPacerEnum(mRPMPacer.getPacerEnum(mRPM, userProfile.getRPMLimit()));
            mPedalRevolution = mPedalRevolutionCounter.calculate(mCrankRevolution);
        }

        // Without the energy flag, mCalorie keeps its previous value, which is still logged and
        // broadcast below.
        if (caloriePresent){
            // extreme force and torque magnitudes (4 bytes each, bits 6 and 7), extreme angles
            // (3 bytes, bit 8) and top and bottom dead spot angles (2 bytes each, bits 9 and 10)
            // come before the energy
            if ((flags1 & 0x40) > 0) offset += 4;
            if ((flags1 & 0x80) > 0) offset += 4;
            if ((flags2 & 0x01) > 0) offset += 3;
            if ((flags2 & 0x02) > 0) offset += 2;
            if ((flags2 & 0x04) > 0) offset += 2;
            // Energy is a uint16 in kJ. Dividing by 4.184 converts it to kcal, and the int cast
            // drops the fraction, so 100 becomes 23.9 and is passed as 23.
            int calorieInt = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,offset);
            mCalorieFromKj = calorieInt/4.184;
            mCalorie = mCalorieCalculator.calculate((int)mCalorieFromKj,userProfile);
        }

        DebugUtil.d(TAG,"**==================calorie : "+mCalorie+" ==================**");

        DebugUtil.d(TAG,"**==================spd : "+ mSpeed + ", rpm : "+mRPM+", distance : "+mDistance+" ==================**");
        DebugUtil.d(TAG,"** POWER : "+ByteUtil.toString(characteristic.getValue()));

        // Read from fixed bytes 2 and 3 as an unsigned 16-bit number, so it does not depend on the
        // offset work above.
        mPower = ByteUtil.toInt(data[2], data[3]);
        DebugUtil.d(TAG,"Power value: " + mPower + ", source: " + ByteUtil.toString(data));
        // instantaneous power is a signed 16-bit value
        if (mPower > 32767) {
            mPower -= 65536;
        }
        DebugUtil.d(TAG,"Power format value: " + mPower);

        // Negative power goes into the average and maximum as it is.
        mAvgPower = mAvgPOWERCalculator.calculate(mPower);
        mMaxPower = mMaxPOWERCalculator.calculate(mPower);
        mPowerDisplayValue.setValue(mPower);
        DebugUtil.d(TAG,"POWER current: " + mPower);
        DebugUtil.d(TAG,"POWER avg: " + mAvgPower);
        DebugUtil.d(TAG,"POWER max: " + mMaxPower);

        // All eleven actions are sent on every notification, even for fields this packet did not
        // carry. Receivers read the public fields.
        broadcast("com.welberel.action.power.display.update");
        broadcast("com.welberel.action.avg.power.update");
        broadcast("com.welberel.action.max.power.update");
        broadcast("com.welberel.action.speed.display.update");
        broadcast("com.welberel.action.distance.display.update");
        broadcast("com.welberel.action.avg.speed.update");
        broadcast("com.welberel.action.max.speed.update");
        broadcast("com.welberel.action.rpm.display.update");
        broadcast("com.welberel.action.avg.rpm.update");
        broadcast("com.welberel.action.max.rpm.update");
        broadcast("com.welberel.action.calorie.display.update");
    }


    /**
     * Sends a zero sample through the power, cadence and speed calculators so displays drop to
     * zero. Calories and riding time are left as they are.
     */
    public void whenPOWERDisconnect() {
        UserProfile userProfile = UserProfileHandler.getUserProfileFromLocal(mContext);
        mDistance = mLastDistance;

        mPower = 0;
        // The zero also goes through the average and maximum calculators, so they are updated with
        // it.
        mAvgPower = mAvgPOWERCalculator.calculate(mPower);
        mMaxPower = mMaxPOWERCalculator.calculate(mPower);
        mPowerDisplayValue.setValue(mPower);

        mDistance = mLastDistance;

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

        broadcast("com.welberel.action.power.display.update");
        broadcast("com.welberel.action.avg.power.update");
        broadcast("com.welberel.action.max.power.update");
        broadcast("com.welberel.action.speed.display.update");
        broadcast("com.welberel.action.distance.display.update");
        broadcast("com.welberel.action.avg.speed.update");
        broadcast("com.welberel.action.max.speed.update");
        broadcast("com.welberel.action.rpm.display.update");
        broadcast("com.welberel.action.avg.rpm.update");
        broadcast("com.welberel.action.max.rpm.update");
    }


    /**
     * Returns false if the battery characteristic or GATT is missing. True only means a read was
     * started; the value arrives in onCharacteristicRead().
     */
    public boolean requestBatteryLevel() {
        boolean result = false;
        DebugUtil.d(TAG,"requestBatteryLevel()");
        if (mBatteryLevelChar != null && mBluetoothGatt!=null) {
            result = mBluetoothGatt.readCharacteristic(mBatteryLevelChar);
            DebugUtil.d(TAG,"Battery level result = " + result);
        } else {
            DebugUtil.d(TAG,"Battery level not found!");
        }

        return result;
    }

    /**
     * New calculator instances restart all running averages, maxima, counters and riding time.
     * mBatteryLevel, mCalorieFromKj and mPedalRevolution keep their values.
     */
    public void reset() {
        mCalorieCalculator = new CalorieCalculator();
        mCalorie = 0;
        mAvgPOWERCalculator = new AvgPOWERCalculator();
        mMaxPOWERCalculator = new MaxPOWERCalculator();
        mPowerDisplayValue = new PowerDisplayValue();

        mPower = 0;
        
        mAvgPower = 0;
        mMaxPower = 0;

        mRPMCalculator = new RPMCalculator();
        mAvgRPMCalculator = new AvgRPMCalculator();
        mMaxRPMCalculator = new MaxRPMCalculator();
        mSpeedCalculator = new SpeedCalculator();
        mRidingTimeCalculator = new RidingTimeCalculator();
        mDistanceCalculator = new DistanceCalculator();
        mAvgSpeedCalculator = new AvgSpeedCalculator2();
        mMaxSpeedCalculator = new MaxSpeedCalculator();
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
        // These are new objects, so anything that kept a reference to the old display objects will
        // not see later updates.
        mSpeedDisplayValue = new SpeedDisplayValue();
        mRPMDisplayValue = new RPMDisplayValue();
        mRidingTime = new RidingTime();
        mRidingTime.setTotalSeconds(0);
        mDistance = 0;
        mLastDistance = 0;
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt,rssi,status);
    }

    /**
     * Needs both the adapter and the GATT from BleBase, plus a non-null characteristic. Otherwise
     * it logs and does nothing.
     */
    private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            DebugUtil.e(TAG, "BluetoothAdapter not initialized");
            return;
        }
        if (characteristic == null) {
            DebugUtil.e(TAG, "Characteristic not initialized");
            return;
        }
        // Enabling locally only routes callbacks. The descriptor write below is what makes the
        // peripheral start or stop sending notifications.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        // The client characteristic configuration descriptor (0x2902) switches the notifications.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        if (descriptor == null) {
            DebugUtil.e(TAG, "BluetoothGattDescriptor not initialized");
            return;
        }
        // The value is set on the descriptor before it is written. The write itself is
        // asynchronous, and its return value is ignored.
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Does nothing before discovery sets mConnectedStatus or after a disconnection, so callers
     * must call it again once connected.
     */
    public void setNotifyEnable(boolean enabled) {
        if (mConnectedStatus) {
            setCharacteristicNotification(mReadCharacteristic, enabled);
        }
    }

    /**
     * Works only through the distance calculator. mDistance and mLastDistance keep their values
     * until the next wheel sample.
     */
    public void resetDistance(){
        mDistanceCalculator.forRidingTimeOver99Hour();
    }

}
