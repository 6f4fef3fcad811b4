/*
 * Runs the first start to the sensor screen, then pairs sensors there in a fixed order and checks
 * what is stored on the bike. Done on the profile and bike screens leads to SensorSettingActivity,
 * and each pairing path follows: the cycle computer from the list, ANT speed through the meter,
 * heart rate through the menu and list, and the power meter by NFC tag, which is then unpaired.
 * The test drives the BLE devices in StandIns.ble and reads service state through ServiceHost, so
 * each step depends on what the step before it left connected. The await helper turns every
 * asynchronous check into polling over wall-clock sleeps and looper time.
 */
package com.welberel.wellfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welberel.wellfit.dao.BikeDao;
import com.welberel.wellfit.entity.Bike;
import com.welberel.wellfit.entity.BleListItem;
import com.welberel.wellfit.stubs.ServiceHost;
import com.welberel.wellfit.stubs.StandIns;
import com.welberel.wellfit.stubs.ble.BleStandIns;
import com.welberel.wellfit.view.OptionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Pairing the stand-in sensors on the sensor screen that first run leads to. */
@RunWith(RobolectricTestRunner.class)
public class PairSensorsJobTest {

	@Test
	public void pairByListAntSearchAndNfcThenDoneStoresThemOnTheBike() throws Exception {
		LocationManager location = (LocationManager) JobSteps.app().getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled before the app starts, so the location provider is already on when the
		// screens run, including for the GPS speed option checked later.
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Activity profile = JobSteps.startAndAgree();
		// Done on each screen lets the first run move on; follow opens whatever that screen
		// started.
		done(profile);
		Activity bikeScreen = JobSteps.follow();
		done(bikeScreen);
		Activity opened = null;
		// Polls at most 100 times, 50 ms apart (about 5 s), and stops at the first screen that
		// follow returns instead of null.
		for (int i = 0; i < 100 && opened == null; i++) {
			Thread.sleep(50);
			opened = JobSteps.follow();
		}
		final Activity screen = opened;
		// The message holds the opened screen, or "null", so a wrong or missing screen is named in
		// the failure.
		assertTrue(String.valueOf(screen), screen instanceof SensorSettingActivity);
		final BleStandIns ble = StandIns.ble;

		// the meter's list shows only the cycle computer (its UUID and name)
		screen.findViewById(R.id.LinearLayout_ble_cycle_computer).performClick();
		// pickFromList returns every row name, so comparing with a one-item list checks that the
		// scan found nothing but the cycle computer.
		assertEquals(Arrays.asList("MIRROR100 Stand-in"), pickFromList(screen, "MIRROR100 Stand-in"));
		await("meter row on", () -> text(screen, R.id.textView_ble_cycle_computer).equals("MIRROR100 Stand-in"));
		assertTrue(ble.cycleComputer.isConnected());

		// GPS speed may be chosen while no speed sensor is paired
		OptionButton gps = (OptionButton) screen.findViewById(R.id.optionButton_gps);
		// Only a change of state is asserted, so the check holds whichever way the option starts.
		boolean before = gps.isChecked();
		gps.performClick();
		assertFalse(gps.isChecked() == before);

		// ANT speed search through the meter: E0 29 01, the id it reports shows, GPS speed locks
		ble.cycleComputer.setAntSensorInRange(1, 0x4321, 1);
		// The ANT row is clicked only after the handler's static mIsUpdateData flag is false,
		// which keeps the search from starting while the meter's history is still downloading.
		await("history download over", () -> !com.welberel.wellfit.handler.BleCycleComputerHandler.mIsUpdateData);
		screen.findViewById(R.id.LinearLayout_ant_speed).performClick();
		await("E0 29 01 written", () -> written(ble.cycleComputer.getWrites(), 0xE0, 0x29, 0x01));
		await("ANT speed row", () -> text(screen, R.id.textView_ant_speed).equals("4321"));
		// Once an ANT speed sensor is paired, GPS is checked and a further click leaves it
		// checked.
		assertTrue(gps.isChecked());
		gps.performClick();
		assertTrue(gps.isChecked());

		// heart rate: the menu's first item opens the list, whose scan asks for the heart-rate service: only the strap
		screen.findViewById(R.id.LinearLayout_ble_hr).performClick();
		// Picks the first item of the latest dialog, the menu that the heart-rate row opened.
		clickItem(0);
		assertEquals(Arrays.asList("HR Strap"), pickFromList(screen, "HR Strap"));
		await("HR row on", () -> text(screen, R.id.textView_ble_hr).equals("HR Strap"));

		// NFC: a tag with other text gives the wrong-sensor toast, the power meter's tag connects it
		// and the screen has its battery read
		ble.power.setBatteryLevel(64);
		((SensorSettingActivity) screen).onNewIntent(tag("not a sensor"));
		assertEquals(screen.getString(R.string.wrong_nfc_sensor), ShadowToast.getTextOfLatestToast());
		((SensorSettingActivity) screen).onNewIntent(tag("{\"Type\":\"POWER\",\"Name\":\"Power Meter\",\"Address\":\""
				+ BleStandIns.POWER_ADDRESS + "\"}"));
		await("power row on", () -> text(screen, R.id.textView_ble_power).equals("Power Meter"));
		assertTrue(ble.power.isConnected());
		// The battery level was set to 64 before the tag, so the service reading 64 shows that it
		// read the power meter after connecting.
		await("power battery read", () -> ServiceHost.get(WellfitService.class).getBlePOWERBatteryLevel() == 64);

		// unpairing the power meter disconnects it
		screen.findViewById(R.id.LinearLayout_ble_power).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button of the confirm dialog unpairs, and the row falls back to the
		// unconnected text.
		await("power row off", () -> text(screen, R.id.textView_ble_power).equals(screen.getString(R.string.unconnected)));
		assertFalse(ble.power.isConnected());

		done(screen);
		// One second of looper time lets the Done handling run, save the bike and finish the
		// screen.
		JobSteps.idle(Duration.ofSeconds(1));
		assertTrue(screen.isFinishing());
		// The bike id comes from the sensor screen's own intent; -1 is used only if the extra is
		// missing.
		Bike bike = new BikeDao(screen).get(screen.getIntent().getLongExtra("BikeId", -1));
		assertEquals(BleStandIns.CYCLE_COMPUTER_ADDRESS, bike.getCycleComputerBleAddress());
		assertEquals(BleStandIns.HEART_RATE_ADDRESS, bike.getHrBleAddress());
		// The power meter was unpaired before Done, so no address is stored for it.
		assertNull(bike.getPowerBleAddress());
		assertEquals(0x4321, bike.getSpeedAntId());
	}

	/**
	 * The Done button sits in the action bar's custom view, not in the screen's layout.
	 */
	static void done(Activity screen) {
		((AppCompatActivity) screen).getSupportActionBar().getCustomView().findViewById(R.id.textView_done).performClick();
	}

	/** Opens the sensor list that the screen started, turns the phone, picks the row named name, hands the result back. */
	static List<String> pickFromList(Activity screen, String name) throws Exception {
		// Running the queued looper work first makes sure the start-for-result request has been
		// recorded.
		JobSteps.idle(Duration.ZERO);
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		// The list is built from the request's own intent, and setup runs it through to resume as
		// a started screen would be.
		ActivityController<SensorListActivity> shown = Robolectric.buildActivity(SensorListActivity.class, request.intent).setup();
		JobSteps.idle(Duration.ofSeconds(2));
		// the list made again scans, the one it replaces no longer does
		SensorListActivity list = shown.recreate().get();
		JobSteps.idle(Duration.ofSeconds(2));
		assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
		ListView rows = (ListView) list.findViewById(R.id.listView);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			names.add(((BleListItem) rows.getItemAtPosition(i)).getName());
		}
		assertTrue(names.toString(), names.contains(name));
		// indexOf is used for both position and id, so with duplicate names the first matching row
		// is picked.
		rows.performItemClick(null, names.indexOf(name), names.indexOf(name));
		assertTrue(list.isFinishing());
		// The list's result code and intent go back to the sensor screen, paired with the original
		// request intent.
		shadowOf(screen).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		return names;
	}

	static void await(String what, BooleanSupplier condition) throws Exception {
		// At most 300 rounds of a 50 ms sleep plus 50 ms of looper time, about 15 s in all; the
		// condition is checked again once more for the assertion.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			JobSteps.idle(Duration.ofMillis(50));
		}
		assertTrue(what, condition.getAsBoolean());
	}

	private static void clickItem(int index) throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
		JobSteps.idle(Duration.ZERO);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * True when any recorded write has exactly these bytes; a longer write that starts with them
	 * does not count.
	 */
	private static boolean written(List<byte[]> writes, int... bytes) {
		for (byte[] w : writes) {
			boolean same = w.length == bytes.length;
			for (int i = 0; same && i < bytes.length; i++) {
				// Java bytes are signed, so each byte is masked first: (byte) 0xE0 is -32, and -32
				// & 0xFF is 224, which equals 0xE0.
				same = (w[i] & 0xFF) == bytes[i];
			}
			if (same) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the intent an NFC tag discovery delivers: one NDEF message holding one text record in
	 * language "en".
	 */
	private static Intent tag(String text) {
		Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
		intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
				new NdefMessage[] {new NdefMessage(NdefRecord.createTextRecord("en", text))});
		return intent;
	}
}
