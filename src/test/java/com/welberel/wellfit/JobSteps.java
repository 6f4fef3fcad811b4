package com.welberel.wellfit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.welberel.wellfit.entity.Bike;
import com.welberel.wellfit.stubs.ServiceHost;
import com.welberel.wellfit.stubs.Start;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Steps a user takes, shared by the job tests: each goes through the README's start. */
public class JobSteps {

	/** The start on a fresh install, with the privacy policy agreed to; returns the screen that Agree opens. */
	public static Activity startAndAgree() throws Exception {
		bootAndAgree();
		return follow();
	}

	/** The start, with the privacy policy agreed to after its 7 s wait; returns Home. */
	public static Activity bootAndAgree() throws Exception {
		Activity home = Start.boot();
		idle(Duration.ofSeconds(7));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(Duration.ofSeconds(1));
		return home;
	}

	/** A bike as the bike screen fills it, with the cycle-computer stand-in chosen when an address is given. */
	public static Bike bike(String name, String meterAddress) {
		Bike bike = new Bike();
		bike.setBikeName(name);
		bike.setWheelSize(2096);
		bike.setWarrantyKm(500);
		bike.setHrTargetZoneMin(90);
		bike.setHrTargetZoneMax(120);
		bike.setCalorieGoal(500);
		bike.setRpmLimit(100);
		if (meterAddress != null) {
			bike.setCycleComputerBleName("MIRROR100 Stand-in");
			bike.setCycleComputerBleAddress(meterAddress);
		}
		return bike;
	}

	/** Runs what is due on the main looper within the given time, and the services started meanwhile. */
	public static void idle(Duration duration) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
		ServiceHost.runStartedServices(app());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the screens that the app has started since, as the phone would; returns the last, or null. */
	public static Activity follow() throws Exception {
		idle(Duration.ZERO);
		Intent next = shadowOf(app()).getNextStartedActivity();
		return next == null ? null : Start.launch(app(), next);
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
