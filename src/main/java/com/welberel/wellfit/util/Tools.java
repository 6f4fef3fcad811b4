/*
 * Holds small helpers: a fixed pause between two packets, a click debounce kept in a static
 * timestamp, an installed-package check, and a store link that falls back to the web page.
 */
package com.welberel.wellfit.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class Tools {
	private static final long D0_D1_DELAY_MS = 300;
	private static final long DOUBLE_CLICK_MS = 800;
	private static long lastClickTime;

	/** Pause between sending the D0 and the D1 packet. */
	public static void d0AndD1Delay() {
		try {
			// Blocks the calling thread for 300 ms; an interrupt ends the wait early and the flag
			// is set again so callers can still see it.
			Thread.sleep(D0_D1_DELAY_MS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static boolean isFastDoubleClick() {
		long now = System.currentTimeMillis();
		// Example: clicks at T, T+500 and T+900 ms give false, true, false; a rejected click does
		// not move lastClickTime, so T+900 is measured from T.
		if (now - lastClickTime < DOUBLE_CLICK_MS) {
			return true;
		}
		lastClickTime = now;
		return false;
	}

	/** True when the package is installed. */
	public static boolean handleRequiredApp(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void guideToPlayStoreDownload(Context context, String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// When no app handles the market scheme, the same intent is retried with the web URL;
			// a second failure propagates.
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
			context.startActivity(intent);
		}
	}
}
