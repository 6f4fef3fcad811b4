package com.welberel.wellfit.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welberel.wellfit.DownloadHistoryService;
import com.welberel.wellfit.WellfitService;
import com.welberel.wellfit.dao.HistoryDataDao;
import com.welberel.wellfit.dao.HistoryLapDao;
import com.welberel.wellfit.dao.HistorySubDataDao;
import com.welberel.wellfit.entity.Bike;
import com.welberel.wellfit.entity.HistoryData;
import com.welberel.wellfit.entity.HistoryLap;
import com.welberel.wellfit.entity.HistorySubData;
import com.welberel.wellfit.entity.UploadDataType;
import com.welberel.wellfit.entity.UserProfile;
import com.welberel.wellfit.util.DebugUtil;

import java.util.List;

/**
 * Downloads the rides stored on the cycle computer, on its own thread.
 * <p>
 * Which rides the meter holds: the meter numbers them 0, 1, 2, ... without gaps (the id byte of
 * E0 22). The app asks for the header of id 0, then id 1, and so on. For an id that it does not hold
 * the meter answers with an all-zero header (start time 0), and the download ends there. A ride
 * whose start time is already stored is skipped, so each ride is downloaded once.
 * <p>
 * For each new ride, each request answered by B1 packets (B1, packet number 2 bytes, then up to 17
 * bytes) as BleCycleComputerHandler counts them:
 * E0 22 id 00 (header, 32 bytes in 2 packets); if its data size is above 0, E0 22 id 01 with start
 * 0 and length = data size (4 bytes a sample); if its lap count is above 0, E0 22 id 02 (29 bytes a
 * lap). When the meter sends nothing for TIMEOUT_SECONDS within a step, or the user stops, or the
 * meter disconnects, the download ends, the unfinished ride is removed, and the requests still queued
 * for the meter and the bytes half read are dropped, so that the next download starts clean.
 */
public class CycleComputerInfoHandler {
	final String TAG = "Welberel/CycleComputerInfoHandler";

	private static final int TIMEOUT_SECONDS = 10;
	private static final int MAX_RIDES = 256;

	/**
	 * Seconds since the last B1 packet; BleCycleComputerHandler clears it on every one.
	 */
	public static volatile int downloadTimer = 0;
	/**
	 * Stays null: while set, every write to the meter shows a toast on it.
	 */
	public static Activity mActivity;
	/**
	 * True during a download, so that WellfitService keeps the meter awake.
	 */
	public static volatile boolean needKeepMeterOn = false;

	private Context mContext;
	private Thread mThread;
	private volatile boolean mRunning = false;
	private volatile Bike mBike;
	private WellfitService mWellfitService;
	private final Object mLock = new Object();
	private Object mResult;

	public CycleComputerInfoHandler(Context context) {
		mContext = context;
	}

	/**
	 * Starts a download unless one runs, no meter is connected, or a ride is being recorded.
	 */
	public synchronized void handle(Bike bike, WellfitService service) {
		if (service == null || !service.isCycleComputerConnected() || WellfitService.isGoClick
				|| (mThread != null && mThread.isAlive())) {
			return;
		}
		mBike = bike;
		mWellfitService = service;
		mRunning = true;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				download();
			}
		});
		mThread.start();
	}

	public synchronized void stopThread() {
		mRunning = false;
		if (mThread != null) {
			mWellfitService.clearQueue();
			mThread.interrupt();
		}
	}

	public void setUserProfile(UserProfile meterProfile, Bike bike) {
		if (bike != null) {
			mBike = bike;
		}
	}

	public void setHistoryData(HistoryData historyData) {
		deliver(historyData);
	}

	/**
	 * The samples are already stored, chunk by chunk, by HistoryDataHandler; this only ends the
	 * step.
	 */
	public void setHistorySubDataList(List<HistorySubData> list) {
		deliver(Boolean.TRUE);
	}

	public void setHistoryLapList(List<HistoryLap> list) {
		deliver(list);
	}

	private void deliver(Object result) {
		synchronized (mLock) {
			mResult = result;
			mLock.notifyAll();
		}
	}

	private void download() {
		mContext.sendBroadcast(new Intent("com.welberel.action.set_cpu_on"));
		needKeepMeterOn = true;
		BleCycleComputerHandler.mUpdateProcess = true;
		boolean complete = false;
		try {
			mWellfitService.requestUserProfile();
			HistoryDataDao historyDataDao = new HistoryDataDao(mContext);
			for (int id = 0; id < MAX_RIDES; id++) {
				BleCycleComputerHandler.resetDownloadDataAndCountBuffer(UploadDataType.HEADER);
				prepare();
				mWellfitService.uploadDataHeader(id);
				HistoryData header = (HistoryData) await();
				if (header == null) {
					break;
				}
				if (header.getStartRidingTime() == 0) {
					complete = true;
					break;
				}
				if (historyDataDao.getByStartRidingTime(header.getStartRidingTime()) != null) {
					continue;
				}
				if (!downloadRide(id, header)) {
					break;
				}
			}
		} finally {
			if (!complete) {
				mWellfitService.clearQueue();
				BleCycleComputerHandler.resetDownloadDataBuffer();
			}
			BleCycleComputerHandler.mIsUpdateData = false;
			BleCycleComputerHandler.mUpdateProcess = false;
			needKeepMeterOn = false;
			mRunning = false;
			mContext.sendBroadcast(new Intent("com.welberel.action.set_cpu_default"));
		}
	}

	private boolean downloadRide(int id, HistoryData header) {
		Bike bike = mBike;
		if (bike != null) {
			header.setBikeId(bike.getId());
			header.setBikeName(bike.getBikeName());
		}
		long superId = new HistoryDataDao(mContext).insert(header).getId();
		mWellfitService.setSubDataSuperID(superId);

		boolean ok = true;
		if (header.getDataSize() > 0) {
			BleCycleComputerHandler.resetDownloadDataAndCountBuffer(UploadDataType.DATA);
			BleCycleComputerHandler.msplitUploadDataPacketCount = 0;
			BleCycleComputerHandler.splitUploadDataPacketAllReceived = false;
			BleCycleComputerHandler.checkDownloadDataSuccess = false;
			prepare();
			mWellfitService.uploadData(id, 0, header.getDataSize(), header.getDataSize());
			ok = await() != null;
		}
		if (ok && header.getLapSize() > 0) {
			BleCycleComputerHandler.resetDownloadDataAndCountBuffer(UploadDataType.LAP);
			prepare();
			mWellfitService.uploadLap(id, header.getLapSize());
			@SuppressWarnings("unchecked")
			List<HistoryLap> laps = (List<HistoryLap>) await();
			ok = laps != null;
			if (ok) {
				HistoryLapDao lapDao = new HistoryLapDao(mContext);
				for (HistoryLap lap : laps) {
					lap.setSuperId(superId);
					lapDao.insert(lap);
				}
			}
		}

		if (!ok) {
			DebugUtil.d(TAG, "Ride " + id + " not complete, removed");
			new HistorySubDataDao(mContext).deleteBySuperId(superId);
			new HistoryLapDao(mContext).deleteBySuperId(superId);
			new HistoryDataDao(mContext).delete(superId);
			return false;
		}
		mContext.sendBroadcast(new Intent("com.welberel.action.history.data.save.done"));
		return true;
	}

	private void prepare() {
		synchronized (mLock) {
			mResult = null;
		}
		BleCycleComputerHandler.mIsUpdateData = true;
	}

	/**
	 * The step's result, or null on a stall, a stop or a cancel.
	 */
	private Object await() {
		synchronized (mLock) {
			downloadTimer = 0;
			try {
				while (mResult == null) {
					if (!mRunning || DownloadHistoryService.isUserStop || downloadTimer >= TIMEOUT_SECONDS) {
						return null;
					}
					mLock.wait(1000);
					downloadTimer++;
				}
			} catch (InterruptedException e) {
				return null;
			}
			Object result = mResult;
			mResult = null;
			return result;
		}
	}
}
