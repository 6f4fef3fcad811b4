/*
 * Shows one stored ride in detail. It loads the ride record and its samples through the two DAOs,
 * using the id passed in the intent, and fills the summary text views with scaled, span-styled
 * values. It also feeds five line charts from the samples and draws the GPS track once the map is
 * ready. Every share button ends in one map snapshot callback. That callback renders the scroll
 * view to a bitmap, pastes the map image over it and saves a PNG in the cache directory. It then
 * hands the file to the Facebook dialog, a share intent or the Twitter login-and-upload tasks, as
 * chosen by whatSocialUse. The sample list, the map handle and the Twitter tokens are fields
 * shared by these steps, and the map handle stays null until onMapReady runs.
 */
package com.welberel.wellfit;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;

import com.welberel.wellfit.asynctask.TwitterLoginAsyncTask;
import com.welberel.wellfit.asynctask.TwitterPostAsyncTask;
import com.welberel.wellfit.dao.HistoryDataDao;
import com.welberel.wellfit.dao.HistorySubDataDao;
import com.welberel.wellfit.dataholder.UserProfileSettingDataHolder;
import com.welberel.wellfit.entity.HistoryData;
import com.welberel.wellfit.entity.HistorySubData;
import com.welberel.wellfit.entity.Unit;
import com.welberel.wellfit.handler.CycleBitmapHandler;
import com.welberel.wellfit.util.DateUtil;
import com.welberel.wellfit.util.ToastUtil;
import com.welberel.wellfit.util.Tools;
import com.welberel.wellfit.util.TypeFaceUtil;
import com.welberel.wellfit.util.UnitLimitConvertUtil;
import com.welberel.wellfit.util.WorkaroundMapFragment;
import com.welberel.wellfit.view.LineChartView;
import com.welberel.wellfit.view.ShapeImageView;
import com.facebook.FacebookSdk;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Acts as its own click, touch and map-ready listener, so onClick and onTouch tell their sources
 * apart by comparing the view they receive with the stored view fields.
 */
public class HistoryDataDetailActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener,OnMapReadyCallback {
	private HistoryDataDao mHistoryDataDao;
	private HistorySubDataDao mHistorySubDataDao;
	private UserProfileSettingDataHolder mUserProfileSettingDataHolder;
	/**
	 * Ride id from the "HistoryDataId" extra, 0 when the extra is absent. The lap branch of
	 * onClick reuses it both to reload the record and to pass it to the lap screen.
	 */
	private long mId;

	private RelativeLayout mRelativeLayoutFacebook;
	private RelativeLayout mRelativeLayoutGooglePlus;
	private RelativeLayout mRelativeLayoutTwitter;

	private TextView mTextViewBack;
	private ShapeImageView mRoundedImageView;
	private ShareDialog mShareDialog;
	private LinearLayout mLinearLayoutLap;

	/**
	 * Null until onMapReady runs; onClick requests a snapshot only once it is set, and loadMapPath
	 * is reached only after it is set.
	 */
	private GoogleMap mGoogleMap;
	public static final boolean forLineChartScrollTest = false;
	/**
	 * Request code for the Twitter sign-in page; onActivityResult acts only on this code together
	 * with RESULT_OK.
	 */
	public static final int WEBVIEW_REQUEST_CODE = 100;

	/**
	 * Set from the login task's result and handed to the upload task, which uses it with the
	 * verifier on the first upload.
	 */
	private RequestToken mRequestToken;

	private Twitter mTwitter;
	/**
	 * Kept after the upload task returns a token, so later Twitter shares skip the sign-in page
	 * and upload with a null verifier.
	 */
	private AccessToken mTwitterAccessToken;

	/**
	 * Doubles as a busy flag. While it is non-null, both Twitter task starters return without
	 * doing anything, and each task's onDone dismisses it and clears it.
	 */
	private ProgressDialog mProgressDialog;
	final String TAG = "HistoryDataDetailPage";
	private MapFragment mapFragment;

	private ScrollView scrollView_root;

	/**
	 * Filled in initViews before getMapAsync is called, so the samples are in place when
	 * onMapReady draws the path.
	 */
	private List<HistorySubData> subData;

	/**
	 * Scale applied to unit suffixes so the number stays dominant.
	 */
	private final float UNIT_RELATIVE_SIZE = 0.4f;

	/**
	 * 分享照片
	 */
	final String fileName = "tmp_share.png";

	private final String fbString = "FB";
	private final String g_plusString = "G+";
	private final String twString = "TW";
	/**
	 * Records which share target was tapped. onClick writes it, and the snapshot callback and the
	 * install dialog read it later, so it must be set before the snapshot is requested.
	 */
	private String whatSocialUse = "";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.activity_history_data_detail);
		mHistoryDataDao = new HistoryDataDao(this);
		mHistorySubDataDao = new HistorySubDataDao(this);

		// One client is built per activity and passed to both the login task and the upload task.
		mTwitter = new TwitterFactory().getInstance();
		mTwitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");


		mId = getIntent().getLongExtra("HistoryDataId", 0);

		// Created before initViews because the distance and speed formatters read the unit setting
		// from it.
		mUserProfileSettingDataHolder = new UserProfileSettingDataHolder(this);


		initActionBar();
		initViews();
	}

	/**
	 * Swaps in a custom action bar layout. The back label gets this activity as its click
	 * listener, which both onClick and onBackPressed depend on.
	 */
	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.actionbar_back);

		TextView textViewTitle;
		textViewTitle = (TextView) actionBar.getCustomView()
				.findViewById(R.id.textView_title);
		textViewTitle.setTypeface(TypeFaceUtil.getTypeface1(this));
		textViewTitle.setText(getString(R.string.menu_history));

		mTextViewBack = (TextView) actionBar.getCustomView()
				.findViewById(R.id.textView_back);
		mTextViewBack.setTypeface(TypeFaceUtil.getTypeface3(this));
		mTextViewBack.setOnClickListener(this);
	}

	private void initViews() {
		scrollView_root = (ScrollView) findViewById(R.id.scrollView_root);
		// The whole screen is built from this one record, and every getter call below expects the
		// DAO to have found the id.
		HistoryData historyData = mHistoryDataDao.get(mId);

		// The SDK gets its app id and is initialized before the ShareDialog is constructed two
		// lines down.
		FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
		FacebookSdk.sdkInitialize(this);
		mShareDialog = new ShareDialog(this);

		mRoundedImageView = (ShapeImageView) findViewById(R.id.roundedImageView_my_bike);
		// load from local image or use default image
		Bitmap bitmap = CycleBitmapHandler.load(this, historyData.getBikeId());
		if (bitmap == null) {
			mRoundedImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R
					.drawable.img_icon_default_bike));
		} else {
			mRoundedImageView.setImageBitmap(bitmap);
		}
		mRoundedImageView.setOnClickListener(this);

		TextView textViewTitle;
		textViewTitle = (TextView) findViewById(R.id.textView_title);
		textViewTitle.setTypeface(TypeFaceUtil.getTypeface1(this));
		textViewTitle.setText(historyData.getBikeName());
		textViewTitle.setSelected(true);


		TextView textViewDate;
		textViewDate = (TextView) findViewById(R.id.textView_date);
		textViewDate.setTypeface(TypeFaceUtil.getTypeface1(this));
		// With no stop time recorded, the end is estimated by adding ten per stored sample to the
		// start value before conversion. For example, 30 samples add 300 to the start value.
		if (historyData.getStopRidingTime() == 0) {
			textViewDate.setText(toDateString(
					DateUtil.toStartRidingDate((int) historyData.getStartRidingTime()),
					DateUtil.toStartRidingDate((int) historyData.getStartRidingTime() +
							historyData.getDataSize() * 10)));
		} else {
			textViewDate.setText(toDateString(
					DateUtil.toStartRidingDate((int) historyData.getStartRidingTime()),
					DateUtil.toStartRidingDate((int) historyData.getStopRidingTime())));
		}

		TextView textViewRideTimeTitle;
		textViewRideTimeTitle = (TextView) findViewById(R.id.textView_ride_time_label);
		textViewRideTimeTitle.setTypeface(TypeFaceUtil.getTypeface1(this));

		TextView textViewRideTime;
		textViewRideTime = (TextView) findViewById(R.id.textView_ride_time);
		textViewRideTime.setTypeface(TypeFaceUtil.getTypeface1(this));
		textViewRideTime.setText(toFormatTime(historyData.getRidingTime()));

		TextView textViewRideDistanceTitle;
		textViewRideDistanceTitle = (TextView) findViewById(R.id.textView_distance_label);
		textViewRideDistanceTitle.setTypeface(TypeFaceUtil.getTypeface1(this));

		TextView textViewDistance;
		textViewDistance = (TextView) findViewById(R.id.textView_distance);
		textViewDistance.setTypeface(TypeFaceUtil.getTypeface1(this));
		textViewDistance.setText(getDistanceString(historyData.getDist()));

		TextView textViewCalorieTitle;
		textViewCalorieTitle = (TextView) findViewById(R.id.textView_calorie_label);
		textViewCalorieTitle.setTypeface(TypeFaceUtil.getTypeface1(this));

		TextView textViewCalorie;
		textViewCalorie = (TextView) findViewById(R.id.textView_calorie);
		textViewCalorie.setTypeface(TypeFaceUtil.getTypeface1(this));
		textViewCalorie.setText(getCalorieString(historyData.getCalory()));

		TextView textViewAvgHR_Title;
		textViewAvgHR_Title = (TextView) findViewById(R.id.textView_avg_hr_label);
		textViewAvgHR_Title.setTypeface(TypeFaceUtil.getTypeface1(this));

		TextView textViewAvgHR;
		textViewAvgHR = (TextView) findViewById(R.id.textView_avg_hr);
		textViewAvgHR.setTypeface(TypeFaceUtil.getTypeface1(this));
		textViewAvgHR.setText(getBPMString(historyData.getAvgHR()));

		TextView textViewMaxSpeedTitle;
		textViewMaxSpeedTitle = (TextView) findViewById(R.id.textView_max_speed_label);
		textViewMaxSpeedTitle.setTypeface(TypeFaceUtil.getTypeface1(this));

		TextView textViewMaxSpeed;
		textViewMaxSpeed = (TextView) findViewById(R.id.textView_max_speed);
		textViewMaxSpeed.setTypeface(TypeFaceUtil.getTypeface1(this));
		textViewMaxSpeed.setText(getSpeedString(historyData.getMaxSpeed()));

		TextView textViewAvgSpeedTitle;
		textViewAvgSpeedTitle = (TextView) findViewById(R.id.textView_avg_speed_label);
		textViewAvgSpeedTitle.setTypeface(TypeFaceUtil.getTypeface1(this));

		TextView textViewAvgSpeed;
		textViewAvgSpeed = (TextView) findViewById(R.id.textView_avg_speed);
		textViewAvgSpeed.setTypeface(TypeFaceUtil.getTypeface1(this));
		textViewAvgSpeed.setText(getSpeedString(historyData.getAvgSpeed()));

		TextView textViewMaxHR_Title;
		textViewMaxHR_Title = (TextView) findViewById(R.id.textView_max_hr_label);
		textViewMaxHR_Title.setTypeface(TypeFaceUtil.getTypeface1(this));

		TextView textViewMaxHR;
		textViewMaxHR = (TextView) findViewById(R.id.textView_max_hr);
		textViewMaxHR.setTypeface(TypeFaceUtil.getTypeface1(this));
		textViewMaxHR.setText(getBPMString(historyData.getMaxHR()));

		TextView textViewMaxRPM_Title;
		textViewMaxRPM_Title = (TextView) findViewById(R.id.textView_max_rpm_label);
		textViewMaxRPM_Title.setTypeface(TypeFaceUtil.getTypeface1(this));

		TextView textViewMaxRPM;
		textViewMaxRPM = (TextView) findViewById(R.id.textView_max_rpm);
		textViewMaxRPM.setTypeface(TypeFaceUtil.getTypeface1(this));
		textViewMaxRPM.setText(getRPMString(historyData.getMaxRPM()));

		TextView textViewAvgRPM_Title;
		textViewAvgRPM_Title = (TextView) findViewById(R.id.textView_avg_rpm_label);
		textViewAvgRPM_Title.setTypeface(TypeFaceUtil.getTypeface1(this));

		TextView textViewAvgRPM;
		textViewAvgRPM = (TextView) findViewById(R.id.textView_avg_rpm);
		textViewAvgRPM.setTypeface(TypeFaceUtil.getTypeface1(this));
		textViewAvgRPM.setText(getRPMString(historyData.getAvgRPM()));

		TextView textViewAvgPowerTitle;
		textViewAvgPowerTitle = (TextView) findViewById(R.id.textView_avg_power_label);
		textViewAvgPowerTitle.setTypeface(TypeFaceUtil.getTypeface1(this));

		TextView textViewAvgPower;
		textViewAvgPower = (TextView) findViewById(R.id.textView_avg_power);
		textViewAvgPower.setTypeface(TypeFaceUtil.getTypeface1(this));
		textViewAvgPower.setText(getPowerString(historyData.getAvgPOWER()));

		TextView textViewMaxPowerTitle;
		textViewMaxPowerTitle = (TextView) findViewById(R.id.textView_max_power_label);
		textViewMaxPowerTitle.setTypeface(TypeFaceUtil.getTypeface1(this));

		TextView textViewMaxPower;
		textViewMaxPower = (TextView) findViewById(R.id.textView_max_power);
		textViewMaxPower.setTypeface(TypeFaceUtil.getTypeface1(this));
		textViewMaxPower.setText(getPowerString(historyData.getMaxPOWER()));

		TextView textViewLapTitle;
		textViewLapTitle = (TextView) findViewById(R.id.textView_lap_label);
		textViewLapTitle.setTypeface(TypeFaceUtil.getTypeface1(this));

		TextView textViewLap;
		textViewLap = (TextView) findViewById(R.id.textView_lap);
		textViewLap.setTypeface(TypeFaceUtil.getTypeface1(this));
		textViewLap.setText(String.valueOf(historyData.getLapSize()));

		mLinearLayoutLap = (LinearLayout) findViewById(R.id.linearLayout_lap);
		// Made clickable with both listeners: onTouch swaps the pressed background and returns
		// false, so onClick still receives the tap.
		mLinearLayoutLap.setClickable(true);
		mLinearLayoutLap.setOnTouchListener(this);
		mLinearLayoutLap.setOnClickListener(this);

		// Holds one row per recorded sample. The five chart lists below are filled in the same
		// order, so index i is the same sample in every chart.
		subData = mHistorySubDataDao.getBySuperId(historyData.getId());

		List<Float> chartDataSpeed = new ArrayList<Float>();
		List<Float> chartDataRPM = new ArrayList<Float>();
		List<Float> chartDataHR = new ArrayList<Float>();
		List<Float> chartDataALT = new ArrayList<Float>();
		List<Float> chartDataPower = new ArrayList<Float>();
		for (int i = 0; i < subData.size(); i++) {
			// Stored speed is in tenths, the same scaling as getSpeedString, so a stored 253 plots
			// as 25.3.
			chartDataSpeed.add((float) (subData.get(i).getSpeed() * 0.1));
			chartDataHR.add((float) subData.get(i).getHR());
			chartDataRPM.add((float) subData.get(i).getRPM());
			chartDataALT.add((float) subData.get(i).getAlt());
			chartDataPower.add((float) subData.get(i).getPower());
		}

		TextView textViewSpeedLineChartTitle;
		textViewSpeedLineChartTitle = (TextView) findViewById(R.id
				.textView_speed_linechart_label);
		textViewSpeedLineChartTitle.setTypeface(TypeFaceUtil.getTypeface1(this));

		LineChartView lineChartViewSpeed = (LineChartView) findViewById(R.id.linechart_speed);
		// All five charts share the ride's start date and follow the same setup; they differ only
		// in maximum, axis range, colours and data.
		lineChartViewSpeed.setMaxValue(200);
		lineChartViewSpeed.setYAxisRange(20);

		lineChartViewSpeed.setLineColor(0xffaa0000);
		lineChartViewSpeed.setSelectedColor(0x99ff0000);
		lineChartViewSpeed.setStartDate(DateUtil.toStartRidingDate(
				(int) historyData.getStartRidingTime()));
		lineChartViewSpeed.setChartData(chartDataSpeed);

		TextView textViewHRLineChartTitle;
		textViewHRLineChartTitle = (TextView) findViewById(R.id.textView_hr_linechart_label);
		textViewHRLineChartTitle.setTypeface(TypeFaceUtil.getTypeface1(this));

		LineChartView lineChartViewHR = (LineChartView) findViewById(R.id.linechart_hr);
		lineChartViewHR.setMaxValue(240);
		lineChartViewHR.setYAxisRange(30);

		lineChartViewHR.setLineColor(0xff28569d);
		lineChartViewHR.setSelectedColor(0x9928569d);
		lineChartViewHR.setStartDate(DateUtil.toStartRidingDate(
				(int) historyData.getStartRidingTime()));
		lineChartViewHR.setChartData(chartDataHR);

		TextView textViewRPMLineChartTitle;
		textViewRPMLineChartTitle = (TextView) findViewById(R.id.textView_rpm_linechart_label);
		textViewRPMLineChartTitle.setTypeface(TypeFaceUtil.getTypeface1(this));

		LineChartView lineChartViewRPM = (LineChartView) findViewById(R.id.linechart_rpm);
		lineChartViewRPM.setMaxValue(240);
		lineChartViewRPM.setYAxisRange(30);

		lineChartViewRPM.setLineColor(0xff7a1a89);
		lineChartViewRPM.setSelectedColor(0x997a1a89);
		lineChartViewRPM.setStartDate(DateUtil.toStartRidingDate(
				(int) historyData.getStartRidingTime()));
		lineChartViewRPM.setChartData(chartDataRPM);

		TextView textViewALTLineChartTitle;
		textViewALTLineChartTitle = (TextView) findViewById(R.id
				.textView_alt_linechart_label);
		textViewALTLineChartTitle.setTypeface(TypeFaceUtil.getTypeface1(this));

		LineChartView lineChartViewALT = (LineChartView) findViewById(R.id.linechart_alt);
		lineChartViewALT.setMaxValue(4000);
		lineChartViewALT.setYAxisRange(250);

		lineChartViewALT.setLineColor(0xff2ba046);
		lineChartViewALT.setSelectedColor(0x992ba046);
		lineChartViewALT.setStartDate(DateUtil.toStartRidingDate(
				(int) historyData.getStartRidingTime()));
		lineChartViewALT.setChartData(chartDataALT);


		TextView textViewPowerLineChartTitle;
		textViewPowerLineChartTitle = (TextView) findViewById(R.id.textView_power_linechart_label);
		textViewPowerLineChartTitle.setTypeface(TypeFaceUtil.getTypeface1(this));

		LineChartView lineChartViewPower = (LineChartView) findViewById(R.id.linechart_power);
		lineChartViewPower.setMaxValue(500);
		lineChartViewPower.setYAxisRange(100);

		lineChartViewPower.setLineColor(0xffeb6100);
		lineChartViewPower.setSelectedColor(0x99eb6100);
		lineChartViewPower.setStartDate(DateUtil.toStartRidingDate(
				(int) historyData.getStartRidingTime()));
		lineChartViewPower.setChartData(chartDataPower);

		// The layout's map fragment must be a WorkaroundMapFragment, because this cast and the
		// touch hook below depend on it. getMapAsync later calls onMapReady on this activity.
		mapFragment =(WorkaroundMapFragment) getFragmentManager().findFragmentById(R.id.fragment_map);
		mapFragment.getMapAsync(this);

		//加入自己的listener 這樣可以在onInterceptEvent中攔截touch的事件,以免控制不了scrollview
		((WorkaroundMapFragment) getFragmentManager()
		        .findFragmentById(R.id.fragment_map))
		        .setListener(new WorkaroundMapFragment.OnTouchListener() {
		            @Override
		            public void onTouch() {
		                scrollView_root.requestDisallowInterceptTouchEvent(true);
		            }
		        });


		mRelativeLayoutFacebook = (RelativeLayout) findViewById(
				R.id.relativeLayout_facebook);
		mRelativeLayoutFacebook.setOnClickListener(this);

		mRelativeLayoutGooglePlus = (RelativeLayout) findViewById(
				R.id.relativeLayout_google_plus);
		mRelativeLayoutGooglePlus.setOnClickListener(this);
		mRelativeLayoutGooglePlus.setVisibility(View.GONE);

		mRelativeLayoutTwitter = (RelativeLayout) findViewById(
				R.id.relativeLayout_twitter);
		mRelativeLayoutTwitter.setOnClickListener(this);
	}

	/**
	 * Called only from onMapReady, so mGoogleMap is already set. A null list draws nothing, while
	 * an empty list adds an empty polyline and no marker.
	 */
	private void loadMapPath(List<HistorySubData> rideSubData) {
		if (rideSubData == null)
			return;

		PolylineOptions polylineOptions = new PolylineOptions().color(Color.RED).width(8);
		// Samples outside the valid latitude and longitude ranges, and samples without a fix (a
		// zero latitude or longitude, as the end marker check below reads them), are dropped from
		// the line, but they still count for that check.
		for (HistorySubData data : rideSubData)
			if(data.getLon() <= 180 && data.getLon() >= -180 && data.getLat() <= 90 && data.getLat() >= -90
					&& data.getLat() != 0 && data.getLon() != 0)
				polylineOptions.add(new LatLng(data.getLat(), data.getLon()));

		MarkerOptions endMarker = null;
		// The camera and the bike marker follow only the last sample. If that sample has no fix,
		// the line is still drawn but the camera stays where it was.
		if (rideSubData.size() > 0) {
			HistorySubData point = rideSubData.get(rideSubData.size() - 1);
			if(point.getLat() != 0 && point.getLon() != 0) {
				// Zoom level 16 centres the view on the last position.
				mGoogleMap.moveCamera(
						CameraUpdateFactory.newLatLngZoom(new LatLng(point.getLat(),point.getLon()),16));

				endMarker = new MarkerOptions();
				endMarker.position(new LatLng(point.getLat(), point.getLon()));
				BitmapDescriptor bitmapDescriptor
						= BitmapDescriptorFactory.fromResource(R.drawable.img_map_bike);
				endMarker.icon(bitmapDescriptor);

			}

		}
		mGoogleMap.addPolyline(polylineOptions);
		if(endMarker!=null)
			mGoogleMap.addMarker(endMarker);
	}

	/**
	 * Runs in two independent passes. The first pass handles share views: it sets whatSocialUse
	 * and requests a snapshot. The second pass handles the back label and the lap panel. Any one
	 * view matches only one pass.
	 */
	@Override
	public void onClick(View v) {
		// Every view other than the back text, the lap panel and the bike picture is treated as a
		// share button and ends in a map snapshot. Because of this, a new clickable view needs its
		// own branch here.
		if (v != mTextViewBack && v != mLinearLayoutLap && v != mRoundedImageView) {
			if (v == mRelativeLayoutFacebook) {
				whatSocialUse = fbString;
				// If the required app is not installed, the alert offers a store download for the
				// target in whatSocialUse, and no snapshot is taken.
				if(!Tools.handleRequiredApp(HistoryDataDetailActivity.this,"com.facebook.katana")){
					showAlertDialog(getString(R.string.not_found_fb_to_download));
					return;
				}
			} else if (v == mRelativeLayoutGooglePlus) {
				whatSocialUse = g_plusString;
				if(!Tools.handleRequiredApp(HistoryDataDetailActivity.this,"com.google.android.apps.plus")){
					showAlertDialog(getString(R.string.not_found_gplus_to_download));
					return;
				}
			} else if (v == mRelativeLayoutTwitter) {
				// No installed-app check is made for Twitter, because sign-in and upload run
				// through twitter4j inside this app.
				whatSocialUse = twString;
			}

			// Until onMapReady has run there is no map to snapshot, and a share tap does nothing.
			if (mGoogleMap != null)
				mGoogleMap.snapshot(callback);
		}

		if (v == mTextViewBack) {
			// Back finishes this screen and starts a new list activity.
			finish();
			startActivity(new Intent(this, HistoryDataListActivity.class));
		}
		else if (v == mLinearLayoutLap) {
			// Reloads the record through the DAO to read its lap count. With zero laps, a toast
			// appears and the user stays on this screen.
			if (mHistoryDataDao.get(mId).getLapSize() > 0) {
				finish();
				Intent intent = new Intent(this, HistoryLapActivity.class);
				intent.putExtra("HistoryLapSuperId", mId);
				startActivity(intent);
			} else {
				ToastUtil.show(this, getString(R.string.no_lap_data), true, false);
			}
		}
	}



	/**
	 * Runs after GoogleMap.snapshot completes, with the map's image as bitmap. This is the only
	 * place the share file is written, so every share path passes through here.
	 */
	GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
		@Override
		public void onSnapshotReady(Bitmap bitmap) {
			Bitmap originBitmap;
			Bitmap mergedBit;
			double baseX;
			try{
				// The map fragment is hidden and the social panel removed before the scroll view
				// is drawn, so neither shows in the page image. The map is made visible again
				// right after, and its snapshot is pasted in its place.
				findViewById(R.id.fragment_map).setVisibility(View.INVISIBLE);
				findViewById(R.id.social_ll).setVisibility(View.GONE);
				View drawContentView = findViewById(R.id.scrollView_root);
				drawContentView.setDrawingCacheEnabled(true);
				drawContentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				originBitmap = loadBitmapFromView(drawContentView);

				// A blank bitmap with the same size and config as the page image receives the page
				// and the map image together.
				mergedBit = Bitmap.createBitmap(originBitmap.getWidth(), originBitmap.getHeight(), originBitmap.getConfig());

				findViewById(R.id.fragment_map).setVisibility(View.VISIBLE);

				// Integer halves give the left offset that centres the map image. For example, a
				// 1080-wide page and a 1000-wide map give 540 - 500 = 40.
				double drawContentViewX = originBitmap.getWidth()/2;
				double googleMapBitmapX = bitmap.getWidth()/2;
				baseX = drawContentViewX - googleMapBitmapX;
			}catch (Exception e){
				e.printStackTrace();
				return;
			}

			// draw the map snapshot over the page at the map's position, then save
			try {
				Canvas canvas = new Canvas(mergedBit);
				canvas.drawBitmap(originBitmap, 0, 0, null);
				View mapGoogleMap = findViewById(R.id.fragment_map);
				Matrix matrix = new Matrix();
				// The map image is drawn at the map view's top within the scroll content, so it
				// lands where the hidden map was.
				matrix.setTranslate(Math.round(baseX), mapGoogleMap.getTop());
				canvas.drawBitmap(bitmap, matrix, null);

				// Uses the same cache path every time, so each share overwrites the previous
				// image. fbGetBitmap, getPhotoUri and getPhotoFile all read this one file.
				FileOutputStream fos = new FileOutputStream(getCacheDir()+ File.separator+fileName);

				findViewById(R.id.social_ll).setVisibility(View.VISIBLE);

				mergedBit.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();

				// If whatSocialUse matches none of the three strings, the PNG is saved but nothing
				// is shared.
				if(whatSocialUse.equals(fbString)) shareToFacebook();
				else if(whatSocialUse.equals(g_plusString)) shareToGooglePlus();
				else if(whatSocialUse.equals(twString)) shareToTwitter();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};



	@Override
	public void onBackPressed() {
		// Sends the back key through the same click path, so it also finishes and opens the
		// history list; this depends on initActionBar having set mTextViewBack.
		mTextViewBack.performClick();
	}

	/**
	 * Decodes the saved PNG back into a bitmap and shows it in a one-photo share dialog. Any
	 * exception is printed and no dialog appears.
	 */
	private void shareToFacebook() {
		try {
			SharePhoto photo = new SharePhoto.Builder()
            .setBitmap(fbGetBitmap())
            .build();
			SharePhotoContent content = new SharePhotoContent.Builder()
            .addPhoto(photo)
			.build();
			mShareDialog.show(content);
		}catch (Exception e){ e.printStackTrace(); }

	}



	/**
	 * Publishes the saved PNG to the media store to get a URI, then sends it to the package set
	 * below with the app name as text. The result returns with request code 0, which
	 * onActivityResult passes straight to super.
	 */
	private void shareToGooglePlus() {

		String stringSharePicUrl = getPhotoUri();
		Intent shareIntent = ShareCompat.IntentBuilder.from(this)
				.setText(this.getString(R.string.app_name))
				.setType("image/jpeg")
				.setStream(Uri.parse(stringSharePicUrl))
				.getIntent()
				.setPackage("com.google.android.apps.plus");
		startActivityForResult(shareIntent, 0);

	}


	/**
	 * The first share signs in and uploads after the web page returns; later shares upload at once
	 * with the cached access token.
	 */
	private void shareToTwitter() {

		if (mTwitterAccessToken == null) {
			startLoginAsyncTask();
		} else {
			startUploadAsyncTask(null);
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The verifier comes back in the result extras, under the key named by the
		// twitter_oauth_verifier string resource. With any other request code, or a cancelled
		// page, no upload starts.
		if (requestCode == WEBVIEW_REQUEST_CODE && resultCode == RESULT_OK) {
			// get key from bundle
			Bundle bundle = data.getExtras();
			String verifier = bundle.getString(this
					.getString(R.string.twitter_oauth_verifier));

			startUploadAsyncTask(verifier);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Fetches a request token and sign-in URL, then opens WebViewActivity at that URL. The
	 * progress dialog is dismissed and cleared before the page opens, so the later upload passes
	 * its busy check.
	 */
	private void startLoginAsyncTask() {

		if (mProgressDialog != null) {
			return;
		}

		mProgressDialog = ProgressDialog.show(this, "", this.getString(R.string.login_to_twitter), true);

		TwitterLoginAsyncTask task = new TwitterLoginAsyncTask(mTwitter);
		task.setAsyncTaskResultListener(new TwitterLoginAsyncTask.AsyncTaskResultListener() {
			@Override
			public void onDone(String url, RequestToken requestToken) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}

				mRequestToken = requestToken;

				Intent intent = new Intent(HistoryDataDetailActivity.this,
						WebViewActivity.class);
				intent.putExtra(WebViewActivity.EXTRA_URL, url);
				startActivityForResult(intent, WEBVIEW_REQUEST_CODE);
			}
		});
		task.execute();
	}


	/**
	 * Passes the client, the stored request token, the saved PNG and the verifier to the upload
	 * task. The verifier is null when a token is already cached.
	 */
	private void startUploadAsyncTask(final String verifier) {
		if (mProgressDialog != null) {
			return;
		}

		mProgressDialog = ProgressDialog.show(this, "", this.getString(R.string.upload_to_twitter), true);

		TwitterPostAsyncTask task = new TwitterPostAsyncTask(mTwitter, mRequestToken, getPhotoFile(), verifier);
		task.setAsyncTaskResultListener(new TwitterPostAsyncTask.AsyncTaskResultListener() {
			@Override
			public void onDone(String result, AccessToken accessToken) {
				if (accessToken != null) {
					mTwitterAccessToken = accessToken;
				}

				// Only the exact string "SUCCESS" counts as success; any other result shows the
				// failure toast.
				if (result.equals("SUCCESS")) {
					ToastUtil.show(HistoryDataDetailActivity.this, HistoryDataDetailActivity.this.getString(R.string.twitter_upload_success), true, false);
				} else {
					ToastUtil.show(HistoryDataDetailActivity.this, HistoryDataDetailActivity.this.getString(R.string.twitter_upload_fail), true, false);
				}

				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}
		});
		task.execute();
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// ACTION_DOWN shows the pressed background and UP or CANCEL restores it. Returning false
		// leaves the event to the click listener set in initViews.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mLinearLayoutLap.setBackgroundResource(R.drawable.lap_button_background_off);
		} else if (event.getAction() == MotionEvent.ACTION_UP ||
				event.getAction() == MotionEvent.ACTION_CANCEL ) {
			mLinearLayoutLap.setBackgroundResource(R.drawable.lap_button_background_on);
		}
		return false;
	}

	/**
	 * Prints the start date followed by the start and end clock times. The end date is never
	 * printed, so a ride past midnight shows only the end time. Because of the trailing spaces,
	 * the output looks like "2015/03/02 08:00:00  ~ 09:30:00 ".
	 */
	private String toDateString(Date startTime, Date endTime) {
		String result;
		SimpleDateFormat format3 = new SimpleDateFormat("yyyy/MM/dd ");
		SimpleDateFormat format4 = new SimpleDateFormat("HH:mm:ss ");
		result = format3.format(startTime) + format4.format(startTime) +
				" ~ " + format4.format(endTime);

		// start dates still in 2014 are shown as 2015/01/01
		if ( result.startsWith("2014") ) {
			result = result.replace(format3.format(startTime), "2015/01/01 ");
		}
		return  result;
	}

	/**
	 * Rounds down to one decimal hour before formatting. For example, 5430 seconds is 1.508 hours,
	 * floored to 1.5 and shown as "1.5" followed by the hour unit in small type.
	 */
	private SpannableString toHour(int second) {
		double hour = second / 3600.0;
		hour = Math.floor(hour * 10) / 10;
		String valueWithUnit = new DecimalFormat("#0.#").format(hour) + getString(R.string.time_hr);
		SpannableString spannableString = new SpannableString(valueWithUnit);
		spannableString.setSpan(new RelativeSizeSpan(UNIT_RELATIVE_SIZE), valueWithUnit.length() -
				getString(R.string.time_hr).length(), valueWithUnit.length(), 0);
		return spannableString;
	}

	/**
	 * Drops leftover seconds rather than rounding them, and folds whole days into hours. For
	 * example, 90061 seconds is 1 day, 1 hour, 1 minute and 1 second, shown as "25:01". Totals
	 * above 99 hours get three digits, so 5 days and 5 minutes shows "120:05".
	 */
	private String toFormatTime(int second) {
		String strFormatTime;

		int hour = 0;
		int minute = 0;
		int day = 0;
		day = second / (60 * 60 * 24);
		second = second % (60 * 60 * 24);
		hour = second / (60 * 60);
		second = second % (60 * 60);
		minute = second / 60;
		second = second % (60);

		// Under one day, this two-digit "HH:mm" form is the result.
		strFormatTime = String.format("%02d", hour) + ":" + String.format("%02d", minute);
		if (day > 0) {
			int hourTotal = hour + (day * 24);
			if (hourTotal > 99)
				strFormatTime = String.format("%03d", hourTotal) + ":" + String.format("%02d",
						minute);
			else
				strFormatTime = String.format("%02d", hourTotal) + ":" + String.format("%02d",
						minute);
		}
		return strFormatTime;
	}

	/**
	 * Scales the stored value by 0.01, so 1234 becomes 12.34. UnitLimitConvertUtil then converts
	 * it for the chosen unit, and at most two decimals are shown before the mile or km suffix.
	 */
	private SpannableString getDistanceString(int distance) {
		String valueWithUnit;
		SpannableString spannableString;
		if (mUserProfileSettingDataHolder.getUnit() == Unit.IMPERIAL) {
			valueWithUnit = new DecimalFormat("#0.##").format(
					UnitLimitConvertUtil.distanceLimitConvert(true, distance * 0.01))
					+ getString(R.string.mile);
			spannableString = new SpannableString(valueWithUnit);
			// The span starts at the total length minus the suffix length, so only the unit suffix
			// shrinks to UNIT_RELATIVE_SIZE. Every formatter here uses the same pattern.
			spannableString.setSpan(new RelativeSizeSpan(UNIT_RELATIVE_SIZE), valueWithUnit.length()
							- getString(R.string.mile).length(),
					valueWithUnit.length(), 0);

		} else {
			valueWithUnit = new DecimalFormat("#0.##").format(
					UnitLimitConvertUtil.distanceLimitConvert(false, distance * 0.01))
					+ getString(R.string.km);
			spannableString = new SpannableString(valueWithUnit);
			spannableString.setSpan(new RelativeSizeSpan(UNIT_RELATIVE_SIZE), valueWithUnit.length() -
					getString(R.string.km).length(), valueWithUnit.length(), 0);
		}
		return spannableString;

	}

	private SpannableString getCalorieString(int calorie) {
		String valueWithUnit;
		SpannableString spannableString;
		// Stored calories are in hundredths: 12345 shows as "123.45" and 500 as "5", because
		// "#0.##" drops trailing zero decimals.
		valueWithUnit = new DecimalFormat("#0.##").format(calorie * 0.01) + getString(R.string.kcal);
		spannableString = new SpannableString(valueWithUnit);
		spannableString.setSpan(new RelativeSizeSpan(UNIT_RELATIVE_SIZE), valueWithUnit.length() -
				getString(R.string.kcal).length(), valueWithUnit.length(), 0);
		return spannableString;

	}

	private SpannableString getBPMString(int HR) {

		String valueWithUnit;
		SpannableString spannableString;
		// Heart rate is shown as the raw integer followed by the smaller unit suffix.
		valueWithUnit = HR + getString(R.string.bpm);
		spannableString = new SpannableString(valueWithUnit);
		spannableString.setSpan(new RelativeSizeSpan(UNIT_RELATIVE_SIZE), valueWithUnit.length() -
				getString(R.string.bpm).length(), valueWithUnit.length(), 0);
		return spannableString;

	}

	private SpannableString getRPMString(int RPM) {
		String valueWithUnit;
		SpannableString spannableString;
		valueWithUnit = RPM + getString(R.string.rpm);
		spannableString = new SpannableString(valueWithUnit);
		spannableString.setSpan(new RelativeSizeSpan(UNIT_RELATIVE_SIZE), valueWithUnit.length() -
				getString(R.string.rpm).length(), valueWithUnit.length(), 0);
		return spannableString;

	}

	/**
	 * Speed is stored in tenths, so 253 becomes 25.3 before conversion for the chosen unit. One
	 * decimal is shown.
	 */
	private SpannableString getSpeedString(double speed) {
		String valueWithUnit;
		SpannableString spannableString;
		if (mUserProfileSettingDataHolder.getUnit() == Unit.IMPERIAL) {
			valueWithUnit = new DecimalFormat("#0.#").format(
					UnitLimitConvertUtil.speedLimitConvert(true, speed * 0.1))
					+ getString(R.string.riding_view_speed_unit_mile);
			spannableString = new SpannableString(valueWithUnit);
			spannableString.setSpan(new RelativeSizeSpan(UNIT_RELATIVE_SIZE), valueWithUnit.length() -
					getString(R.string.riding_view_speed_unit_mile).length(), valueWithUnit.length(), 0);
		} else {
			valueWithUnit = new DecimalFormat("#0.#").format(
					UnitLimitConvertUtil.speedLimitConvert(false, speed * 0.1))
					+ getString(R.string.riding_view_speed_unit_km);
			spannableString = new SpannableString(valueWithUnit);
			spannableString.setSpan(new RelativeSizeSpan(UNIT_RELATIVE_SIZE), valueWithUnit.length() -
					getString(R.string.riding_view_speed_unit_km).length(), valueWithUnit.length(), 0);
		}
		return spannableString;
	}

	/**
	 * Returns the root layout's drawing cache with the social panel removed. Unlike
	 * takeScreenshot2, it leaves the panel hidden for the caller to restore.
	 */
	private Bitmap takeScreenshot() {
		View rootView = findViewById(R.id.linearLayout_root);
		findViewById(R.id.social_ll).setVisibility(View.GONE);
		return rootView.getDrawingCache();
	}

	/**
	 * Renders the scroll view without the social panel, then shows the panel again before
	 * returning the bitmap.
	 */
	private Bitmap takeScreenshot2() {
		findViewById(R.id.social_ll).setVisibility(View.GONE);
		View rootView = findViewById(R.id.scrollView_root);
		rootView.setDrawingCacheEnabled(true);

		Bitmap b = loadBitmapFromView(rootView);
		findViewById(R.id.social_ll).setVisibility(View.VISIBLE);
		return b;
	}

	/**
	 * Measures the view, lays it out at the origin with its measured size and draws it into a new
	 * ARGB_8888 bitmap of that size. The view keeps this layout after the call.
	 */
	public static Bitmap loadBitmapFromView(View v) {
		v.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		Bitmap b = Bitmap.createBitmap( v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888 );
		Canvas c = new Canvas(b);
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight()) ;
		v.draw(c);
		return b;
	}

	/**
	 * Returns the decoded share PNG, or null when the file does not exist or decoding throws.
	 */
	private Bitmap fbGetBitmap(){
		Bitmap b = null;
		try {
			File file = new File(getCacheDir() + File.separator + fileName);
			if(file.exists())
				return  BitmapFactory.decodeFile(file.getAbsolutePath());

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}


	/**
	 * Copies the cache PNG into the media store with no title or description and returns the new
	 * entry's URI string. Returns null when the file is missing or the insert throws.
	 */
	private String getPhotoUri() {
		try {
			File file = new File(getCacheDir() + File.separator + fileName);
			if(file.exists())
			return MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), null, null );
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Returns the share PNG as an absolute file, or null when it has not been written yet.
	 */
	private File getPhotoFile(){
		File file = null;
		try {
			file = new File(getCacheDir() + File.separator + fileName);
			if(file.exists())
				return file.getAbsoluteFile();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The suffix "w" is one character long, so 250 shows as "250w" and only the "w" is shrunk.
	 */
	private SpannableString getPowerString(int power) {
		String valueWithUnit = power + "w";
		SpannableString spannableString = new SpannableString(valueWithUnit);
		spannableString.setSpan(new RelativeSizeSpan(UNIT_RELATIVE_SIZE), valueWithUnit.length() -
				1, valueWithUnit.length(), 0);
		return spannableString;
	}
	/**
	 * Reached only from the Facebook and G+ checks in onClick. Yes opens the store page for the
	 * target held in whatSocialUse, and No just closes the dialog. A touch outside the dialog does
	 * not dismiss it.
	 */
	private void showAlertDialog(String errorString) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(errorString)
				.setPositiveButton(getString(android.R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if(whatSocialUse.equals(fbString))
									Tools.guideToPlayStoreDownload(HistoryDataDetailActivity.this,"com.facebook.katana");
								else if(whatSocialUse.equals(g_plusString))
									Tools.guideToPlayStoreDownload(HistoryDataDetailActivity.this,"com.google.android.apps.plus");
							}
						}).setNegativeButton(getString(android.R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});

		AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}



	/**
	 * Left empty: nothing on this screen reacts to the service connection.
	 */
	@Override
	protected void onWellfitServiceConnected() {

	}


	/**
	 * Configures the map once available and draws the ride path on it.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Stored first so that later share taps in onClick can request snapshots.
		mGoogleMap = googleMap;
		mGoogleMap.getUiSettings().setScrollGesturesEnabled(true);   //啟動get/setScrollGesturesEnabled

		// Only the my-location layer needs a location permission; the stored ride path is drawn
		// without one.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			mGoogleMap.setMyLocationEnabled(false);
		}

		mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		// Zoom buttons are turned on because the map sits inside a scroll view, where pinch
		// gestures compete with scrolling.
		mGoogleMap.getUiSettings().setZoomControlsEnabled(true);


		// subData was filled in initViews before getMapAsync was called, so the samples are
		// already loaded here.
		loadMapPath(subData);
	}




	// writes the ride track to a GPX file
	public void writePath(File toFile, String trackName, List<HistorySubData> rideSubData){
		// Builds a GPX 1.1 document with one track and one segment. It writes one trkpt per sample
		// in list order, using latitude, longitude and altitude as their getters print them.
		// Unlike loadMapPath, it keeps samples that have no fix. trackName is inserted into the
		// name element exactly as given.
		String prefix ="<name>" + trackName + "</name><trkseg>\n";

		String points = "";

		// The pattern prints a numeric zone offset such as +0800 after the seconds.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

		// Each time element is the clock time read while the loop runs, not a time stored with the
		// sample.
		for (HistorySubData point : rideSubData) {
			points += "<trkpt lat=\"" + point.getLat() + "\" lon=\""
					+ point.getLon() + "\"><ele>" + point.getAlt() + "</ele><time>"
					+ format.format(Calendar.getInstance().getTime()) + "</time></trkpt>\n";
		}


		// Opens the file with append set to false, so an existing file is replaced. A write
		// failure is only logged, and no toast appears.
		try (FileWriter writer = new FileWriter(toFile, false)) {
			writer.append("<gpx creator=\"MapSource 6.15.5\" version=\"1.1\"><trk>\n");
			writer.append(prefix);
			writer.append(points);
			writer.append("</trkseg></trk></gpx>");

			writer.flush();
			writer.close();

			// The count logged is the size of the whole list, including samples that have no fix.
			Log.i(TAG, "Saved " + rideSubData.size() + " points.");
			ToastUtil.show(this, "Export success", true, true);
		} catch (IOException e) {
			Log.e(TAG, "Error Writting Path", e);
		}
	}

}
