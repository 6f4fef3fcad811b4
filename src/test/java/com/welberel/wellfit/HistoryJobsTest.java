/*
 * Robolectric tests that run the app's history path against a simulated cycle computer. The setup
 * helper seeds the meter with two rides, points the preferred bike at it and launches Home. Home's
 * connection then downloads the rides into the ride, sample and lap tables. The tests check the
 * stored values, what a stop key or a disconnect mid-download leaves behind, the list's single and
 * multi delete, and the detail screen's unit conversion, charts, map and lap list. Waits go
 * through until(), which polls while the looper runs, and meterOff() drops the connection after
 * each test so a running download cannot reach the next one.
 */
package com.welberel.wellfit;

import static com.welberel.wellfit.JobSteps.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.welberel.wellfit.dao.DBHelper;
import com.welberel.wellfit.dao.HistoryDataDao;
import com.welberel.wellfit.dao.HistoryLapDao;
import com.welberel.wellfit.dao.HistorySubDataDao;
import com.welberel.wellfit.dataholder.CycleSettingDataHolder;
import com.welberel.wellfit.dataholder.UserProfileSettingDataHolder;
import com.welberel.wellfit.entity.Bike;
import com.welberel.wellfit.entity.HistoryData;
import com.welberel.wellfit.entity.HistoryLap;
import com.welberel.wellfit.entity.HistorySubData;
import com.welberel.wellfit.entity.NavDrawerItem;
import com.welberel.wellfit.entity.Unit;
import com.welberel.wellfit.handler.BleCycleComputerHandler;
import com.welberel.wellfit.stubs.StandIns;
import com.welberel.wellfit.stubs.Start;
import com.welberel.wellfit.stubs.ble.CycleComputerStandIn;
import com.welberel.wellfit.util.DateUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Download from the cycle computer, the history list, the ride detail and its laps. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {

	@Test
	public void ridesDownloadWhenTheMeterConnectsAndOnUpdate() throws Exception {
		CycleComputerStandIn meter = meterWithTwoRidesPairedAndConnected();
		untilDownloaded(2);
		HistoryDataDao dao = new HistoryDataDao(app());
		HistoryData first = dao.getByStartRidingTime(start(2024, 5, 1, 8, 15));
		// Each value is what summary() gave the meter: dist 2530, riding time 5580, the fixed max
		// speed 412 and calory 45000. The bike name comes from the preferred bike set in the
		// fixture.
		assertEquals("Road 2530 5580 412 45000", first.getBikeName() + " " + first.getDist() + " "
				+ first.getRidingTime() + " " + first.getMaxSpeed() + " " + first.getCalory());
		List<HistorySubData> samples = new HistorySubDataDao(app()).getBySuperId(first.getId());
		assertEquals(20, samples.size());
		// samples(20, 200) gives sample i+1 speed 200+i, RPM 80+i and HR 140+i, so the last (i =
		// 19) is 219, 99 and 159.
		assertEquals("219 99 159", samples.get(19).getSpeed() + " " + samples.get(19).getRPM() + " " + samples.get(19).getHR());
		List<HistoryLap> laps = new HistoryLapDao(app()).getBySuperId(first.getId());
		// laps(2) makes lap i's distance 600*i and calory 75*i, so lap 2 is 1200 and 150.
		assertEquals("2 1200 150", laps.size() + " " + laps.get(1).getDistance() + " " + laps.get(1).getCalory());
		long second = dao.getByStartRidingTime(start(2024, 5, 3, 18, 0)).getId();
		// The second ride was made with samples(3, 100) and laps(1), so its counts must be 3 and
		// 1.
		assertEquals(3, new HistorySubDataDao(app()).getBySuperId(second).size());
		assertEquals(1, new HistoryLapDao(app()).getBySuperId(second).size());

		// a third ride on the meter: Data Setting's Update fetches it, the first two are not fetched again
		meter.addRide(summary(start(2024, 5, 4, 7, 0), 1000, 600), samples(5, 150), laps(1));
		drawer(mHome, R.string.menu_data_setting).findViewById(R.id.button_update).performClick();
		// untilDownloaded waits for exactly three summaries. A ride stored twice would keep the
		// count above three, and the wait would fail after 40 s.
		untilDownloaded(3);
		ListView list = drawer(mHome, R.string.menu_history).findViewById(R.id.listView);
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void aDownloadEndsOnTheMeterStopKeyWithItsNoticeAndOnADisconnectWithItsDialog() throws Exception {
		CycleComputerStandIn meter = meterWithTwoRidesPairedAndConnected();
		// the stop key while the second ride's samples are asked for
		until(() -> new HistoryDataDao(app()).getAll().size() == 2);
		meter.pressKey(CycleComputerStandIn.KEY_STOP_DOWNLOAD);
		// mUpdateProcess going false marks the end of the download, so the notice can be looked
		// for.
		until(() -> !BleCycleComputerHandler.mUpdateProcess);
		Activity notice = JobSteps.follow();
		assertTrue(String.valueOf(notice), notice instanceof NotifyDialog);
		assertEquals(app().getString(R.string.user_cancel_download_history), text(notice.findViewById(R.id.goalContent)));
		RideJobsTest.pass(2);
		// Whatever survives the cut must be whole: every kept summary has all its samples and
		// laps.
		assertCompleteRidesOnly();

		// the meter goes off and on again: Home connects it, the download starts again; the meter goes off mid-way
		meter.dropConnection();
		// Gives the app a second to react to the drop before a new Home is launched to reconnect.
		JobSteps.idle(Duration.ofSeconds(1));
		mHome = Start.launch(app(), new Intent(app(), HomeActivity.class));
		until(() -> new HistoryDataDao(app()).getAll().size() == 2);
		meter.dropConnection();
		until(() -> !BleCycleComputerHandler.mUpdateProcess);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app().getString(R.string.meter_disconnected_during_download), shadowOf(dialog).getMessage().toString());
		assertCompleteRidesOnly();

		// the next connection brings every ride the meter holds
		JobSteps.idle(Duration.ofSeconds(1));
		mHome = Start.launch(app(), new Intent(app(), HomeActivity.class));
		// After two broken downloads the meter still holds two rides, and exactly two summaries
		// must exist, with none stored twice.
		untilDownloaded(2);
		assertCompleteRidesOnly();
	}

	@Test
	public void historyListShowsRidesAndDeletesOneOrSeveral() throws Exception {
		meterWithTwoRidesPairedAndConnected();
		untilDownloaded(2);
		// Inserted straight into the database, not downloaded, so it has positions, altitude and
		// power but no laps.
		long phoneRide = phoneRideWithRoute();
		HistoryDataListActivity list = (HistoryDataListActivity) drawer(mHome, R.string.menu_history);
		ListView rows = list.findViewById(R.id.listView);
		assertEquals(3, rows.getAdapter().getCount());
		// Rows run newest first: the phone ride (05/05) is at 0, the second meter ride (05/03) at
		// 1, and the first (05/01) at 2.
		View row = rows.getAdapter().getView(2, null, rows);
		assertEquals("2024/05/01 08:15", text(row.findViewById(R.id.textView_title)));
		assertEquals("Road", text(row.findViewById(R.id.textView_bike_name)));
		assertNotNull(((ImageView) row.findViewById(R.id.roundedImageView_my_bike)).getDrawable());
		// 5580 s is 1.55 h, shown as "1.5".
		assertEquals("1.5" + app().getString(R.string.time_hr), text(row.findViewById(R.id.textView_duration)));
		// The stored dist 2530 shows as 25.3 km, so dist counts tens of metres.
		assertEquals("25.3" + app().getString(R.string.km), text(row.findViewById(R.id.textView_distance)));
		// the phone's ride took 42 minutes
		View phoneRow = rows.getAdapter().getView(0, null, rows);
		// 2520 s is 0.7 h.
		assertEquals("0.7" + app().getString(R.string.time_hr), text(phoneRow.findViewById(R.id.textView_duration)));

		// tap the phone's ride: its menu, Delete, Yes: the ride goes with its samples
		rows.performItemClick(null, 0, 0);
		JobSteps.idle(Duration.ZERO);
		// Item 1 of the row menu is Delete; openFromList uses item 0 for Detail.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		confirm();
		assertEquals(2, rows.getAdapter().getCount());
		assertNull(new HistoryDataDao(app()).get(phoneRide));
		assertTrue(new HistorySubDataDao(app()).getBySuperId(phoneRide).isEmpty());

		// long press one, tap the other, Delete, Yes: both go with their samples and laps
		View delete = list.getSupportActionBar().getCustomView().findViewById(R.id.textView_delete);
		// A long press enters selection mode, which shows the action bar's Delete; the first row
		// is selected by it.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
		assertEquals(View.VISIBLE, delete.getVisibility());
		// After the earlier delete only rows 0 and 1 remain, so this tap selects the other ride.
		rows.performItemClick(null, 1, 1);
		delete.performClick();
		confirm();
		assertEquals(0, rows.getAdapter().getCount());
		assertTrue(new HistoryDataDao(app()).getAll().isEmpty());
		// Both child tables must be empty too, so the multi delete leaves no orphan samples or
		// laps.
		assertEquals(0, countRows("history_sub_data") + countRows("history_lap"));
	}

	@Test
	public void detailShowsTotalsChartsRouteAndLapsInTheUsersUnits() throws Exception {
		meterWithTwoRidesPairedAndConnected();
		untilDownloaded(2);
		long phoneRide = phoneRideWithRoute();
		// Set after the download, so only the display changes to imperial, not the stored rows.
		new UserProfileSettingDataHolder(app()).setUnit(Unit.IMPERIAL);
		HistoryDataListActivity list = (HistoryDataListActivity) drawer(mHome, R.string.menu_history);

		// the meter's first ride: totals in miles, charts from its samples, its two laps
		Activity detail = openFromList(list, 2);
		// 2530 tens of metres is 25.3 km, and 25.3 / 1.609344 ≈ 15.72 mi.
		assertEquals("15.72" + app().getString(R.string.mile), text(detail.findViewById(R.id.textView_distance)));
		// Max speed 412 is 41.2 km/h, which is ≈ 25.6 mph.
		assertEquals("25.6" + app().getString(R.string.riding_view_speed_unit_mile), text(detail.findViewById(R.id.textView_max_speed)));
		// 5580 s is 1 h 33 min.
		assertEquals("01:33", text(detail.findViewById(R.id.textView_ride_time)));
		assertEquals("2", text(detail.findViewById(R.id.textView_lap)));
		List<Float> speeds = chart(detail, R.id.linechart_speed);
		assertEquals(20, speeds.size());
		// The chart holds the stored 219 divided by ten, 21.9, even with imperial units chosen.
		assertEquals(21.9f, speeds.get(19), 0.01f);
		assertEquals(159f, chart(detail, R.id.linechart_hr).get(19), 0f);
		assertEquals(99f, chart(detail, R.id.linechart_rpm).get(19), 0f);
		detail.findViewById(R.id.linearLayout_lap).performClick();
		Activity lapList = JobSteps.follow();
		ListView laps = lapList.findViewById(R.id.listView);
		assertEquals(2, laps.getAdapter().getCount());
		View lap = laps.getAdapter().getView(1, null, laps);
		assertEquals("2", text(lap.findViewById(R.id.textView_lap_no)));
		assertEquals(app().getString(R.string.meter_download_data_lap_time), text(lap.findViewById(R.id.textView_header_riding_time2)));
		// Lap 2's distance 1200 is 12 km, ≈ 7.46 mi; its max speed 302 is 30.2 km/h, ≈ 18.8 mph;
		// its max HR is 150+2.
		assertEquals("7.46 " + app().getString(R.string.mile), text(lap.findViewById(R.id.textView_distance_value)));
		assertEquals("18.8 " + app().getString(R.string.riding_view_speed_unit_mile), text(lap.findViewById(R.id.textView_max_speed_value)));
		assertEquals("152 " + app().getString(R.string.bpm), text(lap.findViewById(R.id.textView_max_hr_value)));

		// the phone's ride: its route (less the sample with no fix) and the bike at its end on the map; no laps, so the toast
		detail = openFromList((HistoryDataListActivity) Start.launch(app(), new Intent(app(), HistoryDataListActivity.class)), 0);
		AtomicReference<GoogleMap> map = new AtomicReference<GoogleMap>();
		((MapFragment) detail.getFragmentManager().findFragmentById(R.id.fragment_map)).getMapAsync(map::set);
		JobSteps.idle(Duration.ZERO);
		// Four samples less the third, which sits at 0, 0, leave three route points.
		assertEquals(3, map.get().getPolylines().get(0).getPoints().size());
		// The marker is at the last sample (index 4): 25.033 + 0.001*min(4, 3) − 0.001 = 25.035.
		assertEquals(25.035, map.get().getMarkers().get(0).getPosition().latitude, 1e-9);
		// Index 2 is the third sample: it has no fix, yet its altitude 15 and power 150+10*3 = 180
		// are still charted.
		assertEquals(15f, chart(detail, R.id.linechart_alt).get(2), 0f);
		assertEquals(180f, chart(detail, R.id.linechart_power).get(2), 0f);
		detail.findViewById(R.id.linearLayout_lap).performClick();
		JobSteps.idle(Duration.ZERO);
		assertEquals(app().getString(R.string.no_lap_data), ShadowToast.getTextOfLatestToast());
	}

	private Activity mHome;

	/** The meter goes off, so that nothing of this test reaches the next one. */
	@After
	public void meterOff() throws Exception {
		StandIns.ble.cycleComputer.dropConnection();
		until(() -> !BleCycleComputerHandler.mUpdateProcess);
		// The short sleep lets the app's own threads finish their last steps before the looper
		// runs and the BLE devices stop.
		Thread.sleep(100);
		JobSteps.idle(Duration.ofSeconds(1));
		StandIns.ble.stopAll();
	}

	/** Fresh install, privacy agreed; a bike paired with the meter, which holds two rides; Home connects it. */
	private CycleComputerStandIn meterWithTwoRidesPairedAndConnected() throws Exception {
		JobSteps.startAndAgree();
		CycleComputerStandIn meter = StandIns.ble.cycleComputer;
		// The first ride has 20 samples and two laps, the second 3 samples and one lap; the tests'
		// counts rest on these.
		meter.addRide(summary(start(2024, 5, 1, 8, 15), 2530, 5580), samples(20, 200), laps(2));
		meter.addRide(summary(start(2024, 5, 3, 18, 0), 800, 1200), samples(3, 100), laps(1));
		Bike bike = new Bike();
		bike.setBikeName("Road");
		// The bike carries the meter's BLE name and address, which pairs the preferred bike with
		// this meter.
		bike.setCycleComputerBleName(meter.getName());
		bike.setCycleComputerBleAddress(meter.getAddress());
		new CycleSettingDataHolder(app()).setPreferredBike(bike);
		mHome = Start.launch(app(), new Intent(app(), HomeActivity.class));
		return meter;
	}

	/** A ride recorded by the phone, with positions (the third sample has no fix: 0, 0), altitude and power in its samples and no laps. */
	private static long phoneRideWithRoute() {
		HistoryData ride = summary(start(2024, 5, 5, 10, 0), 1500, 2520);
		Bike bike = new CycleSettingDataHolder(app()).getPreferredBike();
		ride.setBikeId(bike.getId());
		ride.setBikeName(bike.getBikeName());
		// Data size must match the four samples inserted below, or assertCompleteRidesOnly fails.
		ride.setDataSize(4);
		long id = new HistoryDataDao(app()).insert(ride).getId();
		for (HistorySubData s : samples(4, 200)) {
			s.setSuperId(id);
			boolean fix = s.getIndex() != 3;
			// Index 1 gives latitude 25.033 and index 2 gives 25.034. Index 3 has no fix, and
			// min() caps index 4 at 25.035.
			s.setLat(fix ? 25.033 + 0.001 * Math.min(s.getIndex(), 3) - 0.001 : 0);
			s.setLon(fix ? 121.565 + 0.001 * s.getIndex() : 0);
			// The altitude array is indexed by index − 1, so samples 1 to 4 get 10, 12, 15 and 16
			// m.
			s.setAlt(new int[] {10, 12, 15, 16}[s.getIndex() - 1]);
			// Power runs 160, 170, 180 and 190.
			s.setPower(150 + 10 * s.getIndex());
			new HistorySubDataDao(app()).insert(s);
		}
		return id;
	}

	/** Opens the drawer item with that title on Home; returns the screen it leads to. */
	static Activity drawer(Activity home, int title) throws Exception {
		ListView items = home.findViewById(R.id.listView_navigation);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// Items are matched by title string, not position, and every match is clicked.
			if (app().getString(title).equals(((NavDrawerItem) items.getAdapter().getItem(i)).getTitle())) {
				items.performItemClick(null, i, i);
			}
		}
		JobSteps.idle(Duration.ofSeconds(1));
		// Returns the activity the click started, if any.
		return JobSteps.follow();
	}

	/** The row's menu, Detail. */
	private static Activity openFromList(HistoryDataListActivity list, int position) throws Exception {
		((ListView) list.findViewById(R.id.listView)).performItemClick(null, position, position);
		JobSteps.idle(Duration.ZERO);
		// Item 0 of the row menu is Detail.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		return JobSteps.follow();
	}

	private static void confirm() throws Exception {
		// The first idle lets the dialog show; the one after the click lets the delete and the
		// list refresh run.
		JobSteps.idle(Duration.ZERO);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		JobSteps.idle(Duration.ZERO);
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** The values a chart draws. */
	private static List<Float> chart(Activity activity, int id) {
		// Reads the chart view's field mChartData by reflection; the view must have such a field.
		return ReflectionHelpers.getField(activity.findViewById(id), "mChartData");
	}

	private static int countRows(String table) {
		return (int) DatabaseUtils.queryNumEntries(DBHelper.getDatabase(app()), table);
	}

	/** Each ride has all its samples and laps, and no sample belongs to no ride. */
	private static void assertCompleteRidesOnly() {
		int samples = 0;
		for (HistoryData ride : new HistoryDataDao(app()).getAll()) {
			assertEquals(ride.getDataSize(), new HistorySubDataDao(app()).getBySuperId(ride.getId()).size());
			assertEquals(ride.getLapSize(), new HistoryLapDao(app()).getBySuperId(ride.getId()).size());
			samples += ride.getDataSize();
		}
		// The summed data sizes must equal every row in the sample table, which proves no sample
		// lacks a ride.
		assertEquals(samples, countRows("history_sub_data"));
	}


	private static void untilDownloaded(int rides) throws Exception {
		// Both are needed: the count can reach the target while the last ride's samples are still
		// being read.
		until(() -> new HistoryDataDao(app()).getAll().size() == rides && !BleCycleComputerHandler.mUpdateProcess);
	}

	/** Lets the main looper and the app's threads run until done holds (at most 40 s; the app writes to the meter once a second). */
	static void until(BooleanSupplier done) throws Exception {
		// Each round idles 50 ms and sleeps 20 ms, until done holds or 40 s pass.
		for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end && !done.getAsBoolean(); ) {
			JobSteps.idle(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		// Checked once more, so a timeout fails the test instead of returning quietly.
		assertTrue(done.getAsBoolean());
	}

	static long start(int year, int month, int day, int hour, int minute) {
		// GregorianCalendar months start at 0, hence month − 1; the date is in the default time
		// zone.
		return DateUtil.toTotalSeconds(new GregorianCalendar(year, month - 1, day, hour, minute).getTime());
	}

	static HistoryData summary(long start, int dist, int ridingTime) {
		HistoryData d = new HistoryData();
		d.setStartRidingTime(start);
		d.setDist(dist);
		d.setRidingTime(ridingTime);
		// Fixed, so tests can assert 412 and 45000 for any ride.
		d.setMaxSpeed(412);
		d.setCalory(45000);
		return d;
	}

	static List<HistorySubData> samples(int count, int speed) {
		List<HistorySubData> list = new ArrayList<HistorySubData>();
		for (int i = 0; i < count; i++) {
			// Indexes start at 1; the constructor takes index, speed, RPM and HR in that order, as
			// the assertion on sample 20 shows.
			list.add(new HistorySubData(i + 1, speed + i, 80 + i, 140 + i));
		}
		return list;
	}

	static List<HistoryLap> laps(int count) {
		List<HistoryLap> list = new ArrayList<HistoryLap>();
		for (int i = 1; i <= count; i++) {
			HistoryLap lap = new HistoryLap();
			// Lap i gets 600*i for time, riding time and distance, max speed 300+i, max HR 150+i
			// and calory 75*i.
			lap.setTime(600 * i);
			lap.setRidingTime(600 * i);
			lap.setDistance(600 * i);
			lap.setMaxSpeed(300 + i);
			lap.setMaxHR(150 + i);
			lap.setCalory(75 * i);
			list.add(lap);
		}
		return list;
	}
}
