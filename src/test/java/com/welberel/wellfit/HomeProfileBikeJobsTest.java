/*
 * Robolectric tests of the Home screen and its drawer, the profile page, first-run bike setup and
 * the My Bike list. Each test first seeds bikes and settings through the DAO and data holders. It
 * then boots the app, agreeing to the privacy policy, and drives the screens by clicking drawer
 * rows by position, typing into fields, pressing action bar views and answering dialogs. Results
 * are read from views, the stored settings, started intents and the writes the meter received.
 * waitFor() polls for work done on other threads while the main looper keeps running.
 */
package com.welberel.wellfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.welberel.wellfit.dao.BikeDao;
import com.welberel.wellfit.dataholder.CycleSettingDataHolder;
import com.welberel.wellfit.dataholder.UserProfileSettingDataHolder;
import com.welberel.wellfit.entity.Bike;
import com.welberel.wellfit.entity.Unit;
import com.welberel.wellfit.fragment.EmailNotifySettingFragment;
import com.welberel.wellfit.fragment.HomeFragment;
import com.welberel.wellfit.fragment.InformationFragment;
import com.welberel.wellfit.handler.BleCycleComputerHandler;
import com.welberel.wellfit.handler.CycleBitmapHandler;
import com.welberel.wellfit.stubs.Gallery;
import com.welberel.wellfit.stubs.StandIns;
import com.welberel.wellfit.stubs.ble.CycleComputerStandIn;
import com.welberel.wellfit.view.OptionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Home and the drawer, Profile, Bike and My Bike. */
@RunWith(RobolectricTestRunner.class)
public class HomeProfileBikeJobsTest {

	@Test
	public void homeShowsPreferredBikeAndDrawerOpensEveryPage() throws Exception {
		Bike bike = JobSteps.bike("Road bike", null);
		bike.setLastStartRidingTime(794 * 86400 + 10 * 3600 + 20 * 60); // 2016/03/05 10:20
		bike.setLastDist(1234);
		bike.setLastRidingTime(3725);
		new CycleSettingDataHolder(JobSteps.app()).setPreferredBike(bike);
		CycleBitmapHandler.save(JobSteps.app(), bike.getId(), picture(40, 30));
		new UserProfileSettingDataHolder(JobSteps.app()).setUnit(Unit.IMPERIAL);

		HomeActivity home = home();
		// One shown dialog means only the privacy one appeared.
		assertEquals(1, ShadowDialog.getShownDialogs().size()); // no Play-services prompt, only privacy
		assertEquals("Road bike", text(home, R.id.textView_bike_name));
		assertEquals("2016/03/05 10:20", text(home, R.id.textView_record));
		// lastDist 1234 is 12.34 km, which shows as 7.67 mi with imperial units.
		assertEquals("7.67mi", text(home, R.id.textView_distance));
		// 3725 s is 1 h 2 min 5 s.
		assertEquals("01:02:05", text(home, R.id.textView_riding_time));
		// Width 40 identifies the picture saved for this bike.
		assertEquals(40, ((BitmapDrawable) ((ImageView) home.findViewById(R.id.imageView_my_bike)).getDrawable())
				.getBitmap().getWidth());

		assertEquals(9, ((ListView) home.findViewById(R.id.listView_navigation)).getCount());
		Class<?>[] fragments = {InformationFragment.class, EmailNotifySettingFragment.class};
		for (int i = 0; i < 2; i++) {
			// Rows 5 and 7 replace Home's page with a fragment and hide the BLE icon; back brings
			// HomeFragment and the icon back.
			drawer(home, 5 + 2 * i);
			assertTrue(fragments[i].isInstance(page(home)));
			assertEquals(View.GONE, home.findViewById(R.id.imageView_ble).getVisibility());
			home.onBackPressed();
			JobSteps.idle(Duration.ofSeconds(1));
			assertTrue(page(home) instanceof HomeFragment);
			assertEquals(View.VISIBLE, home.findViewById(R.id.imageView_ble).getVisibility());
		}

		drawer(home, 8);
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		// texts() collects every TextView below the dialog's decor view, so the about text is
		// found wherever it sits.
		assertTrue(texts(about.getWindow().getDecorView()).contains("WellFit\r\n1.0"));
		about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Indexed by drawer row; rows 0 and 5 are null and are not clicked in this loop.
		Class<?>[] pages = {null, UserProfileSettingActivity.class, MyBikeAcitivity.class, DataSettingActivity.class,
				HistoryDataListActivity.class, null, SkinSettingActivity1.class};
		for (int row : new int[] {2, 3, 6, 1, 4}) {
			drawer(home, row);
			assertEquals(pages[row].getName(),
					shadowOf(JobSteps.app()).getNextStartedActivity().getComponent().getClassName());
		}
		// Profile (row 1) and History (row 4) finish Home when they start.
		assertTrue(home.isFinishing()); // Profile and History replace Home
	}

	@Test
	public void profileChecksConvertsStoresAndSendsD0ThenD1() throws Exception {
		Bike bike = JobSteps.bike("Road bike", "C0:FF:EE:00:00:04");
		new CycleSettingDataHolder(JobSteps.app()).setPreferredBike(bike);
		HomeActivity home = home();
		CycleComputerStandIn meter = StandIns.ble.cycleComputer;
		// Profile is edited only once the meter is connected and no download runs, so the writes
		// counted later are the profile's.
		waitFor(() -> meter.isConnected() && !BleCycleComputerHandler.mUpdateProcess, 20);

		drawer(home, 1);
		Activity profile = JobSteps.follow();
		assertTrue(String.valueOf(profile), profile instanceof UserProfileSettingActivity);
		assertEquals("170", text(profile, R.id.editext_height));
		type(profile, R.id.editext_height, "250");
		actionBar(profile, R.id.textView_done).performClick();
		// 250 cm is refused with the height tip and the page stays open.
		assertEquals(profile.getString(R.string.height_value_tip_cm), tip());
		assertFalse(profile.isFinishing());

		type(profile, R.id.editext_height, "180");
		type(profile, R.id.editext_weight, "80");
		profile.findViewById(R.id.optionButton_unit).performClick();
		// Switching units converts the typed values: 180 cm ≈ 70.9 in → 71, and 80 kg ≈ 176.4 lb →
		// 176.
		assertEquals("71", text(profile, R.id.editext_height));
		assertEquals("176", text(profile, R.id.editext_weight));
		assertEquals("in", text(profile, R.id.profile_height_unit));
		((OptionButton) profile.findViewById(R.id.optionButton_gender)).performClick();
		// Writes are counted before Done so that only the new ones are checked.
		int sent = meter.getWrites().size();
		actionBar(profile, R.id.textView_done).performClick();
		assertTrue(profile.isFinishing());

		UserProfileSettingDataHolder stored = new UserProfileSettingDataHolder(profile);
		assertEquals(Unit.IMPERIAL, stored.getUnit());
		assertFalse(stored.getGender().toValue());
		// Stored back in metric from the rounded imperial values: 71 in ≈ 180.3 cm and 176 lb ≈
		// 79.8 kg, not the typed 180 and 80.
		assertEquals(180.3, stored.getHeight(), 0.1);
		assertEquals(79.8, stored.getWeight(), 0.1);
		waitFor(() -> meter.getWrites().size() >= sent + 2, 5);
		// Done sends two writes whose first bytes are 0xD0 and then 0xD1, in that order.
		assertEquals((byte) 0xD0, meter.getWrites().get(sent)[0]);
		assertEquals((byte) 0xD1, meter.getWrites().get(sent + 1)[0]);
		assertEquals(HomeActivity.class.getName(),
				shadowOf(JobSteps.app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void firstRunBikeWithLimitsAndPhotosSavesAndOpensSensors() throws Exception {
		Gallery.install(JobSteps.app());
		Activity profile = JobSteps.startAndAgree();
		// Done on a first-run profile with its defaults leads to bike setup.
		actionBar(profile, R.id.textView_done).performClick();
		Activity cycle = JobSteps.follow();
		assertTrue(String.valueOf(cycle), cycle instanceof CycleSettingActivity);

		type(cycle, R.id.editText_bike_name, "Gravel");
		type(cycle, R.id.editText_wheel_size, "2100");
		type(cycle, R.id.editText_warranty1, "800");
		type(cycle, R.id.editText_HR_target_zone1, "150");
		// The low zone 150 above the high zone 120 is what triggers the tip at Done.
		type(cycle, R.id.editText_HR_target_zone2, "120");
		type(cycle, R.id.editText_calorie_goal, "600");
		type(cycle, R.id.editText_RPM_limit, "95");
		type(cycle, R.id.editText_odometer, "1200");
		type(cycle, R.id.editText_total_calorie, "3000");
		type(cycle, R.id.editText_total_pedal_revolution, "40000");
		actionBar(cycle, R.id.textView_done).performClick();
		assertEquals(cycle.getString(R.string.target_zone_low_need_small_than_up_tip), tip());
		type(cycle, R.id.editText_HR_target_zone1, "100");
		type(cycle, R.id.editText_HR_target_zone2, "160");

		// the camera writes its picture to the FileProvider temp file
		ImageView photo = cycle.findViewById(R.id.imageView_camera);
		photo.performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadowOf(cycle).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("com.welberel.wellfit.provider", output.getAuthority());
		// Plays the camera: the picture is written to the file in the app's files directory named
		// by the Uri's last path segment.
		try (OutputStream out = new FileOutputStream(new File(JobSteps.app().getFilesDir(), output.getLastPathSegment()))) {
			picture(64, 48).compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		shadowOf(cycle).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertEquals(64, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

		// a gallery pick that resolves to no file: the placeholder shows, not the recycled photo
		photo.performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult gone = shadowOf(cycle).getNextStartedActivityForResult();
		shadowOf(cycle).receiveResult(gone.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "99")));
		assertFalse(((BitmapDrawable) photo.getDrawable()).getBitmap().isRecycled());

		// then one from the gallery replaces it
		photo.performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult pick = shadowOf(cycle).getNextStartedActivityForResult();
		Uri picked = Gallery.add(JobSteps.app(), picture(80, 60));
		shadowOf(cycle).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(80, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

		actionBar(cycle, R.id.textView_done).performClick();
		Intent[] sensors = new Intent[1];
		// The array holds the intent the lambda finds. Each call consumes one started activity, so
		// the loop passes over earlier ones until SensorSettingActivity's appears.
		waitFor(() -> (sensors[0] = shadowOf(JobSteps.app()).getNextStartedActivity()) != null
				&& new ComponentName(JobSteps.app(), SensorSettingActivity.class).equals(sensors[0].getComponent()), 5);
		Bike saved = new CycleSettingDataHolder(cycle).getPreferredBike();
		// Bike setup hands the new bike's id to the sensor page.
		assertEquals(saved.getId(), sensors[0].getLongExtra("BikeId", -1));
		// The zone is the corrected 100-160. Wheel size, warranty and odometer come back as
		// floats.
		assertEquals("Gravel 2100.0 800.0 100-160 600 95 1200.0 3000 40000", saved.getBikeName() + " " + saved.getWheelSize()
				+ " " + saved.getWarrantyKm() + " " + saved.getHrTargetZoneMin() + "-" + saved.getHrTargetZoneMax() + " "
				+ saved.getCalorieGoal() + " " + saved.getRpmLimit() + " " + saved.getOdometer() + " "
				+ saved.getTotalCalorie() + " " + saved.getTotalPedalRevolution());
		// The photo stored for the bike is the 80-wide gallery pick, not the camera's 64.
		assertEquals(80, CycleBitmapHandler.load(cycle, saved.getId()).getWidth());
	}

	@Test
	public void myBikeUsesEditsDeletesCreatesAndHomeFollowsTheChoice() throws Exception {
		Bike city = JobSteps.bike("City bike", null);
		new CycleSettingDataHolder(JobSteps.app()).setPreferredBike(city);
		Bike road = JobSteps.bike("Road bike", null);
		// The last bike set is the preferred one, so Road is in use; Old is only inserted and
		// never preferred.
		new CycleSettingDataHolder(JobSteps.app()).setPreferredBike(road);
		Bike old = JobSteps.bike("Old bike", null);
		new BikeDao(JobSteps.app()).insert(old);
		CycleBitmapHandler.save(JobSteps.app(), city.getId(), picture(40, 30));
		HomeActivity home = home();

		drawer(home, 2);
		Activity myBike = JobSteps.follow();
		ListView list = myBike.findViewById(R.id.listView);
		assertEquals(3, list.getCount());
		assertEquals(40, ((BitmapDrawable) ((ImageView) row(list, 0).findViewById(R.id.roundedImageView_my_bike))
				.getDrawable()).getBitmap().getWidth());
		// Row 1, Road, carries the checked box.
		assertEquals(R.drawable.img_checkbox2, checkbox(list, 1));

		menu(list, 1, 2); // delete the preferred bike: refused
		yes();
		assertEquals(myBike.getString(R.string.use_bike_tip), ShadowToast.getTextOfLatestToast());
		// Row 2, the unused Old bike, is deleted.
		menu(list, 2, 2);
		yes();
		assertEquals(2, list.getCount());
		assertNull(new BikeDao(myBike).get(old.getId()));

		menu(list, 0, 0); // use the city bike
		assertEquals(city.getId(), new CycleSettingDataHolder(myBike).getPreferredBikeId());
		assertEquals(R.drawable.img_checkbox2, checkbox(list, 0));
		assertEquals(R.drawable.img_checkbox1, checkbox(list, 1));

		menu(list, 1, 1); // edit
		Intent edit = shadowOf(myBike).getNextStartedActivityForResult().intent;
		assertEquals(CycleSettingActivity.class.getName(), edit.getComponent().getClassName());
		// Edit passes the bike's id; Create at 599 passes none.
		assertEquals(road.getId(), edit.getLongExtra("BikeId", -1));
		actionBar(myBike, R.id.textView_create).performClick();
		Intent create = shadowOf(myBike).getNextStartedActivityForResult().intent;
		assertEquals(CycleSettingActivity.class.getName(), create.getComponent().getClassName());
		assertFalse(create.hasExtra("BikeId"));

		actionBar(myBike, R.id.textView_back).performClick();
		assertTrue(myBike.isFinishing());
		// Clears earlier starts so that follow() below returns only what Home starts.
		shadowOf(JobSteps.app()).clearNextStartedActivities();
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
		// Delivers My Bike's result code to a paused Home, as Android would on return.
		shadowOf(home).receiveResult(new Intent(home, MyBikeAcitivity.class), shadowOf(myBike).getResultCode(), null);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
		// Given the result, Home finishes and starts itself again, and the new Home shows the City
		// bike now in use.
		assertTrue(home.isFinishing());
		Activity again = JobSteps.follow();
		assertTrue(again instanceof HomeActivity);
		assertEquals("City bike", text(again, R.id.textView_bike_name));
	}

	/** The README's start with a bike already set up: the privacy policy is agreed to and Home stays. */
	private static HomeActivity home() throws Exception {
		HomeActivity home = (HomeActivity) JobSteps.bootAndAgree();
		// Nothing else was started, so Home stays in front.
		assertNull(JobSteps.follow());
		return home;
	}

	private static void drawer(Activity home, int row) throws Exception {
		((ListView) home.findViewById(R.id.listView_navigation)).performItemClick(null, row, row);
		JobSteps.idle(Duration.ofSeconds(1));
	}

	private static Object page(HomeActivity home) {
		return home.getFragmentManager().findFragmentById(R.id.frameLayout_container);
	}

	private static void menu(ListView list, int row, int item) throws Exception {
		// The real row view is passed, unlike the null the history tests use.
		list.performItemClick(row(list, row), row, row);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		JobSteps.idle(Duration.ZERO);
	}

	private static void yes() throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		JobSteps.idle(Duration.ZERO);
	}

	private static View row(ListView list, int row) {
		return list.getAdapter().getView(row, null, list);
	}

	private static int checkbox(ListView list, int row) {
		// Compares the drawable's source resource, which tells the checked box from the unchecked
		// one.
		return shadowOf(((ImageView) row(list, row).findViewById(R.id.imageView_checkbox)).getDrawable())
				.getCreatedFromResId();
	}

	private static TextView actionBar(Activity page, int id) {
		return ((androidx.appcompat.app.AppCompatActivity) page).getSupportActionBar().getCustomView().findViewById(id);
	}

	private static String text(Activity page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private static void type(Activity page, int id, String value) {
		((EditText) page.findViewById(id)).setText(value);
	}

	private static String texts(View view) {
		// Each TextView adds its text and a newline, then each child of a ViewGroup is walked in
		// order.
		StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			all.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return all.toString();
	}

	/** The message of the alert in front, which is then closed with OK. */
	private static String tip() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		// Closes the alert before returning, so the next dialog looked up is a new one.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return text;
	}

	private static Bitmap picture(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// A solid colour; the tests tell pictures apart only by width.
		bitmap.eraseColor(0xFF3366CC);
		return bitmap;
	}

	/** Waits for work on other threads (the meter's writes, the save task), running the main looper meanwhile. */
	private static void waitFor(BooleanSupplier done, int seconds) throws Exception {
		// Checked once before sleeping. Each of at most seconds*10 rounds sleeps 100 ms and idles
		// the looper 100 ms.
		boolean met = done.getAsBoolean();
		for (int i = 0; i < seconds * 10 && !met; i++) {
			Thread.sleep(100);
			JobSteps.idle(Duration.ofMillis(100));
			met = done.getAsBoolean();
		}
		// A wait that runs out fails the test.
		assertTrue(met);
	}
}
