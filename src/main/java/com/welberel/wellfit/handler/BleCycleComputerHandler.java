/*
 * Connects to the cycle computer over BLE GATT, turns its notification packets into live riding
 * figures and app broadcasts, and downloads its stored history. A connect callback starts service
 * discovery, and discovery turns on notifications on the read characteristic. Each notification
 * then reaches onCharacteristicChanged, which dispatches on the first byte: lap and music
 * commands, riding data fed through the calculators, sensor and profile data, or history packets.
 * Outgoing commands go through enqueue to the writing thread and need the GATT and write
 * characteristic found during discovery. History is read in stages (uploadDataHeader, uploadData,
 * uploadLap), each of which sets the upload type that decides how later history packets are
 * counted. Download counters and the history handler are static, so every instance shares them.
 */
package com.welberel.wellfit.handler;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.welberel.wellfit.GetInfoApplication;
import com.welberel.wellfit.R;
import com.welberel.wellfit.WellfitService;
import com.welberel.wellfit.calculator.AvgBPMCalculator;
import com.welberel.wellfit.calculator.AvgRPMCalculator;
import com.welberel.wellfit.calculator.AvgSpeedCalculator2;
import com.welberel.wellfit.calculator.BPMCalculator;
import com.welberel.wellfit.calculator.BPMPacer;
import com.welberel.wellfit.calculator.CalorieCalculator;
import com.welberel.wellfit.calculator.DistanceCalculator;
import com.welberel.wellfit.calculator.MaxBPMCalculator;
import com.welberel.wellfit.calculator.MaxRPMCalculator;
import com.welberel.wellfit.calculator.MaxSpeedCalculator;
import com.welberel.wellfit.calculator.PedalRevolutionCounter;
import com.welberel.wellfit.calculator.RPMCalculator;
import com.welberel.wellfit.calculator.RPMPacer;
import com.welberel.wellfit.calculator.RidingTimeCalculator;
import com.welberel.wellfit.calculator.SpeedCalculator;
import com.welberel.wellfit.calculator.SpeedPacer;
import com.welberel.wellfit.dataholder.AntSensorDataHolder;
import com.welberel.wellfit.entity.AntSensorState;
import com.welberel.wellfit.entity.BPMDisplayValue;
import com.welberel.wellfit.entity.HistoryData;
import com.welberel.wellfit.entity.HistoryLap;
import com.welberel.wellfit.entity.HistorySubData;
import com.welberel.wellfit.entity.LapCommand;
import com.welberel.wellfit.entity.PhaseData;
import com.welberel.wellfit.entity.RPMDisplayValue;
import com.welberel.wellfit.entity.RidingData;
import com.welberel.wellfit.entity.RidingTime;
import com.welberel.wellfit.entity.SensorBatteryData;
import com.welberel.wellfit.entity.SensorData;
import com.welberel.wellfit.entity.SpeedDisplayValue;
import com.welberel.wellfit.entity.Unit;
import com.welberel.wellfit.entity.UploadDataType;
import com.welberel.wellfit.entity.UserProfile;
import com.welberel.wellfit.thread.CycleComputerBleWritingThread;
import com.welberel.wellfit.util.ByteUtil;
import com.welberel.wellfit.util.DebugUtil;
import com.welberel.wellfit.util.FileUtil;
import com.welberel.wellfit.util.GattAttributes;
import com.welberel.wellfit.util.Logger;
import com.welberel.wellfit.util.MusicControl;
import com.welberel.wellfit.util.SharedPreferencesUtil;
import com.welberel.wellfit.util.ToastUtil;

import java.util.Date;
import java.util.List;
import java.util.UUID;

//TODO: Need a handler and use local static instance to handler the user.
public class BleCycleComputerHandler extends BleBase {
	final String TAG = "Welberel/BleCycleComputerHandler";

	final String TAG2 = "Catch BLE State: ";

	/**
	 * Live values recomputed from each riding-data packet while in riding mode and zeroed by reset
	 * and resetRidingData; other code reads them after the matching broadcast.
	 */
	public int mBpm;
	public int mRPM;
	public double mSpeed;
	public int mPedalRevolution;
	public double mCalorie;
	
	/**
	 * Running averages and maxima returned by the avg/max calculators, which are fed the already
	 * clamped live values.
	 */
	public int mMaxBpm;
	public int mAvgBpm;
	public int mAvgRPM;
	public int mMaxRPM;
	public double mAvgSpeed;
	public double mMaxSpeed;
	
	public double mDistance;
	/**
	 * Filled by sensor-data packets; setAllAntSensorDisable is called on it when another meter
	 * connects, a reconnect is slow, or a disconnect is not part of a reconnect.
	 */
	public SensorData mSensorData;
	/**
	 * Filled by the two profile packets; the riding-data path does not use it and reads the
	 * profile stored on the device instead.
	 */
	public UserProfile mUserProfile;
	public AntSensorState mAntSensorState;
	/**
	 * Filled by the two phase packets; only reset replaces it, resetRidingData keeps it.
	 */
	private PhaseData mPhaseData;
	/**
	 * Calculators and pacers keep running state between packets, so both reset methods replace
	 * them with new instances to start a ride from zero.
	 */
	private BPMCalculator mBPMCalculator;
	private RPMCalculator mRPMCalculator;
	private SpeedCalculator mSpeedCalculator;
	private RidingTimeCalculator mRidingTimeCalculator;
	private DistanceCalculator mDistanceCalculator;
	private CalorieCalculator mCalorieCalculator;
	private AvgRPMCalculator mAvgRPMCalculator;
	private MaxRPMCalculator mMaxRPMCalculator;
	private AvgSpeedCalculator2 mAvgSpeedCalculator;
	private MaxSpeedCalculator mMaxSpeedCalculator;
	private MaxBPMCalculator mMaxBPMCalculator;
	private AvgBPMCalculator mAvgBPMCalculator;
	private SpeedPacer mSpeedPacer;
	private RPMPacer mRPMPacer;
	private BPMPacer mBPMPacer;
	private PedalRevolutionCounter mPedalRevolutionCounter;
	
	public SpeedDisplayValue mSpeedDisplayValue;
	public RPMDisplayValue mRPMDisplayValue;
	public BPMDisplayValue mBPMDisplayValue;
	public LapCommand mLapCommand;
	public RidingTime mRidingTime;
	public boolean mIsRidingMode;
	public SensorBatteryData mSensorBatteryData;
	/**
	 * Trace loggers for cadence, speed, outgoing writes and history downloads.
	 */
	private Logger mLoggerCadence = new Logger();
	private Logger mLoggerSpeed = new Logger();
	private Logger mLoggerWrite = new Logger();
	private Logger mLoggerDownload = new Logger();
	/**
	 * While true, onCharacteristicChanged drops every incoming packet so none is fed into
	 * half-replaced calculators.
	 */
	private boolean mReseting = false;
	//used for get lap command status, if riding view party success show
	public boolean mRidingViewDoLapControl = false;
	/**
	 * Static, so every instance and the static reset methods work on the same history buffer.
	 */
	private static HistoryDataHandler mHistoryDataHandler = new HistoryDataHandler();
	public HistoryData mUploadHistoryData;
	public List<HistorySubData> mUploadHistorySubDataList;
	/**
	 * Static counts of history packets received in each upload stage; each is compared with the
	 * expected packet count to detect the end of its stage.
	 */
	private static long mUploadHeaderCount;
	private static long mUploadDataCount;
	private static long mUploadLapCount;
	public List<HistoryLap> mUploadHistoryLapList;
	/**
	 * Chooses how a history packet is handled; before any upload method has set it, history
	 * packets only reset the download timer.
	 */
	private UploadDataType mUploadDataType;
	/**
	 * Expected packet counts for the data and lap stages, computed from the sizes given to
	 * uploadData and uploadLap.
	 */
	private int mUploadDataPacketCount;
	private int mUploadLapPacketCount;
	private int mUploadDataSize;
	private int mUploadLapSize;
	/**
	 * mIsUpdateData is cleared here when a stage completes; the split and success flags are set
	 * true when the data stage completes or reaches the split packet count.
	 */
	public static boolean mIsUpdateData = false;
	public static boolean mUpdateProcess = false;
	public  static boolean splitUploadDataPacketAllReceived = false;	
	public static boolean checkDownloadDataSuccess = false;
	public static int  lastCount = 0;
	private AntSensorDataHolder mAntSensorDataHolder;
	
	/**
	 * When true, a disconnect keeps the ANT sensor states; a connect to another meter or a slow
	 * reconnect clears it.
	 */
	public boolean isTryToReconnect = false;
	/**
	 * Address of the last connected meter, compared on the next connect to tell a reconnect from a
	 * new meter.
	 */
	public String lastMeterAddress = "";
	
	Logger mLogger = new Logger();
	/**
	 * Used by writeCharacteristic to measure the gap in milliseconds between consecutive writes.
	 */
	long curTime;
	long timeD;
	long lastProcessTime;
	/**
	 * Milliseconds between the two most recent connected callbacks, not time since the disconnect.
	 */
	private long timeInterval;
	private long lastTimeInterval;
	
	/**
	 * Text of the lap check index and state from the latest riding-data packet.
	 */
	public String lapCheckState = "";
	
	/**
	 * Time of the last calorie update; it starts at 0, so the first riding-data packet always
	 * computes calories.
	 */
	public long lastCalorieTime;
	
	private Logger mLoggerCatchBLE = new Logger();;
	
	/**
	 * Builds every calculator and display holder, starts the writing thread and opens the BLE
	 * state log in external storage.
	 */
	public BleCycleComputerHandler(Context ctx){
		super();

		mPhaseData = new PhaseData();
		mBPMCalculator = new BPMCalculator();
		mRPMCalculator = new RPMCalculator();
		mSpeedCalculator = new SpeedCalculator();
		mRidingTimeCalculator = new RidingTimeCalculator();
		mDistanceCalculator = new DistanceCalculator();
		mCalorieCalculator = new CalorieCalculator();
		mAvgSpeedCalculator = new AvgSpeedCalculator2();
		mMaxSpeedCalculator = new MaxSpeedCalculator();
		mMaxBPMCalculator = new MaxBPMCalculator();
		mAvgBPMCalculator = new AvgBPMCalculator();
		mAvgRPMCalculator = new AvgRPMCalculator();
		mMaxRPMCalculator = new MaxRPMCalculator();
		mSpeedPacer = new SpeedPacer();
		mRPMPacer = new RPMPacer();
		mBPMPacer = new BPMPacer();
		
		
		mPedalRevolutionCounter = new PedalRevolutionCounter();
		
		mSensorData = new SensorData();
		mSpeedDisplayValue = new SpeedDisplayValue();
		mRPMDisplayValue = new RPMDisplayValue();
		mBPMDisplayValue = new BPMDisplayValue();
		mUserProfile = new UserProfile();
		
		mLapCommand = new LapCommand();
		mRidingTime = new RidingTime();
		mIsRidingMode = false;
		mSensorBatteryData= new SensorBatteryData();
		
		// The thread field further down is initialised before this body runs, because instance
		// field initialisers run right after super(), so it is not null here.
		mCycleComputerBleWritingThread.startThread();
		
		mAntSensorDataHolder = new AntSensorDataHolder(ctx);

		// The file is created first and then opened by the logger; closeFile closes it again.
		FileUtil.createFile(Environment.getExternalStorageDirectory().getPath(), "Catch Ble state.txt");
		mLoggerCatchBLE.init("Catch Ble state.txt", false);
		
	}
	
	public void closeFile(){
		mLoggerCatchBLE.close();
	}
	
	/**
	 * The writing thread gets this handler so queued commands can be sent over this connection.
	 */
	public 	CycleComputerBleWritingThread mCycleComputerBleWritingThread = new CycleComputerBleWritingThread(this);	
	
	/**
	 * Packet count at which the data stage marks a split part as received without finishing the
	 * download.
	 */
	public static int msplitUploadDataPacketCount;

	/* ------------------- Device Callback Functions ------------------*/

	Date disconnectDate = new Date();
	/**
	 * disconnectDate is restamped on every disconnect.
	 */
	Date curDate = new Date();
	/**
	 * Handles GATT link changes: error statuses close the connection, a connect starts discovery
	 * and may clear sensor states, and a disconnect updates flags and may reconnect.
	 */
	@Override
	public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
		DebugUtil.d(TAG, "CYCLE COMPUTER pre GATT CODE =  " + status + ", GATT STATE = " + newState);
		
		// Both error branches release the profile proxy and close the connection first; only the
		// second can go on to the disconnect handling.
		if(status == BluetoothGatt.GATT_FAILURE){
			DebugUtil.d(TAG, "CYCLE COMPUTER reconnect GATT CODE =  " + status + ", GATT STATE = " + newState);
			mBluetoothAdapter.closeProfileProxy(BluetoothProfile.GATT, mBluetoothGatt);
			close();
			DebugUtil.d(TAG, "Confirm reconnect problem state A");
			mLoggerCatchBLE.log("status = BluetoothGatt.GATT_FAILURE");
			return;
		}else if(status == 133){
			DebugUtil.d(TAG, "CYCLE COMPUTER reconnect GATT CODE =  " + status + ", GATT STATE = " + newState);
			mBluetoothAdapter.closeProfileProxy(BluetoothProfile.GATT, mBluetoothGatt);
			close();
			DebugUtil.d(TAG, "Confirm reconnect problem state B");
			mLoggerCatchBLE.log("status = 133");
			// a link lost with 133 goes on below as a disconnection
			if(newState != BluetoothProfile.STATE_DISCONNECTED){
				return;
			}
		}
		
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			mLoggerCatchBLE.log("newState = BluetoothProfile.STATE_CONNECTED");
			
			// Example: a connect at 10000 ms after one at 2000 ms gives 8000 ms, above 5900, so
			// sensor states are dropped even for the same meter. The first connect measures from
			// 0, so its interval is always large.
			timeInterval = System.currentTimeMillis() - lastTimeInterval;
			lastTimeInterval = System.currentTimeMillis();
			
			if(lastMeterAddress != null){
				mLoggerCatchBLE.log("newState = BluetoothProfile.STATE_CONNECTED - 1");
				
				// another meter connected, or the reconnect took too long
				if(!lastMeterAddress.equals(getAddress())){
					mSensorData.setAllAntSensorDisable();
					isTryToReconnect = false;
					
					mLoggerCatchBLE.log("newState = BluetoothProfile.STATE_CONNECTED - 2");
				}
				else if(timeInterval > 5900L){
					mSensorData.setAllAntSensorDisable();
					isTryToReconnect = false;
					
					mLoggerCatchBLE.log("newState = BluetoothProfile.STATE_CONNECTED - 3");
				}
			}
			
			// Discovery continues in onServicesDiscovered; until it finds the service, no write
			// characteristic exists and enqueue returns false.
			mTryErrorCount = 0;
			if (mBluetoothGatt != null) {
				mBluetoothGatt.discoverServices();
				mLoggerCatchBLE.log("newState = BluetoothProfile.STATE_CONNECTED - 4");
			}
			else {
				DebugUtil.e(TAG, "mBluetoothGatt is null");
				mLoggerCatchBLE.log("newState = BluetoothProfile.STATE_CONNECTED - 5");
			}
			// Every connect leaves riding mode, so riding-data packets are ignored until
			// changeToRidingMode succeeds again.
			mIsRidingMode = false;
			
			// Stored after the comparison above, so the next connect compares against this meter.
			lastMeterAddress = getAddress();
			
			broadcast("com.welberel.action.cycle.computer.gatt.connected");
			// Cancels the runnable pending on the base handler once the link is up.
			handler.removeCallbacks(runnable);
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			mLoggerCatchBLE.log("newState = BluetoothProfile.STATE_DISCONNECTED");
			
			disconnectDate = new Date(System.currentTimeMillis());

			// The toast only appears for a forced connect with at most 3 errors; at 4 errors the
			// disconnect is silent.
			if(mForceConnect && mTryErrorCount <= 3){
				ToastUtil.show(GetInfoApplication.getCurrentActivity(), GetInfoApplication.getCurrentActivity().getString(R.string.meter_no_connection), true, true);
				mLoggerCatchBLE.log("newState = BluetoothProfile.STATE_DISCONNECTED - 1");
			}
			// Riding mode ends with the link, so later riding data is ignored until riding mode is
			// requested again.
			mConnectedStatus = false;
			mIsRidingMode = false;
			
			// During a reconnect the sensor states stay, so the display does not flicker through
			// disabled sensors.
			if(!isTryToReconnect){
				mSensorData.setAllAntSensorDisable();
				mLoggerCatchBLE.log("newState = BluetoothProfile.STATE_DISCONNECTED - 2");
			}
			
			broadcast("com.welberel.action.cycle.computer.gatt.disconnected");
			
			// reconnect so the service can start measuring again
			if(WellfitService.isGoClick){
				doReconnect();
				
				DebugUtil.d(TAG, "Confirm reconnect problem state C");
				mLoggerCatchBLE.log("newState = BluetoothProfile.STATE_DISCONNECTED - 3");
			}
			
			// The HR and CSC handlers lose the ANT source on every disconnect.
			WellfitService.mBleHRHandler.setHaveAnt(false);
			WellfitService.mBleCSCHandler.setHaveAnt(false);
		}
		else if(status == 133 && newState == BluetoothProfile.STATE_DISCONNECTED){
			close();
			
			DebugUtil.d(TAG, "Confirm reconnect problem state D");
			mLoggerCatchBLE.log("status = 133 & newState = BluetoothProfile.STATE_DISCONNECTED");
		}
	}

	/**
	 * Finds the meter's service, takes its read and write characteristics, and enables
	 * notifications so meter packets arrive in onCharacteristicChanged.
	 */
	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		boolean found = false;
		// Walks the services of the stored GATT connection rather than the callback argument, and
		// stops at the first match.
		for (BluetoothGattService gattService : mBluetoothGatt.getServices()) {
			if (gattService.getUuid().toString().equals(GattAttributes.CYCLE_COMPUTER_UNKNOWN_SERVICE)) {
				found = true;
				mReadCharacteristic = gattService.getCharacteristic(UUID
						.fromString(GattAttributes.CYCLE_COMPUTER_UNKNOWN_READ_CHARA));
				mWriteCharacteristic = gattService.getCharacteristic(UUID
						.fromString(GattAttributes.CYCLE_COMPUTER_UNKNOWN_WRITE_CHARA));
				// Without this, the meter sends no packets to onCharacteristicChanged.
				setCharacteristicNotification(mReadCharacteristic, true);
				
				
				broadcast("com.welberel.action.cycle.computer.gatt.services.discovered");
				
				broadcast("com.welberel.action.cycle.computer.connected");
				// The link counts as connected only now, after the service was found, not at the
				// connect callback.
				mConnectedStatus = true;
				
				break;
			}
		}
		// after a failed discovery, which lists no services, the meter is dropped but not called the wrong device
		if (found == false) {
			if(status == BluetoothGatt.GATT_SUCCESS){
				broadcast("com.welberel.action.wrong.ble.device");
			}
			disconnect();
		}
	}

	/**
	 * Reads and write acknowledgements are ignored; writes are not chained on this callback here.
	 */
	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
	}
	
	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
	}

	/**
	 * Parses one notification from the meter and dispatches on its first byte to lap and music
	 * commands, riding data, sensor, profile and phase data, or history packets.
	 */
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		if(mReseting){
			return;
		}
		

		final byte[] bytes = characteristic.getValue();
		
		DebugUtil.d(TAG, "___________________________________________________________");
		DebugUtil.d(TAG, "");
		DebugUtil.d(TAG, ByteUtil.toString(bytes));
		DebugUtil.e(TAG, "From_METER_SEND = " + ByteUtil.toString(bytes));
		
		// The dispatch reads at least the first two bytes, so shorter or null packets are dropped
		// before any decoding.
		if(bytes == null || bytes.length < 2){
			return;
		}
		// Reloaded from storage on each packet so profile changes apply at once; it can be null,
		// which stops riding-data handling below.
		UserProfile userProfile = UserProfileHandler.getUserProfileFromLocal(mContext);
		switch (bytes[0]) {
			case (byte) 0xe0:

				// Lap button command
				if (bytes[1] == (byte) 0x14) {
					mLapCommand.setE0(bytes);
					broadcast("com.welberel.action.lap.command.update");
				} else if (bytes[1] == (byte) 0x26) { 
					// Stop riding and do reset
					broadcast("com.welberel.action.reset.riding.data");
				} else if (bytes[1] == (byte) 0x27) { 
					// Reset all lap
					broadcast("com.welberel.action.reset.riding.lap");
				}
				//Music control
				else if(bytes[1] == 0x11){
					DebugUtil.i("Music control","Music control receive byte " + ByteUtil.toString(bytes) + " Control");
					// The third byte chooses the action: 0 plays, 1 and 2 pause, and any other
					// value does nothing.
					if(bytes[2] ==  0){
						MusicControl.playMusic(mContext);
						MusicControl.Music_setPlay(mContext);
						
						broadcast("com.welberel.action.music.state.play");
						
						DebugUtil.i("Music control","Music control receive byte " + ByteUtil.toString(bytes) + " Do Play");
					}else if(bytes[2] == 1){
						MusicControl.pauseMusic(mContext);
						
						// Music control
						MusicControl.Music_setPause(mContext);
						
						broadcast("com.welberel.action.music.state.pause");

						DebugUtil.i("Music control","Music control receive byte " + ByteUtil.toString(bytes) + " Do Pause");
					}else if(bytes[2] == 2){
						MusicControl.pauseMusic(mContext);
						
						broadcast("com.welberel.action.music.state.pause");
						
						// Music control
						MusicControl.Music_setPause(mContext);
					}
				}else if(bytes[1] == 0x12){
					DebugUtil.i("Music control","Music control receive byte " + ByteUtil.toString(bytes) + " NEXT SONG");
					// Skipping a track also starts playback and reports the play state, so the
					// meter shows playing after a skip.
					MusicControl.nextMusic(mContext);
					
					// Music control
					MusicControl.Music_setNextSong(mContext);
					MusicControl.playMusic(mContext);
					MusicControl.Music_setPlay(mContext);
					broadcast("com.welberel.action.music.state.play");
				}else if(bytes[1] == 0x13){
					DebugUtil.i("Music control","Music control receive byte " + ByteUtil.toString(bytes) + " LAST SONG");
					MusicControl.preMusic(mContext);
					
					// Music control
					MusicControl.Music_setLastSong(mContext);
					MusicControl.playMusic(mContext);
					MusicControl.Music_setPlay(mContext);
					
					broadcast("com.welberel.action.music.state.play");
				}else if(bytes[1] == 0x15){
					DebugUtil.i("Music control","Music control receive byte " + ByteUtil.toString(bytes) + " volume up");
					MusicControl.Music_setVoiceRaise(mContext);
				}else if(bytes[1] == 0x16){
					DebugUtil.i("Music control","Music control receive byte " + ByteUtil.toString(bytes) + " volume down");
					MusicControl.Music_setVoiceLower(mContext);
				}
				else if(bytes[1] == (byte) 0x92){
					// the meter asks to stop the download operation
					broadcast("com.welberel.action.user_let_meter_stop_download_data");
				}
				break;
			case (byte) 0xa0:

				// Riding data is dropped outside riding mode, so packets from before
				// changeToRidingMode or after a pause never reach the calculators.
				if(userProfile == null || !mIsRidingMode)
					return;
					
				// A fresh RidingData is parsed for every packet, so nothing parsed from one packet
				// carries over to the next.
				RidingData ridingData = new RidingData();
				ridingData.setA0(bytes);
				
				lapCheckState  = "A0 LapCheck index = " + ridingData.getLapCheckResult()[0] + ", state = " + ridingData.getLapCheckResult()[1] + "\n";
				
				DebugUtil.d(TAG, "A0 LapCheck index = " + ridingData.getLapCheckResult()[0] + ", state = " + ridingData.getLapCheckResult()[1]);
				DebugUtil.d(TAG, "A0 Speed T&N = " + ridingData.getSpeedTime() + " / " + ridingData.getSpeedCount());
				DebugUtil.d(TAG, ridingData.getHeartrateTime() + ", " + ridingData.getHeartrateCount());
				
				// RPM comes from the cadence count and time; the average and maximum are updated
				// from each new RPM.
				mRPM = mRPMCalculator.calculate(ridingData.getCadenceCount(), ridingData.getCadenceTime());
				mLoggerCadence.log(ridingData.getCadenceTime() + " / " + ridingData.getCadenceCount() + " / " + mRPM);
				DebugUtil.d(TAG, ridingData.getCadenceTime() + " / " + ridingData.getCadenceCount() + " / " + mRPM);
				
				mAvgRPM = mAvgRPMCalculator.calculate(mRPM);
				mMaxRPM = mMaxRPMCalculator.calculate(mRPM);
				
				DebugUtil.d(TAG,TAG + "init avg rpm =" + mAvgRPM);
				DebugUtil.d(TAG,TAG + "init max rpm =" +  mMaxRPM);
				
				DebugUtil.d(TAG, " 1 ANT CSC mPedalRevolution = " + mPedalRevolution+ ", mCrankRevolution = "+ ridingData.getCadenceCount());
				
				// The revolution counter turns the meter's cadence count into a running pedal
				// revolution total.
				mPedalRevolution = mPedalRevolutionCounter.calculate(ridingData.getCadenceCount());				
				
				DebugUtil.d(TAG, " 2 ANT CSC mPedalRevolution = " + mPedalRevolution+ ", mCrankRevolution = "+ ridingData.getCadenceCount());
				DebugUtil.d(TAG, TAG + "TotalPedalRevolution mPedalRevolution =" +  mPedalRevolution+ ", getCadenceCount = "+ ridingData.getCadenceCount());
				
				mBpm = mBPMCalculator.calculate(ridingData.getHeartrateCount(), ridingData.getHeartrateTime());
				DebugUtil.d(TAG, ridingData.getHeartrateTime() + " / " + ridingData.getHeartrateCount() + " / " + mBpm);
				
				// limit the bpm to avoid wrong data
				if(mBpm < 30 || mBpm > 240){
					if(mBpm < 30)
						mBpm = 0;
					
					if(mBpm > 240)
						mBpm = 240;
				}
				
				// The clamped value feeds max and average, so readings outside 30 to 240 never
				// reach them.
				mMaxBpm= mMaxBPMCalculator.calculate(mBpm);
				mAvgBpm= mAvgBPMCalculator.calculate(mBpm);
				
				// Speed comes from the wheel count, wheel time and the profile's wheel
				// circumference.
				mSpeed = mSpeedCalculator.calculate(ridingData.getSpeedCount(), ridingData.getSpeedTime(), userProfile.getWheelCircumference(), false);
				
				// avoid speed over
				if(userProfile.getUnit() == Unit.METRIC){
					if(mSpeed > 199.9){
						mSpeed = 199.9;
					}
				}
				else{
					if(mSpeed > 193.12128){
						mSpeed = 193.12128;
					}
				}
					
					if(mSpeed < 0){
						mSpeed = 0;
					}
					
				mAvgSpeed= mAvgSpeedCalculator.calculate(mSpeed);
				mMaxSpeed= mMaxSpeedCalculator.calculate(mSpeed);
				
				
				DebugUtil.d(TAG,TAG + "init avg speed =" + mAvgSpeed);
				DebugUtil.d(TAG,TAG + "init max speed =" +  mMaxSpeed);
				
				// Riding time is derived from the speed sensor time, not from the phone clock.
				mRidingTime = mRidingTimeCalculator.calculate(ridingData.getSpeedTime());
				
				// The circumference is cast to int here, unlike in the speed call above.
				mDistance = mDistanceCalculator.calculate(ridingData.getSpeedCount(), ridingData.getSpeedTime(), (int)userProfile.getWheelCircumference(), userProfile.getUnit());
				
				mLoggerSpeed.log(ridingData.getSpeedTime() + " / " + ridingData.getSpeedCount() + " / " + mSpeed + " / " + mDistance);

				// the calorie calculate gap = 700 ms
				if(System.currentTimeMillis() - lastCalorieTime > 700){
					mCalorie = mCalorieCalculator.calculate(mBpm, userProfile);
					DebugUtil.d("Calorie_time", "From_meter Calculate calorie time = " + (String.valueOf(System.currentTimeMillis() - lastCalorieTime)) + " ADD");
					lastCalorieTime = System.currentTimeMillis();
				}else{
					DebugUtil.d("Calorie_time", "From_meter Calculate calorie time = " + (String.valueOf(System.currentTimeMillis() - lastCalorieTime)) + " WAIT NEXT");
				}
				
				// Pacer states compare speed with its average, RPM with the profile's RPM limit,
				// and BPM with the profile's heart rate maximum and minimum.
				mSpeedDisplayValue.setValue(mSpeed);
				mSpeedDisplayValue.setPacerEnum(mSpeedPacer.getPacerEnum(mSpeed, mAvgSpeed));

				mRPMDisplayValue.setValue(mRPM);
				mRPMDisplayValue.setPacerEnum(mRPMPacer.getPacerEnum(mRPM, userProfile.getRPMLimit()));

				mBPMDisplayValue.setValue(mBpm);
				mBPMDisplayValue.setPacerEnum(mBPMPacer.getPacerEnum(mBpm, userProfile.getHeartRateRange().getMax(), userProfile.getHeartRateRange().getMin()));
				
				DebugUtil.d(TAG, "CycleComputerBattery() = "+ ridingData.getCycleComputerBattery());
				DebugUtil.d(TAG, ridingData.getHRBattery()+"");
				DebugUtil.d(TAG, ridingData.getCSCBattery()+"");
				// Battery levels go into the shared holder so other parts can read them without
				// this handler.
				mSensorBatteryData.setCyclecomputerBatteryValue(ridingData.getCycleComputerBattery());
				mSensorBatteryData.setSPDBatteryValue(ridingData.getSPDBattery());
				mSensorBatteryData.setRPMBatteryValue(ridingData.getRPMBattery());
				mSensorBatteryData.setHRBatteryValue(ridingData.getHRBattery());
				mAntSensorDataHolder.setSensorBatteryData(mSensorBatteryData);
			
				mAntSensorState = ridingData.getAntSensorState();
				
				// disable gps speed when a speed sensor is connected
				if(mAntSensorState.isCSCConnected() || mAntSensorState.isSpeedConnected())
					SharedPreferencesUtil.putBoolean(GetInfoApplication.getAppContext(), "gpsSpeed", false);
				
				// Values are computed for every packet but announced only when the sensor reported
				// a count and a time above 0, so a missing sensor does not update its display.
				if(ridingData.getSpeedCount() > 0 && ridingData.getSpeedTime() > 0){
					broadcast("com.welberel.action.speed.display.update");
					broadcast("com.welberel.action.avg.speed.update");
					broadcast("com.welberel.action.max.speed.update");
					broadcast("com.welberel.action.distance.display.update");
				}
				
				
				if(ridingData.getCadenceCount() > 0 && ridingData.getCadenceTime() > 0){
					broadcast("com.welberel.action.rpm.display.update");
					broadcast("com.welberel.action.max.rpm.update");
					broadcast("com.welberel.action.avg.rpm.update");
				}
				
				if(ridingData.getHeartrateCount() > 0 && ridingData.getHeartrateTime() > 0){
					broadcast("com.welberel.action.bpm.display.update");
					broadcast("com.welberel.action.calorie.display.update");
					
					broadcast("com.welberel.action.max.bpm.update");
					broadcast("com.welberel.action.avg.bpm.update");
				}
				
				// Battery and ANT state are broadcast for every riding-data packet, and the state
				// object goes along as an extra.
				broadcast("com.welberel.action.sensor.battery.data.display.update");
				broadcast("com.welberel.action.ant.sensor.state.display.update", "ant.sensor.state", mAntSensorState);
				break;
			case (byte) 0xa1:
				DebugUtil.d(TAG, "METER_SEND " + ByteUtil.toString(bytes));
				// The meter's name is attached before the data is saved locally and announced.
				mSensorData.setA1(bytes);
				mSensorData.setCycleComputerName(mName);
				// save the data to local.
				mAntSensorDataHolder.setSensorData(mSensorData);
				broadcast("com.welberel.action.sensor.data.is.ready");
				break;
			case (byte) 0xa2: {
				DebugUtil.d(TAG, "--- User profile                                    GET ---");
				DebugUtil.d(TAG, "___________________________________________________________");
				DebugUtil.d(TAG, "");
				DebugUtil.d(TAG, ByteUtil.toString(bytes));
				
				// Merges the meter's profile bytes with the stored profile; nothing is broadcast
				// until the other profile packet arrives.
				mUserProfile.setA2(bytes, userProfile);
				
				DebugUtil.d(TAG, "Option byte " +ByteUtil.isSet(bytes[1], 0) + " "
												+ ByteUtil.isSet(bytes[1], 1) + " "
												+ ByteUtil.isSet(bytes[1], 2) + " "
												+ ByteUtil.isSet(bytes[1], 3) + " "
												+ ByteUtil.isSet(bytes[1], 4) + " "
												+ ByteUtil.isSet(bytes[1], 5) + " "
												+ ByteUtil.isSet(bytes[1], 6) + " "
												+ ByteUtil.isSet(bytes[1], 7));
				}
				break;
			case (byte) 0xa3:
				DebugUtil.d(TAG, "METER_SEND " + ByteUtil.toString(bytes));
				mUserProfile.setA3(bytes);
				broadcast("com.welberel.action.user.profile.is.ready");
				break;
			case (byte) 0xa4:
				// Phase packets are stored without any broadcast.
				mPhaseData.setA4(bytes);
				
				break;
			case (byte) 0xa5: 
				mPhaseData.setA5(bytes);
				
				break;
				// The custom defined code.
			case (byte) 0xb1:
				handleHistoryDataFromCycleComputer(bytes);
				break;
			default:
			break;
		}
	}
	
	/**
	 * Counts one history packet against the current upload stage, hands it to the shared history
	 * handler, and finishes the stage when the expected packet count is reached.
	 */
	private void handleHistoryDataFromCycleComputer(final byte[] bytes){
		// Set back to 0 for every packet, whatever the upload type.
		CycleComputerInfoHandler.downloadTimer = 0;
		
		if (mUploadDataType == UploadDataType.HEADER){
			 DebugUtil.d(TAG, "RequestDataType.HEADER");
			 mHistoryDataHandler.add(bytes);
			 mLoggerDownload.log("Logger Debug download History Header = " + ByteUtil.toString(bytes));
			 
			 // The header is complete after exactly two packets; the header is then taken and the
			 // buffer cleared.
			 if(++mUploadHeaderCount == 2){
				 mUploadHistoryData = mHistoryDataHandler.getHistoryData();
				 DebugUtil.d(TAG, "Header Finish() !!!");
				 mHistoryDataHandler.reset();
				 broadcast("com.welberel.action.upload.data.header.done");
				 mIsUpdateData = false;
			 }
		 }
		 else if (mUploadDataType == UploadDataType.DATA){
			 
			 DebugUtil.d(TAG, "RequestDataType.DATA");
			 // add data
			 mHistoryDataHandler.addData(bytes);
			 DebugUtil.d(TAG, "mUploadDataCount = " + mUploadDataCount + " ,mUploadDataPacketCount = " + mUploadDataPacketCount + ", mUploadDataSize = " + mUploadDataSize);
			 mLoggerDownload.log("mUploadDataCount = " + mUploadDataCount + " ,mUploadDataPacketCount = " + mUploadDataPacketCount + ", mUploadDataSize = " + mUploadDataSize);

			 // Example: with 3 expected packets, the third packet raises the count to 3 and
			 // finishes; the pre-increment counts this packet before the test.
			 if(++mUploadDataCount == mUploadDataPacketCount){
				 checkDownloadDataSuccess = true;
				 mIsUpdateData = false;
				 splitUploadDataPacketAllReceived = true;	
				 DebugUtil.d(TAG, "Data Finish() !!!");
				 // The last data is processed before reset clears the buffer; reversing these
				 // would lose the final sub data.
				 mHistoryDataHandler.doLastDataProcess();
				 mHistoryDataHandler.reset();
				 broadcast("com.welberel.action.upload.data.done");
				 mLoggerDownload.log("Data Finish() !!!");
			 }
			 // check status of download data here
			 else if(mUploadDataCount == msplitUploadDataPacketCount){
				 splitUploadDataPacketAllReceived = true;	
				 checkDownloadDataSuccess = true;
			 }
			 DebugUtil.d(TAG, "(" + mUploadDataCount + ")");
		 }
		 else if (mUploadDataType == UploadDataType.LAP){
			 
			 DebugUtil.d(TAG, "RequestDataType.LAP");
			 mHistoryDataHandler.add(bytes);
			 DebugUtil.d(TAG, "mUploadLapCount = " + mUploadLapCount + " ,mUploadLapPacketCount = " + mUploadLapPacketCount + ", mUploadLapSize = " + mUploadLapSize);
			 mLoggerDownload.log("mUploadLapCount = " + mUploadLapCount + " ,mUploadLapPacketCount = " + mUploadLapPacketCount + ", mUploadLapSize = " + mUploadLapSize);
			 // Example: 6 expected lap packets finish on the sixth; the lap list is built with the
			 // lap size given to uploadLap.
			 if(++mUploadLapCount == mUploadLapPacketCount){
				 
				 DebugUtil.d(TAG, "Lap Finish() !!!");
				 mUploadHistoryLapList = mHistoryDataHandler.getHistoryLapList(mUploadLapSize);
				 mHistoryDataHandler.reset();
				 broadcast("com.welberel.action.upload.lap.done");
				 mIsUpdateData = false;
			 }			 
		 }
	}
	
	/**
	 * Like the other request and mode methods, the result is enqueue's: false before discovery has
	 * found the write characteristic, true once queued.
	 */
	public boolean requestEraseHistoryData(){
		return enqueue(new byte[]{});
	}
	
	public boolean requestUserProfile(){
		return enqueue(new byte[]{});
	}
	public boolean requestSensorData(){
		return enqueue(new byte[]{});
	}
	public boolean requestPhaseData(){
		return enqueue(new byte[]{});
	}
	//for ANY_ID
	public boolean uploadDataHeader(final int superID){
		// Starts a new download: every counter and size is zeroed and later history packets are
		// read as header packets.
		mUploadHeaderCount = 0;
		mUploadDataCount = 0;
		mUploadLapCount = 0;
		mUploadDataSize = 0;
		mUploadLapSize = 0;
		mUploadDataType = UploadDataType.HEADER; 
		// The cast keeps only the low 8 bits of superID, so 300 is sent as 44.
		return enqueue(new byte[]{(byte) 0xe0, (byte) 0x22, (byte) superID, (byte) 0x00});
	}
	
	public boolean uploadData(final int superID, final int start, final int length, int dataSize){
		DebugUtil.d(TAG, "Start = " + start + " , Length = " + length);
		mUploadDataType = UploadDataType.DATA;
		// The size also goes to the history handler so it can split the incoming bytes.
		mUploadDataSize = dataSize;
		mHistoryDataHandler.setDataSize(dataSize);
		DebugUtil.d(TAG, "mUploadDataSize = " + mUploadDataSize);
		// 4 packet = 1 sub data, 17 byte is max length can send to cycle computer
		double packetCount = mUploadDataSize * 4.0 / 17.0;
		mUploadDataPacketCount = (int) Math.ceil(packetCount);
		DebugUtil.d(TAG, "mUploadDataPacketCount = " + mUploadDataPacketCount + " , Orignal count = " + packetCount);
		// Only a download from start 0 restarts the sub data index; later blocks continue it.
		if(start==0)
			mHistoryDataHandler.initSubDataIndex();  
		
		// For ANY_id
		return enqueue(new byte[]{(byte) 0xe0, (byte) 0x22, (byte) superID, (byte) 0x01, 
				ByteUtil.toBytes(start)[0], ByteUtil.toBytes(start)[1], 
				ByteUtil.toBytes(length)[0], ByteUtil.toBytes(length)[1]});
	}
	//for ANY_ID
	public boolean uploadLap(final int superID, int cycleComputerSendLapSize){
		// Later history packets are read as lap packets until another upload method changes the
		// type.
		mUploadDataType = UploadDataType.LAP;
		mUploadLapSize = cycleComputerSendLapSize;
		DebugUtil.d(TAG, "mUploadLapSize = " + cycleComputerSendLapSize);
		// 29 bytes per lap, 17 bytes per packet
		double packetCount = cycleComputerSendLapSize * 29.0 / 17.0;
		mUploadLapPacketCount = (int) Math.ceil(packetCount);
		DebugUtil.d(TAG, "mUploadLapPacketCount = " + mUploadLapPacketCount + " , Cyclemeter send lap size = " + cycleComputerSendLapSize + " , Orignal = " + packetCount);
		
		return enqueue(new byte[]{(byte) 0xe0, (byte) 0x22, (byte) superID, (byte) 0x02});
	}
	
	public boolean requestCurrentLap(){
		return enqueue(new byte[]{});
	}
	
	/**
	 * Riding mode is on only if the command was queued, so without a write characteristic riding
	 * data stays ignored.
	 */
	public boolean changeToRidingMode(){
		mIsRidingMode = enqueue(new byte[]{});
		// The debug toast is visible only when the showDebugInfo preference is true.
		SharedPreferences sp = GetInfoApplication.getCurrentActivity().getSharedPreferences("showDebugInfo", Context.MODE_PRIVATE);
	
		ToastUtil.show(GetInfoApplication.getCurrentActivity(), ByteUtil.toString(new byte[]{(byte) 0xe0, (byte) 0x23}), sp.getBoolean("showDebugInfo", false), true);
		
		return mIsRidingMode;
	}
	
	public boolean changeToPauseMode(){
		// The flag is cleared before queuing, so riding data stops even if the command cannot be
		// sent.
		mIsRidingMode = false;
		return enqueue(new byte[]{});
	}
	
	public boolean changeToSleepingMode(){
		return enqueue(new byte[]{});
	}
	
	public boolean changeToDisconnectionMode(){
		return enqueue(new byte[]{});
	}
	
	public boolean requestToResetRidingData(){
		return enqueue(new byte[]{});
	}
	
	public boolean requestToResetAllLapData(){
		return enqueue(new byte[]{});
	}
	
	public boolean notifyComingCall(int index, boolean on){
		return enqueue(new byte[]{});
	}
	
	public boolean notifyNewMail(int index, boolean on){
		return enqueue(new byte[]{});
	}
	
	public boolean notifyNewSMS(int index, boolean on){
		return enqueue(new byte[]{});
	}
	
	/**
	 * Rejects null, then has the same connection check as enqueue.
	 */
	public boolean send(final byte[] values){
		if(values == null){
			return false;
		}
		
		return enqueue(values);
	}
	
	/**
	 * Returns true once the bytes are handed to the writing thread, not when the meter has
	 * received them.
	 */
	public boolean enqueue(final byte[] values){
		
		if(mBluetoothGatt == null || mWriteCharacteristic == null){
			return false;
		}
		
		mCycleComputerBleWritingThread.enqueue(values);
		return true;
	}
	
/**
 * Same checks as send, but the bytes go through the thread's separate C0 queue.
 */
public boolean sendC0(final byte[] values){
		
	if(values == null){
		return false;
	}

	if(mBluetoothGatt == null || mWriteCharacteristic == null){
		return false;
	}
		
	mCycleComputerBleWritingThread.enqueueC0(values);
		return true;
	}
	
	/* ----------------------- Low level Helper Function ---------------------------*/
	
	/**
	 * Write the characteristic.
	 * @param values, the data in byte type. 
	 * @return whether the write was started
	 */
	public boolean writeCharacteristic(final byte[] values){
		// Sets the shared write characteristic's value and asks the GATT to write it, returning
		// whether the write was started.
		if(mBluetoothGatt == null || mWriteCharacteristic == null){
			return false;
		}
		
		DebugUtil.d(TAG, "____________________________________________________________________________");
		DebugUtil.d(TAG, "");
		DebugUtil.d(TAG, "Issue bytes with " + ByteUtil.toString(values));
		mWriteCharacteristic.setValue(values);
		
		// Example: writes at 1000 ms and 1250 ms log a difference of 250.
		curTime = System.currentTimeMillis();
		timeD = curTime - lastProcessTime;
		DebugUtil.d(TAG, "Debug Send to meter time difference = " + timeD + "");
		lastProcessTime = curTime;
		
		boolean result = mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
		DebugUtil.d(TAG, ByteUtil.toString(values));
		
		if(ByteUtil.toString(values).contains("")){
			DebugUtil.d(TAG, "Phone send E0 2B success and will show ");
			if(CycleComputerInfoHandler.mActivity != null){
				DebugUtil.d(TAG, "Phone send E0 2B success and show");
				ToastUtil.show(CycleComputerInfoHandler.mActivity, CycleComputerInfoHandler.mActivity.getString(R.string.req_sensor_data), true, false);
			}
		}
		
		// Each write is logged with its bytes and whether the stack accepted it.
		mLoggerWrite.log(ByteUtil.toString(values) + " : " + result);
		
		return result;
	}
	
	/**
	 * Zeroes the live and summary riding figures and replaces their calculators, but keeps phase
	 * data, lap command, riding time, riding mode and download state, unlike reset.
	 */
	public void resetRidingData(){
		// Incoming packets are dropped from here on while the calculators are replaced.
		mReseting = true;
		mBPMCalculator = new BPMCalculator();
		mRPMCalculator = new RPMCalculator();
		mSpeedCalculator = new SpeedCalculator();
		mRidingTimeCalculator = new RidingTimeCalculator();
		mDistanceCalculator = new DistanceCalculator();
		mCalorieCalculator = new CalorieCalculator();
		mAvgSpeedCalculator = new AvgSpeedCalculator2();
		mMaxSpeedCalculator = new MaxSpeedCalculator();
		mMaxBPMCalculator = new MaxBPMCalculator();
		mAvgBPMCalculator = new AvgBPMCalculator();
		mSpeedPacer = new SpeedPacer();
		mRPMPacer = new RPMPacer();
		mBPMPacer = new BPMPacer();
		mBpm = 0;
		mRPM = 0;
		mCalorie = 0;
		mSpeed = 0;
		mSpeedDisplayValue = new SpeedDisplayValue();
		mRPMDisplayValue = new RPMDisplayValue();
		mBPMDisplayValue = new BPMDisplayValue();
		mMaxBpm = 0;
		mAvgBpm = 0;
		mDistance = 0;
		mAvgSpeed = 0;
		mMaxSpeed = 0;	
		mAvgRPM = 0;
		mMaxRPM = 0;
		mReseting = false;		
		mAvgRPMCalculator = new AvgRPMCalculator();
		mMaxRPMCalculator = new MaxRPMCalculator();
		mPedalRevolution = 0;
		mPedalRevolutionCounter = new PedalRevolutionCounter();
	}
	
	/**
	 * Resets everything reset by resetRidingData plus phase data, lap command, riding time, riding
	 * mode and the download counters and sizes.
	 */
	public void reset(){
		mReseting = true;
		mPhaseData = new PhaseData();
		mBPMCalculator = new BPMCalculator();
		mRPMCalculator = new RPMCalculator();
		mSpeedCalculator = new SpeedCalculator();
		mRidingTimeCalculator = new RidingTimeCalculator();
		mDistanceCalculator = new DistanceCalculator();
		mCalorieCalculator = new CalorieCalculator();
		mAvgSpeedCalculator = new AvgSpeedCalculator2();
		mMaxSpeedCalculator = new MaxSpeedCalculator();
		mMaxBPMCalculator = new MaxBPMCalculator();
		mAvgBPMCalculator = new AvgBPMCalculator();
		mSpeedPacer = new SpeedPacer();
		mRPMPacer = new RPMPacer();
		mBPMPacer = new BPMPacer();
		mBpm = 0;
		mRPM = 0;
		mPedalRevolution = 0;
		mCalorie = 0;
		mSpeed = 0;
		mSpeedDisplayValue = new SpeedDisplayValue();
		mRPMDisplayValue = new RPMDisplayValue();
		mBPMDisplayValue = new BPMDisplayValue();
		mLapCommand = new LapCommand();
		mRidingTime = new RidingTime();
		// Riding time starts from 0 seconds.
		mRidingTime.setTotalSeconds(0);
		
		mDistance = 0;
		mIsRidingMode = false;
		// The header, data and lap counters are static, so this also clears them for every other
		// instance.
		mUploadHeaderCount = 0;
		mUploadDataCount = 0;
		mUploadLapCount = 0;
		mUploadDataPacketCount = 0;
		mUploadLapPacketCount = 0;
		mUploadDataSize = 0;
		mUploadLapSize = 0;
		mMaxBpm = 0;
		mAvgBpm = 0;
		mAvgSpeed = 0;
		mMaxSpeed = 0;		
		mAvgRPM = 0;
		mMaxRPM = 0;
		mReseting = false;
		
		// These two calculators are reset in place rather than replaced.
		mAvgRPMCalculator.reset();
		mMaxRPMCalculator.reset();
		
		mPedalRevolutionCounter = new PedalRevolutionCounter();
	}
	
	@Override
	public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
		super.onReadRemoteRssi(gatt, rssi, status);
	}

	/**
	 * Enable or disable the notification of the characteristic.
	 * @param characteristic
	 * @param enabled
 	 */
	private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		// Without the adapter or GATT nothing is enabled and no descriptor is written.
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			DebugUtil.e(TAG, "BluetoothAdapter is not initialized");
			return;
		}
		// The local setting only routes notifications to this callback; writing the client
		// configuration descriptor asks the meter to send them.
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID
				.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(descriptor);
	}
	
	/**
	 * Records whether the riding view did lap control; getLapControlState returns it.
	 */
	public void setDoLapControl(boolean value){
		mRidingViewDoLapControl = value;
	}
	
	public boolean getLapControlState(){
		// riding view can do the lap control.
		return mRidingViewDoLapControl;
	}
	
	/**
	 * Clears the shared history buffer but keeps the packet counters.
	 */
	public static void resetDownloadDataBuffer(){
		mHistoryDataHandler.reset();
	}

	/**
	 * Zeroes only the counter of the given stage before clearing the buffer; a null type throws
	 * NullPointerException at the first equals call.
	 */
	public static void resetDownloadDataAndCountBuffer(UploadDataType type){
			
		if(type.equals(UploadDataType.HEADER))
			mUploadHeaderCount = 0;
		else if(type.equals(UploadDataType.DATA))
			mUploadDataCount = 0;
		else if(type.equals(UploadDataType.LAP))
			mUploadLapCount = 0;
		
		mHistoryDataHandler.reset();
	}
	
	/**
	 * Example: idx 2 sets the data count to 1998, so the next data packet makes it 1999, and the
	 * handler resets that block.
	 */
	public static void resetDownloadDataBlockBuffer(int idx){
		mUploadDataCount = idx * 999;
		mHistoryDataHandler.resetSomeBlock(idx);
	}
	
	/**
	 * Whether a disconnect is followed by a reconnect attempt, which keeps the ANT sensor states.
	 * 
	 * @param connect
	 */
	public void setIsTryToReconnect(boolean connect){
		isTryToReconnect = connect;
	}
	
	/**
	 * 
	 * @param SuperID
	 * the super ID of the sub data being downloaded
	 */
	public void setSubDataSuperID(long SuperID){
		// Passes the super ID to the shared history handler for the sub data being downloaded.
		mHistoryDataHandler.setSubDataSuperID(SuperID);
	}
	
	/**
	 * Returns the lap check text from the latest riding-data packet.
	 */
	public String getLapCheckState(){
		return lapCheckState;
	}

}
