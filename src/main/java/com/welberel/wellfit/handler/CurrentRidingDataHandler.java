/*
 * Callers push the latest readings through the setters, and each call to saveToBuffer turns them
 * into one sample, updates the RPM, power and zone calculators, and feeds the lap handler while a
 * lap runs. saveToDB writes the ride, its samples and laps in one database transaction, then adds
 * the ride to the bike. saveTotalData, saveOverOdo and saveOverCalorie add only the part not yet
 * added to the bike. The two overflow methods also fold the cleared counter into an offset, so
 * that getTotalDistance, getTotalCalorie and getTotalRidingTime keep growing across clears. reset
 * returns the recorder to the state of a new ride.
 */
package com.welberel.wellfit.handler;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.welberel.wellfit.calculator.AvgPOWERCalculator;
import com.welberel.wellfit.calculator.AvgRPMCalculator;
import com.welberel.wellfit.calculator.MaxPOWERCalculator;
import com.welberel.wellfit.calculator.MaxRPMCalculator;
import com.welberel.wellfit.calculator.TimeInTargetZoneCalculator;
import com.welberel.wellfit.calculator.TimeOutTargetZoneCalculator;
import com.welberel.wellfit.dao.BikeDao;
import com.welberel.wellfit.dao.DBHelper;
import com.welberel.wellfit.dao.HistoryDataDao;
import com.welberel.wellfit.dao.HistoryLapDao;
import com.welberel.wellfit.dao.HistorySubDataDao;
import com.welberel.wellfit.entity.Bike;
import com.welberel.wellfit.entity.HeartRateRange;
import com.welberel.wellfit.entity.HistoryData;
import com.welberel.wellfit.entity.HistoryLap;
import com.welberel.wellfit.entity.HistorySubData;
import com.welberel.wellfit.entity.LapCommand;
import com.welberel.wellfit.entity.LapStatus;
import com.welberel.wellfit.entity.RidingTime;
import com.welberel.wellfit.entity.Unit;
import com.welberel.wellfit.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Records the ride once a second: one sample, the ride's own averages and the laps. Distance,
 * calories and riding time arrive as running counters that the calculators clear at their limits
 * (saveOverOdo / saveOverCalorie); what a cleared counter held is kept as an offset for the ride,
 * and what has gone into the bike's totals is remembered, so no part is added twice.
 */
public class CurrentRidingDataHandler {
	/**
	 * Public so that saveToDB and getHistoryLapList can read its mHistoryLapList directly.
	 */
	public HistoryLapHandler mHistoryLapHandler = new HistoryLapHandler();
	/**
	 * The samples in recording order; each takes its index from the size before it is added, so
	 * numbering starts at 1.
	 */
	private List<HistorySubData> mHistorySubDataList = new ArrayList<HistorySubData>();

	private AvgRPMCalculator mAvgRPMCalculator = new AvgRPMCalculator();
	private MaxRPMCalculator mMaxRPMCalculator = new MaxRPMCalculator();
	private AvgPOWERCalculator mAvgPOWERCalculator = new AvgPOWERCalculator();
	private MaxPOWERCalculator mMaxPOWERCalculator = new MaxPOWERCalculator();
	private TimeInTargetZoneCalculator mTimeInTargetZoneCalculator = new TimeInTargetZoneCalculator();
	private TimeOutTargetZoneCalculator mTimeOutTargetZoneCalculator = new TimeOutTargetZoneCalculator();

	private int mBpm, mMaxBpm, mAvgBpm, mRPM, mPower, mPedalRevolution;
	private double mCalorie, mDistance, mSpeed, mMaxSpeed, mAvgSpeed;
	private double mLon, mLat, mAlt;
	private HeartRateRange mHeartRateRange;
	private LapCommand mLapCommand;
	private RidingTime mRidingTime;

	/**
	 * Seconds from DateUtil; 0 means no sample has been buffered yet in this ride.
	 */
	private long mStartRidingTime;
	private int mAvgRPM, mMaxRPM, mAvgPower, mMaxPower, mTimeInTargetZone, mTimeOutTargetZone;
	/**
	 * Time of the previous sample. It is null before the first sample, so the zone times first
	 * change on the second sample.
	 */
	private Date mLastDate;
	/**
	 * The lap number last taken from the lap command; 0 when no lap has started.
	 */
	private int mLap;
	/**
	 * The pedal count when the current lap began; the lap's own count is the difference from the
	 * current count.
	 */
	private int mLapStartPedalRevolution;

	/**
	 * What the cleared distance and calorie counters held; a ride total is the offset plus the
	 * current counter.
	 */
	private double mDistanceOffset, mCalorieOffset;
	/**
	 * The ride's riding time, in seconds, at the last distance overflow.
	 */
	private int mRidingTimeOffset;
	/**
	 * How much of the current counters has already gone into the bike's totals. saveBike adds only
	 * what lies above these values and then moves them up.
	 */
	private double mSavedDistance, mSavedCalorie;
	/**
	 * The pedal count already added to the bike. The overflow methods do not clear it, because the
	 * pedal counter itself is not cleared by them.
	 */
	private int mSavedPedalRevolution;

	/**
	 * Called once per tick. The whole method holds the object lock, but the setters do not, so it
	 * uses whatever values were last stored.
	 */
	public synchronized void saveToBuffer() {
		if (mStartRidingTime == 0) {
			mStartRidingTime = DateUtil.toTotalSeconds(new Date());
		}

		// Speed is stored in tenths and truncated, so 23.45 becomes 234.
		HistorySubData data = new HistorySubData(mHistorySubDataList.size() + 1, (int) (mSpeed * 10), mRPM, mBpm);
		data.setPower(mPower);
		data.setLon(mLon);
		data.setLat(mLat);
		data.setAlt(mAlt);
		mHistorySubDataList.add(data);

		mAvgRPM = mAvgRPMCalculator.calculate(mRPM);
		mMaxRPM = mMaxRPMCalculator.calculate(mRPM);
		mAvgPower = mAvgPOWERCalculator.calculate(mPower);
		mMaxPower = mMaxPOWERCalculator.calculate(mPower);
		if (mLastDate != null) {
			mTimeInTargetZone = mTimeInTargetZoneCalculator.calculate(mHeartRateRange, mBpm, mLastDate);
			mTimeOutTargetZone = mTimeOutTargetZoneCalculator.calculate(mHeartRateRange, mBpm, mLastDate);
		}
		mLastDate = new Date();

		// Laps are recorded only while the command says START. A lap number not seen before
		// records the current pedal count as that lap's start.
		if (mLapCommand != null && mLapCommand.getStatus() == LapStatus.START) {
			if (mLapCommand.getLap() != mLap) {
				mLap = mLapCommand.getLap();
				mLapStartPedalRevolution = mPedalRevolution;
			}
			mHistoryLapHandler.setHeartRateRange(mHeartRateRange);
			mHistoryLapHandler.setBPM(mBpm);
			mHistoryLapHandler.setRPM(mRPM);
			mHistoryLapHandler.setPower(mPower);
			mHistoryLapHandler.setSpeed(mSpeed);
			// The lap handler receives the ride totals, offsets included, and not the raw
			// counters.
			mHistoryLapHandler.setRidingTime(getTotalRidingTime());
			mHistoryLapHandler.setDistance(getTotalDistance());
			mHistoryLapHandler.setCalorie(getTotalCalorie());
			// For example, 1500 revolutions at the lap start and 1620 now give 120 for this lap.
			mHistoryLapHandler.setPedalRevolution(mPedalRevolution - mLapStartPedalRevolution);
			mHistoryLapHandler.handle(mLap);
		}
	}

	/**
	 * Stores the ride with its samples and laps, in the stored units, and adds it to the bike;
	 * returns the new HistoryData id.
	 */
	public synchronized long saveToDB(Context context, Bike bike) {
		HistoryData historyData = new HistoryData();
		long now = DateUtil.toTotalSeconds(new Date());
		List<HistoryLap> laps = mHistoryLapHandler.mHistoryLapList;

		historyData.setBikeId(bike.getId());
		historyData.setBikeName(bike.getBikeName());
		// When no sample was ever buffered, the start and stop times are both now.
		historyData.setStartRidingTime(mStartRidingTime == 0 ? now : mStartRidingTime);
		historyData.setStopRidingTime(now);
		historyData.setDataSize(mHistorySubDataList.size());
		historyData.setLapSize(laps.size());
		// Calories and distance are stored in hundredths and speeds in tenths, all truncated, so
		// 12.345 km becomes 1234.
		historyData.setCalory((int) (getTotalCalorie() * 100));
		historyData.setDist((int) (getTotalDistance() * 100));
		historyData.setRidingTime(getTotalRidingTime());
		historyData.setAvgSpeed((int) (mAvgSpeed * 10));
		historyData.setMaxSpeed((int) (mMaxSpeed * 10));
		historyData.setAvgHR(mAvgBpm);
		historyData.setMaxHR(mMaxBpm);
		historyData.setAvgRPM(mAvgRPM);
		historyData.setMaxRPM(mMaxRPM);
		historyData.setAvgPOWER(mAvgPower);
		historyData.setMaxPOWER(mMaxPower);
		historyData.setTimeInTargetZone(mTimeInTargetZone);
		historyData.setTimeOutTargetZone(mTimeOutTargetZone);

		// If any insert or the bike update throws, setTransactionSuccessful is skipped, and
		// endTransaction in the finally block rolls back the rows written through this database.
		SQLiteDatabase db = DBHelper.getDatabase(context);
		db.beginTransaction();
		try {
			long id = new HistoryDataDao(context).insert(historyData).getId();
			HistorySubDataDao subDataDao = new HistorySubDataDao(context);
			for (HistorySubData data : mHistorySubDataList) {
				// Each sample and lap is linked to the new ride row by its id before it is
				// inserted.
				data.setSuperId(id);
				subDataDao.insert(data);
			}
			HistoryLapDao lapDao = new HistoryLapDao(context);
			for (HistoryLap lap : laps) {
				lap.setSuperId(id);
				lapDao.insert(lap);
			}
			saveBike(context, bike, true);
			db.setTransactionSuccessful();
			context.sendBroadcast(new Intent("com.welberel.action.history.data.save.done"));
			return id;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Adds the ride so far to the bike's totals and makes it the bike's last ride, with no history
	 * record.
	 */
	public synchronized void saveTotalData(Context context, Bike bike) {
		// Repeated calls add only what the counters gained since the previous call, because
		// saveBike moves the saved values forward.
		saveBike(context, bike, true);
	}

	/**
	 * The distance counter has reached its limit (999.99 km, or 999.99 mi in km) and is cleared
	 * after this, together with the riding time.
	 */
	public synchronized void saveOverOdo(Context context, Bike bike, Unit unit) {
		// The counter is set to its exact limit before saving, so the bike receives the remainder
		// up to the limit. For example, with 990.5 already saved and a metric limit of 999.99, the
		// odometer gains 9.49.
		mDistance = (unit == Unit.METRIC) ? 999.99 : 1609.32791;
		saveBike(context, bike, false);
		mDistanceOffset += mDistance;
		// This includes the current riding time. Once mRidingTime is cleared, getTotalRidingTime
		// returns only this offset until setRidingTime is called again.
		mRidingTimeOffset = getTotalRidingTime();
		mDistance = 0;
		// The cleared counter starts from 0, so the next increments are measured from 0.
		mSavedDistance = 0;
		mRidingTime = null;
	}

	/**
	 * The calorie counter has passed 9999.99 and is cleared after this.
	 */
	public synchronized void saveOverCalorie(Context context, Bike bike) {
		// As with distance: with 9990 saved, saveBike adds the last 9 whole calories before the
		// counter is folded into the offset.
		mCalorie = 9999.99;
		saveBike(context, bike, false);
		mCalorieOffset += mCalorie;
		mCalorie = 0;
		mSavedCalorie = 0;
	}

	/**
	 * Adds what the counters gained since the last call to the stored bike, and copies the totals
	 * into the bike object that the caller holds.
	 */
	private void saveBike(Context context, Bike bike, boolean lastRide) {
		BikeDao dao = new BikeDao(context);
		Bike stored = dao.get(bike.getId());
		// When the bike has no stored row, the caller's object is changed and nothing is written.
		Bike target = (stored != null) ? stored : bike;

		// Only whole calories are added, and mSavedCalorie moves by the same whole amount, so
		// fractions carry over. For example, a counter of 12.7 adds 12, and a later 13.1 adds 1.
		int calorie = (int) (mCalorie - mSavedCalorie);
		mSavedCalorie += calorie;
		// Distance is added as the exact difference, converted to float, and the saved mark moves
		// to the full counter.
		target.setOdometer(target.getOdometer() + (float) (mDistance - mSavedDistance));
		mSavedDistance = mDistance;
		target.setTotalCalorie(target.getTotalCalorie() + calorie);
		target.setTotalPedalRevolution(target.getTotalPedalRevolution() + mPedalRevolution - mSavedPedalRevolution);
		mSavedPedalRevolution = mPedalRevolution;
		if (lastRide) {
			// The last distance is stored in hundredths and includes the offsets.
			target.setLastDist((int) (getTotalDistance() * 100));
			target.setLastRidingTime(getTotalRidingTime());
			target.setLastStartRidingTime((int) (mStartRidingTime == 0 ? DateUtil.toTotalSeconds(new Date()) : mStartRidingTime));
		}
		if (stored != null) {
			dao.update(target);
		}

		// The totals are copied back so the caller's Bike matches the stored one. When target is
		// the caller's object itself, these are self-assignments.
		bike.setOdometer(target.getOdometer());
		bike.setTotalCalorie(target.getTotalCalorie());
		bike.setTotalPedalRevolution(target.getTotalPedalRevolution());
		bike.setLastDist(target.getLastDist());
		bike.setLastRidingTime(target.getLastRidingTime());
		bike.setLastStartRidingTime(target.getLastStartRidingTime());
	}

	private double getTotalDistance() {
		return mDistanceOffset + mDistance;
	}

	private double getTotalCalorie() {
		return mCalorieOffset + mCalorie;
	}

	/**
	 * Without a current time only the offset counts. Otherwise 1:02:03 gives 3723 seconds, plus
	 * the offset.
	 */
	private int getTotalRidingTime() {
		if (mRidingTime == null) {
			return mRidingTimeOffset;
		}
		return mRidingTimeOffset + mRidingTime.getHour() * 3600 + mRidingTime.getMinute() * 60 + mRidingTime.getSecond();
	}

	public synchronized List<HistoryLap> getHistoryLapList() {
		// A new list, so that later additions do not change what the caller holds. The lap objects
		// are shared, not copied.
		return new ArrayList<HistoryLap>(mHistoryLapHandler.mHistoryLapList);
	}

	/**
	 * A new list of the same sample objects, as with the laps.
	 */
	public synchronized List<HistorySubData> getHistorySubDataList() {
		return new ArrayList<HistorySubData>(mHistorySubDataList);
	}

	/**
	 * After RidingDataThread has cleared the laps: the next lap starts its counts afresh.
	 */
	public synchronized void resetLapData() {
		// With mLap at 0, the next START command whose lap number is not 0 counts as a new lap.
		mLap = 0;
		mLapStartPedalRevolution = mPedalRevolution;
	}

	/**
	 * Keeps the heart rate range, lap command, riding time and location as they were; everything
	 * else returns to its starting value.
	 */
	public synchronized void reset() {
		mHistoryLapHandler.reset();
		mHistorySubDataList = new ArrayList<HistorySubData>();
		mAvgRPMCalculator.reset();
		mMaxRPMCalculator.reset();
		mAvgPOWERCalculator.reset();
		mMaxPOWERCalculator.reset();
		mTimeInTargetZoneCalculator.reset();
		mTimeOutTargetZoneCalculator.reset();
		mBpm = mMaxBpm = mAvgBpm = mRPM = mPower = mPedalRevolution = 0;
		mCalorie = mDistance = mSpeed = mMaxSpeed = mAvgSpeed = 0;
		mStartRidingTime = 0;
		mAvgRPM = mMaxRPM = mAvgPower = mMaxPower = mTimeInTargetZone = mTimeOutTargetZone = 0;
		mLastDate = null;
		mLap = 0;
		mLapStartPedalRevolution = 0;
		mDistanceOffset = mCalorieOffset = 0;
		mRidingTimeOffset = 0;
		mSavedDistance = mSavedCalorie = 0;
		mSavedPedalRevolution = 0;
	}

	/**
	 * The setters do not hold the lock. Each one stores the latest value, which the next
	 * synchronized save reads.
	 */
	public void setBpm(int bpm) {
		mBpm = bpm;
	}

	public void setMaxBpm(int maxBpm) {
		mMaxBpm = maxBpm;
	}

	public void setAvgBpm(int avgBpm) {
		mAvgBpm = avgBpm;
	}

	/**
	 * A running counter that saveOverCalorie clears; the ride total adds mCalorieOffset to it.
	 */
	public void setCalorie(double calorie) {
		mCalorie = calorie;
	}

	public void setHeartRateRange(HeartRateRange heartRateRange) {
		mHeartRateRange = heartRateRange;
	}

	public void setLapCommand(LapCommand lapCommand) {
		mLapCommand = lapCommand;
	}

	public void setRidingTime(RidingTime ridingTime) {
		mRidingTime = ridingTime;
	}

	public void setRPM(int rpm) {
		mRPM = rpm;
	}

	public void setPower(int power) {
		mPower = power;
	}

	/**
	 * A running counter that saveOverOdo clears; the ride total adds mDistanceOffset to it.
	 */
	public void setDistance(double distance) {
		mDistance = distance;
	}

	public void setSpeed(double speed) {
		mSpeed = speed;
	}

	public void setMaxSpeed(double maxSpeed) {
		mMaxSpeed = maxSpeed;
	}

	public void setAvgSpeed(double avgSpeed) {
		mAvgSpeed = avgSpeed;
	}

	public void setLocation(double lon, double lat, double alt) {
		mLon = lon;
		mLat = lat;
		mAlt = alt;
	}

	/**
	 * A running count for the ride. The bike receives only its increases, tracked by
	 * mSavedPedalRevolution.
	 */
	public void setPedalRevolution(int pedalRevolution) {
		mPedalRevolution = pedalRevolution;
	}
}
