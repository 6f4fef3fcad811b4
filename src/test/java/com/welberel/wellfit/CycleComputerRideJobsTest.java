/*
 * Runs a ride driven by the cycle computer. The app is started and the privacy policy agreed to
 * through JobSteps, then the ride screen is opened through RideJobsTest.goWith with the meter and
 * the heart-rate strap. Riding data and heart rate are fed one second at a time with pass(1), and
 * the test checks the screen's speed, cadence and heart rate. It then checks the C0 packets the
 * app wrote back, the lap and music keys, and that a profile the meter reports reaches the
 * service. The devices live in the static StandIns.ble, so teardown stops them and resets the
 * static Go flag.
 */
package com.welberel.wellfit;

import static com.welberel.wellfit.RideJobsTest.goWith;
import static com.welberel.wellfit.RideJobsTest.pass;
import static com.welberel.wellfit.RideJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.welberel.wellfit.entity.Gender;
import com.welberel.wellfit.entity.HeartRateRange;
import com.welberel.wellfit.entity.Unit;
import com.welberel.wellfit.entity.UserProfile;
import com.welberel.wellfit.stubs.ServiceHost;
import com.welberel.wellfit.stubs.StandIns;
import com.welberel.wellfit.stubs.ble.BleStandIns;
import com.welberel.wellfit.stubs.ble.CycleComputerStandIn;
import com.welberel.wellfit.stubs.ble.CycleComputerStandIn.RidingValues;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A ride with the cycle computer: its riding data, the C0 each second, its lap and music keys, its profile. */
@RunWith(RobolectricTestRunner.class)
public class CycleComputerRideJobsTest {

	@After
	public void tearDown() {
		// StandIns.ble is static and shared, so its devices are stopped here or they would carry
		// over into the next test.
		StandIns.ble.stopAll();
		WellfitService.isGoClick = false;
	}

	@Test
	public void meterDrivesRideGetsC0EachSecondAndItsKeysWork() throws Exception {
		JobSteps.startAndAgree();
		BleStandIns ble = StandIns.ble;
		CycleComputerStandIn meter = ble.cycleComputer;
		Activity ride = goWith(Unit.METRIC, meter, ble.heartRate);
		// Writes before this index come from connecting and Go, so the C0 search below looks only
		// at later ones.
		int writes = meter.getWrites().size();
		// the meter's own wheel and crank counts (A0): 2 wheel turns and 1 crank turn a second
		for (int i = 1; i <= 6; i++) {
			RidingValues v = new RidingValues();
			v.lapIndex = 1;
			// Worked values: at i = 1 the count is 12 at time 1024, at i = 2 it is 14 at 2048, so
			// 2 wheel turns and 1 crank turn every 1024 ticks; the crank gives the 60 asserted
			// below.
			v.speedCount = 10 + 2 * i;
			v.speedTime = 1024 * i;
			v.cadenceCount = i;
			v.cadenceTime = 1024 * i;
			meter.sendRidingData(v);
			ble.heartRate.sendHeartRate(150, 800);
			// Each pass(1) moves one second, so six packets span the time needed for at least two
			// C0 packets.
			pass(1);
		}
		assertEquals("14.4", text(ride, R.id.textView_speed));
		assertEquals("60", text(ride, R.id.textView_cadence));
		assertEquals("150", text(ride, R.id.textView_hr));
		// C0 each second once Go's D0, D1 and mode commands are out: phone battery 76 %, strap 90 % and on BLE
		List<byte[]> c0 = new ArrayList<>();
		for (byte[] w : meter.getWrites().subList(writes, meter.getWrites().size())) {
			// Bytes are signed, so 0xC0 reads as -64 and is masked to 0xFF before the comparison
			// with the int 0xC0.
			if (w.length > 0 && (w[0] & 0xFF) == 0xC0) {
				c0.add(w);
			}
		}
		// The count is the failure message, so a failure shows how many C0 packets were seen.
		assertTrue(String.valueOf(c0.size()), c0.size() >= 2);
		byte[] last = c0.get(c0.size() - 1);
		assertEquals(76, last[4]);
		assertEquals(90, last[15]);
		assertEquals(0x08, last[16]);

		meter.pressKey(CycleComputerStandIn.KEY_LAP, 2, 1);
		pass(1);
		assertEquals("Lap 2", text(ride, R.id.button_lap_status));

		AudioManager audio = (AudioManager) ride.getSystemService(Context.AUDIO_SERVICE);
		// The volume starts at 5 so that one volume-up key is seen as the change to 6.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		ImageView icon = ride.findViewById(R.id.imageView_music_state);
		meter.pressKey(CycleComputerStandIn.KEY_MUSIC, 0);
		meter.pressKey(CycleComputerStandIn.KEY_NEXT_SONG);
		meter.pressKey(CycleComputerStandIn.KEY_VOLUME_UP);
		// Duration.ZERO runs only the work already due, which is enough for the key handling to
		// update the icon and volume.
		JobSteps.idle(Duration.ZERO);
		assertEquals(R.drawable.img_icon_pause, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		meter.pressKey(CycleComputerStandIn.KEY_MUSIC, 1);
		JobSteps.idle(Duration.ZERO);
		assertEquals(R.drawable.img_icon_play, shadowOf(icon.getDrawable()).getCreatedFromResId());
		List<Integer> keys = new ArrayList<>();
		// Only key-down events are kept, so each dispatched press is counted once, in order.
		for (KeyEvent e : shadowOf(audio).getDispatchedMediaKeyEvents()) {
			if (e.getAction() == KeyEvent.ACTION_DOWN) {
				keys.add(e.getKeyCode());
			}
		}
		assertEquals(Arrays.asList(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PLAY,
				KeyEvent.KEYCODE_MEDIA_PAUSE), keys);

		// the profile that the meter reports (A2 then A3) reaches the app
		UserProfile reported = new UserProfile();
		reported.setUnit(Unit.METRIC);
		reported.setGender(Gender.MALE);
		reported.setHeight(183);
		reported.setWeight(77.5f);
		reported.setHeartRateRange(new HeartRateRange(95, 165));
		reported.setOdometer(1234.5f);
		// The profile is set on the meter first; sendProfile then sends it, and the service's copy
		// is read after the looper idles.
		meter.setProfile(reported, false);
		assertTrue(meter.sendProfile());
		JobSteps.idle(Duration.ZERO);
		UserProfile profile = ServiceHost.get(WellfitService.class).getUserProfile();
		// Delta 0 requires the height to arrive exactly; weight and odometer are floats and get
		// 0.01.
		assertEquals(183, profile.getHeight(), 0);
		assertEquals(77.5, profile.getWeight(), 0.01);
		assertEquals(165, profile.getHeartRateRange().getMax());
		assertEquals(1234.5, profile.getOdometer(), 0.01);
	}
}
