/*
 * Builds per-lap statistics for a live ride. Callers push the latest readings through the setters
 * and then call handle with the current lap number. handle finds or creates that lap and feeds the
 * readings to the average, maximum and target-zone calculators. It stores distance, calories and
 * riding time relative to the totals captured when the lap began. A new lap number triggers
 * resetForLapChange, which restarts the calculators and takes that snapshot.
 */
package com.welberel.wellfit.handler;

import com.welberel.wellfit.calculator.AvgBPMCalculator;
import com.welberel.wellfit.calculator.AvgPOWERCalculator;
import com.welberel.wellfit.calculator.AvgRPMCalculator;
import com.welberel.wellfit.calculator.AvgSpeedCalculator2;
import com.welberel.wellfit.calculator.MaxBPMCalculator;
import com.welberel.wellfit.calculator.MaxPOWERCalculator;
import com.welberel.wellfit.calculator.MaxRPMCalculator;
import com.welberel.wellfit.calculator.MaxSpeedCalculator;
import com.welberel.wellfit.calculator.TimeInTargetZoneCalculator;
import com.welberel.wellfit.calculator.TimeOutTargetZoneCalculator;
import com.welberel.wellfit.entity.HeartRateRange;
import com.welberel.wellfit.entity.HistoryLap;
import com.welberel.wellfit.util.DateUtil;
import com.welberel.wellfit.util.DebugUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryLapHandler {

	final String	TAG	= "Welberel/HistoryLapHandler";
	
	private HeartRateRange mHeartRateRange;

	/**
	 * Laps in creation order; handle returns this same list, and reset swaps in a new one.
	 */
	public List<HistoryLap> mHistoryLapList;

	private AvgSpeedCalculator2 mAvgSpeedCalculator;
	private AvgBPMCalculator mAvgBPMCalculator;
	private AvgRPMCalculator mAvgRPMCalculator;
	private AvgPOWERCalculator mAvgPOWERCalculator;
	private MaxPOWERCalculator mMaxPOWERCalculator;
	private MaxSpeedCalculator mMaxSpeedCalculator;
	private MaxRPMCalculator mMaxRPMCalculator;
	private MaxBPMCalculator mMaxBPMCalculator;
	private TimeInTargetZoneCalculator mTimeInTargetZoneCalculator;
	private TimeOutTargetZoneCalculator mTimeOutTargetZoneCalculator;

	private int mPower;
	private int mBPM;
	private int mRPM;
	private double mSpeed;

	private int mRidingTime;
	private double mDistance;
	private double mCalorie;
	private int mPedalRevolution;

	/**
	 * Running totals at the moment the current lap began; handle subtracts them to give per-lap
	 * values.
	 */
	private double mLapStartDistance;
	private double mLapStartCalorie;

	private int mLapStartRidingTime;

	/**
	 * Time of the previous handle call; while it is null, the target-zone times are not computed.
	 */
	private Date mLastDate;
	private long mPauseTime;

	public HistoryLapHandler() {
		mHistoryLapList = new ArrayList<HistoryLap>();

		mAvgSpeedCalculator = new AvgSpeedCalculator2();
		mAvgBPMCalculator = new AvgBPMCalculator();
		mAvgRPMCalculator = new AvgRPMCalculator();
		mAvgPOWERCalculator = new AvgPOWERCalculator();
		mMaxPOWERCalculator = new MaxPOWERCalculator();
		mMaxSpeedCalculator = new MaxSpeedCalculator();
		mMaxRPMCalculator = new MaxRPMCalculator();
		mMaxBPMCalculator = new MaxBPMCalculator();
		mTimeInTargetZoneCalculator = new TimeInTargetZoneCalculator();
		mTimeOutTargetZoneCalculator = new TimeOutTargetZoneCalculator();
	}

	/**
	 * Clears readings, totals and lap snapshots and starts a new lap list. The target-zone
	 * calculators and the heart rate range are left as they are.
	 */
	public void reset() {
		mPower = 0;
		mBPM = 0;
		mRPM = 0;
		mSpeed = 0;
		mRidingTime = 0;
		mDistance = 0;
		mCalorie = 0;
		mPedalRevolution = 0;

		mHistoryLapList = new ArrayList<HistoryLap>();

		mAvgSpeedCalculator.reset();
		mAvgBPMCalculator.reset();
		mAvgRPMCalculator.reset();

		mMaxSpeedCalculator.reset();
		mMaxRPMCalculator.reset();
		mMaxBPMCalculator.reset();

		mAvgPOWERCalculator.reset();
		mMaxPOWERCalculator.reset();

		mLapStartCalorie = 0;
		mLapStartDistance = 0;
		mLapStartRidingTime = 0;

		mLastDate = null;

		mPauseTime = 0;
	}

	/**
	 * Lap numbers are matched by a linear search. A new lap is stamped with the current time in
	 * seconds from DateUtil, and the calculators are reset before any reading is applied, so its
	 * first values come only from this call.
	 */
	public List<HistoryLap> handle(int lap) {
		HistoryLap historyLap = null;

		// Search the lap by lap index
		for (HistoryLap element : mHistoryLapList) {
			if (element.getIndex() == lap) {
				historyLap = element;
				break;
			}
		}

		if (historyLap == null) {
			historyLap = new HistoryLap();
			historyLap.setIndex(lap);
			historyLap.setTime((int) DateUtil.toTotalSeconds(new Date()));

			mHistoryLapList.add(historyLap);

			resetForLapChange();
		}

		historyLap.setAvgHR(mAvgBPMCalculator.calculate(mBPM));
		historyLap.setMaxHR(mMaxBPMCalculator.calculate(mBPM));
		
		historyLap.setAvgRPM(mAvgRPMCalculator.calculate(mRPM));
		historyLap.setMaxRPM(mMaxRPMCalculator.calculate(mRPM));
		
		historyLap.setAvgPower(mAvgPOWERCalculator.calculate(mPower));
		historyLap.setMaxPower(mMaxPOWERCalculator.calculate(mPower));
		
		// Speeds are scaled by 10 and truncated; for example, 23.47 becomes 234.
		historyLap.setAvgSpeed((int) (mAvgSpeedCalculator.calculate(mSpeed) * 10));
		historyLap.setMaxSpeed((int) (mMaxSpeedCalculator.calculate(mSpeed) * 10));

		// Calories and distance are kept times 100, relative to the lap start; for example,
		// distance 5.25 with a lap start of 3.00 gives 525 - 300 = 225.
		historyLap.setCalory((int) ((mCalorie * 100) - (mLapStartCalorie * 100)));
		historyLap.setDistance((int) (mDistance * 100 - mLapStartDistance * 100));
		historyLap.setRidingTime(mRidingTime - mLapStartRidingTime);
		
		historyLap.setPedalRevolution(mPedalRevolution);

		// On the first call for a new lap, mLastDate is null, so zone times are set only from the
		// second call on.
		if (mLastDate != null) {
			historyLap.setTimeInTargetZone(mTimeInTargetZoneCalculator.calculate(mHeartRateRange, mBPM,
					mLastDate));
			historyLap.setTimeOutTargetZone(mTimeOutTargetZoneCalculator.calculate(mHeartRateRange, mBPM,
					mLastDate));
		}

		historyLap.setPauseTime(mPauseTime);

		mLastDate = new Date();

		return mHistoryLapList;
	}

	/**
	 * Called by handle when a lap is new, before it is filled. Captures the current totals as the
	 * new lap's start and zeroes the pause time and pedal count, so pedal revolutions set
	 * afterwards count within this lap only.
	 */
	public void resetForLapChange() {
		mAvgSpeedCalculator.reset();
		mAvgBPMCalculator.reset();
		mAvgRPMCalculator.reset();

		mMaxSpeedCalculator.reset();
		mMaxRPMCalculator.reset();
		mMaxBPMCalculator.reset();

		mAvgPOWERCalculator.reset();
		mMaxPOWERCalculator.reset();

		mTimeInTargetZoneCalculator.reset();
		mTimeOutTargetZoneCalculator.reset();

		mLapStartCalorie = mCalorie;
		mLapStartDistance = mDistance;
		mLapStartRidingTime = mRidingTime;
		DebugUtil.d(TAG, "Lap time-lapstarttime:"+mLapStartRidingTime);
		mLastDate = null;

		mPauseTime = 0;
		
		// reset pedal revolution for lap recalculate
		mPedalRevolution = 0;
	}

	public void setHeartRateRange(HeartRateRange heartRateRange) {
		mHeartRateRange = heartRateRange;
	}

	public void setRPM(int rpm) {
		mRPM = rpm;
	}

	public void setBPM(int bpm) {
		mBPM = bpm;
	}

	public void setSpeed(double speed) {
		mSpeed = speed;
	}

	public void setPower(int power) {
		mPower = power;
	}

	public void setRidingTime(int ridingTime) {
		mRidingTime = ridingTime;
		DebugUtil.d(TAG, "Lap time-ridingtime:"+mRidingTime);
	}

	public void setDistance(double distance) {
		mDistance = distance;
	}

	public void setCalorie(double calory) {
		mCalorie = calory;
	}

	public void setPauseTime(long pauseTime) {
		mPauseTime = pauseTime;
	}
	
	public void setPedalRevolution(int pedalRevolution) {
		mPedalRevolution = pedalRevolution;
	}
	
}
