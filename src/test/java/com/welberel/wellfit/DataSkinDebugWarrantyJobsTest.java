/*
 * Runs the Home drawer screens against a stored preferred bike: Data Setting with the cycle
 * computer, Skin setting and the ride screen it feeds, the About dialog's hidden debug page, and
 * the warranty reminder. startHome boots the app and agrees to the privacy policy, and drawer
 * picks a Home row and follows the screen it starts. The meter writes one packet a second from its
 * own thread, so waitFor sleeps real time and idles the main looper in 100 ms steps until a
 * condition holds. commands drops the periodic E0 90 live packets so a test can index the commands
 * in the order they were sent.
 */
package com.welberel.wellfit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welberel.wellfit.dao.BikeDao;
import com.welberel.wellfit.dataholder.CycleSettingDataHolder;
import com.welberel.wellfit.dataholder.UserProfileSettingDataHolder;
import com.welberel.wellfit.entity.Bike;
import com.welberel.wellfit.entity.Unit;
import com.welberel.wellfit.handler.BleCycleComputerHandler;
import com.welberel.wellfit.handler.CurrentRidingDataHandler;
import com.welberel.wellfit.stubs.StandIns;
import com.welberel.wellfit.stubs.Start;
import com.welberel.wellfit.stubs.ble.CycleComputerStandIn;
import com.welberel.wellfit.view.OptionButton;
import com.welberel.wellfit.view.SkinSettingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Data Setting, Skin setting, the debug page and the warranty reminder. */
@RunWith(RobolectricTestRunner.class)
public class DataSkinDebugWarrantyJobsTest {

	@Test
	public void dataSettingStoresSendsAndCommandsTheMeter() throws Exception {
		bike("C0:FF:EE:00:00:04");
		Activity home = startHome();
		CycleComputerStandIn meter = StandIns.ble.cycleComputer;
		// The meter connects in the background, so the test waits up to 5 s before opening Data
		// Setting.
		waitFor(meter::isConnected, 5);

		DataSettingActivity page = (DataSettingActivity) drawer(home, 3);
		((OptionButton) page.findViewById(R.id.optionButton_unit)).performClick();
		// Zone 1 at 160 above zone 2 at 150 is the case the back button must reject.
		text(page, R.id.editText_HR_target_zone1, "160");
		text(page, R.id.editText_HR_target_zone2, "150");
		text(page, R.id.editText_calorie_goal, "800");
		text(page, R.id.editText_rpm_limit, "90");
		TextView back = page.getSupportActionBar().getCustomView().findViewById(R.id.textView_back);
		back.performClick();
		// low above high: its tip, and the screen stays
		assertEquals(page.getString(R.string.target_zone_low_need_small_than_up_tip), message());
		assertFalse(page.isFinishing());
		text(page, R.id.editText_HR_target_zone1, "110");
		text(page, R.id.editText_HR_target_zone2, "150");
		// Baseline for the commands that the accepted settings send.
		int sent = meter.getWrites().size();
		back.performClick();
		assertTrue(page.isFinishing());

		Bike bike = new CycleSettingDataHolder(page).getPreferredBike();
		assertEquals(110, bike.getHrTargetZoneMin());
		assertEquals(150, bike.getHrTargetZoneMax());
		assertEquals(800, bike.getCalorieGoal());
		assertEquals(90, bike.getRpmLimit());
		assertEquals(Unit.IMPERIAL, new UserProfileSettingDataHolder(page).getUnit());
		// Waits until both the D0 and D1 commands are out; the meter sends them one a second.
		waitFor(() -> commands(meter, sent).size() >= 2, 5);
		byte[] d0 = commands(meter, sent).get(0);
		assertEquals((byte) 0xD0, d0[0]);
		assertEquals(0, d0[1] & 0x01);
		// The mask reads the byte as 0 to 255, so 150, stored as -106 in a signed byte, compares
		// equal.
		assertEquals(110, d0[8] & 0xFF);
		assertEquals(150, d0[9] & 0xFF);
		assertEquals(90, d0[10] & 0xFF);
		assertEquals((byte) 0xD1, commands(meter, sent).get(1)[0]);

		// Update downloads the meter's rides: it asks for ride 0, which the meter does not hold
		page = (DataSettingActivity) drawer(home, 3);
		int before = meter.getWrites().size();
		page.findViewById(R.id.button_update).performClick();
		int asked = before;
		waitFor(() -> meter.getWrites().stream().skip(asked).anyMatch(
				b -> Arrays.equals(b, new byte[] {(byte) 0xE0, 0x22, 0, 0})), 5);
		// mUpdateProcess is a static flag, so this waits for the download to end before the next
		// buttons are pressed.
		waitFor(() -> !BleCycleComputerHandler.mUpdateProcess, 5);

		// memory full erases the meter's rides; turning dormant off sends the sleep command; cycle mode,
		// once confirmed, leaves the phone and closes Home
		int from = meter.getWrites().size();
		page.findViewById(R.id.button_memory_full).performClick();
		((OptionButton) page.findViewById(R.id.optionButton_computer_dormant)).performClick();
		((OptionButton) page.findViewById(R.id.optionButton_cycle_mode)).performClick();
		assertEquals(page.getString(R.string.leave_cycle_meter_tip), message());
		assertTrue(home.isFinishing());
		// Seven writes at one a second, plus the 1 s gaps, need the longer 12 s wait.
		waitFor(() -> commands(meter, from).size() >= 7, 12);
		List<byte[]> writes = commands(meter, from);
		// The first two writes, and the last two below, are empty arrays; their summed length is
		// zero only if both are empty.
		assertEquals(0, writes.get(0).length + writes.get(1).length);
		assertEquals((byte) 0xD4, writes.get(2)[0]);
		assertEquals(0x80, writes.get(2)[1] & 0x80);
		assertEquals(0, writes.get(3).length);
		// Arrays.copyOf pads the single C0 byte with zeros to the 20-byte packet the meter must
		// receive.
		assertArrayEquals(Arrays.copyOf(new byte[] {(byte) 0xC0}, 20), writes.get(4));
		assertEquals(0, writes.get(5).length + writes.get(6).length);
	}

	/** What the app wrote to the meter since index from, without the live packets (E0 90) it sends every 20 s. */
	private static List<byte[]> commands(CycleComputerStandIn meter, int from) {
		List<byte[]> writes = meter.getWrites();
		// The live packet is matched on the full content, so only exactly E0 90 is dropped and
		// every other E0 command stays.
		return writes.subList(from, writes.size()).stream()
				.filter(b -> !Arrays.equals(b, new byte[] {(byte) 0xE0, (byte) 0x90})).collect(Collectors.toList());
	}

	@Test
	public void skinSettingPicksFourTilesAndTheRideScreenShowsThemInTheDraggedOrder() throws Exception {
		bike(null);
		Activity home = startHome();
		SkinSettingActivity1 pick = (SkinSettingActivity1) drawer(home, 6);
		ListView list = pick.findViewById(R.id.listView);
		// Nine tiles to choose from; selecting a fifth makes Done show the four-item tip.
		assertEquals(9, list.getCount());
		TextView done = pick.getSupportActionBar().getCustomView().findViewById(R.id.textView_done);
		// the defaults are the first four; a fifth tile is one too many
		list.performItemClick(null, 5, 5);
		done.performClick();
		assertEquals(pick.getString(R.string.need_four_items_tip), message());
		assertFalse(pick.isFinishing());
		// Clicking row 0 leaves the four tiles that Done accepts.
		list.performItemClick(null, 0, 0);
		done.performClick();
		SkinSettingActivity2 order = (SkinSettingActivity2) JobSteps.follow();

		// drag the fourth tile (average/max heart rate) up to the first slot
		SkinSettingView view = order.findViewById(R.id.skinSettingView);
		assertTrue(view.getHeight() > 0);
		// The view is drawn once onto an off-screen bitmap before any touch, and the slot
		// positions are worked out from its height.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		// Worked geometry: for a height of 480 the slot is (480 - 80) / 4 = 100 and y = 20 + 300 +
		// 50 = 370, the middle of the fourth slot.
		int slot = (view.getHeight() - 80) / 4;
		int y = 20 + 3 * slot + slot / 2;
		touch(view, MotionEvent.ACTION_DOWN, y);
		// Thirty moves of a tenth of a slot carry the finger up three slots in small steps, ending
		// where ACTION_UP lands.
		for (int i = 1; i <= 30; i++) {
			touch(view, MotionEvent.ACTION_MOVE, y - i * slot / 10);
		}
		touch(view, MotionEvent.ACTION_UP, y - 3 * slot);
		order.getSupportActionBar().getCustomView().findViewById(R.id.textView_done).performClick();
		assertTrue(order.isFinishing() && pick.isFinishing());

		Activity ride = Start.launch(JobSteps.app(), new Intent(JobSteps.app(), RidingViewActivity.class));
		int[] slots = {R.id.frameLayout1, R.id.frameLayout2, R.id.frameLayout3, R.id.frameLayout4};
		// The expected order after the drag: the fourth default tile first, then the other three
		// moved down one slot.
		int[] tiles = {R.id.textView_avg_hr, R.id.textView_hr, R.id.textView_distance, R.id.textView_power};
		for (int i = 0; i < 4; i++) {
			View tile = ((ViewGroup) ride.findViewById(slots[i])).getChildAt(0);
			assertNotNull("slot " + (i + 1), tile.findViewById(tiles[i]));
		}
	}

	@Test
	public void tenQuickTapsOnAboutOpenTheDebugPageWhoseTogglesAndDatabaseCopyWork() throws Exception {
		bike(null);
		Activity home = startHome();
		drawer(home, 8);
		ViewGroup about = (ViewGroup) ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.custom);
		TextView name = (TextView) ((ViewGroup) about.getChildAt(0)).getChildAt(0);
		assertTrue(name.getText().toString().startsWith(home.getString(R.string.app_name)));
		// Ten clicks 100 ms apart on the app name line of the About dialog open the debug page.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			name.performClick();
		}
		DebugPageActivity debug = (DebugPageActivity) JobSteps.follow();
		ListView list = debug.getListView();
		shadowOf(list).populateItems();
		shadowOf(list).clickFirstItemContainingText("Show log");

		shadowOf(list).clickFirstItemContainingText("Export database");
		assertEquals("Export DB success.", ShadowToast.getTextOfLatestToast());
		BikeDao bikes = new BikeDao(debug);
		Bike other = new Bike();
		other.setBikeName("Other bike");
		// A second bike is added after the export, so a count back to one after the import shows
		// the export was restored.
		bikes.insert(other);
		assertEquals(2, bikes.getAll().size());
		shadowOf(list).clickFirstItemContainingText("Import database");
		assertEquals("Import DB success.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, new BikeDao(debug).getAll().size());

		// the ride screen reads "Show log" and shows its debug overlay
		Activity ride = Start.launch(JobSteps.app(), new Intent(JobSteps.app(), RidingViewActivity.class));
		assertEquals(View.VISIBLE, ride.findViewById(R.id.show_debug_info).getVisibility());
	}

	@Test
	public void warrantyReminderOnceTheRidesPassTheWarrantyDistance() throws Exception {
		Bike bike = bike(null);
		// 400 km is still short of the bike's 500 km warranty distance.
		ride(bike, 400);
		startHome();
		JobSteps.idle(Duration.ofSeconds(1));
		NotificationManager notifications = JobSteps.app().getSystemService(NotificationManager.class);
		// 400 of the bike's 500 km since it was set: no reminder yet
		assertEquals(0, shadowOf(notifications).size());

		// 400 + 150 = 550 km passes 500, so the next launch must post exactly one reminder.
		ride(bike, 150);
		Start.launch(JobSteps.app(), JobSteps.app().getPackageManager().getLaunchIntentForPackage(JobSteps.app().getPackageName()));
		JobSteps.idle(Duration.ofSeconds(1));
		assertEquals(1, shadowOf(notifications).size());
		Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
		String text = JobSteps.app().getString(R.string.warranty_bike);
		assertEquals(text, shadowOf(reminder).getContentText());
		// The saved intent of the notification's content intent opens the dialog, which must show
		// the same text.
		Activity dialog = Start.launch(JobSteps.app(), shadowOf(reminder.contentIntent).getSavedIntent());
		assertEquals(text, ((TextView) dialog.findViewById(R.id.goalContent)).getText().toString());
	}

	/** What a ride of km adds to the bike, as the ride screen's data thread stores it. */
	private static void ride(Bike bike, double km) {
		// saveTotalData adds the handler's distance to the bike's stored totals.
		CurrentRidingDataHandler ride = new CurrentRidingDataHandler();
		ride.setDistance(km);
		ride.saveTotalData(JobSteps.app(), bike);
	}

	private static void touch(View view, int action, int y) {
		// Touches are taken at the view's horizontal centre, with only y varying.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, view.getWidth() / 2f, y, 0));
	}

	/** A preferred bike, with the meter stand-in chosen when address is given, as the bike and sensor screens store it. */
	private static Bike bike(String meterAddress) {
		Bike bike = JobSteps.bike("Road bike", meterAddress);
		// The odometer value the two ride calls below add to.
		bike.setOdometer(1000);
		new CycleSettingDataHolder(JobSteps.app()).setPreferredBike(bike);
		return bike;
	}

	/** The start with a bike stored: Home, with the privacy policy agreed to after its 7 s wait. */
	private static Activity startHome() throws Exception {
		Activity home = JobSteps.bootAndAgree();
		// The activity is the failure message, so a different start screen is named in the report.
		assertTrue(String.valueOf(home), home instanceof HomeActivity);
		return home;
	}

	/** Picks a drawer row on Home and opens the screen it starts. */
	private static Activity drawer(Activity home, int row) throws Exception {
		ListView list = home.findViewById(R.id.listView_navigation);
		list.performItemClick(null, row, row);
		// One second of looper time lets the drawer start its screen before follow picks it up.
		JobSteps.idle(Duration.ofSeconds(1));
		return JobSteps.follow();
	}

	private static void text(Activity page, int id, String value) {
		((EditText) page.findViewById(id)).setText(value);
	}

	private static String message() throws Exception {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		// The dialog is dismissed with its positive button before returning, so a later message()
		// sees the next dialog.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		JobSteps.idle(Duration.ZERO);
		return text;
	}

	/** Waits for the meter's writing thread (one packet a second), running the main looper meanwhile. */
	private static void waitFor(BooleanSupplier done, int seconds) throws Exception {
		// Up to seconds × 10 tries, so 5 s gives 50 sleeps of 100 ms, each followed by 100 ms of
		// looper time; the condition is asserted once more at the end.
		for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			JobSteps.idle(Duration.ofMillis(100));
		}
		assertTrue(done.getAsBoolean());
	}
}
