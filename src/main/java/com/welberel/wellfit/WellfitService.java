/*
 * Runs as a bound Android service that owns four Bluetooth LE sensor handlers (cycle computer,
 * heart rate, speed/cadence, power) and a riding-data thread, and exposes them to bound clients
 * and, through static fields and methods, to other code. onCreate builds the handlers, gives each
 * the shared context and BluetoothAdapter, starts the riding-data thread and schedules a repeating
 * keep-alive task; onDestroy disconnects and stops them. Most metric getters pick one source by
 * priority, preferring a connected external sensor and falling back to the cycle computer's own
 * values. Commands to the meter go through the cycle computer handler, and send filters them while
 * a data update is flagged.
 */
package com.welberel.wellfit;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.welberel.wellfit.dataholder.ActivityInstanceDataHolder;
import com.welberel.wellfit.entity.AntSensorState;
import com.welberel.wellfit.entity.BPMDisplayValue;
import com.welberel.wellfit.entity.Bike;
import com.welberel.wellfit.entity.HistoryData;
import com.welberel.wellfit.entity.HistoryLap;
import com.welberel.wellfit.entity.HistorySubData;
import com.welberel.wellfit.entity.LapCommand;
import com.welberel.wellfit.entity.PowerDisplayValue;
import com.welberel.wellfit.entity.RPMDisplayValue;
import com.welberel.wellfit.entity.RidingTime;
import com.welberel.wellfit.entity.SensorBatteryData;
import com.welberel.wellfit.entity.SensorData;
import com.welberel.wellfit.entity.SpeedDisplayValue;
import com.welberel.wellfit.entity.UserProfile;
import com.welberel.wellfit.handler.BleCSCHandler;
import com.welberel.wellfit.handler.BleCycleComputerHandler;
import com.welberel.wellfit.handler.BleHRHandler;
import com.welberel.wellfit.handler.BlePOWERHandler;
import com.welberel.wellfit.handler.CycleComputerInfoHandler;
import com.welberel.wellfit.thread.RidingDataThread;
import com.welberel.wellfit.util.DebugUtil;

import java.util.List;

public class WellfitService extends Service {
	final static String TAG = "Welberel/WellfitService";
	public boolean doOffCycleMeter = false;
	/**
	 * Counts keep-alive runs since the last history-state request; startSendLivePacket sends one
	 * once it reaches 15 and then resets it.
	 */
	private int forDownloadHistoryDataCount =0;
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Handler fields are static so static helpers such as getSpeed and getCalorie can read them;
	 * each onCreate replaces them and onDestroy leaves them set, so static callers rely on the
	 * service having been created at least once.
	 */
	public static BleCycleComputerHandler mBleCycleComputerHandler;
	public static BleHRHandler mBleHRHandler;
	public static BleCSCHandler mBleCSCHandler;
	// for power meter
	public static BlePOWERHandler mBlePOWERHandler;
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Static and created only when null, so it outlives a service instance until onDestroy stops
	 * and clears it.
	 */
	private static RidingDataThread mRidingDataThread;
	
	/**
	 * Static flag written by setGoClick; it holds the last requested notification state for the
	 * sensors.
	 */
	public static boolean isGoClick = false;
	/**
	 * Set through setBikeAndUserProfile and read by the static over-limit save methods, which do
	 * nothing while these are null.
	 */
	public static Bike mBike = null;
	public static UserProfile mProfile = null;
	
	/**
	 * Created on the thread that constructs the service, so startSendLivePacket runs on that
	 * thread's looper.
	 */
	private Handler mLivePacketHandler = new Handler();
	@Override
	public void onCreate() {
	    super.onCreate();
	    // Handlers must exist before the keep-alive task is posted, since its first run reads the
	    // cycle computer handler; init's result is ignored here, so a missing adapter leaves the
	    // handlers without context or adapter.
	    init();
	    ActivityInstanceDataHolder.WellfitService = this;
	    mLivePacketHandler.removeCallbacks(startSendLivePacket);
	    // A zero delay queues the first keep-alive run for after onCreate returns rather than
	    // running it inline.
	    mLivePacketHandler.postDelayed(startSendLivePacket, 0);
	}
	
	@Override
	public void onDestroy() {
	  super.onDestroy();
	  // closeFile runs before any disconnect, close runs only after the holder reference is
	  // cleared, and the writing thread is stopped last among the handler calls.
	  mBleCycleComputerHandler.closeFile();
	  mBleHRHandler.disconnect();
	  mBleCycleComputerHandler.disconnect();
	  mBleCSCHandler.disconnect();
	  mBlePOWERHandler.disconnect();
	  ActivityInstanceDataHolder.WellfitService = null;
	  mBleCycleComputerHandler.close();
	  // The riding thread is stopped and its static field cleared so the next onCreate builds a
	  // new one; the sensor handler fields are not cleared.
	  if(mRidingDataThread != null) mRidingDataThread.stopThread();
	  mBleCycleComputerHandler.mCycleComputerBleWritingThread.stopThread();
	  mRidingDataThread = null;
	  // Cancels the pending keep-alive run so it does not fire against disconnected handlers.
	  mLivePacketHandler.removeCallbacks(startSendLivePacket);
	}
	
	/**
	 * Returns false when the Bluetooth service or adapter is unavailable; both early exits skip
	 * handing the adapter to the handlers and skip starting the riding-data thread, though the
	 * four handler objects already exist.
	 */
	private boolean init() {
		mBleCycleComputerHandler = new BleCycleComputerHandler(this);
		mBleHRHandler = new BleHRHandler();
		mBleCSCHandler =new BleCSCHandler();
		mBlePOWERHandler = new BlePOWERHandler();
		if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
            	DebugUtil.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = mBluetoothManager.getAdapter();
			if (mBluetoothAdapter == null) {
				DebugUtil.e(TAG, "Unable to obtain a BluetoothAdapter.");
				return false;
			}
			
			// Context and adapter are handed over only inside this block, that is, when the
			// adapter was just obtained.
			mBleHRHandler.setContext(this);
			mBleHRHandler.setBluetoothAdapter(mBluetoothAdapter);
			mBleCycleComputerHandler.setContext(this);
			mBleCycleComputerHandler.setBluetoothAdapter(mBluetoothAdapter);
			mBleCSCHandler.setContext(this);
			mBleCSCHandler.setBluetoothAdapter(mBluetoothAdapter);
			mBlePOWERHandler.setContext(this);
			mBlePOWERHandler.setBluetoothAdapter(mBluetoothAdapter);
		}
		
		// Because the thread field is static, a thread left by an earlier instance is reused here
		// rather than restarted.
		if(mRidingDataThread == null){
			mRidingDataThread = new RidingDataThread(this);
			mRidingDataThread.startThread();
		}
		
		return true;
	}
	
	/**
	 * Class used for the client Binder.
	 */
	public class LocalBinder extends Binder {
		/**
		 * Package-private, so only clients in this package can obtain the service instance from
		 * the binder.
		 */
		WellfitService getService() {
			return WellfitService.this;
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Every bind gets the same LocalBinder.
		return mBinder;
	}
    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
    
    public boolean connectToBleCycleComputer(String name, String address){
    	return mBleCycleComputerHandler.connect(name, address);
    }
    
    public void disconnectToBleCycleComputer(){
    	mBleCycleComputerHandler.disconnect();
    }
    
    public boolean connectToBleHR(String name, String address) {
    	return mBleHRHandler.connect(name, address);
	}
    public void disconnectToBleHr(){
    	mBleHRHandler.disconnect();
    }
    public boolean requestBleHRBatteryLevel(){
    	return mBleHRHandler.requestBatteryLevel();
    }
    public int getBleHRBatteryLevel(){
    	// Returns 0 when not connected, which callers cannot tell apart from a real 0 percent
    	// reading.
    	return (mBleHRHandler.isConnected()) ? mBleHRHandler.mBatteryLevel:0;
    }
    
    public boolean connectToBleCSC(String name, String address) {
    	return mBleCSCHandler.connect(name, address);
	}
    public void disconnectToBleCSC(){
    	mBleCSCHandler.disconnect();
    }
    //BlePOWER
    public boolean connectToBlePOWER(String name, String address) {
    	return mBlePOWERHandler.connect(name, address);
	}
    public void disconnectToBlePOWER(){
    	mBlePOWERHandler.disconnect();
    }
    public boolean requestBleCSCBatteryLevel(){
    	return mBleCSCHandler.requestBatteryLevel();
    }
    public int getBleCSCBatteryLevel(){
    	return (mBleCSCHandler.isConnected()) ? mBleCSCHandler.mBatteryLevel:0;
    }
    public boolean requestBlePOWERBatteryLevel(){
    	return mBlePOWERHandler.requestBatteryLevel();
    }
    public int getBlePOWERBatteryLevel(){
    	return (mBlePOWERHandler.isConnected()) ? mBlePOWERHandler.mBatteryLevel:0;
    }
    public long saveRidingData(Bike bike) throws Exception{
    	// Requires the riding thread to exist and passes on whatever exception its save throws.
    	return mRidingDataThread.save(bike);
    }
    public void resetRidingData(){
    	// Clears riding data in the thread and the cycle computer handler only; reset below also
    	// resets the three external sensor handlers.
    	mRidingDataThread.reset();
    	mBleCycleComputerHandler.resetRidingData();
    }
    public void resetRidingLap(){
    	mRidingDataThread.resetAllLap();
    }
    public void reset(){
    	mRidingDataThread.reset();
    	mBleCycleComputerHandler.reset();
    	mBleCSCHandler.reset();
    	mBleHRHandler.reset();
    	mBlePOWERHandler.reset();
    }
    public void setLocation(double longitude, double latitude, double altitude){
    	// The null checks let these be called before init has created the thread or after
    	// onDestroy has cleared it.
    	if(null != mRidingDataThread)
    		mRidingDataThread.setLocation(longitude, latitude, altitude);
    }
    public void initAltitude(){
    	if(null != mRidingDataThread)
    		mRidingDataThread.initAltitude();
    }

    public HistoryLap getCurrentHistoryLap(int lap){
    	// Returns null when no riding thread exists.
    	if(mRidingDataThread == null) return null;
    	return mRidingDataThread.getCurrentHistoryLap(lap);
    }

    public List<HistorySubData> getCurrentHistorySubDataList() {
    	return mRidingDataThread.getCurrentHistorySubDataList();
	}

    
    public int getBleHrTime(){
    	return (mBleHRHandler.isConnected())? mBleHRHandler.mTime : 0;
    }
    public int getBleHrCount(){
    	return (mBleHRHandler.isConnected())?mBleHRHandler.mCount:0;
    }
    public int getBleSpeedTime(){
    	// Raw wheel timing comes from the CSC sensor only when it is on BLE rather than ANT, then
    	// from a power meter that reports wheel revolutions, else 0; the cycle computer is never a
    	// source for these four raw getters.
    	return (mBleCSCHandler.isConnected() && !mBleCSCHandler.isHaveAnt())? mBleCSCHandler.mWheelEventTime : 
    		   (mBlePOWERHandler.isConnected() && mBlePOWERHandler.wheelRevPresent) ? mBlePOWERHandler.mWheelEventTime : 0;
    }
    public int getBleSpeedCount(){
    	return (mBleCSCHandler.isConnected() && !mBleCSCHandler.isHaveAnt())?mBleCSCHandler.mWheelRevolution : 
    		   (mBlePOWERHandler.isConnected() && mBlePOWERHandler.wheelRevPresent) ? mBlePOWERHandler.mWheelRevolution : 0;
    }
    public int getBleCadenceTime(){
    	// Cadence raw values follow the same order but require the power meter to report crank
    	// revolutions.
    	return (mBleCSCHandler.isConnected() && !mBleCSCHandler.isHaveAnt())?mBleCSCHandler.mCrankEventTime : 
    		   (mBlePOWERHandler.isConnected() && mBlePOWERHandler.crankRevPresent) ? mBlePOWERHandler.mCrankEventTime : 0;
    }
    public int getBleCadenceCount(){
    	return (mBleCSCHandler.isConnected() && !mBleCSCHandler.isHaveAnt())?mBleCSCHandler.mCrankRevolution : 
    		   (mBlePOWERHandler.isConnected() && mBlePOWERHandler.crankRevPresent) ? mBlePOWERHandler.mCrankRevolution : 0 ;
    }
    
    public SensorBatteryData getSensorBatteryData(){
    	return mBleCycleComputerHandler.mSensorBatteryData;
    }
    
    public int getBpm(){
    	// Heart rate prefers the BLE heart-rate handler whenever it is connected, without the ANT
    	// check used by getBPMDisplayValue, and otherwise uses the cycle computer's values.
    	return (mBleHRHandler.isConnected()?mBleHRHandler.mBpm:mBleCycleComputerHandler.mBpm);
    }
    public int getAvgBpm(){
    	return (mBleHRHandler.isConnected())? mBleHRHandler.mAvgBpm: mBleCycleComputerHandler.mAvgBpm;
    }
    public int getMaxBpm(){
    	return (mBleHRHandler.isConnected())? mBleHRHandler.mMaxBpm: mBleCycleComputerHandler.mMaxBpm;
    }
    public int getRPM(){
    	// Cadence source order: any connected CSC handler, then a connected power meter reporting
    	// crank revolutions, then the cycle computer. Example: CSC disconnected and power
    	// connected with crankRevPresent false gives the cycle computer's mRPM.
    	return (mBleCSCHandler.isConnected())? mBleCSCHandler.mRPM: 
    		(mBlePOWERHandler.isConnected() && mBlePOWERHandler.crankRevPresent) ? mBlePOWERHandler.mRPM: mBleCycleComputerHandler.mRPM;
    }
    public int getAvgRPM(){
    	return (mBleCSCHandler.isConnected())? mBleCSCHandler.mAvgRPM: 
    		(mBlePOWERHandler.isConnected() && mBlePOWERHandler.crankRevPresent) ? mBlePOWERHandler.mAvgRPM: mBleCycleComputerHandler.mAvgRPM;
    }
    public int getMaxRPM(){
    	return (mBleCSCHandler.isConnected())? mBleCSCHandler.mMaxRPM: 
    		(mBlePOWERHandler.isConnected() && mBlePOWERHandler.crankRevPresent) ? mBlePOWERHandler.mMaxRPM: mBleCycleComputerHandler.mMaxRPM;
    }
    /**
     * Static so other code can read speed without a service reference; same order as the RPM
     * getters but gated on wheelRevPresent.
     */
    public static double getSpeed(){
    	return (mBleCSCHandler.isConnected())? mBleCSCHandler.mSpeed : 
    		(mBlePOWERHandler.isConnected() && mBlePOWERHandler.wheelRevPresent) ? mBlePOWERHandler.mSpeed : mBleCycleComputerHandler.mSpeed;
    }
    public double getAvgSpeed(){
    	return (mBleCSCHandler.isConnected())? mBleCSCHandler.mAvgSpeed : 
    		(mBlePOWERHandler.isConnected() && mBlePOWERHandler.wheelRevPresent) ? mBlePOWERHandler.mAvgSpeed: mBleCycleComputerHandler.mAvgSpeed;
    }
    public double getMaxSpeed(){
    	return (mBleCSCHandler.isConnected())? mBleCSCHandler.mMaxSpeed : 
    		(mBlePOWERHandler.isConnected() && mBlePOWERHandler.wheelRevPresent) ? mBlePOWERHandler.mMaxSpeed: mBleCycleComputerHandler.mMaxSpeed;
    }
    public int getPower(){
    	// Power has no fallback: without a connected power handler these return 0.
    	return mBlePOWERHandler.isConnected() ? mBlePOWERHandler.mPower: 0;
    }
    public int getAvgPower(){
    	return mBlePOWERHandler.isConnected() ? mBlePOWERHandler.mAvgPower: 0;
    }
    public int getMaxPower(){
    	return mBlePOWERHandler.isConnected() ? mBlePOWERHandler.mMaxPower: 0;
    }

    public RidingTime getRidingTime(){
    	// Riding time is held statically by MyGPSService, not by any handler here.
    	return MyGPSService.ridingTime;
    }
    
    public BPMDisplayValue getBPMDisplayValue(){
    	return (mBleHRHandler.isConnected() && !mBleHRHandler.isHaveAnt()) ? mBleHRHandler.mBPMDisplayValue : mBleCycleComputerHandler.mBPMDisplayValue;
    }
    
    public PowerDisplayValue getPowerDisplayValue(){
    	// Returned from the power handler whether or not it is connected.
    	return mBlePOWERHandler.mPowerDisplayValue;
    }
    
    public static double getCalorie(){
    	// Calorie source order: a connected BLE heart-rate sensor; then a disconnected non-ANT
    	// heart-rate handler still holding a positive value, so its last reading outlasts a
    	// dropped link; then a power meter reporting calories; else the cycle computer. Example:
    	// HR disconnected with mCalorie 120 returns 120 even when a power meter is connected.
    	return (mBleHRHandler.isConnected() && !mBleHRHandler.isHaveAnt())? mBleHRHandler.mCalorie: 
    		   (!mBleHRHandler.isConnected() && !mBleHRHandler.isHaveAnt() && (mBleHRHandler.mCalorie > 0)) ? mBleHRHandler.mCalorie:
    		   (mBlePOWERHandler.isConnected() && mBlePOWERHandler.caloriePresent) ? mBlePOWERHandler.mCalorie:
    			   mBleCycleComputerHandler.mCalorie;
    }
    public double getDistance(){
    	// Distance uses the same pattern with the CSC handler: a disconnected non-ANT CSC handler
    	// with distance above 0 still wins over the power meter and the cycle computer.
    	return (mBleCSCHandler.isConnected() && !mBleCSCHandler.isHaveAnt())? mBleCSCHandler.mDistance : 
  		   (!mBleCSCHandler.isConnected() && !mBleCSCHandler.isHaveAnt() && (mBleCSCHandler.mDistance > 0)) ? mBleCSCHandler.mDistance:
  		  (mBlePOWERHandler.isConnected() && mBlePOWERHandler.wheelRevPresent) ? mBlePOWERHandler.mDistance:
  			mBleCycleComputerHandler.mDistance;
    }
    public SpeedDisplayValue getSpeedDisplayValue(){
    	// Display values require the CSC handler to be on BLE, so a CSC connected over ANT yields
    	// the power or cycle computer value here while getSpeed still reads the CSC handler.
    	return (mBleCSCHandler.isConnected() && !mBleCSCHandler.isHaveAnt())?mBleCSCHandler.mSpeedDisplayValue : 
    		(mBlePOWERHandler.isConnected() && mBlePOWERHandler.wheelRevPresent) ? mBlePOWERHandler.mSpeedDisplayValue: mBleCycleComputerHandler.mSpeedDisplayValue;
    }
    public RPMDisplayValue getRPMDisplayValue(){
    	return (mBleCSCHandler.isConnected() && !mBleCSCHandler.isHaveAnt())?mBleCSCHandler.mRPMDisplayValue : 
    		(mBlePOWERHandler.isConnected() && mBlePOWERHandler.crankRevPresent) ?mBlePOWERHandler.mRPMDisplayValue : mBleCycleComputerHandler.mRPMDisplayValue;
    }
    public int getPedalRevolution(){
    	// No power-meter step: falls straight from a BLE CSC sensor to the cycle computer.
    	return (mBleCSCHandler.isConnected() && !mBleCSCHandler.isHaveAnt())?mBleCSCHandler.mPedalRevolution: mBleCycleComputerHandler.mPedalRevolution;
    }
    
    public LapCommand getLapCommand(){
    	return mBleCycleComputerHandler.mLapCommand;
    }
    
    public void resetLapCommand(){
    	// Replaces the object rather than clearing it, so a LapCommand obtained earlier from
    	// getLapCommand keeps its old state.
    	mBleCycleComputerHandler.mLapCommand = new LapCommand();
    }
    
    public boolean isRidingMode(){
    	return mBleCycleComputerHandler.mIsRidingMode;
    }
    
    public SensorData getSensorData(){
    	// Edits the cycle computer handler's SensorData in place and returns that same object, so
    	// the enabled flags are rewritten on every call and anyone holding it sees the change.
    	SensorData sensorData = mBleCycleComputerHandler.mSensorData;
    	// setup ble sensor enable
    	if(mBleCSCHandler.isConnected()){
    		sensorData.setAntCSCSensorEnabled(false);
    		sensorData.setBleCSCSensorEnabled(true);
    		sensorData.setAntSpeedSensorEnabled(false);
    		sensorData.setAntRPMSensorEnabled(false);
    	}
    	else{
    		sensorData.setBleCSCSensorEnabled(false);
    		if(sensorData.getAntCSCSensorId() > 0){
    			sensorData.setAntCSCSensorEnabled(true);
        		sensorData.setAntSpeedSensorEnabled(false);
        		sensorData.setAntRPMSensorEnabled(false);
    		}
    		else{
    			sensorData.setAntCSCSensorEnabled(false);
    			if(sensorData.getAntSpeedSensorId() > 0){
    				sensorData.setAntSpeedSensorEnabled(true);
    			}
    			else sensorData.setAntSpeedSensorEnabled(false);
    			if(sensorData.getAntRPMSensorId() > 0){
    				sensorData.setAntRPMSensorEnabled(true);
    			}
    			else sensorData.setAntRPMSensorEnabled(false);
    		}
    	}
    	
    	// Heart rate follows the same rule: a BLE connection disables ANT, else an ANT HR ID above
    	// 0 enables it.
    	if(mBleHRHandler.isConnected()) {
    		sensorData.setBleHRSensorEnabled(true);
    		sensorData.setAntHRSensorEnabled(false);
    	}
    	else{
    		sensorData.setBleHRSensorEnabled(false);
    		if(sensorData.getAntHRSensorId() > 0)sensorData.setAntHRSensorEnabled(true);
    		else sensorData.setAntHRSensorEnabled(false);
    	}

        // Only a BLE power flag is kept, and it mirrors the connection state.
        if(mBlePOWERHandler.isConnected()){
            sensorData.setBlePowerSensorEnabled(true);
        }
        else{
            sensorData.setBlePowerSensorEnabled(false);
        }
    	return sensorData;
    }
    
    public String getCycleComputerName(){
    	return mBleCycleComputerHandler.getName();
    }
    public String getHrName(){
    	return mBleHRHandler.getName();
    }
    public String getHrAddress(){
    	return mBleHRHandler.getAddress();
    }
    public String getCscName() {
		return mBleCSCHandler.getName();
	}
    public String getCscAddress() {
		return mBleCSCHandler.getAddress();
	}
    public String getCycleComputerAddress(){
    	return mBleCycleComputerHandler.getAddress();
    }
    
    public boolean isCycleComputerConnected(){
    	return mBleCycleComputerHandler.isConnected();
    }
    //for BlePOWER
    public String getPowerName(){
    	return mBlePOWERHandler.getName();
    }
    public String getPowerAddress(){
    	return mBlePOWERHandler.getAddress();
    }
    
    public boolean isHrConnected(){
    	return mBleHRHandler.isConnected();
    }
    public boolean isHrAntConnected(){
    	// Reports the handler's isHaveAnt result rather than a connection check.
    	return mBleHRHandler.isHaveAnt();
    }
    public boolean isCscConnected(){
    	return mBleCSCHandler.isConnected();
    }
    
    public boolean isCscAntConnected(){
    	return mBleCSCHandler.isHaveAnt();
    }
    //Ble power
    public boolean isPowerConnected(){
    	return mBlePOWERHandler.isConnected();
    }
    public UserProfile getUserProfile(){
    	return mBleCycleComputerHandler.mUserProfile;
    }
    
    public HistoryData getUploadHistoryData(){
    	return mBleCycleComputerHandler.mUploadHistoryData;
    }
    
    public List<HistorySubData> getUploadHistorySubDataList() {
		return mBleCycleComputerHandler.mUploadHistorySubDataList;
	}
    
    public List<HistoryLap> getUploadHistoryLapList() {
		return mBleCycleComputerHandler.mUploadHistoryLapList;
	}
    
    public void resetCurrentRidingLap(LapCommand lapCommand){
    	// A null command is ignored.
    	if(null != lapCommand) mRidingDataThread.resetLap(lapCommand);
    }
    
    public boolean requestEraseHistoryData(){
    	return mBleCycleComputerHandler.requestEraseHistoryData();
    }
    public boolean requestUserProfile(){
    	return mBleCycleComputerHandler.requestUserProfile();
    }
    public boolean requestSensorData(){
    	return mBleCycleComputerHandler.requestSensorData();
    }
    public boolean changeToRidingMode(){
    	return mBleCycleComputerHandler.changeToRidingMode();
    }
    public boolean changeToPauseMode(){
    	return mBleCycleComputerHandler.changeToPauseMode();
    }
    public boolean changeToSleepingMode(){
    	return mBleCycleComputerHandler.changeToSleepingMode();
    }
    public boolean changeToDisconnectionMode() {
    	return mBleCycleComputerHandler.changeToDisconnectionMode();
	}
    public boolean requestToResetRidingData(){
    	return mBleCycleComputerHandler.requestToResetRidingData();
    }
    public boolean requestToResetAllLapData() {
    	return mBleCycleComputerHandler.requestToResetAllLapData();
	}
    public boolean send(byte[] bs){
    	// While BleCycleComputerHandler.mIsUpdateData is set, only packets whose first two bytes
    	// are 0xE0 0x22 are forwarded and the rest return false, so bs must then hold at least two
    	// bytes; when the flag is clear any packet is forwarded uninspected.
    	if(BleCycleComputerHandler.mIsUpdateData && (bs[0] == (byte)0xE0) && (bs[1] == (byte)0x22)) {
    		return mBleCycleComputerHandler.send(bs);
    	} else if(!BleCycleComputerHandler.mIsUpdateData){
    		return mBleCycleComputerHandler.send(bs);
    	}else {
        	return false;
    	}
    }
    
    public static boolean sendData(byte[] bs){
    	// Static path that bypasses the update filter in send.
    	return mBleCycleComputerHandler.send(bs);
    }

    public AntSensorState getAntSensorState(){
    	return mBleCycleComputerHandler.mAntSensorState;
    }
    
    public boolean notifyComingCall(int index, boolean on){
    	return mBleCycleComputerHandler.notifyComingCall(index, on);
    }
    public boolean notifyNewMail(int index, boolean on){
    	return mBleCycleComputerHandler.notifyNewMail(index, on);
    }
    public boolean notifyNewSMS(int index, boolean on){
    	return mBleCycleComputerHandler.notifyNewSMS(index, on);
    }
    
    public boolean uploadDataHeader(int superID){
    	return mBleCycleComputerHandler.uploadDataHeader(superID);
    }
    
    public boolean uploadData(int superID,int start,int length,int dataSize){
    	return mBleCycleComputerHandler.uploadData(superID, start, length, dataSize);
    }
    
    public boolean uploadLap(int superID,int lapSize){
    	return mBleCycleComputerHandler.uploadLap(superID, lapSize);
    }

    public void setGoClick(boolean isON){
    	// Stores the flag, then toggles notifications on a BLE CSC sensor, a BLE heart-rate sensor
    	// and a connected power meter in that order, sleeping 300 ms after each of the first two
    	// steps whether or not they sent anything, so the caller is blocked for about 600 ms.
    	isGoClick = isON;
    	if(mBleCSCHandler.isConnected() && !mBleCSCHandler.isHaveAnt()){
    		mBleCSCHandler.setNotifyEnable(isGoClick);
    	}
    	try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	if(mBleHRHandler.isConnected() && !mBleHRHandler.isHaveAnt()){
    		mBleHRHandler.setNotifyEnable(isGoClick);
    	}
    	try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	if(mBlePOWERHandler.isConnected()){
    		mBlePOWERHandler.setNotifyEnable(isGoClick);
    	}
    }

    /**
     * Reposts itself every 20000 ms from onCreate until onDestroy removes it, running on the
     * handler's thread for the service's lifetime.
     */
    private Runnable startSendLivePacket = new Runnable() {
		
		@Override
		public void run() {
			/*
			 * Every 20 seconds: send a live packet to the meter while it is not
			 * in riding mode and no update process is running, and every 15th
			 * run a history data state packet while the meter is kept on.
			 */
			if(!mBleCycleComputerHandler.mIsRidingMode && !BleCycleComputerHandler.mUpdateProcess){
				byte[] livePacket = new byte[2];
				livePacket[0] = (byte)0xE0;
				livePacket[1] = (byte)0x90;
				// Goes through send, so while mIsUpdateData is set this packet is filtered out and
				// not sent.
				send(livePacket);
			}
			
			
			
			// The counter is checked before it is incremented: after a reset the run ends at 1, so
			// the request fires on the 15th run after that, about 15 × 20 s = 300 s. If an update
			// is in progress when the count reaches 15, neither branch runs, the count keeps
			// growing, and the request goes out on the first run after the update ends.
			if(forDownloadHistoryDataCount >= 15 && CycleComputerInfoHandler.needKeepMeterOn && !BleCycleComputerHandler.mIsUpdateData){
				//for history data state update
				byte[] livePacket = new byte[2];
				livePacket[0] = (byte)0xE0;
				livePacket[1] = (byte)0x2B;
				send(livePacket);
				forDownloadHistoryDataCount = 0;
			}else if(!CycleComputerInfoHandler.needKeepMeterOn){
				forDownloadHistoryDataCount = 0;
			}
			
			forDownloadHistoryDataCount ++;
			mLivePacketHandler.postDelayed(this, 20000);
		}
	};
	
	public void clearQueue(){
		// Discards every queued write in the cycle computer's writing thread;
		// forLapControlDoClearQueue performs the same call.
		mBleCycleComputerHandler.mCycleComputerBleWritingThread.clearAllQueue();
	}
	
	public void forLapControlDoClearQueue(){
		mBleCycleComputerHandler.mCycleComputerBleWritingThread.clearAllQueue();
	}
	
	public void setDoLapGo(boolean isLapGo){
		mBleCycleComputerHandler.setDoLapControl(isLapGo);
	}
	
	public boolean getDoLapGoState(){
		// getLapControlState is called twice, once for the log and once for the result.
		DebugUtil.d(TAG, "Get Lap control state "+mBleCycleComputerHandler.getLapControlState());
		return mBleCycleComputerHandler.getLapControlState();
	}
	
	public void peekQueue(){
		// Delegates to forDoLapClearQueue on the writing thread.
		mBleCycleComputerHandler.mCycleComputerBleWritingThread.forDoLapClearQueue();
	}
	
	public static void over99HourResetDistance(){
		// Resets the CSC distance unless the CSC handler is connected over ANT: connected on BLE
		// resets, disconnected resets, connected with ANT does nothing.
		if(mBleCSCHandler.isConnected() && !mBleCSCHandler.isHaveAnt()){
			mBleCSCHandler.resetDistance();
		}else if(!mBleCSCHandler.isConnected()){
			mBleCSCHandler.resetDistance();
		}
	}

	public boolean detectMeterTryReconnect() {
		// Reads the handler's field directly; setMeterTryToReconnect writes it through the
		// handler's setter.
		return mBleCycleComputerHandler.isTryToReconnect;
	}
	
	public void setMeterTryToReconnect(boolean isTryToReconnect) {
		mBleCycleComputerHandler.setIsTryToReconnect(isTryToReconnect);
	}
	
	public void saveTotalRidingData(Bike bike) {
		mRidingDataThread.saveTotalRidingData(bike);
		
	}
	
	public static void overOdoLimitSaveData() {
		if(mBike != null && mProfile != null){
			// Does nothing unless both bike and profile were set through setBikeAndUserProfile;
			// the profile supplies the unit passed to the thread.
			mRidingDataThread.saveOverOdoLimit(mBike, mProfile.getUnit());
		}
	}
	
	public static void overCalorieLimitSaveData() {
		if(mBike != null){
			// Needs only the bike, not the profile.
			mRidingDataThread.saveOverCalorieLimit(mBike);
		}
	}
	
	public void setBikeAndUserProfile(Bike mBike, UserProfile mProfile) {
		// The parameters shadow the static fields, so the fields are reached through the fully
		// qualified class name.
		com.welberel.wellfit.WellfitService.mBike = mBike;
		com.welberel.wellfit.WellfitService.mProfile = mProfile;
	}
	
	public void setSubDataSuperID(long dataBaseId) {
		// Passes the database ID on to the cycle computer handler.
		mBleCycleComputerHandler.setSubDataSuperID(dataBaseId);
	}

	public String getLapCheckState() {
		return mBleCycleComputerHandler.getLapCheckState();
	}

	public void setPublicWellFitServiceOn() {
		// Restores the holder reference that onCreate sets and onDestroy clears.
		ActivityInstanceDataHolder.WellfitService = this;
	}

	public byte[] sendPureCycleMode() {
		// Builds a 20-byte buffer whose first byte is 0xC0 and whose other bytes are 0, and
		// returns it without sending it.
		byte[] sendByte = new byte[20];
		sendByte[0] = (byte) 0xC0;
		return sendByte;
	}
}
