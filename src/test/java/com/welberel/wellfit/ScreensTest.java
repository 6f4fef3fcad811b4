/*
 * Opens each activity named here and the Home fragments reached from the drawer, after binding the
 * app's services through ServiceHost and granting every permission the manifest requests. Each
 * open or page step catches any Throwable, notes a message in the failures list and carries on, so
 * a single run reports every failing screen and one assertion at the end lists them all. A bike
 * and one ride are stored first so that the history, detail, lap and sensor screens have a record
 * for their ids. When the screens.dir property is set, save draws each shown window into a PNG
 * named after the class.
 */
package com.welberel.wellfit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.welberel.wellfit.dao.HistoryDataDao;
import com.welberel.wellfit.dataholder.CycleSettingDataHolder;
import com.welberel.wellfit.entity.Bike;
import com.welberel.wellfit.entity.HistoryData;
import com.welberel.wellfit.entity.SensorTypeEnum;
import com.welberel.wellfit.fragment.EmailNotifySettingFragment;
import com.welberel.wellfit.fragment.HomeFragment;
import com.welberel.wellfit.fragment.InformationFragment;

import com.welberel.wellfit.stubs.ServiceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens every activity of the manifest and the fragments that Home shows, once each, with the
 * app's services bound as on a phone, and collects every screen that fails to open. With
 * -Dscreens.dir=DIR each screen is also saved there as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
	/**
	 * Filled by check and by the catch blocks; the test fails at the end if it holds anything.
	 */
	private final List<String> failures = new ArrayList<>();
	private Application app;
	/**
	 * Null unless screens.dir is set, in which case no screenshots are written.
	 */
	private File shots;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ServiceHost.install(app);
		// Grants every permission the manifest requests, so no screen stops on a permission
		// prompt.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
		String dir = System.getProperty("screens.dir");
		shots = dir == null ? null : new File(dir);
	}

	@Test
	public void everyScreenOpens() {
		// A fresh install: the launcher seeds the skin setting and hands over to Home.
		open(WellcomeActivity.class, new Intent(), false);
		Intent next = shadowOf(app).getNextStartedActivity();
		check(next != null && HomeActivity.class.getName().equals(next.getComponent().getClassName()),
				"WellcomeActivity: did not open HomeActivity");

		// A bike and one stored ride give the screens that look up a bike or ride id something to
		// show.
		Bike bike = JobSteps.bike("Road bike", null);
		new CycleSettingDataHolder(app).setPreferredBike(bike);
		HistoryData ride = new HistoryData();
		ride.setBikeId(bike.getId());
		ride.setBikeName(bike.getBikeName());
		ride.setStartRidingTime(3600);
		ride.setStopRidingTime(7200);
		ride.setRidingTime(3600);
		ride.setDist(2500);
		ride.setAvgSpeed(250);
		ride.setMaxSpeed(420);
		// The id of the inserted ride is passed to the detail and lap screens below.
		long rideId = new HistoryDataDao(app).insert(ride).getId();

		Activity home = open(HomeActivity.class, new Intent());
		if (home != null) {
			// Row -1 clicks nothing and checks the page Home shows first.
			page(home, -1, HomeFragment.class);
			// Drawer rows 5 and 7: Information and the e-mail notification page.
			page(home, 5, InformationFragment.class);
			page(home, 7, EmailNotifySettingFragment.class);
		}
		open(RidingViewActivity.class, new Intent());
		open(HistoryDataListActivity.class, new Intent());
		// These screens look up the stored ride by the id in their extras.
		open(HistoryDataDetailActivity.class, new Intent().putExtra("HistoryDataId", rideId));
		open(HistoryLapActivity.class, new Intent().putExtra("HistoryLapSuperId", rideId));
		open(UserProfileSettingActivity.class, new Intent());
		open(CycleSettingActivity.class, new Intent());
		open(SensorSettingActivity.class, new Intent().putExtra("BikeId", bike.getId()));
		open(SensorListActivity.class, new Intent().putExtra("SensorType", SensorTypeEnum.HR.toString()));
		open(MyBikeAcitivity.class, new Intent());
		open(DataSettingActivity.class, new Intent());
		open(SkinSettingActivity1.class, new Intent());
		open(SkinSettingActivity2.class, new Intent());
		open(WebViewActivity.class, new Intent().putExtra(WebViewActivity.EXTRA_URL, "about:blank"));
		open(DebugPageActivity.class, new Intent());
		open(NotifyDialog.class, new Intent().putExtra("dlg_content_string", "Goal achieved"));

		assertTrue(String.join("\n", failures), failures.isEmpty());
	}

	private Activity open(Class<? extends Activity> cls, Intent intent) {
		return open(cls, intent, true);
	}

	/** A screen that stays shows its content; the launcher only hands over and finishes. */
	private Activity open(Class<? extends Activity> cls, Intent intent, boolean stays) {
		String name = cls.getSimpleName();
		try {
			// setClass changes the caller's intent as well; setup takes the activity through
			// create, start and resume.
			Activity activity = Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			ViewGroup content = activity.findViewById(android.R.id.content);
			// A screen meant to stay fails if it is finishing, and the launcher fails if it is
			// not.
			check(activity.isFinishing() != stays, name + (stays ? ": closed itself" : ": did not finish"));
			check(!stays || content.getChildCount() > 0, name + ": shows no content");
			save(activity.getWindow().getDecorView(), name);
			return activity;
		} catch (Throwable t) {
			t.printStackTrace();
			failures.add(name + ": " + t);
			return null;
		}
	}

	/** Picks a drawer row (or none for the first page) and checks the fragment that Home shows. */
	private void page(Activity home, int row, Class<? extends Fragment> cls) {
		String name = cls.getSimpleName();
		try {
			if (row >= 0) {
				ListView drawer = home.findViewById(R.id.listView_navigation);
				drawer.performItemClick(null, row, row);
				// A second of looper time lets the drawer's click run, and executing pending
				// transactions commits the new fragment before the lookup.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				home.getFragmentManager().executePendingTransactions();
			}
			Fragment fragment = home.getFragmentManager().findFragmentById(R.id.frameLayout_container);
			// The fragment must be of the expected class and have a view, otherwise the page
			// counts as not shown.
			check(cls.isInstance(fragment) && fragment.getView() != null, name + ": not shown");
			save(home.getWindow().getDecorView(), name);
		} catch (Throwable t) {
			t.printStackTrace();
			failures.add(name + ": " + t);
		}
	}

	private void check(boolean ok, String failure) {
		if (!ok) {
			failures.add(failure);
		}
	}

	private void save(View view, String name) throws Exception {
		// A view with width 0 has not been laid out, and a bitmap of that size can't be created,
		// so it is skipped.
		if (shots == null || view.getWidth() == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		shots.mkdirs();
		// The file is named after the simple class name, so each screen overwrites its own earlier
		// picture.
		try (FileOutputStream out = new FileOutputStream(new File(shots, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
