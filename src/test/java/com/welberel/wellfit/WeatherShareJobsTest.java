/*
 * Covers Home's weather tile and sharing a stored ride's detail screen to Twitter and Facebook.
 * The tests bring up local services from the stubs packages (WeatherServer, TwitterServer,
 * FacebookApp), send location fixes through the location shadow, drive the screens, and check both
 * what the UI shows and what the services received. freshInstallWithBike and rideDetail set up a
 * fresh first start with a preferred bike, and for the sharing tests a stored ride with its detail
 * screen open. Waits go through HistoryJobsTest.until, and results of screens started for a result
 * are handed back by hand as the system would.
 */
package com.welberel.wellfit;

import static com.welberel.wellfit.JobSteps.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welberel.wellfit.dao.HistoryDataDao;
import com.welberel.wellfit.dataholder.CycleSettingDataHolder;
import com.welberel.wellfit.dataholder.UserProfileSettingDataHolder;
import com.welberel.wellfit.entity.Bike;
import com.welberel.wellfit.entity.HistoryData;
import com.welberel.wellfit.entity.Unit;
import com.welberel.wellfit.stubs.Start;
import com.welberel.wellfit.stubs.facebook.FacebookApp;
import com.welberel.wellfit.stubs.twitter.TwitterServer;
import com.welberel.wellfit.stubs.weather.WeatherServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

/** Weather on Home, and sharing a ride to Twitter and Facebook. */
@RunWith(RobolectricTestRunner.class)
public class WeatherShareJobsTest {

	@Test
	public void homeShowsTheStandInsWeatherForTheFixInCelsiusThenFahrenheit() throws Exception {
		// Fresh install with a preferred bike, then the local weather service is started for the
		// app.
		freshInstallWithBike();
		WeatherServer.start(app());
		LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.10);
		fix.setLongitude(31.30);
		// The fix time is now, so the weather slot picked below matches the one the app uses.
		fix.setTime(System.currentTimeMillis());

		Activity home = Start.launch(app(), new Intent(app(), HomeActivity.class));
		TextView temperature = home.findViewById(R.id.textView_temperature);
		// Before any fix arrives the temperature shows "--".
		assertEquals("--", temperature.getText().toString());
		shadowOf(locationManager).simulateLocation(fix);
		HistoryJobsTest.until(() -> !"--".equals(temperature.getText().toString()));
		// Expected value: the service's nearest point's Celsius for the current time slot, rounded
		// to an int.
		int celsius = (int) Math.round(WeatherServer.nearest(30.10, 31.30).celsius[WeatherServer.slot(System.currentTimeMillis())]);
		assertEquals("Cairo", ((TextView) home.findViewById(R.id.textView_city)).getText().toString());
		assertEquals(String.valueOf(celsius), temperature.getText().toString());
		assertEquals("℃", ((TextView) home.findViewById(R.id.textView_temperature_unit)).getText().toString());
		ImageView icon = home.findViewById(R.id.imageView_waether);
		assertEquals(R.drawable.weather_sunny, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// imperial units; the next fix within minutes is answered from the saved weather
		new UserProfileSettingDataHolder(app()).setUnit(Unit.IMPERIAL);
		Activity again = Start.launch(app(), new Intent(app(), HomeActivity.class));
		TextView fahrenheit = again.findViewById(R.id.textView_temperature);
		shadowOf(locationManager).simulateLocation(fix);
		// Integer arithmetic truncates: 26 °C gives 234 / 5 = 46, plus 32 is 78.
		HistoryJobsTest.until(() -> String.valueOf(celsius * 9 / 5 + 32).equals(fahrenheit.getText().toString()));
		assertEquals("℉", ((TextView) again.findViewById(R.id.textView_temperature_unit)).getText().toString());
		assertEquals("Cairo", ((TextView) again.findViewById(R.id.textView_city)).getText().toString());
	}

	@Test
	public void twitterShareLogsInThenPostsTheRidePicture() throws Exception {
		Activity detail = rideDetail();
		TwitterServer.start();
		// The count before sharing, so the later checks look only at new posts.
		int posted = TwitterServer.posts().size();

		// a tap while the screen's map still loads does nothing
		Activity loading = Robolectric.buildActivity(HistoryDataDetailActivity.class, detail.getIntent()).create().start().resume().get();
		loading.findViewById(R.id.relativeLayout_twitter).performClick();
		JobSteps.idle(Duration.ofSeconds(1));
		assertNull(shadowOf(loading).getNextStartedActivityForResult());

		detail.findViewById(R.id.relativeLayout_twitter).performClick();
		// The login screen is started for a result; the wait ends once a request is queued.
		HistoryJobsTest.until(() -> shadowOf(detail).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult login = shadowOf(detail).getNextStartedActivityForResult();
		String url = login.intent.getStringExtra(WebViewActivity.EXTRA_URL);
		assertTrue(url, url.startsWith("http://127.0.0.1:" + TwitterServer.PORT + "/oauth/authorize?oauth_token="));

		// the user signs in on the page, which sends the web view to the callback with the verifier
		Activity web = Robolectric.buildActivity(WebViewActivity.class, login.intent).setup().get();
		// The authorize page is fetched without following redirects so its 302 Location, the
		// callback with the verifier, can be handed to the web view.
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		WebView webView = web.findViewById(R.id.webview);
		// The web view's client takes over the callback URL and finishes the login screen with its
		// result.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page.getHeaderField("Location")));
		assertTrue(web.isFinishing());
		// The login result goes back to the detail screen together with the original request
		// intent.
		shadowOf(detail).receiveResult(login.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());

		// One new post and the success toast together show that the share went through after
		// login.
		HistoryJobsTest.until(() -> TwitterServer.posts().size() == posted + 1
				&& app().getString(R.string.twitter_upload_success).equals(ShadowToast.getTextOfLatestToast()));
		TwitterServer.Post post = TwitterServer.posts().get(posted);
		assertEquals(app().getString(R.string.app_name), post.text);
		// The posted media must match byte for byte the picture saved as tmp_share.png in the
		// cache.
		assertArrayEquals(Files.readAllBytes(new File(detail.getCacheDir(), "tmp_share.png").toPath()), post.media);

		// the access token is kept: the next share posts without logging in again
		ShadowToast.reset();
		detail.findViewById(R.id.relativeLayout_twitter).performClick();
		HistoryJobsTest.until(() -> TwitterServer.posts().size() == posted + 2
				&& app().getString(R.string.twitter_upload_success).equals(ShadowToast.getTextOfLatestToast()));
		// No login screen is started this time, and the post goes out under the same screen name.
		assertNull(shadowOf(detail).getNextStartedActivityForResult());
		assertEquals(post.screenName, TwitterServer.posts().get(posted + 1).screenName);

		// the bike picture is no share button: nothing is saved, nothing posted
		File picture = new File(detail.getCacheDir(), "tmp_share.png");
		// The picture is removed first, so its absence afterwards shows the bike-picture tap saved
		// nothing.
		assertTrue(picture.delete());
		detail.findViewById(R.id.roundedImageView_my_bike).performClick();
		JobSteps.idle(Duration.ofSeconds(1));
		assertFalse(picture.exists());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void facebookShareGuidesToTheStoreThenHandsThePictureToTheFacebookApp() throws Exception {
		Activity detail = rideDetail();
		detail.findViewById(R.id.relativeLayout_facebook).performClick();
		JobSteps.idle(Duration.ZERO);
		AlertDialog guide = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app().getString(R.string.not_found_fb_to_download), shadowOf(guide).getMessage().toString());
		// With the Facebook app absent, the dialog's positive button opens the store page for its
		// package.
		guide.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		JobSteps.idle(Duration.ZERO);
		assertEquals("market://details?id=" + FacebookApp.PACKAGE, shadowOf(app()).getNextStartedActivity().getDataString());

		// Once the app is installed, a share intent goes to it; its protocol version equals the
		// second number given here.
		FacebookApp.install(app(), 20140204, 20170417);
		detail.findViewById(R.id.relativeLayout_facebook).performClick();
		JobSteps.idle(Duration.ZERO);
		Intent share = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(FacebookApp.PLATFORM_ACTIVITY, share.getAction());
		assertEquals(FacebookApp.PACKAGE, share.getPackage());
		assertEquals(20170417, share.getIntExtra("com.facebook.platform.protocol.PROTOCOL_VERSION", 0));
		// The shared photo is read back through its content URI and must have the same size as the
		// cached page picture.
		String photo = share.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getStringArrayList("PHOTOS").get(0);
		Bitmap sent = BitmapFactory.decodeStream(app().getContentResolver().openInputStream(Uri.parse(photo)));
		Bitmap page = BitmapFactory.decodeFile(new File(detail.getCacheDir(), "tmp_share.png").getPath());
		assertEquals(page.getWidth() + "x" + page.getHeight(), sent.getWidth() + "x" + sent.getHeight());
	}

	/** A stored ride's detail screen, after a fresh install with a bike. */
	private static Activity rideDetail() throws Exception {
		// The ride is stored for the bike, and its detail screen opens on that ride's id.
		Bike bike = freshInstallWithBike();
		HistoryData ride = new HistoryData();
		ride.setBikeId(bike.getId());
		ride.setBikeName(bike.getBikeName());
		ride.setStartRidingTime(3600);
		ride.setStopRidingTime(7200);
		ride.setRidingTime(3600);
		ride.setDist(2500);
		long rideId = new HistoryDataDao(app()).insert(ride).getId();
		Activity detail = Start.launch(app(), new Intent(app(), HistoryDataDetailActivity.class).putExtra("HistoryDataId", rideId));
		// Removes every queued start-for-result request, so later checks see only what the detail
		// screen starts.
		while (shadowOf(detail).getNextStartedActivityForResult() != null) {
			// screens opened before this one
		}
		return detail;
	}

	private static Bike freshInstallWithBike() throws Exception {
		// Only the bike's name is set before it is saved as the preferred bike.
		JobSteps.startAndAgree();
		Bike bike = new Bike();
		bike.setBikeName("Road");
		new CycleSettingDataHolder(app()).setPreferredBike(bike);
		return bike;
	}
}
