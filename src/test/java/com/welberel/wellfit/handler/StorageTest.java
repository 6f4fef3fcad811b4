/*
 * Exercises storage under Robolectric. A ride is fed second by second into
 * CurrentRidingDataHandler and buffered, then saved as a history record with its samples and laps
 * while the bike's stored totals are updated. Other tests cover the odometer-limit path, DAO
 * insert, lookup and delete, database backup and import, and the async task that saves a bike with
 * its picture. History rows are read back through the id that saveToDB returns.
 */
package com.welberel.wellfit.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.welberel.wellfit.WellcomeActivity;
import com.welberel.wellfit.asynctask.CycleSettingSaveAsyncTask;
import com.welberel.wellfit.dao.BikeDao;
import com.welberel.wellfit.dao.HistoryDataDao;
import com.welberel.wellfit.dao.HistoryLapDao;
import com.welberel.wellfit.dao.HistorySubDataDao;
import com.welberel.wellfit.dataholder.CycleSettingDataHolder;
import com.welberel.wellfit.entity.Bike;
import com.welberel.wellfit.entity.HeartRateRange;
import com.welberel.wellfit.entity.HistoryData;
import com.welberel.wellfit.entity.HistoryLap;
import com.welberel.wellfit.entity.HistorySubData;
import com.welberel.wellfit.entity.LapCommand;
import com.welberel.wellfit.entity.RidingTime;
import com.welberel.wellfit.entity.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
	/**
	 * The Robolectric application context that every DAO and data holder here uses.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Storing the bike as preferred gives it a database id, which the tests then read from the
	 * same object.
	 */
	private Bike storedBike(String name, float odometer) {
		Bike bike = new Bike();
		bike.setBikeName(name);
		bike.setOdometer(odometer);
		new CycleSettingDataHolder(context).setPreferredBike(bike);
		return bike;
	}

	/** Second i: speed 20.5+i km/h, distance 0.25*i km, calories 0.5*i; lap 1 from second 3, lap 2 from 5. */
	private void ride(CurrentRidingDataHandler handler, int from, int to, LapCommand lap, RidingTime time) {
		// saveToBuffer turns the values set for each second into one sample, and lap changes take
		// effect in that same second's sample.
		for (int i = from; i <= to; i++) {
			if (i == 3) lap.toNextStatus();
			if (i == 5) lap.toNextLap();
			time.setTotalSeconds(i);
			handler.setRidingTime(time);
			handler.setLapCommand(lap);
			handler.setHeartRateRange(new HeartRateRange(100, 140));
			handler.setSpeed(20.5 + i);
			handler.setMaxSpeed(25.5);
			handler.setAvgSpeed(22.3);
			handler.setRPM(80);
			handler.setBpm(120);
			handler.setAvgBpm(118);
			handler.setMaxBpm(125);
			handler.setPower(150 + i * 10);
			handler.setDistance(0.25 * i);
			handler.setCalorie(0.5 * i);
			handler.setLocation(121.5, 25.0, 10);
			handler.setPedalRevolution(i * 2);
			handler.saveToBuffer();
		}
	}

	@Test
	public void rideRecordedEverySecondIsSavedWithSamplesLapsAndBikeLastRide() {
		Bike bike = storedBike("Road", 100f);
		CurrentRidingDataHandler handler = new CurrentRidingDataHandler();
		ride(handler, 1, 5, new LapCommand(), new RidingTime());
		assertEquals(5, handler.getHistorySubDataList().size());
		assertEquals(2, handler.getHistoryLapList().size());

		long id = handler.saveToDB(context, bike);
		assertTrue(id > 0);

		HistoryData data = new HistoryDataDao(context).get(id);
		assertEquals(bike.getId(), data.getBikeId());
		assertEquals("Road", data.getBikeName());
		assertEquals(5, data.getDataSize());
		assertEquals(2, data.getLapSize());
		// Totals come from the last second and are scaled to integers: distance 0.25 × 5 = 1.25 is
		// stored as 125, calories 2.5 as 250, and speeds in tenths (22.3 as 223, 25.5 as 255).
		assertEquals(125, data.getDist());
		assertEquals(250, data.getCalory());
		assertEquals(223, data.getAvgSpeed());
		assertEquals(255, data.getMaxSpeed());
		assertEquals(5, data.getRidingTime());
		assertEquals(80, data.getAvgRPM());
		// Max power is second 5's 150 + 5 × 10 = 200.
		assertEquals(200, data.getMaxPOWER());
		assertEquals(118, data.getAvgHR());
		assertTrue(data.getStopRidingTime() >= data.getStartRidingTime());

		List<HistorySubData> samples = new HistorySubDataDao(context).getBySuperId(id);
		assertEquals(5, samples.size());
		assertEquals(1, samples.get(0).getIndex());
		// Sample speed 21.5 is stored in tenths as 215, and lat and lon come from the second and
		// first arguments of setLocation.
		assertEquals(215, samples.get(0).getSpeed());
		assertEquals(200, samples.get(4).getPower());
		assertEquals(25.0, samples.get(4).getLat(), 0);
		assertEquals(121.5, samples.get(4).getLon(), 0);

		List<HistoryLap> laps = new HistoryLapDao(context).getBySuperId(id);
		assertEquals(2, laps.size());
		assertEquals(1, laps.get(0).getIndex());
		// Lap 1 covers seconds 3 to 4, so its distance is 1.0 − 0.75 = 0.25, stored as 25, and its
		// time is 4 − 3 = 1.
		assertEquals(25, laps.get(0).getDistance());
		assertEquals(1, laps.get(0).getRidingTime());
		assertEquals(2, laps.get(1).getIndex());

		Bike stored = new BikeDao(context).get(bike.getId());
		assertEquals(125, stored.getLastDist());
		assertEquals(5, stored.getLastRidingTime());
		assertEquals(data.getStartRidingTime(), stored.getLastStartRidingTime());
		// Odometer 100 + 1.25 = 101.25, total calorie 2.5 is kept as 2, and pedal revolutions are
		// 5 × 2 = 10.
		assertEquals(101.25f, stored.getOdometer(), 0.001f);
		assertEquals(2, stored.getTotalCalorie());
		assertEquals(10, stored.getTotalPedalRevolution());
		// The bike object passed to saveToDB is updated as well as its row.
		assertEquals(101.25f, bike.getOdometer(), 0.001f);
	}

	@Test
	public void odometerLimitAddsToBikeOnceAndRideKeepsWholeDistance() {
		Bike bike = storedBike("Odo", 0f);
		CurrentRidingDataHandler handler = new CurrentRidingDataHandler();
		RidingTime time = new RidingTime();
		ride(handler, 1, 1, new LapCommand(), time);
		// After saveOverOdo the stored metric odometer reads 999.99.
		handler.saveOverOdo(context, bike, Unit.METRIC);
		assertEquals(999.99f, new BikeDao(context).get(bike.getId()).getOdometer(), 0.01f);

		handler.setDistance(0.5);
		time.setTotalSeconds(10);
		handler.setRidingTime(time);
		handler.saveTotalData(context, new BikeDao(context).get(bike.getId()));
		Bike stored = new BikeDao(context).get(bike.getId());
		// saveTotalData adds the ride's 0.5 to 999.99 once, giving 1000.49.
		assertEquals(1000.49f, stored.getOdometer(), 0.01f);
		assertEquals(100049, stored.getLastDist(), 1);
		assertEquals(11, stored.getLastRidingTime());
	}

	@Test
	public void daoInsertWritesIdBackAndMissingIdGivesNull() {
		BikeDao dao = new BikeDao(context);
		Bike bike = new Bike();
		bike.setBikeName("City");
		dao.insert(bike);
		// insert writes the new row id back into the bike.
		assertTrue(bike.getId() > 0);
		assertEquals("City", dao.get(bike.getId()).getBikeName());
		assertNull(dao.get(bike.getId() + 100));
		assertNull(new HistoryDataDao(context).get(42));
		assertTrue(new HistoryLapDao(context).getBySuperId(42).isEmpty());

		List<Bike> all = dao.getAll();
		// Removing from the returned list leaves the table alone, since the next delete still
		// finds the row.
		all.remove(0);
		// delete reports whether a row went away: true the first time, false once the id is gone.
		assertTrue(dao.delete(bike.getId()));
		assertFalse(dao.delete(bike.getId()));
	}

	@Test
	public void exportThenImportRestoresDeletedBike() throws Exception {
		Bike bike = storedBike("Backup", 12f);
		// The backup still holds the bike, so importing it after the delete brings back the row
		// with its id, name and odometer.
		WellcomeActivity.backupDatabase();
		new BikeDao(context).delete(bike.getId());
		assertNull(new BikeDao(context).get(bike.getId()));

		WellcomeActivity.importDatabase();
		Bike restored = new BikeDao(context).get(bike.getId());
		assertEquals("Backup", restored.getBikeName());
		assertEquals(12f, restored.getOdometer(), 0);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void bikeSaveTaskStoresBikeAsPreferredAndItsPicture() throws Exception {
		Bike bike = new Bike();
		bike.setBikeName("Photo");
		CycleSettingDataHolder holder = new CycleSettingDataHolder(context);
		final boolean[] saved = {false};
		CycleSettingSaveAsyncTask task = new CycleSettingSaveAsyncTask(context, bike, holder,
				Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		task.setAsyncTaskResultListener(() -> saved[0] = true);
		// get() waits for the background work, and idling the main looper then runs the result
		// listener, which sets saved[0].
		task.execute().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(saved[0]);
		assertEquals(bike.getId(), holder.getPreferredBikeId());
		Bitmap picture = CycleBitmapHandler.load(context, bike.getId());
		assertNotNull(picture);
		assertEquals(40, picture.getWidth());
		// No picture exists for any other id, so load gives null.
		assertNull(CycleBitmapHandler.load(context, bike.getId() + 1));
	}
}
