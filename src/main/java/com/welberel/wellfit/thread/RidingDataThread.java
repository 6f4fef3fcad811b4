/*
 * Runs a once-per-second loop that records live riding metrics and forwards them to the cycle
 * computer. On each pass it buffers a history sample while a ride is active (isGoClick), then
 * builds a C0 frame when the computer is connected, in riding mode and not in a lap-go state. Both
 * steps are skipped while save() writes to the database, since save sets mIsSaving from the
 * caller's thread. Lap resets, location and altitude are set by callers and picked up on the
 * loop's next pass.
 */
package com.welberel.wellfit.thread;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.welberel.wellfit.MyGPSService;
import com.welberel.wellfit.WellfitService;
import com.welberel.wellfit.dataholder.WeatherDataHolder;
import com.welberel.wellfit.entity.Bike;
import com.welberel.wellfit.entity.HistoryLap;
import com.welberel.wellfit.entity.HistorySubData;
import com.welberel.wellfit.entity.LapCommand;
import com.welberel.wellfit.entity.RidingData;
import com.welberel.wellfit.entity.Unit;
import com.welberel.wellfit.entity.UserProfile;
import com.welberel.wellfit.handler.BleCycleComputerHandler;
import com.welberel.wellfit.handler.CurrentRidingDataHandler;
import com.welberel.wellfit.handler.UserProfileHandler;
import com.welberel.wellfit.util.ByteUtil;
import com.welberel.wellfit.util.DebugUtil;
import com.welberel.wellfit.util.SharedPreferencesUtil;

import java.util.Date;
import java.util.List;

public class RidingDataThread extends Thread {

	final String TAG = "Welberel/RidingDataThread";
	
	/**
	 * Set by startThread before start and cleared by stopThread or by any exception in the loop.
	 */
	private boolean mThreadRunning = false;
	private final int THREAD_DELAY = 10;
	private boolean mIsSaving = false;
	
	private WellfitService mWellfitService;
	
	private UserProfile mUserProfile;
	
	private BleCycleComputerHandler mBleCycleComputerHandler;
	private CurrentRidingDataHandler mCurrentRidingDataHandler;
	private Date mLastTime = new Date();
	
	private double mLon;
	private double mLat;
	private double mAlt = 0;
	
	private WeatherDataHolder mWeatherDataHolder;
	
	/**
	 * Set by resetLap or resetAllLap on the caller's thread. The loop then does the lap work
	 * inside saveToBuffer, between samples.
	 */
	private volatile boolean resetLapFlag = false;
	/**
	 * Null means every lap is cleared; otherwise only the lap whose index equals its getLap() is
	 * removed.
	 */
	private LapCommand mResetLapCommand;
	
	/**
	 * The last BL-60 speed time and count sent. They are static, so they are shared by all
	 * instances and survive a new thread until reset() zeroes them.
	 */
	static int mlastBL60SpeedTime = 0;
	static int mlastBL60SpeedCount = 0;
	
	/**
	 * Holds the last sensor bitmask built by getBleSensorStatus.
	 */
	public static int bleState = 0;
	
	public RidingDataThread(WellfitService wellfitService){
		
		mWellfitService = wellfitService;
		// Reads the static handler once, so WellfitService.mBleCycleComputerHandler must already
		// be set when this thread is built.
		mBleCycleComputerHandler = WellfitService.mBleCycleComputerHandler;
		mCurrentRidingDataHandler = new CurrentRidingDataHandler();
		mUserProfile = UserProfileHandler.getUserProfileFromLocal(mWellfitService);
		mWeatherDataHolder = new WeatherDataHolder(mWellfitService);
	}
	
	@Override
	public void run() {
		DebugUtil.d(TAG,"RidingDataThread Says: Hi!");
		
		while (mThreadRunning) {
			try {	
				Date curdate = new Date();	
				
				// Thread delay 10 ms here
				if(curdate.getTime() - mLastTime.getTime() < 1000){
					Thread.sleep(THREAD_DELAY);
					continue;
				}
				
				// Save history data in a buffer (for per second)
				if(!mIsSaving && WellfitService.isGoClick) {
					saveToBuffer();
				}
				
				// Transfer riding data to bike computer (for per second), no GPS time
				if(mWellfitService.isCycleComputerConnected() && 
				   mWellfitService.isRidingMode() && 
				   !mIsSaving && 
				   !mWellfitService.getDoLapGoState()) {
					sendDataToCycleComputer();
				}

				mLastTime = curdate;
			}
			catch (Exception e) 
			{
				DebugUtil.e(TAG, "RidingDataThread" + " BAD : " + e.getMessage());
				e.printStackTrace();
				stopThread();
			}
		}
		
		DebugUtil.d(TAG,"RidingDataThread Says: Bye!");
	}
	
	/**
	 * Fills a RidingData with temperature, altitude truncated to an int, phone battery, speed,
	 * cadence, heart rate, sensor batteries and the BLE sensor bits. It encodes the result as a C0
	 * frame and hands it to the handler. Speed comes from BL-60 values when GPS is enabled and
	 * from BLE otherwise.
	 */
	private void sendDataToCycleComputer() {
		RidingData data = new RidingData();
		
		data.setTemperature(mWeatherDataHolder.load().getTemperature());
		data.setAltitude((int) mAlt);
		data.setPhoneBattery(getBatteryLevel());
		
		if(SharedPreferencesUtil.getGPSEnableBoolean(mWellfitService)) {
			
			DebugUtil.d(TAG, "Thread SpeedTime = " + MyGPSService.mSpeedTime + " SpeedCount = " + MyGPSService.mSpeedCount );
			
			// New values count only if both time and count differ from those last sent and the
			// count is nonzero. Example: last 0/0, now 1200/5, so 1200/5 is sent and stored; if
			// the next second still reads 1200/5, the else branch resends 1200/5.
			if(MyGPSService.mBL60SpeedTime != mlastBL60SpeedTime && MyGPSService.mBL60SpeedCount != mlastBL60SpeedCount && MyGPSService.mBL60SpeedCount != 0){
					data.setSpeedTime((int) MyGPSService.mBL60SpeedTime); //BL-60: Newest BL-60 Speed time
					data.setSpeedCount(MyGPSService.mBL60SpeedCount); //BL-60: Newest BL-60 Speed count
					mlastBL60SpeedTime = (int)MyGPSService.mBL60SpeedTime;
					mlastBL60SpeedCount = MyGPSService.mBL60SpeedCount;
					
					DebugUtil.d(TAG, "Check BL60 Send -new out Speed time = " + MyGPSService.mBL60SpeedTime + ", BL60 Speed count = " + MyGPSService.mBL60SpeedCount);
			}else
			{
					// Resend the last BL-60 speed values
					data.setSpeedTime(mlastBL60SpeedTime);
					data.setSpeedCount(mlastBL60SpeedCount);
					
					DebugUtil.d(TAG, "Check BL60 Send -old out Speed time = " + mlastBL60SpeedTime + ", BL60 Speed count = " + mlastBL60SpeedCount);
			}			
			
			DebugUtil.d(TAG, "Thread SpeedTime = " + MyGPSService.mSpeedTime + " SpeedCount = " + MyGPSService.mSpeedCount );
			
		}
		else {
			/* 
			 * GPS not enabled: query speed from BLE
			 */
			data.setSpeedTime(mWellfitService.getBleSpeedTime()); //Ble Speed time
			data.setSpeedCount(mWellfitService.getBleSpeedCount()); //Ble Speed count			
			DebugUtil.d(TAG, "Thread SpeedTime = " + mWellfitService.getBleSpeedTime() + " SpeedCount = " + mWellfitService.getBleSpeedCount() );
		}
		
		data.setCadenceTime(mWellfitService.getBleCadenceTime()); //Ble Cadence time
		data.setCadenceCount(mWellfitService.getBleCadenceCount()); //Ble Cadence count
		
		data.setHeartrateTime(mWellfitService.getBleHrTime()); //Ble HR time
		data.setHeartrateCount(mWellfitService.getBleHrCount()); //Ble HR count
		data.setCSCBattery(mWellfitService.getBleCSCBatteryLevel());
		data.setHRBattery(mWellfitService.getBleHRBatteryLevel());
		data.setBleSensorState(getBleSensorStatus());	//for getBleSensorState
		
		byte[] buffer = data.toC0();
		mBleCycleComputerHandler.sendC0(buffer);		
	}
	
	/**
	 * Sets bit 3 for a heart-rate sensor connected over BLE rather than ANT, and bit 2 for a
	 * speed/cadence sensor on the same terms. Otherwise each bit stays clear.
	 */
	private int getBleSensorStatus(){
	
		byte deviceState = 0x00;
		//Check HR connect or not (BLE only, not ANT)
		if(mWellfitService.isHrConnected() && !mWellfitService.isHrAntConnected()){
			deviceState = ByteUtil.setBit(deviceState, 3, true);
			DebugUtil.d("Ble State", "BLE DEVICE STATE HR = true");
		}
		else{
			DebugUtil.d("Ble State", "BLE DEVICE STATE HR = false");
		}
		
		//Check CSC connect or not (BLE only, not ANT)
		if(mWellfitService.isCscConnected() && !mWellfitService.isCscAntConnected()){
			deviceState = ByteUtil.setBit(deviceState, 2, true);
			DebugUtil.d("Ble State", "BLE DEVICE STATE CSC = true");
		}
		else{
			DebugUtil.d("Ble State", "BLE DEVICE STATE CSC = false");
		}
		
		bleState = deviceState;
		
		return deviceState;
	}
	
	/**
	 * Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
	 * registering anything. The value is the raw EXTRA_LEVEL, not divided by EXTRA_SCALE, and -1
	 * if it is absent.
	 */
	private int getBatteryLevel() {
		Intent batteryIntent = mWellfitService.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		
		return level;
	}
	
	/**
	 * Linear search of the current ride's laps that returns the first lap with a matching index,
	 * or null if the list is null or no lap matches.
	 */
	public HistoryLap getCurrentHistoryLap(int lap) {
		List<HistoryLap> laps = mCurrentRidingDataHandler.getHistoryLapList();
		
		if(laps == null) return null;
		
		for(HistoryLap h : laps) {
			if(h.getIndex() == lap) {
				return h;
			}
		}
		
		return null;
	}
	
	public List<HistorySubData> getCurrentHistorySubDataList() {
		return mCurrentRidingDataHandler.getHistorySubDataList();
	}
	
	/**
	 * The flag pauses buffering and sending while the database write runs. The finally block
	 * clears it even when saveToDB throws, and the exception is rethrown to the caller.
	 */
	public long save(Bike bike) throws Exception {		
		mIsSaving = true;
		
		try {
			return mCurrentRidingDataHandler.saveToDB(mWellfitService, bike);
		}
		catch(Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
		finally {
			mIsSaving = false;
		}
	}
	
	/**
	 * Copies the current metrics into the handler, then appends one sample. The user profile is
	 * reloaded each time, so a changed heart-rate range applies from the next second.
	 */
	private void saveToBuffer() {
		mCurrentRidingDataHandler.setBpm(mWellfitService.getBpm());
		mCurrentRidingDataHandler.setMaxBpm(mWellfitService.getMaxBpm());
		mCurrentRidingDataHandler.setAvgBpm(mWellfitService.getAvgBpm());		
		mCurrentRidingDataHandler.setCalorie(WellfitService.getCalorie());
				
		mUserProfile = UserProfileHandler.getUserProfileFromLocal(mWellfitService);
		mCurrentRidingDataHandler.setHeartRateRange(mUserProfile.getHeartRateRange());
		
		mCurrentRidingDataHandler.setLapCommand(mWellfitService.getLapCommand());
		
		mCurrentRidingDataHandler.setRidingTime(mWellfitService.getRidingTime());
		
		mCurrentRidingDataHandler.setRPM(mWellfitService.getRPM());
		mCurrentRidingDataHandler.setPower(mWellfitService.getPower());
		
		// With GPS enabled, distance and speeds come from the GPS service; otherwise they come
		// from the BLE-fed service values.
		if(SharedPreferencesUtil.getGPSEnableBoolean(mWellfitService)) {
			mCurrentRidingDataHandler.setDistance(MyGPSService.getDistance());
			mCurrentRidingDataHandler.setSpeed(MyGPSService.getSpeed());
			mCurrentRidingDataHandler.setMaxSpeed(MyGPSService.getMaxSpeed());
			mCurrentRidingDataHandler.setAvgSpeed(MyGPSService.getAvgSpeed());	
		}
		else {
			mCurrentRidingDataHandler.setDistance(mWellfitService.getDistance());
			mCurrentRidingDataHandler.setSpeed(WellfitService.getSpeed());
			mCurrentRidingDataHandler.setMaxSpeed(mWellfitService.getMaxSpeed());
			mCurrentRidingDataHandler.setAvgSpeed(mWellfitService.getAvgSpeed());
		}
		
		mCurrentRidingDataHandler.setLocation(mLon, mLat, mAlt);
		mCurrentRidingDataHandler.setPedalRevolution(mWellfitService.getPedalRevolution());
		
		// A pending lap reset is applied before the sample is buffered, so this second's sample
		// already falls into the reset lap state.
		if(resetLapFlag) {			
			doResetLap();
			resetLapFlag = false;
		}
		
		mCurrentRidingDataHandler.saveToBuffer();
	}
	
	/**
	 * If the handler, lap handler or lap list is null, nothing changes, yet the caller still
	 * clears the flag, so the request is dropped.
	 */
	private void doResetLap() {
		if (mCurrentRidingDataHandler != null && mCurrentRidingDataHandler.mHistoryLapHandler != null && mCurrentRidingDataHandler.mHistoryLapHandler.mHistoryLapList != null) {
			DebugUtil.d(TAG, "LapDebug ready Clear Lap");
			List<HistoryLap> mHistoryLapList = mCurrentRidingDataHandler.mHistoryLapHandler.mHistoryLapList;
			
			if (mResetLapCommand != null) {
				HistoryLap tempHistoryLap = null;
				
				// Only the first lap with the requested index is removed; any later lap with the
				// same index stays.
				for (HistoryLap iterable_element : mHistoryLapList) {
					if (iterable_element.getIndex() == mResetLapCommand.getLap()) {
						tempHistoryLap = iterable_element;
						break;
					}
				}
				
				if (tempHistoryLap != null) {
					mHistoryLapList.remove(tempHistoryLap);
					DebugUtil.d(TAG, "LapDebug Lap remove");
				}
			}
			else {
				mHistoryLapList.clear();
				DebugUtil.d(TAG, "LapDebug Clear Lap");
			}
			
			// After removal the lap handler and lap data are reset, and the command is cleared so
			// a later request starts fresh.
			mCurrentRidingDataHandler.mHistoryLapHandler.reset();
			mCurrentRidingDataHandler.resetLapData();
			mResetLapCommand = null;
			DebugUtil.d(TAG, "LapDebug reset Lap finish");
		}
	}
	
	/**
	 * Only records the request; the removal happens on the next buffered sample, which needs
	 * isGoClick and no save in progress.
	 */
	public void resetLap(LapCommand lapCommand) {
		mResetLapCommand = lapCommand;
		resetLapFlag = true;
	}
	
	public void resetAllLap() {
		mResetLapCommand = null;
		resetLapFlag = true;
	}
	
	/**
	 * The riding data is reset at once, while clearing all laps waits for the next buffered
	 * sample.
	 */
	public void reset() {
		mCurrentRidingDataHandler.reset();
		resetAllLap();
		mlastBL60SpeedTime = 0;
		mlastBL60SpeedCount = 0;
	}
	
	/**
	 * The flag is set before start() for the same reason as in the writing thread: otherwise the
	 * loop could exit at once.
	 */
	public void startThread(){
		mThreadRunning = true;
		start();
	}
	
	public void stopThread() {
		mThreadRunning = false;
		interrupt();
	}
	
	
	/**
	 * These values feed the next history sample, and the altitude also feeds the next C0 frame.
	 */
	public void setLocation(double lon, double lat, double alt) {
		mLon = lon;
		mLat = lat;
		mAlt = alt;
	}
	
	/**
	 * Zeroes only the altitude; longitude and latitude keep their last values.
	 */
	public void initAltitude() {
		mAlt = 0;
	}
	
	public void saveTotalRidingData(Bike bike) {
		mCurrentRidingDataHandler.saveTotalData(mWellfitService,bike);
	}
	
	/**
	 * Passes the service as context together with the bike and unit to the handler's over-odometer
	 * save.
	 */
	public void saveOverOdoLimit(Bike bike,Unit unit) {
		mCurrentRidingDataHandler.saveOverOdo(mWellfitService,bike,unit);
	}
	
	public void saveOverCalorieLimit(Bike bike) {
		mCurrentRidingDataHandler.saveOverCalorie(mWellfitService,bike);
	}
}
