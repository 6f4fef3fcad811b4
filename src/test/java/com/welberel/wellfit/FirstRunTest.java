/*
 * Checks the first start: the launcher leads to Home, and with no bike stored, agreeing to the
 * privacy policy opens the user profile screen. Under the Taiwan locale the privacy dialog loads
 * that locale's HTML page. Both buttons stay disabled for 7 s while the agree label counts down,
 * and declining closes Home. Declining also stores the check-privacy preference as false, and on
 * the next launch a new dialog appears with agree disabled again. The locale is restored in
 * finally.
 */
package com.welberel.wellfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.welberel.wellfit.stubs.Start;
import com.welberel.wellfit.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	@Test
	public void launcherLeadsHomeAndAgreeWithNoBikeOpensProfile() throws Exception {
		Activity next = JobSteps.startAndAgree();
		assertTrue(String.valueOf(next), next instanceof UserProfileSettingActivity);
	}

	@Test
	public void privacyPageFollowsLocaleWaitsSevenSecondsAndDeclineClosesUntilNextStart() throws Exception {
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.TAIWAN);
		try {
			Activity home = Start.boot();
			assertTrue(home instanceof HomeActivity);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			assertEquals("file:///android_asset/privacyPolicyChTW.html",
					shadowOf(webView(dialog.getWindow().getDecorView())).getLastLoadedUrl());

			Button agree = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			Button decline = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			// At 6.9 s the countdown shows 0 but both buttons are still disabled; 0.2 s more
			// passes the 7 s mark.
			JobSteps.idle(Duration.ofMillis(6900));
			assertFalse(agree.isEnabled() || decline.isEnabled());
			assertEquals(home.getString(R.string.agree_privacy) + "(0)", agree.getText().toString());
			JobSteps.idle(Duration.ofMillis(200));
			assertTrue(agree.isEnabled() && decline.isEnabled());

			decline.performClick();
			JobSteps.idle(Duration.ZERO);
			assertTrue(home.isFinishing());
			// The default true is passed, so false here means the decline stored the key.
			assertFalse(SharedPreferencesUtil.getBoolean(home, HomeActivity.getCheckPrivacyKey, true));

			Start.launch(JobSteps.app(), JobSteps.app().getPackageManager()
					.getLaunchIntentForPackage(JobSteps.app().getPackageName()));
			AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
			// A different dialog object proves the relaunch built a new dialog instead of showing
			// the old one.
			assertNotSame(dialog, again);
			assertTrue(again.isShowing());
			assertFalse(again.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		} finally {
			Locale.setDefault(locale);
		}
	}

	/**
	 * Depth-first search of the dialog's view tree; it returns the first WebView found, or null
	 * when there is none.
	 */
	private static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
