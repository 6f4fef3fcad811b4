package com.welberel.wellfit.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.welberel.wellfit.stubs.twitter.TwitterServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part of the README's start: Robolectric stands in for the phone. It grants the
 * manifest's permissions as a user would, starts the stand-ins in stubs/, starts the launcher that
 * the manifest names, follows the activities it opens, prints the screen in front with its visible
 * texts and saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		TwitterServer.start();
		Activity front = boot();
		System.out.println("In front: " + front.getClass().getName());
		printTexts(front.getWindow().getDecorView());
		View screen = front.getWindow().getDecorView();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog over it:");
			screen = dialog.getWindow().getDecorView();
			printTexts(screen);
		}
		save(front.getWindow().getDecorView(), new File("target/start.png"));
		if (screen != front.getWindow().getDecorView()) {
			save(screen, new File("target/start-dialog.png"));
		}
	}

	/**
	 * What the phone does when the user taps the app's icon on a fresh install: grants the
	 * permissions, starts the stand-ins, starts the launcher; returns the screen in front.
	 */
	public static Activity boot() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// a new process: the Facebook SDK's static state from an earlier run in this JVM, which holds
		// that run's application, is gone
		ReflectionHelpers.setStaticField(FacebookSdk.class, "sdkInitialized", false);
		PackageManager pm = app.getPackageManager();
		String[] permissions = pm.getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(permissions);
		ServiceHost.install(app);
		StandIns.start(app);
		return launch(app, pm.getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Starts the intent's activity and each one that it opens in turn; returns the last. */
	public static Activity launch(Application app, Intent intent) throws ClassNotFoundException {
		Activity activity = null;
		while (intent != null) {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			activity = Robolectric.buildActivity(cls, intent).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			ServiceHost.runStartedServices(app);
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(app).getNextStartedActivity();
			while (intent != null && intent.getComponent() == null) {
				intent = shadowOf(app).getNextStartedActivity();
			}
		}
		return activity;
	}

	static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}

	static void save(View view, File file) throws Exception {
		if (view.getWidth() == 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, 480, 800);
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
