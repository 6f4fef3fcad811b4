/*
 * Runs the live ride screen: a two-page pager holds a grid of metric tiles and a map, and the
 * screen is fed by two broadcast streams. mReceiver (registered in onResume, removed in onPause)
 * reacts to each action from the bound mWellfitService by pulling the matching current value from
 * the service. myGPSReceiver (registered in onCreate) takes location, GPS speed, timer and
 * satellite extras from MyGPSService. When the profile's GPS speed setting is on, speed, average
 * and maximum speed and distance come only from the GPS path, and the service's versions of those
 * broadcasts are ignored. The lap button advances a LapCommand and sends it to the meter, and the
 * finishing dialog pauses and resets the service, then either finishes at once or saves through
 * RidingDataSaveAsyncTask, whose onSaved callback opens the lap history. A background thread
 * checks once per second and blanks the heart-rate, speed and cadence tiles whose sensors are
 * disconnected.
 */
package com.welberel.wellfit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welberel.wellfit.asynctask.RidingDataSaveAsyncTask;
import com.welberel.wellfit.calculator.AvgSpeedCalculator2;
import com.welberel.wellfit.calculator.MaxSpeedCalculator;
import com.welberel.wellfit.calculator.SpeedCalculator;
import com.welberel.wellfit.calculator.SpeedPacer;
import com.welberel.wellfit.dao.HistoryLapDao;
import com.welberel.wellfit.dataholder.ActivityInstanceDataHolder;
import com.welberel.wellfit.dataholder.CycleSettingDataHolder;
import com.welberel.wellfit.dataholder.SkingSettingDataHolder;
import com.welberel.wellfit.dataholder.UserProfileSettingDataHolder;
import com.welberel.wellfit.dataholder.WeatherDataHolder;
import com.welberel.wellfit.entity.BPMDisplayValue;
import com.welberel.wellfit.entity.Bike;
import com.welberel.wellfit.entity.HistoryLap;
import com.welberel.wellfit.entity.HistorySubData;
import com.welberel.wellfit.entity.LapCommand;
import com.welberel.wellfit.entity.LapStatus;
import com.welberel.wellfit.entity.PacerEnum;
import com.welberel.wellfit.entity.PowerDisplayValue;
import com.welberel.wellfit.entity.RPMDisplayValue;
import com.welberel.wellfit.entity.RidingData;
import com.welberel.wellfit.entity.RidingTime;
import com.welberel.wellfit.entity.SkingEnum;
import com.welberel.wellfit.entity.SpeedDisplayValue;
import com.welberel.wellfit.entity.Unit;
import com.welberel.wellfit.handler.WarrantyHandler;
import com.welberel.wellfit.thread.RidingDataThread;
import com.welberel.wellfit.util.AndroidUtil;
import com.welberel.wellfit.util.DebugUtil;
import com.welberel.wellfit.util.MusicControl;
import com.welberel.wellfit.util.SharedPreferencesUtil;
import com.welberel.wellfit.util.ToastUtil;
import com.welberel.wellfit.util.Tools;
import com.welberel.wellfit.util.TypeFaceUtil;
import com.welberel.wellfit.util.UnitLimitConvertUtil;
import com.welberel.wellfit.view.ShapeImageView;
import com.welberel.wellfit.view.ViewPagerSliderBar;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The activity registers itself as the click listener of the back text and both lap buttons, as
 * the pager's page listener, as the result listener of each save task and as the map-ready
 * callback, so all of these events end up in methods of this class.
 */
public class RidingViewActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener,
        RidingDataSaveAsyncTask.AsyncTaskResultListener, OnMapReadyCallback {
    /**
     * Assigned in inflaterView before any getView call, because getView inflates every tile
     * through it.
     */
    LayoutInflater mInflater;
    private CycleSettingDataHolder mCycleSettingDataHolder;
    private UserProfileSettingDataHolder mUserProfileSettingDataHolder;
    private SkingSettingDataHolder mSkingSettingDataHolder;
    // Data to show
    private TextView mTextViewRidingTimeH, mTextViewRidingTimeM, mTextViewRidingTimeS;
    /**
     * The value fields below stay null unless getView inflates the tile that owns them. Every
     * update method checks its field first, so a metric whose tile is not placed in slots 1 to 4
     * is not shown and raises no error.
     */
    private TextView mTextViewHr, mTextViewCalorie;
    private TextView mTextViewPower, mTextViewDistance;
    private TextView mTextViewSpeed, mTextViewCadence;
    private TextView mTextViewAvgHr, mTextViewMaxHr;
    private TextView mTextViewAvgPower, mTextViewMaxPower;
    private TextView mTextViewAvgSpeed, mTextViewMaxSpeed;
    private TextView mTextViewAvgRPM, mTextViewMaxRPM;
    private TextView mTextViewTripTimeH, mTextViewTripTimeM, mTextViewTripTimeS;
    //
    private ImageView mImageViewHrHeart;
    private ImageView mImageViewHrPacer, mImageViewSpeedPacer, mImageViewPowerPacer, mImageViewCadencePacer;

    private ImageView mImageViewMusicState;
    /**
     * Null until onMapReady runs. updateGoogleMap, the delayed task in inflaterView and
     * loadMapPath each check it before use.
     */
    private GoogleMap mGoogleMap;
    // My location
    private Location mLastLocation;
    /**
     * Each GPS location broadcast moves the previous fix into mLastLocation and stores the new one
     * here, so drawPathOnMap always joins the two most recent fixes.
     */
    private Location mNowLocation;
    /**
     * Written by MyGPSReceiver from MyGPSService extras, and only while the GPS speed setting is
     * on. Because these fields are static, they keep the last GPS values beyond this instance.
     * mSpeed also takes part in the riding-mode decision on every timer tick.
     */
    public static double mSpeed = 0.0;
    public static double mMaxSpeed = 0.0;
    public static double mAvgSpeed = 0.0;
    public static int mSpeedCount = 0;
    public static int mSpeedTime = 0;

    // Action bar
    private TextView mTextViewBack;
    private ImageView mImageViewBle, mImageViewMusic;
    // My cycle
    private Bike mBike;
    RidingData mRidingData;
    // Show
    private LapCommand mLapCommand;
    private Button mButtonLapControl;
    private Button mButtonLapStatus;
    private ShapeImageView mButtonLapLock;
    // Save
    private ProgressDialog mProgressDialog;
    // Timer thread for view
    private Thread mThread;
    /**
     * Loop condition of the polling thread. startThread sets it before starting the thread, and
     * stopThread clears it and interrupts the thread.
     */
    private boolean mThreadRunningFlag = false;
    // Dialog
    private AlertDialog mAlertDialog;
    // Lap 1
    private boolean mLap1Start = true;
    // Speed
    private SpeedDisplayValue mSpeedDisplayValue = new SpeedDisplayValue();
    /**
     * While this is false and the GPS preference is on, updateSpeed shows "--" instead of a
     * number. It starts false, so the speed reads "--" until a GPS broadcast reports a signal.
     */
    private boolean gpsHasSignal = false;
    // My speed calculator
    private SpeedCalculator mSpeedCalculator = new SpeedCalculator();
    // My average speed calculator
    private AvgSpeedCalculator2 mAvgSpeedCalculator = new AvgSpeedCalculator2();
    // My max speed calculator
    private MaxSpeedCalculator mMaxSpeedCalculator = new MaxSpeedCalculator();
    // main page
    private View mPageRidingData;
    /**
     * Page 0 (mPageRidingData) holds the four tile slots and the debug text, and page 1 holds the
     * map. Both views are built once and reused by the adapter.
     */
    private View mPageGoogleMap;
    private ViewPager mViewPager;
    private ViewPagerSliderBar mViewPagerSliderBar;
    private MapFragment mapFragment;
    //Dialog
    AlertDialog lapStatusDialog;
    final String TAG = "Welberel/RidingViewActivity";
    // result code
    final int ACTION_SAVE = 0;
    final int ACTION_IGNORE = 1;
    final int ACTION_RESET_THIS_LAP = 2;
    /**
     * One receiver instance is registered under all three filters below. A single
     * unregisterReceiver call removes every filter of a receiver, which is why onDestroy and
     * unregisterGPSRidingTimeBroadcastReceiver each call it once.
     */
    private MyGPSReceiver myGPSReceiver = new MyGPSReceiver();
    IntentFilter GPSFilter = new IntentFilter(MyGPSService.GPS_BROADCAST_Filter_NAME);
    IntentFilter timerFilter = new IntentFilter(MyGPSService.TIMER_BROADCAST);
    IntentFilter satelliteStateFilter = new IntentFilter(MyGPSService.GPS_SATELLITE_STATUS);
    /**
     * Latches to true once a displayed riding time reaches one minute, in updateRidingTime or
     * updateSelfTime. Nothing in this class sets it back to false.
     */
    boolean isOverThanMinute = false;
    // Debug
    TextView showDebugInfoTextView;
    //SharedPreferences
    SharedPreferences settings;
    /**
     * Loaded from preferences in onCreate before getScreenSize, which reads it to decide whether
     * to show the screen-info dialog. Every append to the debug log checks it again.
     */
    boolean showDebugInfoBool = false;
    //string to be be observed
    StringBuffer stringLapStatusBuffer;
    /**
     * showDebugInfo uses these buffers only to compare the latest value text with the last logged
     * string through contentEquals, so an unchanged value is not logged twice.
     */
    StringBuffer stringTemperatureBuffer;
    StringBuffer stringAltitudeBuffer;
    StringBuffer stringBleStateBuffer;
    //Lock button Size
    private int lockBtnWidth = 0;
    //Dialog
    CharSequence[] exitDialogItemCharSequence;
    //Weather data holder object
    WeatherDataHolder mWeatherDataHolder;
    boolean testMusicState = false;
    public static long firstTime;
    public static long lastTime;
    /**
     * Base text sizes in sp. getScreenSize copies them into the *Size fields that the update
     * methods apply. A value whose formatted text is longer than 4 characters gets textSmallSize
     * (32), and any other gets textBigSize (50). The lap dialog uses textLapStatusSize (20).
     */
    static int textBig = 50;
    static int textSmall = 32;
    static int textBigSize;
    static int textSmallSize;
    static int textLap = 20;
    static int textLapStatusSize;
    /**
     * Toggled by lapLockLongClickListener. While it is true, the lap control button is disabled.
     * Being static, it keeps its value for a later instance in the same process, but initViews
     * always redraws the lock as unlocked.
     */
    public static boolean isLockOn = false;

    // Auto close of the lap status dialog
    Handler autoCloseHandler = new Handler();
    /**
     * Dismisses the reused lap-status dialog. showCurrentLapInfo posts it with a 3000 ms delay,
     * and the dialog's dismiss button removes the pending post.
     */
    Runnable autoCloseRunnable = new Runnable() {
        @Override
        public void run() {
            if (lapStatusDialog != null) {
                lapStatusDialog.dismiss();
            }
        }
    };

    /**
     * The order of the steps matters. Debug preferences load before getScreenSize, which sets
     * lockBtnWidth, and that runs before initViews, which sizes the lock button with it. initViews
     * finds mViewPager before inflaterView sets up the pager and binds the tile fields. The
     * polling thread starts last, once every field it can reach is in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews and inflaterView look up views from this layout and use them without null
        // checks, so the layout must provide each of those ids.
        setContentView(R.layout.activity_riding_view_add_lock);
        mCycleSettingDataHolder = new CycleSettingDataHolder(this);
        mUserProfileSettingDataHolder = new UserProfileSettingDataHolder(this);
        mSkingSettingDataHolder = new SkingSettingDataHolder(this);
        // May be null when no bike is preferred. In that case onWellfitServiceConnected returns
        // early and registerGPSServiceManager sends a calorie goal of 0.
        mBike = mCycleSettingDataHolder.getPreferredBike();
        mWeatherDataHolder = new WeatherDataHolder(this);
        mRidingData = new RidingData();
        //Set dialog
        lapStatusDialog = new AlertDialog.Builder(this).create();
        //Get DebugInfo bool
        getDebugSharePref();
        //Get screen Size
        getScreenSize();
        initActionBar();
        initViews();
        // Also starts MyGPSService with mode true. Broadcasts are delivered on the main thread, so
        // none of them is handled before onCreate returns and the tiles below exist.
        registerGPSRidingTimeBroadcastReceiver();
        // Must follow initViews, because it sets the adapter on the mViewPager found there.
        inflaterView();
        // Insert instance
        ActivityInstanceDataHolder.RidingViewActivity = this;
        // Start
        startThread();
        // If the service is not bound yet, the service-derived debug lines are skipped and only
        // the text accumulated so far is shown.
        showDebugInfo();
    }

    /**
     * Called from onWellfitServiceConnected, where mWellfitService is available. The
     * keep-screen-on flag is added only when the cycle computer is not connected, and nothing here
     * clears it afterwards, so it stays on for the window's lifetime.
     */
    private void letScreenAlwaysOn() {
        //If not Meter Connection Failed,turn on the screen
        if (!mWellfitService.isCycleComputerConnected()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            DebugUtil.d(TAG, "Screen turn on.");
        }
    }

    /**
     * Reads the display metrics to set lockBtnWidth and the three text sizes. The DPI-based and
     * width-based sizes it computes are only logged and added to the debug dialog text. The sizes
     * actually applied are the fixed textSmall, textBig and textLap values.
     */
    private void getScreenSize() {
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;  // 螢幕寬度（像素）
        int height = metric.heightPixels;  // 螢幕高度（像素）
        float density = metric.density;  // 螢幕密度
        int densityDpi = metric.densityDpi;  // 螢幕密度DPI
        int textTmp = densityDpi;
        DebugUtil.d("寬度", String.valueOf(width));
        DebugUtil.d("高度", String.valueOf(height));
        DebugUtil.d("密度", String.valueOf(density));
        DebugUtil.d("DPI", String.valueOf(densityDpi));
        String screenInfo = "Width = " + String.valueOf(width) + "\n";

        screenInfo += "Height = " + String.valueOf(height) + "\n";
        screenInfo += "Density = " + String.valueOf(density) + "\n";
        screenInfo += "DPI = " + String.valueOf(densityDpi) + "\n";
        // One third of the screen width in pixels, for example 1080 / 3 = 360. initViews applies
        // it to the lock button.
        lockBtnWidth = width / 3;

        // Raises densities below 320 to 320, so a 240 dpi screen is treated as 320 and dpiScale
        // never drops to 0.
        if (textTmp < 320) {
            textTmp = 320;
            DebugUtil.d("DPI", "DPI SET " + String.valueOf(textTmp));

        }
        //Set as 320 dpi scale
        int dpiScale = (int) (textTmp / (double) 320);
        int smallDpiSize = dpiScale * 32;
        int bigDpiSize = dpiScale * 50;
        int lapDpiSize = dpiScale * 20;
        DebugUtil.d(TAG, "Use DPI " + String.valueOf(smallDpiSize) + ", " + String.valueOf(bigDpiSize) + ", " + lapDpiSize);
        // These assignments are the only sizes later used by the tiles and the lap dialog, so any
        // change in text size belongs here.
        textSmallSize = textSmall;
        textBigSize = textBig;
        textLapStatusSize = textLap;
        //Set as 320 pixels width scale
        int widthScale = (int) (width / (double) 320);
        // A 1080-pixel width gives widthScale 3 and the logged sizes 33, 45 and 51, while a width
        // below 320 gives 0 for all three.
        int smallTxtPixelScale = widthScale * 11;
        int bigTxtPixelScale = widthScale * 15;
        int lapTxtPixelScale = widthScale * 17;
        DebugUtil.d(TAG, "Use width " + String.valueOf(smallTxtPixelScale) + ", " + String.valueOf(bigTxtPixelScale) + ", " + lapTxtPixelScale);
        screenInfo += "Small text size = " + String.valueOf(textSmallSize) + "\n";
        screenInfo += "Big text size = " + String.valueOf(textBigSize) + "\n";
        screenInfo += "Lap status text size = " + String.valueOf(textLapStatusSize) + "\n";
        screenInfo += "Use DPI " + String.valueOf(smallDpiSize) + ", " + String.valueOf(bigDpiSize) + ", " + lapDpiSize + "\n";
        screenInfo += "Use width " + String.valueOf(smallTxtPixelScale) + ", " + String.valueOf(bigTxtPixelScale) + ", " + lapTxtPixelScale + "\n";
        // Shows the collected screen figures only when the debug preference is on.
        if (showDebugInfoBool) {
            showScreenInfoDialog(screenInfo);
        }
        DebugUtil.d(TAG, "Screen size w=" + width);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static holder so it no longer points at this destroyed activity.
        ActivityInstanceDataHolder.RidingViewActivity = null;
        // Stops the one-second polling thread, which would otherwise keep posting tile resets to
        // this activity.
        stopThread();
        // The exit paths have unregistered it already; a destroy without them has not.
        try {
            unregisterReceiver(myGPSReceiver);
        } catch (Exception e) {
            DebugUtil.d(TAG, "Receiver not register.");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Service broadcasts reach the tiles only while the activity is resumed. On return, only
        // the lap buttons are refreshed right away, and the other tiles catch up on their next
        // broadcast.
        registerReceiver(mReceiver, makeDefaultIntentFilter());
        if (mWellfitService != null) {
            updateLapCommand();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume. A pause without a matching resume would throw
        // here.
        unregisterReceiver(mReceiver);
    }

    private String formattedDate;
    private Date curDate;
    /**
     * Used only to timestamp debug log lines to the millisecond. curDate and formattedDate are
     * scratch fields shared by every place that logs.
     */
    SimpleDateFormat formatter = new SimpleDateFormat(
            "yyyy/MM/dd HH:mm:ss.SSS");
    /**
     * Each action only signals that a value changed: the handler reads the current value from
     * mWellfitService rather than from the intent. The two connection actions are handled even
     * before the service is bound. Every later action falls into the null-service branch until
     * binding, and onWellfitServiceConnected then fills in all the values once.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Switches the service to riding mode 1500 ms later. The delayed task rechecks that
            // the service is still bound.
            if ("com.welberel.action.cycle.computer.connected".equals(action)) {
                changeToRidingMode();

            } else if ("com.welberel.action.cycle.computer.gatt.disconnected".equals(action)) {
                ToastUtil.show(RidingViewActivity.this,
                        getString(R.string.reconnect_cyclecompoter), true, false);
            } else if (mWellfitService == null) {
                // Not bound yet: onWellfitServiceConnected pulls every value once it is.
            } else if ("com.welberel.action.lap.command.update".equals(action)) {
                // Logs the new lap status with a timestamp in debug mode, then redraws the lap
                // number and the play/pause button from the service's LapCommand.
                if (showDebugInfoBool) {
                    curDate = new Date(System.currentTimeMillis());
                    formattedDate = formatter.format(curDate);
                    debugDeviceInfo += "Lap cmd received " + mWellfitService.getLapCommand().getStatus() + " " + formattedDate + "\n";
                }
                showDebugInfo();
                updateLapCommand();
            } else if ("com.welberel.action.rpm.display.update".equals(action)) {
                updateCadence(mWellfitService.getRPMDisplayValue());
            } else if ("com.welberel.action.speed.display.update".equals(action)) {
                // With GPS speed on, the service's speed broadcast is ignored, so it cannot
                // overwrite the value MyGPSReceiver shows. The distance, average-speed and
                // maximum-speed branches below apply the same rule.
                if (!mUserProfileSettingDataHolder.getGPSSpeedEnable()) {
                    updateSpeed(mWellfitService.getSpeedDisplayValue());
                }
            } else if ("com.welberel.action.bpm.display.update".equals(action)) {
                updateBPMDisplayValue(mWellfitService.getBPMDisplayValue());
            } else if ("com.welberel.action.calorie.display.update".equals(action)) {
                // getCalorie is read through the WellfitService class itself, not the bound
                // instance.
                updateCalorie(WellfitService.getCalorie());
            } else if ("com.welberel.action.riding.time.display.update".equals(action)) {
                updateRidingTime(mWellfitService.getRidingTime());
            } else if ("com.welberel.action.distance.display.update".equals(action)) {
                if (!mUserProfileSettingDataHolder.getGPSSpeedEnable()) {
                    updateDistance(mWellfitService.getDistance());
                }
            } else if ("com.welberel.action.max.bpm.update".equals(action)) {
                updateMaxBpm(mWellfitService.getMaxBpm());
            } else if ("com.welberel.action.avg.bpm.update".equals(action)) {
                updateAvgBpm(mWellfitService.getAvgBpm());
            } else if ("com.welberel.action.avg.speed.update".equals(action)) {
                if (!mUserProfileSettingDataHolder.getGPSSpeedEnable()) {
                    updateAvgSpeed(mWellfitService.getAvgSpeed());
                }
            } else if ("com.welberel.action.max.speed.update".equals(action)) {
                if (!mUserProfileSettingDataHolder.getGPSSpeedEnable()) {
                    updateMaxSpeed(mWellfitService.getMaxSpeed());
                }
            } else if ("com.welberel.action.reset.riding.data".equals(action)) {
                // Reached when the service broadcasts a reset. resetRidingData also asks the meter
                // to reset and returns the lap control to its first-lap state.
                resetRidingData();
            } else if ("com.welberel.action.reset.riding.lap".equals(action)) {
                resetAllRidingLap();
            } else if ("com.welberel.action.avg.rpm.update".equals(action)) {
                updateAvgRPM(mWellfitService.getAvgRPM());
            } else if ("com.welberel.action.max.rpm.update".equals(action)) {
                updateMaxRPM(mWellfitService.getMaxRPM());
            } else if ("com.welberel.action.music.state.play".equals(action)) {
                updateMusicState(true);
            } else if ("com.welberel.action.music.state.pause".equals(action)) {
                updateMusicState(false);
            } else if ("com.welberel.action.getnotify.NOTIFICATION_LISTENER_EMAIL".equals(action)) {
                // The notification actions change no tile. In debug mode they only append a
                // timestamped line to the on-screen log.
                if (showDebugInfoBool) {
                    curDate = new Date(System.currentTimeMillis());
                    formattedDate = formatter.format(curDate);
                    debugDeviceInfo += "Email " + formattedDate + "\n";
                }
                showDebugInfo();
            } else if ("com.welberel.action.getnotify.NOTIFICATION_LISTENER_PHONE".equals(action)) {
                if (showDebugInfoBool) {
                    curDate = new Date(System.currentTimeMillis());
                    formattedDate = formatter.format(curDate);
                    debugDeviceInfo += "Phone " + formattedDate + "\n";
                    showDebugInfo();
                }
            } else if ("com.welberel.action.getnotify.NOTIFICATION_LISTENER_SMS".equals(action)) {
                if (showDebugInfoBool) {
                    curDate = new Date(System.currentTimeMillis());
                    formattedDate = formatter.format(curDate);
                    debugDeviceInfo += "SMS " + formattedDate + "\n";
                }
                showDebugInfo();
            } else if ("com.welberel.action.sensor.battery.data.display.update".equals(action)) {
                // Battery updates only refresh the debug log, and showDebugInfo does nothing
                // unless debug mode is on.
                showDebugInfo();
            } else if ("com.welberel.action.power.display.update".equals(action)) {
                updatePowerDisplayValue(mWellfitService.getPowerDisplayValue());
            } else if ("com.welberel.action.avg.power.update".equals(action)) {
                updateAvgPower(mWellfitService.getAvgPower());
            } else if ("com.welberel.action.max.power.update".equals(action)) {
                updateMaxPower(mWellfitService.getMaxPower());
            }
        }
    };

    /**
     * Replaces the title bar with a custom view. The back text opens the finishing dialog through
     * onClick, the BLE icon is hidden, and both music icons toggle playback.
     */
    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar_back_ble);
        TextView textViewTitle = (TextView) actionBar.getCustomView()
                .findViewById(R.id.textView_title);
        textViewTitle.setTypeface(TypeFaceUtil.getTypeface2(this));
        textViewTitle.setText(getString(R.string.riding_view_title_cycle));

        mTextViewBack = (TextView) actionBar.getCustomView()
                .findViewById(R.id.textView_back);
        mTextViewBack.setTypeface(TypeFaceUtil.getTypeface3(this));
        mTextViewBack.setText(getString(R.string.riding_view_finish));
        mTextViewBack.setOnClickListener(this);
        mImageViewBle = (ImageView) actionBar.getCustomView()
                .findViewById(R.id.imageView_ble);
        mImageViewBle.setVisibility(View.GONE);
        mImageViewMusic = (ImageView) actionBar.getCustomView()
                .findViewById(R.id.imageView_music);
        mImageViewMusic.setVisibility(View.VISIBLE);
        mImageViewMusicState = (ImageView) actionBar.getCustomView()
                .findViewById(R.id.imageView_music_state);
        // The icon shows the action available: pause while MusicControl reports playing, play
        // otherwise.
        if (MusicControl.playState) {
            mImageViewMusicState.setImageResource(R.drawable.img_icon_pause);
        } else {
            mImageViewMusicState.setImageResource(R.drawable.img_icon_play);
        }
        mImageViewMusicState.setVisibility(View.VISIBLE);
        // Both music views share one listener, so tapping either toggles playback.
        mImageViewMusic.setOnClickListener(musicControlOnClickListener);
        mImageViewMusicState.setOnClickListener(musicControlOnClickListener);


    }

    /**
     * Binds the lap buttons and the lock image. The lock is sized to lockBtnWidth by full height,
     * starts in the unlocked image, and toggles only on a long press.
     */
    private void initViews() {
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mViewPagerSliderBar = (ViewPagerSliderBar) findViewById(R.id.viewPagerSliderBar);
        // Lap
        mButtonLapStatus = (Button) findViewById(R.id.button_lap_status);
        mButtonLapStatus.setOnClickListener(this);
        mButtonLapControl = (Button) findViewById(R.id.button_lap_control);
        mButtonLapControl.setOnClickListener(this);
        mButtonLapLock = (ShapeImageView) findViewById(R.id.imageView_lock);
        mButtonLapLock.setShape("circle");
        mButtonLapLock.setImageDrawable(getResources().getDrawable(R.drawable.unlock150));
        mButtonLapLock.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
        mButtonLapLock.getLayoutParams().width = lockBtnWidth;
        DebugUtil.d(TAG, "Lock = " + String.valueOf(mButtonLapLock.getLayoutParams().width));
        mButtonLapLock.setOnLongClickListener(lapLockLongClickListener);

        // The lock starts hidden (GONE), so until something shows it, the lap control stays
        // enabled.
        mButtonLapLock.setVisibility(View.GONE);
    }

    private void inflaterView() {
        // main page
        mInflater = LayoutInflater.from(this);
        // Inflated without a parent, so the page receives its layout parameters only when the
        // adapter adds it to the pager.
        mPageRidingData = mInflater.inflate(R.layout.page_riding_data, null);
        showDebugInfoTextView = (TextView) mPageRidingData.findViewById(R.id.show_debug_info);
        // Shows 10 lines of the debug log and scrolls within them. showDebugInfo makes the view
        // visible only in debug mode.
        showDebugInfoTextView.setLines(10);
        showDebugInfoTextView.setVerticalScrollBarEnabled(true);
        showDebugInfoTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        showDebugInfoTextView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);


        mPageGoogleMap = mInflater.inflate(R.layout.page_google_map, null);
        List<View> lstView = new ArrayList<View>();
        lstView.add(mPageRidingData);
        lstView.add(mPageGoogleMap);
        // Set view pager adapter
        ViewPagerAdapter adapter = new ViewPagerAdapter(this, lstView);
        mViewPager.setAdapter(adapter);
        mViewPager.setCurrentItem(0);
        mViewPager.setOnPageChangeListener(this);
        // Google map
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.fragment_map);
        // The map arrives later through onMapReady, which sets mGoogleMap. Until then the
        // map-dependent calls skip their work.
        mapFragment.getMapAsync(this);
        // view 1
        View view1 = getView(1);
        // getView returns the tile configured for a slot, or null when no selected tile has that
        // order. A null slot leaves its frame empty, and any tile type configured outside slots 1
        // to 4 is never inflated.
        if (view1 != null) {
            FrameLayout frameLayout1 = (FrameLayout) mPageRidingData.findViewById(R.id.frameLayout1);
            frameLayout1.addView(view1);
        }
        // view 2
        View view2 = getView(2);
        if (view2 != null) {
            FrameLayout frameLayout2 = (FrameLayout) mPageRidingData.findViewById(R.id.frameLayout2);
            frameLayout2.addView(view2);
        }
        // view 3
        View view3 = getView(3);
        if (view3 != null) {
            FrameLayout frameLayout3 = (FrameLayout) mPageRidingData.findViewById(R.id.frameLayout3);
            frameLayout3.addView(view3);
        }
        // view 4
        View view4 = getView(4);
        if (view4 != null) {
            FrameLayout frameLayout4 = (FrameLayout) mPageRidingData.findViewById(R.id.frameLayout4);
            frameLayout4.addView(view4);
        }
        // Gives onMapReady one second to arrive, then centers the map on the latest fix if there
        // is one. If the map is still not ready, this task does nothing, and later broadcasts do
        // the centering.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (mGoogleMap != null) {
                    updateGoogleMap();
                }
            }
        }, 1000);
    }

    @Override
    public void onClick(View v) {
        // The action-bar back text and the system back key both lead to the same finishing dialog.
        if (v == mTextViewBack) {
            showFinishingDialog();
        } else if (v == mButtonLapControl) {
            // Drops a second tap that comes too soon, so one tap cannot advance the lap twice. The
            // lap status button has no such check.
            if (!Tools.isFastDoubleClick()) {
                doOnLapControlButtonClicked();
            }
        } else if (v == mButtonLapStatus) {
            doOnLapStatusButtonClicked();
        }
    }


    View.OnClickListener musicControlOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads playState again after the call when updating the icon, so the icon follows
            // whatever state MusicControl reports, not the branch that was taken.
            if (MusicControl.playState) {
                MusicControl.pauseMusic(RidingViewActivity.this);
                MusicControl.Music_setPause(RidingViewActivity.this);
            } else {
                MusicControl.playMusic(RidingViewActivity.this);
                MusicControl.Music_setPlay(RidingViewActivity.this);
            }
            updateMusicState(MusicControl.playState);
        }
    };

    /**
     * Does nothing until updateLapCommand has fetched a LapCommand from the bound service.
     * Otherwise it advances the lap only when at least one sensor is connected, and it redraws the
     * lap buttons either way.
     */
    private void doOnLapControlButtonClicked() {
        if (mLapCommand == null) {
            return;
        }
        // Lap 30 in STOP is the limit: a press there shows an alert instead of opening lap 31. A
        // press on lap 30 while it runs is still allowed.
        if (mLapCommand.getLap() == 30 && mLapCommand.getStatus() == LapStatus.STOP) {
            showAlertDialog(getString(R.string.riding_view_lap_max_30));
            return;
        }
        boolean sensorIsEnable = mWellfitService.isCycleComputerConnected() ||
                mWellfitService.isCscConnected() ||
                mWellfitService.isHrConnected() ||
                mWellfitService.isPowerConnected();
        if (sensorIsEnable == false) {
            ToastUtil.show(this, getString(R.string.riding_view_not_connect_to_sensors), true, false);
        } else {
            toNextLap();
        }
        updateLapCommand();
    }

    /**
     * The lap number advances only when the status is STOP and an earlier press has already
     * happened. For example, the first press on lap 1 just advances the status and stays on lap 1.
     * A later press from STOP on lap 3 moves to lap 4 and then advances the status.
     */
    private void toNextLap() {
        if (mLapCommand.getStatus() == LapStatus.STOP && mLap1Start == false) {
            mLapCommand.toNextLap();
        }
        mLapCommand.toNextStatus();
        // The command goes to the meter only when the cycle computer is connected. The same bytes
        // are sent twice after peekQueue, while DoLapGo is set.
        if (mWellfitService.isCycleComputerConnected()) {
            mWellfitService.setDoLapGo(true);
            mWellfitService.peekQueue();
            mWellfitService.send(mLapCommand.toBytes());
            mWellfitService.send(mLapCommand.toBytes());
            Handler mHandlerGo = new Handler();
            Runnable mRunnableGo = new Runnable() {
                @Override
                public void run() {
                    mWellfitService.setDoLapGo(false);
                }
            };
            // DoLapGo is cleared 1500 ms after the send.
            mHandlerGo.postDelayed(mRunnableGo, 1500);
        }

        mLap1Start = false;
    }

    /**
     * Opens the current lap's summary only when the cycle computer, the CSC sensor or the
     * heart-rate sensor is connected. A power sensor alone gets the not-connected toast.
     */
    private void doOnLapStatusButtonClicked() {
        if (mLapCommand == null) {
            return;
        }

        boolean sensorIsEnable = (mWellfitService.isCycleComputerConnected() ||
                mWellfitService.isCscConnected() ||
                mWellfitService.isHrConnected());

        if (sensorIsEnable == false) {
            ToastUtil.show(this, getString(R.string.riding_view_not_connect_to_sensors), true, false);
        } else {
            showCurrentLapInfo();
        }
    }

    /**
     * Runs the save with the service and mBike. The result comes back through onSaved, because
     * this activity is the task's listener.
     */
    private void startRidingDataSaveAsyncTask() {
        RidingDataSaveAsyncTask task = new RidingDataSaveAsyncTask(
                mWellfitService, mBike);
        task.setAsyncTaskResultListener(this);
        task.execute();
    }

    /**
     * Always closes the saving dialog. A superId above 0 means the save succeeded.
     */
    @Override
    public void onSaved(long superId) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        // On success the service is reset, a maintenance notification is pushed when
        // WarrantyHandler reports the bike due, and the saved ride's laps decide the next screen.
        if (superId > 0) {
            mWellfitService.reset();
            // Show this bike is need or not need maintain.
            boolean needMaintenance = new WarrantyHandler(this).warranrty(
                    mBike);
            if (needMaintenance) {
                AndroidUtil.showPushNotify(0, "",
                        getString(R.string.warranty_bike),
                        getString(R.string.warranty_bike), NotifyDialog.class);
            }
            // Show history lap info.
            HistoryLapDao historyLapDao = new HistoryLapDao(this);
            List<HistoryLap> list = historyLapDao.getBySuperId(superId);
            // When the saved ride has laps, the lap history opens with the new superId and this
            // activity is not finished here. With no laps, the activity finishes.
            if (list.size() > 0) {
                Intent intentHistoryLap = new Intent(this,
                        HistoryLapActivity.class);
                intentHistoryLap.putExtra("HistoryLapSuperId", superId);
                intentHistoryLap.putExtra("FromRidingViewActivity", true);
                startActivity(intentHistoryLap);
            } else {
                finish();
            }
            ToastUtil.show(this, getString(R.string.save_complete), true,
                    false);
        } else {
            // On failure (superId 0 or below) a toast is shown and the activity finishes without
            // resetting the service.
            ToastUtil.show(this, getString(R.string.save_fail), true, false);
            finish();
        }
    }

    /**
     * Shows time, distance and average speed for the lap number in mLapCommand, using the single
     * lapStatusDialog. The dialog closes itself after 3 seconds unless its button is pressed
     * first.
     */
    private void showCurrentLapInfo() {
        HistoryLap historyLap = mWellfitService
                .getCurrentHistoryLap(mLapCommand.getLap());
        if (historyLap == null) {
            showAlertDialog(getString(R.string.no_lap_data));
            return;
        }

        String string = "";

        String lapNum = getString(R.string.riding_view_lap_dialog_lap)
                + historyLap.getIndex();
        String time = getString(R.string.riding_view_lap_dialog_time)
                + toHMSString(historyLap.getRidingTime()) + "\r\n";
        String distance = getString(R.string.riding_view_lap_dialog_distance);
        DecimalFormat df = new DecimalFormat("#0.##");
        // The stored distance is scaled by 0.01 before conversion, so 1234 is passed as 12.34, and
        // the "#0.##" pattern keeps at most two decimals.
        distance += df.format(UnitLimitConvertUtil.distanceLimitConvert(false,
                historyLap.getDistance() * 0.01));
        distance += getString(R.string.km) + "\r\n";
        String speed = getString(R.string.riding_view_lap_dialog_avg_speed);
        DecimalFormat df1 = new DecimalFormat("#0.#");
        // The stored average speed is scaled by 0.1, so 253 is passed as 25.3 and shown with one
        // decimal.
        speed += df1.format(UnitLimitConvertUtil.speedLimitConvert(false,
                historyLap.getAvgSpeed() * 0.1));
        speed += getString(R.string.riding_view_speed_unit_km) + "\r\n";
        // For imperial unit
        if (mUserProfileSettingDataHolder.getUnit() == Unit.IMPERIAL) {
            distance = getString(R.string.riding_view_lap_dialog_distance);
            // The imperial branch appends the converted double as it is, without the decimal
            // patterns used in the metric branch.
            distance += UnitLimitConvertUtil.distanceLimitConvert(true,
                    historyLap.getDistance() * 0.01);
            distance += getString(R.string.mile) + "\r\n";
            speed = getString(R.string.riding_view_lap_dialog_avg_speed);
            speed += UnitLimitConvertUtil.speedLimitConvert(true,
                    historyLap.getAvgSpeed() * 0.1);
            speed += getString(R.string.riding_view_speed_unit_mile) + "\r\n";
        }
        string += time;
        string += distance;
        string += speed;
        lapStatusDialog.setTitle(lapNum);
        lapStatusDialog.setMessage(string);
        lapStatusDialog.setCanceledOnTouchOutside(false);
        lapStatusDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.riding_view_lap_dialog_dismiss), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                autoCloseHandler.removeCallbacks(autoCloseRunnable);
            }
        });
        // The message and button views can only be looked up after show(), so resizing them must
        // come after this call.
        lapStatusDialog.show();
        TextView dialogContent = (TextView) lapStatusDialog.findViewById(android.R.id.message);
        TextView dialogBtn2 = (TextView) lapStatusDialog.findViewById(android.R.id.button2);
        dialogContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, textLapStatusSize);
        dialogBtn2.setTextSize(TypedValue.COMPLEX_UNIT_SP, textLapStatusSize);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        dialogContent.setLayoutParams(params);
        // Each opening posts another auto-close. The dismiss button removes pending posts.
        autoCloseHandler.postDelayed(autoCloseRunnable, 3000);
    }

    /**
     * Called on every timer tick. While the dialog is open and the lap has data, the message is
     * rebuilt with the same formatting as showCurrentLapInfo, and the title is left as it was.
     */
    private void updateLapStatusDialog() {
        if (mWellfitService == null || mLapCommand == null)
            return;
        HistoryLap historyLap = mWellfitService
                .getCurrentHistoryLap(mLapCommand.getLap());
        if (lapStatusDialog == null)
            return;
        if (lapStatusDialog.isShowing() && historyLap != null) {
            String time = getString(R.string.riding_view_lap_dialog_time)
                    + toHMSString(historyLap.getRidingTime())
                    + "\r\n";
            String distance = getString(R.string.riding_view_lap_dialog_distance);
            DecimalFormat df = new DecimalFormat("#0.##");
            distance += df.format(UnitLimitConvertUtil.distanceLimitConvert(false,
                    historyLap.getDistance() * 0.01));
            distance += getString(R.string.km) + "\r\n";
            String speed = getString(R.string.riding_view_lap_dialog_avg_speed);
            DecimalFormat df1 = new DecimalFormat("#0.#");
            speed += df1.format(UnitLimitConvertUtil.speedLimitConvert(false,
                    historyLap.getAvgSpeed() * 0.1));
            speed += getString(R.string.riding_view_speed_unit_km) + "\r\n";
            if (mUserProfileSettingDataHolder.getUnit() == Unit.IMPERIAL) {
                distance = getString(R.string.riding_view_lap_dialog_distance);
                distance += UnitLimitConvertUtil.distanceLimitConvert(true,
                        historyLap.getDistance() * 0.01);
                distance += getString(R.string.mile) + "\r\n";
                speed = getString(R.string.riding_view_lap_dialog_avg_speed);
                speed += UnitLimitConvertUtil.speedLimitConvert(true,
                        historyLap.getAvgSpeed() * 0.1);
                speed += getString(R.string.riding_view_speed_unit_mile) + "\r\n";
            }
            String string = "";
            string += time;
            string += distance;
            string += speed;
            lapStatusDialog.setMessage(string);
        }
    }

    /**
     * Resets the meter first, then the service's riding data and lap command. It sets mLap1Start
     * so the next lap press does not advance the lap number, and then redraws the lap buttons.
     */
    private void resetRidingData() {
        DebugUtil.d(TAG, "resetRidingData()");
        // Sync meter
        mWellfitService.requestToResetRidingData();
        // Reset service
        mWellfitService.resetRidingData();
        // Sync lap info
        mWellfitService.resetLapCommand();
        // Change to first
        mLap1Start = true;
        // Called from the broadcast receiver on the main thread, where runOnUiThread runs the task
        // right away. The try block keeps a failed redraw from ending the receiver call.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Reset UI
                    updateLapCommand();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same sequence as resetRidingData, but it asks the meter to reset all lap data and resets
     * only the service's lap records.
     */
    private void resetAllRidingLap() {
        DebugUtil.d(TAG, "resetAllRidingLap()");
        // Sync meter
        mWellfitService.requestToResetAllLapData();
        // Reset service
        mWellfitService.resetRidingLap();
        // Sync lap info
        mWellfitService.resetLapCommand();
        // Change to first
        mLap1Start = true;
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Reset UI
                    updateLapCommand();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The three registrations share one receiver. The service is then started with mode true and
     * the bike's calorie goal.
     */
    private void registerGPSRidingTimeBroadcastReceiver() {
        this.registerReceiver(myGPSReceiver, GPSFilter);
        this.registerReceiver(myGPSReceiver, timerFilter);
        this.registerReceiver(myGPSReceiver, satelliteStateFilter);
        registerGPSServiceManager(true);
    }

    /**
     * registerGPSServiceManager(false) runs only if unregistering succeeds. When the receiver was
     * already removed, the exception skips it and the service gets no mode-false request from this
     * path.
     */
    private void unregisterGPSRidingTimeBroadcastReceiver() {
        try {
            this.unregisterReceiver(myGPSReceiver);
            registerGPSServiceManager(false);
        } catch (Exception e) {
            DebugUtil.d(TAG, "Receiver not register.");
        }
    }

    /**
     * Runs on the main thread for each MyGPSService broadcast. Every branch ends by recentering
     * the map, so timer ticks refresh the map as well as location fixes do.
     */
    private class MyGPSReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(MyGPSService.GPS_BROADCAST_Filter_NAME)) {
                // The fix is shifted even when GPS speed is off, so path drawing and altitude
                // updates do not depend on that setting.
                mLastLocation = mNowLocation;
                mNowLocation = (Location) intent.getExtras().get(MyGPSService.GPS_LOCATION);
                // use GPS speed
                if (mUserProfileSettingDataHolder.getGPSSpeedEnable()) {
                    mSpeed = intent.getDoubleExtra(MyGPSService.GPS_SPEED, 0);
                    mAvgSpeed = intent.getDoubleExtra(MyGPSService.GPS_AVG_SPEED, 0);
                    mMaxSpeed = intent.getDoubleExtra(MyGPSService.GPS_MAX_SPEED, 0);
                    mSpeedTime = intent.getIntExtra(MyGPSService.GPS_SPEEDTIME, 0);
                    mSpeedCount = intent.getIntExtra(MyGPSService.GPS_SPEEDCOUNT, 0);

                    // Replaces the display object with the one in the broadcast. A later loss of
                    // signal clears this object's value and pacer in place.
                    mSpeedDisplayValue = (SpeedDisplayValue) intent.getExtras().get(MyGPSService.GPS_SPEED_DISPLAY_VALUE);
                    // A missing extra counts as having a signal.
                    gpsHasSignal = intent.getBooleanExtra(MyGPSService.GPS_SIGNAL_ENABLE_STRING, true);
                    updateSpeed(mSpeedDisplayValue);
                    updateAvgSpeed(mAvgSpeed);
                    updateMaxSpeed(mMaxSpeed);
                    // Distance is read from MyGPSService's static accessor, not from the intent.
                    updateDistance(MyGPSService.getDistance());
                }
            } else if (intent.getAction().equals(MyGPSService.TIMER_BROADCAST)) {
                // Riding mode turns off only when all three speeds are exactly 0.0: the cycle
                // computer handler, the CSC handler and the last GPS speed. Any nonzero value
                // turns it on. mSpeed changes only while GPS speed is on, so otherwise its last
                // value, 0 at start, is used.
                if (WellfitService.mBleCycleComputerHandler.mSpeed == 0.0 &&
                        WellfitService.mBleCSCHandler.mSpeed == 0.0 &&
                        mSpeed == 0.0) {
                    MyGPSService.setRidingMode(false);
                } else {
                    MyGPSService.setRidingMode(true);
                }
                // A timer value of 0 is ignored by both update methods, so the last shown time
                // remains.
                updateSelfTime(intent.getIntExtra(MyGPSService.TIMER_BROADCAST_EXTRA, 0));
                updateTripTime(intent.getIntExtra(MyGPSService.TRIP_TIMER_BROADCAST_EXTRA, 0));
                updateLapStatusDialog();
            } else if (intent.getAction().equals(MyGPSService.GPS_SATELLITE_STATUS)) {
                if (mUserProfileSettingDataHolder.getGPSSpeedEnable()) {
                    gpsHasSignal = intent.getBooleanExtra(MyGPSService.GPS_SIGNAL_ENABLE_STRING, true);
                    // On loss of signal the speed is set to 0 with the pacer SpeedPacer gives for
                    // (0, 0), and updateSpeed then shows "--" while the GPS preference is on.
                    if (gpsHasSignal == false) {
                        //Clear Speed info
                        SpeedPacer speedPacer = new SpeedPacer();
                        mSpeedDisplayValue.setValue(0.0);
                        mSpeedDisplayValue.setPacerEnum(speedPacer.getPacerEnum(0.0, 0.0));
                        gpsHasSignal = intent.getBooleanExtra(MyGPSService.GPS_SIGNAL_ENABLE_STRING, true);
                        updateSpeed(mSpeedDisplayValue);
                    }
                }
            }
            updateGoogleMap();
        }
    }

    /**
     * Centers the map at zoom 16 on the latest fix and passes the fix to the service, longitude
     * first, once the service is bound. Without a map or a fix, the service's altitude is
     * initialized instead, provided the service is bound.
     */
    private void updateGoogleMap() {
        if (mGoogleMap != null && mNowLocation != null) {
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(mNowLocation.getLatitude(), mNowLocation.getLongitude()), 16));
            if (mWellfitService != null) {
                mWellfitService.setLocation(mNowLocation.getLongitude(), mNowLocation.getLatitude(), mNowLocation.getAltitude());
            }
            DebugUtil.d(TAG, "My location = " +
                    mNowLocation.getLongitude() + ", " +
                    mNowLocation.getLatitude() + ", " +
                    mNowLocation.getAltitude());
            // Adds only the newest segment. The path recorded before this screen opened is drawn
            // once, by loadMapPath.
            drawPathOnMap();
        } else if (mWellfitService != null) {
            mWellfitService.initAltitude();
        }
    }

    private void drawPathOnMap() {
        if (mLastLocation == null || mNowLocation == null) {
            return;
        }
        if (mLastLocation.getLongitude() == mNowLocation.getLongitude() &&
                mLastLocation.getLatitude() == mNowLocation.getLatitude()) {
            return;
        }
        PolylineOptions polylineOptions = new PolylineOptions()
                .add(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()))
                .add(new LatLng(mNowLocation.getLatitude(), mNowLocation.getLongitude()))
                .color(Color.RED)
                .width(8);
        mGoogleMap.addPolyline(polylineOptions);
    }

    /**
     * The same intent action starts the GPS work (mode true) and stops it (mode false), so
     * MyGPSService decides what each mode does. The calorie goal falls back to 0 when there is no
     * bike.
     */
    private void registerGPSServiceManager(boolean mode) {
        Intent GetSatelliteData = new Intent(this, MyGPSService.class);
        GetSatelliteData.setAction("com.welberel.gps");
        GetSatelliteData.putExtra("mode", mode);
        //Send Riding Goal to GPSService
        if (mBike != null)
            GetSatelliteData.putExtra(MyGPSService.calorieGoalValue, mBike.getCalorieGoal());
        else
            GetSatelliteData.putExtra(MyGPSService.calorieGoalValue, 0);
        startService(GetSatelliteData);
    }

    /**
     * Shows hours, minutes and seconds as two digits each. It shares the three fields with
     * updateSelfTime, so the service broadcast and the GPS timer both write the riding time.
     */
    private void updateRidingTime(RidingTime ridingTime) {
        if (ridingTime == null) {
            return;
        }
        if (mTextViewRidingTimeH == null || mTextViewRidingTimeM == null
                || mTextViewRidingTimeS == null) {
            return;
        }
        mTextViewRidingTimeH.setText(String.format("%02d",
                ridingTime.getHour()));
        mTextViewRidingTimeM.setText(String.format("%02d",
                ridingTime.getMinute()));
        mTextViewRidingTimeS.setText(String.format("%02d",
                ridingTime.getSecond()));
        // 0:00:59 leaves the latch unset, while 0:01:00 or any time with a nonzero hour sets it.
        if (ridingTime.getHour() > 0) {
            isOverThanMinute = true;
        } else if (ridingTime.getMinute() >= 1) {
            isOverThanMinute = true;
        }
    }

    /**
     * Shows the heart rate and its pacer icon. The text shrinks to the small size only when its
     * string is longer than 4 characters, for example "123" stays at 50 sp.
     */
    private void updateBPMDisplayValue(BPMDisplayValue bpmDisplayValue) {
        if (bpmDisplayValue == null) {
            return;
        }
        if (mTextViewHr == null) {
            return;
        }

        String text = String.valueOf(bpmDisplayValue.getValue());
        if (text.length() > 4) {
            mTextViewHr.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSmallSize);
        } else {
            mTextViewHr.setTextSize(TypedValue.COMPLEX_UNIT_SP, textBigSize);
        }
        mTextViewHr.setText(text);
        updatePacer(mImageViewHrPacer, bpmDisplayValue.getPacerEnum());
    }

    /**
     * Applies the same size rule as heart rate. No pacer icon is updated for power.
     */
    private void updatePowerDisplayValue(PowerDisplayValue powerDisplayValue) {
        if (powerDisplayValue == null) {
            return;
        }
        if (mTextViewPower == null) {
            return;
        }
        String text = String.valueOf(powerDisplayValue.getValue());

        if (text.length() > 4) {
            mTextViewPower.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSmallSize);
        } else {
            mTextViewPower.setTextSize(TypedValue.COMPLEX_UNIT_SP, textBigSize);
        }

        mTextViewPower.setText(text);
    }

    /**
     * The "#0.##" pattern keeps up to two decimals, so 123.456 becomes "123.46". That is 6
     * characters and takes the small size, while "12.5" keeps the big size.
     */
    private void updateCalorie(double calorie) {
        if (mTextViewCalorie == null) {
            return;
        }
        DecimalFormat decimalFormat = new DecimalFormat("#0.##");
        String calorieStr = decimalFormat.format(calorie);

        if (calorieStr.length() > 4) {
            mTextViewCalorie.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSmallSize);
        } else {
            mTextViewCalorie.setTextSize(TypedValue.COMPLEX_UNIT_SP, textBigSize);
        }
        mTextViewCalorie.setText(calorieStr);
    }

    /**
     * Converts the distance for the profile's unit before formatting. A converted 12.3 shows as
     * "12.3" in the big size, and 123.45 shows as "123.45" in the small size.
     */
    private void updateDistance(double distance) {
        if (mTextViewDistance == null) {
            return;
        }
        if (mUserProfileSettingDataHolder.getUnit() == Unit.IMPERIAL) {
            distance = UnitLimitConvertUtil.distanceLimitConvert(true, distance);
        } else {
            distance = UnitLimitConvertUtil.distanceLimitConvert(false, distance);
        }
        DecimalFormat decimalFormat = new DecimalFormat("#0.##");
        String distanceStr = decimalFormat.format(distance);
        if (distanceStr.length() > 4) {
            mTextViewDistance.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSmallSize);
        } else {
            mTextViewDistance.setTextSize(TypedValue.COMPLEX_UNIT_SP, textBigSize);
        }

        mTextViewDistance.setText(distanceStr);
    }

    /**
     * The text is the plain integer, so only values of five or more characters, such as 10000,
     * switch to the small size.
     */
    private void updateAvgBpm(int avgBpm) {
        if (mTextViewAvgHr == null) {
            return;
        }
        if (String.valueOf(avgBpm).length() > 4)
            mTextViewAvgHr.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSmallSize);
        else
            mTextViewAvgHr.setTextSize(TypedValue.COMPLEX_UNIT_SP, textBigSize);
        mTextViewAvgHr.setText(String.valueOf(avgBpm));
    }

    private void updateMaxBpm(int maxBpm) {
        if (mTextViewMaxHr == null) {
            return;
        }
        if (String.valueOf(maxBpm).length() > 4)
            mTextViewMaxHr.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSmallSize);
        else
            mTextViewMaxHr.setTextSize(TypedValue.COMPLEX_UNIT_SP, textBigSize);

        mTextViewMaxHr.setText(String.valueOf(maxBpm));
    }

    private void updateAvgPower(int avgPower) {
        if (mTextViewAvgPower == null) {
            return;
        }
        if (String.valueOf(avgPower).length() > 4)
            mTextViewAvgPower.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSmallSize);
        else
            mTextViewAvgPower.setTextSize(TypedValue.COMPLEX_UNIT_SP, textBigSize);

        mTextViewAvgPower.setText(String.valueOf(avgPower));
    }

    private void updateMaxPower(int maxPower) {
        if (mTextViewMaxPower == null) {
            return;
        }
        if (String.valueOf(maxPower).length() > 4)
            mTextViewMaxPower.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSmallSize);
        else
            mTextViewMaxPower.setTextSize(TypedValue.COMPLEX_UNIT_SP, textBigSize);

        mTextViewMaxPower.setText(String.valueOf(maxPower));
    }

    /**
     * Converts the speed for the profile's unit, formats it with one decimal and updates the pacer
     * icon even when the number itself is replaced by "--".
     */
    private void updateSpeed(SpeedDisplayValue speedDisplayValue) {
        if (speedDisplayValue == null) {
            return;
        }
        if (mTextViewSpeed == null) {
            return;
        }
        double speed = speedDisplayValue.getValue();
        if (mUserProfileSettingDataHolder.getUnit() == Unit.IMPERIAL) {
            speed = UnitLimitConvertUtil.speedLimitConvert(true, speed);
        } else {
            speed = UnitLimitConvertUtil.speedLimitConvert(false, speed);
        }
        // For example, 25.36 becomes "25.4". "100.5" has 5 characters and takes the small size.
        DecimalFormat decimalFormat = new DecimalFormat("#0.#");
        String speedString = String.valueOf(decimalFormat.format(speed));

        if (speedString.length() > 4) {
            mTextViewSpeed.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSmallSize);
        } else {
            mTextViewSpeed.setTextSize(TypedValue.COMPLEX_UNIT_SP, textBigSize);
        }

        // This GPS preference is the same "gpsSpeed" setting as the profile's GPS speed mode. With
        // GPS on and no signal, the number reads "--" while the pacer still updates.
        if (SharedPreferencesUtil.getGPSEnableBoolean(this)) {
            if (gpsHasSignal) {
                mTextViewSpeed.setText(speedString);
            } else {
                mTextViewSpeed.setText("--");
            }
        } else {
            mTextViewSpeed.setText(speedString);
        }
        updatePacer(mImageViewSpeedPacer, speedDisplayValue.getPacerEnum());
    }

    /**
     * The "#0" pattern shows the integer with no decimals, and the same size rule as the other
     * tiles applies.
     */
    private void updateAvgRPM(int avgRPM) {
        if (mTextViewAvgRPM == null) {
            return;
        }
        DecimalFormat decimalFormat = new DecimalFormat("#0");
        String avgRPMString = String.valueOf(decimalFormat.format(avgRPM));

        if (avgRPMString.length() > 4) {
            mTextViewAvgRPM.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSmallSize);
        } else {
            mTextViewAvgRPM.setTextSize(TypedValue.COMPLEX_UNIT_SP, textBigSize);
        }
        mTextViewAvgRPM.setText(avgRPMString);
    }

    private void updateMaxRPM(int maxRPM) {
        if (mTextViewMaxRPM == null) {
            return;
        }
        DecimalFormat decimalFormat = new DecimalFormat("#0");
        String maxRPMString = String.valueOf(decimalFormat.format(maxRPM));

        if (maxRPMString.length() > 4) {
            mTextViewMaxRPM.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSmallSize);
        } else {
            mTextViewMaxRPM.setTextSize(TypedValue.COMPLEX_UNIT_SP, textBigSize);
        }
        mTextViewMaxRPM.setText(maxRPMString);
    }

    private void updateAvgSpeed(double avgSpeed) {
        if (mTextViewAvgSpeed == null) {
            return;
        }
        if (mUserProfileSettingDataHolder.getUnit() == Unit.IMPERIAL) {
            avgSpeed = UnitLimitConvertUtil.speedLimitConvert(true, avgSpeed);
        } else {
            avgSpeed = UnitLimitConvertUtil.speedLimitConvert(false, avgSpeed);
        }

        DecimalFormat decimalFormat = new DecimalFormat("#0.#");
        String avgSpeedString = decimalFormat.format(avgSpeed);
        if (avgSpeedString.length() > 4)
            mTextViewAvgSpeed.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSmallSize);
        else
            mTextViewAvgSpeed.setTextSize(TypedValue.COMPLEX_UNIT_SP, textBigSize);

        mTextViewAvgSpeed.setText(avgSpeedString);
    }

    private void updateMaxSpeed(double maxSpeed) {
        if (mTextViewMaxSpeed == null) {
            return;
        }
        if (mUserProfileSettingDataHolder.getUnit() == Unit.IMPERIAL) {
            maxSpeed = UnitLimitConvertUtil.speedLimitConvert(true, maxSpeed);
        } else {
            maxSpeed = UnitLimitConvertUtil.speedLimitConvert(false, maxSpeed);
        }

        DecimalFormat decimalFormat = new DecimalFormat("#0.#");
        String maxSpeedString = decimalFormat.format(maxSpeed);

        if (maxSpeedString.length() > 4) {
            mTextViewMaxSpeed.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSmallSize);
        } else {
            mTextViewMaxSpeed.setTextSize(TypedValue.COMPLEX_UNIT_SP, textBigSize);
        }
        mTextViewMaxSpeed.setText(maxSpeedString);
    }

    /**
     * Cadence is shown with at most one decimal, for example 87.25 becomes "87.2", and its pacer
     * icon is updated.
     */
    private void updateCadence(RPMDisplayValue rpmDisplayValue) {
        if (rpmDisplayValue == null) {
            return;
        }
        if (mTextViewCadence == null) {
            return;
        }
        DecimalFormat decimalFormat = new DecimalFormat("#0.#");
        String cadence = decimalFormat.format(rpmDisplayValue.getValue());

        if (cadence.length() > 4) {
            mTextViewCadence.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSmallSize);
        } else {
            mTextViewCadence.setTextSize(TypedValue.COMPLEX_UNIT_SP, textBigSize);
        }
        mTextViewCadence.setText(cadence);
        updatePacer(mImageViewCadencePacer, rpmDisplayValue.getPacerEnum());
    }

    /**
     * The logged word names the icon being shown, so "Play" is logged when playback is not
     * playing. The debug view is refreshed afterwards.
     */
    private void updateMusicState(boolean isPlaying) {
        curDate = new Date(System.currentTimeMillis());
        formattedDate = formatter.format(curDate);
        if (isPlaying == false) {
            if (showDebugInfoBool) {
                debugDeviceInfo += "Play " + formattedDate + "\n";
            }
            mImageViewMusicState.setImageResource(R.drawable.img_icon_play);
        } else {
            if (showDebugInfoBool) {
                debugDeviceInfo += "Pause " + formattedDate + "\n";
            }
            mImageViewMusicState.setImageResource(R.drawable.img_icon_pause);
        }
        showDebugInfo();
    }

    /**
     * Shows the lit heart image for 500 ms, then switches back unless the activity has been
     * destroyed by then.
     */
    private void animateHeart() {
        if (mImageViewHrHeart == null) {
            return;
        }
        mImageViewHrHeart.setImageResource(R.drawable.img_icon_hr_on);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    if (isDestroyed() == false) {
                        mImageViewHrHeart.setImageResource(R.drawable.img_icon_hr_off);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 500);
    }

    /**
     * A null pacer and DEFAULT both show the default image. Any other PacerEnum value leaves the
     * current image as it is.
     */
    private void updatePacer(ImageView imageView, PacerEnum pacerEnum) {
        if (imageView == null) {
            return;
        }
        if (pacerEnum == null) {
            imageView.setImageResource(R.drawable.img_pacer_default);
        } else if (pacerEnum == PacerEnum.UP) {
            imageView.setImageResource(R.drawable.img_pacer_up);
        } else if (pacerEnum == PacerEnum.MEDIUM) {
            imageView.setImageResource(R.drawable.img_pacer_medium);
        } else if (pacerEnum == PacerEnum.DOWN) {
            imageView.setImageResource(R.drawable.img_pacer_down);
        } else if (pacerEnum == PacerEnum.DEFAULT) {
            imageView.setImageResource(R.drawable.img_pacer_default);
        }
    }

    /**
     * Requires a bound service. The button text is the lap label followed by the lap number. The
     * control button shows pause while the lap is in START and play while it is in STOP, and any
     * other status leaves its background unchanged.
     */
    private void updateLapCommand() {
        mLapCommand = mWellfitService.getLapCommand();
        mButtonLapStatus.setText(getString(R.string.riding_view_lap) + " "
                + mLapCommand.getLap());
        if (mLapCommand.getStatus() == LapStatus.START) {
            mButtonLapControl
                    .setBackgroundResource(R.drawable.img_button_lap_pause);
        } else if (mLapCommand.getStatus() == LapStatus.STOP) {
            mButtonLapControl
                    .setBackgroundResource(R.drawable.img_button_lap_play);
        }
    }

    /**
     * Splits seconds into hours, minutes and seconds. For example, 3725 gives 1 hour, a remainder
     * of 125, 2 minutes and 5 seconds, shown as "01", "02", "05".
     */
    private void updateSelfTime(int selfTime) {
        if (selfTime == 0) {
            return;
        }
        if (mTextViewRidingTimeH == null || mTextViewRidingTimeM == null
                || mTextViewRidingTimeS == null) {
            return;
        }
        int hour = selfTime / 3600;
        int remainder = selfTime % 3600;
        int minute = remainder / 60;
        int second = remainder % 60;
        mTextViewRidingTimeH.setText(String.format("%02d", hour));
        mTextViewRidingTimeM.setText(String.format("%02d", minute));
        mTextViewRidingTimeS.setText(String.format("%02d", second));
        if (hour > 0) {
            isOverThanMinute = true;
        } else if (minute >= 1) {
            isOverThanMinute = true;
        }
    }

    /**
     * Uses the same split as updateSelfTime but writes the trip fields and sets no latch. For
     * example, 59 shows as 00:00:59.
     */
    private void updateTripTime(int tripTime) {
        if (tripTime == 0) {
            return;
        }
        if (mTextViewTripTimeH == null || mTextViewTripTimeM == null
                || mTextViewTripTimeS == null) {
            return;
        }
        int hour = tripTime / 3600;
        int remainder = tripTime % 3600;
        int minute = remainder / 60;
        int second = remainder % 60;
        mTextViewTripTimeH.setText(String.format("%02d", hour));
        mTextViewTripTimeM.setText(String.format("%02d", minute));
        mTextViewTripTimeS.setText(String.format("%02d", second));
    }

    /**
     * With no preferred bike, nothing is filled in and mLapCommand stays null, so both lap buttons
     * do nothing. Otherwise every tile is filled once, because broadcasts that arrived before
     * binding were dropped by mReceiver.
     */
    @Override
    protected void onWellfitServiceConnected() {
        if (mBike == null) {
            return;
        }
        // Init data
        letScreenAlwaysOn();
        updateRidingTime(mWellfitService.getRidingTime());
        updateBPMDisplayValue(mWellfitService.getBPMDisplayValue());
        updateCalorie(WellfitService.getCalorie());
        updateDistance(mWellfitService.getDistance());
        // These speed and distance values are applied even with GPS speed on. The next GPS
        // location broadcast overwrites them.
        updateSpeed(mWellfitService.getSpeedDisplayValue());
        updateCadence(mWellfitService.getRPMDisplayValue());
        updateMaxBpm(mWellfitService.getMaxBpm());
        updateAvgBpm(mWellfitService.getAvgBpm());
        updateAvgSpeed(mWellfitService.getAvgSpeed());
        updateMaxSpeed(mWellfitService.getMaxSpeed());
        updateAvgRPM(mWellfitService.getAvgRPM());
        updateMaxRPM(mWellfitService.getMaxRPM());
        updatePowerDisplayValue(mWellfitService.getPowerDisplayValue());
        updateAvgPower(mWellfitService.getAvgPower());
        updateMaxPower(mWellfitService.getMaxPower());

        DebugUtil.d(TAG, TAG + "init avg speed =" + mWellfitService.getAvgSpeed());
        DebugUtil.d(TAG, TAG + "init max speed =" + mWellfitService.getMaxSpeed());
        DebugUtil.d(TAG, TAG + "init avg rpm =" + mWellfitService.getAvgRPM());
        DebugUtil.d(TAG, TAG + "init max rpm =" + mWellfitService.getMaxRPM());
        updateLapCommand();

        // Load map path
        if (mNowLocation != null) {
            // Gives the service the latest fix, longitude first, or falls back to initAltitude
            // when no fix has arrived yet.
            mWellfitService.setLocation(
                    mNowLocation.getLongitude(),
                    mNowLocation.getLatitude(),
                    mNowLocation.getAltitude()
            );
        } else {
            mWellfitService.initAltitude();
        }
        // Redraws the path recorded so far for this ride. The map may not be ready yet at this
        // point.
        loadMapPath();
    }

    /**
     * Builds a single red polyline from the service's sub-data list for the current ride. Nothing
     * is drawn when the list is null or the map is not ready yet.
     */
    private void loadMapPath() {
        List<HistorySubData> list = mWellfitService
                .getCurrentHistorySubDataList();
        if (list == null) {
            return;
        }
        PolylineOptions polylineOptions = new PolylineOptions().color(
                Color.RED).width(8);
        for (HistorySubData historySubData : list) {
            // Points with a longitude or latitude of 0, recorded without a fix, are left out of the
            // polyline.
            if (historySubData.getLon() != 0 && historySubData.getLat() != 0) {
                polylineOptions.add(new LatLng(historySubData.getLat(),
                        historySubData.getLon()));
            }
        }
        if (mGoogleMap != null) {
            mGoogleMap.addPolyline(polylineOptions);
        }
    }

    /**
     * Returns the tile for a slot: the first tile type, in the fixed order of this chain, whose
     * configured order equals the slot and which is selected. When two types share an order, the
     * earlier one wins. Labels and units get typeface 1, values get typeface 2, and the value
     * fields of the chosen tile are bound for the update methods.
     */
    private View getView(int order) {
        View view = null;
        if (order == mSkingSettingDataHolder.get(SkingEnum.RIDING_TIME)
                .getOrder()
                && mSkingSettingDataHolder.get(SkingEnum.RIDING_TIME)
                .isSelected()) {
            view = mInflater.inflate(R.layout.view_riding_time, null);
            TextView textViewRidingTime = (TextView) view
                    .findViewById(R.id.textView_riding_time_label);
            textViewRidingTime.setTypeface(TypeFaceUtil.getTypeface1(this));
            TextView textViewRidingTimeHUnit = (TextView) view
                    .findViewById(R.id.textView_riding_time_h_unit);
            textViewRidingTimeHUnit
                    .setTypeface(TypeFaceUtil.getTypeface1(this));
            TextView textViewRidingTimeMUnit = (TextView) view
                    .findViewById(R.id.textView_riding_time_m_unit);
            textViewRidingTimeMUnit
                    .setTypeface(TypeFaceUtil.getTypeface1(this));
            TextView textViewRidingTimeSUnit = (TextView) view
                    .findViewById(R.id.textView_riding_time_s_unit);
            textViewRidingTimeSUnit
                    .setTypeface(TypeFaceUtil.getTypeface1(this));
            mTextViewRidingTimeH = (TextView) view
                    .findViewById(R.id.textView_riding_time_h);
            mTextViewRidingTimeH.setTypeface(TypeFaceUtil.getTypeface2(this));
            mTextViewRidingTimeM = (TextView) view
                    .findViewById(R.id.textView_riding_time_m);
            mTextViewRidingTimeM.setTypeface(TypeFaceUtil.getTypeface2(this));
            mTextViewRidingTimeS = (TextView) view
                    .findViewById(R.id.textView_riding_time_s);
            mTextViewRidingTimeS.setTypeface(TypeFaceUtil.getTypeface2(this));
        } else if (order == mSkingSettingDataHolder.get(
                SkingEnum.HEART_CALORIE).getOrder()
                && mSkingSettingDataHolder.get(SkingEnum.HEART_CALORIE)
                .isSelected()) {
            view = mInflater.inflate(R.layout.view_heart_calorie, null);
            TextView textViewHr = (TextView) view
                    .findViewById(R.id.textView_hr_label);
            textViewHr.setTypeface(TypeFaceUtil.getTypeface1(this));
            TextView textViewHrUnit = (TextView) view
                    .findViewById(R.id.textView_hr_unit);
            textViewHrUnit.setTypeface(TypeFaceUtil.getTypeface1(this));
            TextView textViewCalorie = (TextView) view
                    .findViewById(R.id.textView_calorie_label);
            textViewCalorie.setTypeface(TypeFaceUtil.getTypeface1(this));
            TextView textViewCalorieUnit = (TextView) view
                    .findViewById(R.id.textView_calorie_unit);
            textViewCalorieUnit.setTypeface(TypeFaceUtil.getTypeface1(this));
            mTextViewHr = (TextView) view.findViewById(R.id.textView_hr);
            mTextViewHr.setTypeface(TypeFaceUtil.getTypeface2(this));
            mTextViewCalorie = (TextView) view
                    .findViewById(R.id.textView_calorie);
            mTextViewCalorie.setTypeface(TypeFaceUtil.getTypeface2(this));
            mImageViewHrPacer = (ImageView) view
                    .findViewById(R.id.imageView_hr_pacer);
            mImageViewHrHeart = (ImageView) view
                    .findViewById(R.id.imageView_hr_heart);
            // The heart image is hidden as soon as it is bound.
            mImageViewHrHeart.setVisibility(View.GONE);
        } else if (order == mSkingSettingDataHolder.get(
                SkingEnum.DISTANCE_SPEED).getOrder()
                && mSkingSettingDataHolder.get(SkingEnum.DISTANCE_SPEED)
                .isSelected()) {
            view = mInflater.inflate(R.layout.view_distance_speed, null);
            TextView textViewDistance = (TextView) view
                    .findViewById(R.id.textView_distance_label);
            textViewDistance.setTypeface(TypeFaceUtil.getTypeface1(this));
            TextView textViewSpeed = (TextView) view
                    .findViewById(R.id.textView_speed_label);
            textViewSpeed.setTypeface(TypeFaceUtil.getTypeface1(this));
            TextView textViewDistancePrefix = (TextView) view
                    .findViewById(R.id.textView_distance_unit);
            textViewDistancePrefix.setTypeface(TypeFaceUtil.getTypeface1(this));
            TextView textViewSpeedPrefix = (TextView) view
                    .findViewById(R.id.textView_speed_unit);
            textViewSpeedPrefix.setTypeface(TypeFaceUtil.getTypeface1(this));
            // The unit labels follow the profile's unit. Any other unit value keeps the layout's
            // default text.
            if (mUserProfileSettingDataHolder.getUnit() == Unit.METRIC) {
                textViewSpeedPrefix
                        .setText(getString(R.string.riding_view_speed_unit_km));
                textViewDistancePrefix.setText(getString(R.string.km));
            } else if (mUserProfileSettingDataHolder.getUnit() == Unit.IMPERIAL) {
                textViewSpeedPrefix
                        .setText(getString(R.string.riding_view_speed_unit_mile));
                textViewDistancePrefix.setText(getString(R.string.mile));
            }
            mTextViewDistance = (TextView) view
                    .findViewById(R.id.textView_distance);
            mTextViewDistance.setTypeface(TypeFaceUtil.getTypeface2(this));
            mTextViewSpeed = (TextView) view.findViewById(R.id.textView_speed);
            mTextViewSpeed.setTypeface(TypeFaceUtil.getTypeface2(this));
            mImageViewSpeedPacer = (ImageView) view
                    .findViewById(R.id.imageView_speed_pacer);

        } else if (order == mSkingSettingDataHolder.get(
                SkingEnum.POWER_CADENCE).getOrder()
                && mSkingSettingDataHolder.get(SkingEnum.POWER_CADENCE)
                .isSelected()) {
            view = mInflater.inflate(R.layout.view_power_cadence, null);
            TextView textViewPower = (TextView) view
                    .findViewById(R.id.textView_power_label);
            textViewPower.setTypeface(TypeFaceUtil.getTypeface1(this));
            TextView textViewPowerUnit = (TextView) view
                    .findViewById(R.id.textView_power_unit);
            textViewPowerUnit.setTypeface(TypeFaceUtil.getTypeface1(this));
            TextView textViewCadence = (TextView) view
                    .findViewById(R.id.textView_cadence_label);
            textViewCadence.setTypeface(TypeFaceUtil.getTypeface1(this));
            TextView textViewCadenceUnit = (TextView) view
                    .findViewById(R.id.textView_cadence_unit);
            textViewCadenceUnit.setTypeface(TypeFaceUtil.getTypeface1(this));
            mTextViewPower = (TextView) view.findViewById(R.id.textView_power);
            mTextViewPower.setTypeface(TypeFaceUtil.getTypeface2(this));
            mTextViewCadence = (TextView) view.findViewById(R.id.textView_cadence);
            mTextViewCadence.setTypeface(TypeFaceUtil.getTypeface2(this));
            mImageViewPowerPacer = (ImageView) view
                    .findViewById(R.id.imageView_power_pacer);
            mImageViewCadencePacer = (ImageView) view
                    .findViewById(R.id.imageView_cadence_pacer);
        } else if (order == mSkingSettingDataHolder.get(
                SkingEnum.AVG_HR_MAX_HR).getOrder()
                && mSkingSettingDataHolder.get(SkingEnum.AVG_HR_MAX_HR)
                .isSelected()) {
            view = mInflater.inflate(R.layout.view_max_avg_hr, null);
            TextView textViewAvgHr = (TextView) view
                    .findViewById(R.id.textView_avg_hr_label);
            textViewAvgHr.setTypeface(TypeFaceUtil.getTypeface1(this));
            TextView textViewMaxHr = (TextView) view
                    .findViewById(R.id.textView_max_hr_label);
            textViewMaxHr.setTypeface(TypeFaceUtil.getTypeface1(this));
            TextView textViewAvgHrUnit = (TextView) view
                    .findViewById(R.id.textView_avg_hr_unit);
            textViewAvgHrUnit.setTypeface(TypeFaceUtil.getTypeface1(this));
            TextView textViewMaxHrUnit = (TextView) view
                    .findViewById(R.id.textView_max_hr_unit);
            textViewMaxHrUnit.setTypeface(TypeFaceUtil.getTypeface1(this));
            mTextViewAvgHr = (TextView) view.findViewById(R.id.textView_avg_hr);
            mTextViewAvgHr.setTypeface(TypeFaceUtil.getTypeface2(this));
            mTextViewMaxHr = (TextView) view.findViewById(R.id.textView_max_hr);
            mTextViewMaxHr.setTypeface(TypeFaceUtil.getTypeface2(this));
        } else if (order == mSkingSettingDataHolder.get(
                SkingEnum.AVG_SPPED_MAX_SPEED).getOrder()
                && mSkingSettingDataHolder.get(SkingEnum.AVG_SPPED_MAX_SPEED)
                .isSelected()) {
            view = mInflater.inflate(R.layout.view_max_avg_speed, null);
            TextView textViewAvgSpeed = (TextView) view
                    .findViewById(R.id.textView_avg_speed_label);
            textViewAvgSpeed.setTypeface(TypeFaceUtil.getTypeface1(this));
            TextView textViewMaxSpeed = (TextView) view
                    .findViewById(R.id.textView_max_speed_label);
            textViewMaxSpeed.setTypeface(TypeFaceUtil.getTypeface1(this));
            TextView textViewAvgSpeedUnit = (TextView) view
                    .findViewById(R.id.textView_avg_speed_unit);
            TextView textViewMaxSpeedUnit = (TextView) view
                    .findViewById(R.id.textView_max_speed_unit);
            textViewAvgSpeedUnit.setTypeface(TypeFaceUtil.getTypeface1(this));
            textViewMaxSpeedUnit.setTypeface(TypeFaceUtil.getTypeface1(this));
            if (mUserProfileSettingDataHolder.getUnit() == Unit.METRIC) {
                textViewAvgSpeedUnit.setText(getString(R.string.riding_view_speed_unit_km));
                textViewMaxSpeedUnit.setText(getString(R.string.riding_view_speed_unit_km));
            } else if (mUserProfileSettingDataHolder.getUnit() == Unit.IMPERIAL) {
                textViewAvgSpeedUnit.setText(getString(R.string.riding_view_speed_unit_mile));
                textViewMaxSpeedUnit.setText(getString(R.string.riding_view_speed_unit_mile));
            }
            mTextViewAvgSpeed = (TextView) view
                    .findViewById(R.id.textView_avg_speed);
            mTextViewAvgSpeed.setTypeface(TypeFaceUtil.getTypeface2(this));
            mTextViewMaxSpeed = (TextView) view
                    .findViewById(R.id.textView_max_speed);
            mTextViewMaxSpeed.setTypeface(TypeFaceUtil.getTypeface2(this));
        } else if (order == mSkingSettingDataHolder.get(
                SkingEnum.AVG_RPM_MAX_RPM).getOrder()
                && mSkingSettingDataHolder.get(SkingEnum.AVG_RPM_MAX_RPM)
                .isSelected()) {
            view = mInflater.inflate(R.layout.view_max_avg_rpm, null);
            TextView textViewAvgRPM = (TextView) view
                    .findViewById(R.id.textView_avg_cadence_label);
            textViewAvgRPM.setTypeface(TypeFaceUtil.getTypeface1(this));
            TextView textViewMaxRPM = (TextView) view
                    .findViewById(R.id.textView_max_cadence_label);
            textViewMaxRPM.setTypeface(TypeFaceUtil.getTypeface1(this));
            TextView textViewAvgRPMUnit = (TextView) view
                    .findViewById(R.id.textView_avg_cadence_unit);
            textViewAvgRPMUnit.setTypeface(TypeFaceUtil.getTypeface1(this));
            TextView textViewMaxRPMUnit = (TextView) view
                    .findViewById(R.id.textView_max_cadence_unit);
            textViewMaxRPMUnit.setTypeface(TypeFaceUtil.getTypeface1(this));
            mTextViewAvgRPM = (TextView) view
                    .findViewById(R.id.textView_avg_cadence);
            mTextViewAvgRPM.setTypeface(TypeFaceUtil.getTypeface2(this));
            mTextViewMaxRPM = (TextView) view
                    .findViewById(R.id.textView_max_cadence);
            mTextViewMaxRPM.setTypeface(TypeFaceUtil.getTypeface2(this));
        } else if (order == mSkingSettingDataHolder.get(
                SkingEnum.AVG_POWER_MAX_POWER).getOrder()
                && mSkingSettingDataHolder.get(SkingEnum.AVG_POWER_MAX_POWER)
                .isSelected()) {
            view = mInflater.inflate(R.layout.view_max_avg_power, null);
            TextView textViewAvgPower = (TextView) view
                    .findViewById(R.id.textView_avg_power_label);
            textViewAvgPower.setTypeface(TypeFaceUtil.getTypeface1(this));
            TextView textViewMaxPower = (TextView) view
                    .findViewById(R.id.textView_max_power_label);
            textViewMaxPower.setTypeface(TypeFaceUtil.getTypeface1(this));
            TextView textViewAvgPowerUnit = (TextView) view
                    .findViewById(R.id.textView_avg_power_unit);
            textViewAvgPowerUnit.setTypeface(TypeFaceUtil.getTypeface1(this));
            TextView textViewMaxPowerUnit = (TextView) view
                    .findViewById(R.id.textView_max_power_unit);
            textViewMaxPowerUnit.setTypeface(TypeFaceUtil.getTypeface1(this));
            mTextViewAvgPower = (TextView) view
                    .findViewById(R.id.textView_avg_power);
            mTextViewAvgPower.setTypeface(TypeFaceUtil.getTypeface2(this));
            mTextViewMaxPower = (TextView) view
                    .findViewById(R.id.textView_max_power);
            mTextViewMaxPower.setTypeface(TypeFaceUtil.getTypeface2(this));
        } else if (order == mSkingSettingDataHolder.get(SkingEnum.TRIP_TIME)
                .getOrder()
                && mSkingSettingDataHolder.get(SkingEnum.TRIP_TIME)
                .isSelected()) {
            view = mInflater.inflate(R.layout.view_trip_time, null);
            TextView textViewTripTime = (TextView) view
                    .findViewById(R.id.textView_trip_time_label);
            textViewTripTime.setTypeface(TypeFaceUtil.getTypeface1(this));
            TextView textViewTripTimeHUnit = (TextView) view
                    .findViewById(R.id.textView_trip_time_h_unit);
            textViewTripTimeHUnit.setTypeface(TypeFaceUtil.getTypeface1(this));
            TextView textViewTripTimeMUnit = (TextView) view
                    .findViewById(R.id.textView_trip_time_m_unit);
            textViewTripTimeMUnit.setTypeface(TypeFaceUtil.getTypeface1(this));
            TextView textViewTripTimeSUnit = (TextView) view
                    .findViewById(R.id.textView_trip_time_s_unit);
            textViewTripTimeSUnit.setTypeface(TypeFaceUtil.getTypeface1(this));
            mTextViewTripTimeH = (TextView) view
                    .findViewById(R.id.textView_trip_time_h);
            mTextViewTripTimeH.setTypeface(TypeFaceUtil.getTypeface2(this));
            mTextViewTripTimeM = (TextView) view
                    .findViewById(R.id.textView_trip_time_m);
            mTextViewTripTimeM.setTypeface(TypeFaceUtil.getTypeface2(this));
            mTextViewTripTimeS = (TextView) view
                    .findViewById(R.id.textView_trip_time_s);
            mTextViewTripTimeS.setTypeface(TypeFaceUtil.getTypeface2(this));
        }
        return view;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
        // Only scroll progress is forwarded, to move the slider bar. Page selection and
        // scroll-state changes need no handling.
        mViewPagerSliderBar.setPageScrolled(position, positionOffset);
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Hours are not padded, but minutes and seconds are. For example, 3725 gives 1, 02 and 05,
     * each followed by its unit string.
     */
    public String toHMSString(int second) {
        int hour = second / 3600;
        int minute = (second / 60) % 60;
        second = second % 60;
        String hms = "";
        hms = hour + getString(R.string.riding_view_h) + ":"
                + String.format("%02d", minute)
                + getString(R.string.riding_view_m) + ":"
                + String.format("%02d", second) + getString(R.string.riding_view_s);
        return hms;
    }

    /**
     * Waits 1500 ms after the connection broadcast and then switches to riding mode, provided the
     * service is still bound.
     */
    private void changeToRidingMode() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (mWellfitService == null) {
                    return;
                }
                mWellfitService.changeToRidingMode();
            }
        }, 1500);
    }

    /**
     * Called from the polling thread, so the tile updates are posted to the UI thread. The default
     * display objects and zeros are shown as the cleared values.
     */
    private void resetHeartRate() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    updateBPMDisplayValue(new BPMDisplayValue());
                    updateAvgBpm(0);
                    updateMaxBpm(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void resetSpeed() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // With GPS speed on, the speed tiles belong to the GPS path and are left
                    // untouched.
                    if (!mUserProfileSettingDataHolder.getGPSSpeedEnable()) {
                        updateSpeed(new SpeedDisplayValue());
                        updateAvgSpeed(0);
                        updateMaxSpeed(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void resetCadence() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    updateCadence(new RPMDisplayValue());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The non-short-circuit | evaluates all three connection checks. When none is connected, a
     * modal alert offers only OK, which resets the service, stops GPS updates and music polling,
     * pauses and finishes.
     */
    private void checkBtDeviceConnection() {
        if (mWellfitService.isCycleComputerConnected() |
                mWellfitService.isCscConnected() |
                mWellfitService.isHrConnected()) {

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.no_connection))
                    .setMessage(getString(R.string.check_bluetooth_info))
                    .setPositiveButton(getString(android.R.string.ok), new
                            DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    mWellfitService.reset();
                                    unregisterGPSRidingTimeBroadcastReceiver();
                                    MusicControl.stopGetPlayerState();
                                    mWellfitService.changeToPauseMode();
                                    mWellfitService.setGoClick(false);
                                    finish();
                                }
                            });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

        }
    }

    /**
     * Calling stopThread first keeps at most one poller alive. The loop sleeps one second per
     * pass, and the interrupt from stopThread ends it through the caught exception thrown by
     * sleep.
     */
    private void startThread() {
        stopThread();
        mThreadRunningFlag = true;
        mThread = new Thread(new Runnable() {
            public void run() {
                try {
                    while (mThreadRunningFlag) {
                        Thread.sleep(1000);
                        // Before binding there is nothing to check. While the cycle computer is
                        // connected, no tile is reset, and its values stand.
                        if (mWellfitService == null) {
                            continue;
                        }
                        if (mWellfitService.isCycleComputerConnected()) {
                            continue;
                        }
                        // The heart-rate tiles go blank when no heart-rate sensor is connected.
                        if (mWellfitService.isHrConnected() == false) {
                            resetHeartRate();
                        }
                        // Speed and cadence are blanked only when neither the CSC sensor nor the
                        // power sensor is connected.
                        if (mWellfitService.isCscConnected() == false &&
                                mWellfitService.isPowerConnected() == false) {
                            resetSpeed();
                            resetCadence();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mThread.start();
    }

    /**
     * Only clears the reference after interrupting. The thread itself exits once it sees the flag
     * or the interrupt.
     */
    private void stopThread() {
        if (mThread != null) {
            mThreadRunningFlag = false;
            mThread.interrupt();
            mThread = null;
        }
    }

    // Handles the items of the finishing dialog
    DialogInterface.OnClickListener overOneMinuteClickListener = new DialogInterface.OnClickListener() {
        // The item index must match the order of the strings in riding_view_stop_over_one_dialog,
        // which showFinishingDialog pairs with this listener.
        public void onClick(DialogInterface dialog, int item) {
            switch (item) {
                case 0: //Save and exit
                    // Exit: stores the totals on the bike, sends pause and reset to the meter
                    // twice each, resets the service, stops GPS updates and music polling, and
                    // finishes without running the save task.
                    mWellfitService.saveTotalRidingData(mBike);
                    mWellfitService.setMeterTryToReconnect(false);
                    mWellfitService.clearQueue();
                    mWellfitService.changeToPauseMode();
                    mWellfitService.changeToPauseMode();
                    mWellfitService.requestToResetRidingData();
                    mWellfitService.requestToResetRidingData();
                    mWellfitService.reset();

                    unregisterGPSRidingTimeBroadcastReceiver();
                    MusicControl.stopGetPlayerState();
                    mWellfitService.setGoClick(false);
                    finish();
                    break;
                // Save: pauses and resets the meter, then pushes the profile totals through
                // syncMeterTotalValue.
                case 1: // Save the riding data
                    mWellfitService.setMeterTryToReconnect(false);
                    mWellfitService.clearQueue();
                    mWellfitService.changeToPauseMode();
                    mWellfitService.changeToPauseMode();
                    mWellfitService.requestToResetRidingData();
                    mWellfitService.requestToResetRidingData();
                    syncMeterTotalValue();

                    // This guard comes after the meter commands above, so it only keeps the saving
                    // dialog and the save task from starting twice.
                    if (mProgressDialog != null) {
                        return;
                    }
                    mProgressDialog = ProgressDialog.show(RidingViewActivity.this, "",
                            getString(R.string.saving), true);
                    MusicControl.stopGetPlayerState();
                    unregisterGPSRidingTimeBroadcastReceiver();
                    mWellfitService.setGoClick(false);
                    // The save task's result reaches onSaved, which closes the saving dialog and
                    // chooses the next screen. The totals are pushed to the meter once more after
                    // the task is started.
                    startRidingDataSaveAsyncTask();
                    syncMeterTotalValue();
                    break;
                // Reset laps clears the meter's and service's laps and leaves the dialog's ride
                // running.
                case 2: // Reset laps
                    resetAllRidingLap();
                    break;
            }
        }
    };
    // Handles the items of the finishing dialog
    DialogInterface.OnClickListener noOverOneMinuteClickListener = new DialogInterface.OnClickListener() {
        // This listener serves the shorter riding_view_stop_not_over_one_dialog list, where index
        // 0 is exit without saving and index 1 is reset laps.
        public void onClick(DialogInterface dialog, int item) {
            switch (item) {
                case 0:
                    mWellfitService.saveTotalRidingData(mBike);
                    mWellfitService.setMeterTryToReconnect(false);
                    mWellfitService.clearQueue();
                    mWellfitService.changeToPauseMode();
                    mWellfitService.changeToPauseMode();
                    mWellfitService.requestToResetRidingData();
                    mWellfitService.requestToResetRidingData();
                    mWellfitService.reset();

                    unregisterGPSRidingTimeBroadcastReceiver();
                    MusicControl.stopGetPlayerState();
                    mWellfitService.setGoClick(false);
                    finish();
                    break;
                case 1: // Reset laps
                    resetAllRidingLap();
                    break;
            }
        }
    };

    /**
     * The list and its listener must come from the same branch, because the same index means
     * different actions in the two lists. The dialog cannot be cancelled by touching outside it.
     */
    private void showFinishingDialog() {
        if (isOver60SecondsAndHaveData()) {
            exitDialogItemCharSequence = getResources().getStringArray(R.array.riding_view_stop_over_one_dialog);
        } else {
            exitDialogItemCharSequence = getResources().getStringArray(R.array.riding_view_stop_not_over_one_dialog);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.riding_view_stop_dialog_title));

        if (isOver60SecondsAndHaveData()) {
            builder.setItems(exitDialogItemCharSequence, overOneMinuteClickListener);
        } else {
            builder.setItems(exitDialogItemCharSequence, noOverOneMinuteClickListener);
        }

        mAlertDialog = builder.create();    //創建AlertDialog
        mAlertDialog.show();                // 顯示對話方塊
        mAlertDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Requires MyGPSService.forCountStartTimes of at least 60, plus either a connected CSC,
     * heart-rate or power sensor, or a positive value in one of the listed totals. For example, 45
     * gives false whatever is connected, 60 with a heart-rate sensor gives true, and 90 with
     * nothing connected and all zeros gives false.
     */
    private boolean isOver60SecondsAndHaveData() {
        return (MyGPSService.forCountStartTimes >= 60 ?
                (mWellfitService.isCscConnected() ||
                        mWellfitService.isHrConnected() ||
                        mWellfitService.isPowerConnected() ||
                        WellfitService.getCalorie() > 0 ||
                        mWellfitService.getDistance() > 0 ||
                        MyGPSService.getDistance() > 0 ||
                        mWellfitService.getAvgRPM() > 0 ||
                        mWellfitService.getMaxPower() > 0
                ) : false);
    }

    @Override
    public void onBackPressed() {
        // Back does not leave the screen directly. It always goes through the finishing dialog.
        showFinishingDialog();
    }

    /**
     * The OK handler is empty, and pressing the button dismisses the dialog by default.
     */
    private void showScreenInfoDialog(String inputMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(inputMsg).setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Shows a message with an OK button and no touch-outside cancel.
     */
    private void showAlertDialog(String inputMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(inputMsg).setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // Dismisses the dialog after 3 seconds unless the activity has been destroyed by then.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (dialog != null & isDestroyed() == false) {
                    dialog.dismiss();
                }
            }
        }, 3000);
    }

    /**
     * debugDeviceInfo accumulates the on-screen log. The check* strings hold the last logged
     * values, so an unchanged lap state, temperature or altitude is not added again.
     */
    private String debugDeviceInfo = "Debug table\n";
    private String checkLapIndexState = "";
    private String checkTemperatureString = "";
    private String checkAltitudeString = "";

    /**
     * Does nothing outside debug mode. With a bound service, it appends the lap check state,
     * temperature, altitude and BLE state when they differ from the last logged values.
     */
    private void showDebugInfo() {
        if (showDebugInfoBool) {

            if (mWellfitService != null) {
                // Each value is compared as text. For example, a temperature that stays 25.0 is
                // logged once, and 25.5 adds a new line.
                stringLapStatusBuffer = new StringBuffer(mWellfitService.getLapCheckState());
                if ((checkLapIndexState.contentEquals(stringLapStatusBuffer)) == false &&
                        showDebugInfoBool) {
                    debugDeviceInfo += mWellfitService.getLapCheckState();
                }
                checkLapIndexState = mWellfitService.getLapCheckState();

                stringTemperatureBuffer = new StringBuffer(String.valueOf(mWeatherDataHolder.load().getTemperature()));
                if ((checkTemperatureString.contentEquals(stringTemperatureBuffer)) == false &&
                        showDebugInfoBool) {
                    debugDeviceInfo += "Temperature = ";
                    debugDeviceInfo += mWeatherDataHolder.load().getTemperature();
                    debugDeviceInfo += "\n";
                }
                checkTemperatureString = String.valueOf(mWeatherDataHolder.load().getTemperature());
                if (mNowLocation != null) {
                    stringAltitudeBuffer = new StringBuffer(String.valueOf(mNowLocation.getAltitude()));
                    if ((checkAltitudeString.contentEquals(stringAltitudeBuffer)) == false &&
                            showDebugInfoBool) {
                        debugDeviceInfo += "Altitude = " + mNowLocation.getAltitude() + "\n";
                    }
                    checkAltitudeString = String.valueOf(mNowLocation.getAltitude());
                } else {
                    stringAltitudeBuffer = new StringBuffer("No GPS, Altitude = " + 0);
                    if ((checkAltitudeString.contentEquals(stringAltitudeBuffer)) == false &&
                            showDebugInfoBool) {
                        debugDeviceInfo += stringAltitudeBuffer + "\n";
                    }
                    checkAltitudeString = "No GPS, Altitude = 0";
                }
                // This appends the altitude on every call with a fix, in addition to the
                // change-based line above.
                if (mNowLocation != null) {
                    debugDeviceInfo += "Altitude = " + mNowLocation.getAltitude() + "\n";
                }
                stringBleStateBuffer = new StringBuffer(String.valueOf(RidingDataThread.bleState));
                if ((checkBleStatesString.contentEquals(stringBleStateBuffer)) == false &&
                        showDebugInfoBool) {
                    debugDeviceInfo += "BLE STATES = " + stringBleStateBuffer + "\n";
                }
                checkBleStatesString = String.valueOf(RidingDataThread.bleState);
            }

            // The text view is refreshed only when the log has grown since the previous call,
            // which is measured by lastStringLength.
            if (debugDeviceInfo.length() > lastStringLength && showDebugInfoBool) {
                showDebugInfoTextView.setText(debugDeviceInfo);
                // After a log longer than 128 characters is displayed, it is emptied and
                // lastStringLength becomes 0. For example, 130 characters are shown and cleared,
                // and the next 20 appended characters are shown on the next call.
                if (debugDeviceInfo.length() > 128) {
                    debugDeviceInfo = "";
                }
            }
            lastStringLength = debugDeviceInfo.length();
            showDebugInfoTextView.setVisibility(View.VISIBLE);

        }
    }

    // SharedPreferences

    private void getDebugSharePref() {
        // The flag lives in its own preference file, named "showDebugInfo", under the same key,
        // and defaults to false.
        settings = getSharedPreferences("showDebugInfo", Context.MODE_PRIVATE);
        showDebugInfoBool = settings.getBoolean("showDebugInfo", false);
    }

    /**
     * Log length at the end of the previous showDebugInfo call, starting at 0 so the first
     * non-empty log is shown.
     */
    private int lastStringLength = 0;
    private String checkBleStatesString = "";

    // For lap lock
    View.OnLongClickListener lapLockLongClickListener = new View.OnLongClickListener() {
        // A long press toggles the lock. Locking swaps in the lock image and disables the lap
        // control button, and unlocking reverses both.
        @Override
        public boolean onLongClick(View view) {
            if (isLockOn) {
                isLockOn = false;
                mButtonLapLock.setImageDrawable(getResources().getDrawable(R.drawable.unlock150));
                mButtonLapControl.setEnabled(true);
            } else {
                isLockOn = true;
                mButtonLapLock.setImageDrawable(getResources().getDrawable(R.drawable.lock150));
                mButtonLapControl.setEnabled(false);
            }
            // The height is MATCH_PARENT, so copying it into the width makes the width
            // MATCH_PARENT too, which replaces the lockBtnWidth set in initViews.
            mButtonLapLock.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
            mButtonLapLock.getLayoutParams().width = mButtonLapLock.getLayoutParams().height;
            // Returning false leaves the long press unconsumed.
            return false;
        }
    };

    /**
     * Sends the profile's toD0 packet and then its toD1 packet, with Tools.d0AndD1Delay between
     * them. Nothing is sent when mBike has no profile.
     */
    private void syncMeterTotalValue() {
        if (mUserProfileSettingDataHolder.getUserProfile(mBike) != null) {
            mWellfitService.send(mUserProfileSettingDataHolder.getUserProfile(mBike)
                    .toD0());
            Tools.d0AndD1Delay();
            mWellfitService.send(mUserProfileSettingDataHolder.getUserProfile(mBike)
                    .toD1());
        }
    }

    /**
     * In debug mode, shows the bike's odometer, pedal and calorie totals, and then holds the
     * calling thread for 4 seconds before the real finish. The preference is read again here, not
     * taken from showDebugInfoBool.
     */
    @Override
    public void finish() {
        if (settings.getBoolean("showDebugInfo", false)) {
            String infoStr = "Phone ODO=" + mBike.getOdometer() + "\n" +
                    "Phone Total Pedal=" + mBike.getTotalPedalRevolution() + "\n" +
                    "Phone Total Calorie=" + mBike.getTotalCalorie();
            showAlertDialog(infoStr);
            try {
                Thread.sleep(4000);
            } catch (Exception e) {

            }
        }
        super.finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // For both request codes, a denied permission or an empty result, which is what a
        // cancelled request returns, runs the same shutdown as the exit-without-saving item. A
        // grant for code 12 only posts an empty task, and a grant for code 11 does nothing.
        switch (requestCode) {
            case 11: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    mWellfitService.saveTotalRidingData(mBike);
                    mWellfitService.setMeterTryToReconnect(false);
                    mWellfitService.clearQueue();
                    mWellfitService.changeToPauseMode();
                    mWellfitService.changeToPauseMode();
                    mWellfitService.requestToResetRidingData();
                    mWellfitService.requestToResetRidingData();
                    mWellfitService.reset();
                    unregisterGPSRidingTimeBroadcastReceiver();
                    MusicControl.stopGetPlayerState();
                    mWellfitService.setGoClick(false);
                    finish();
                }
                return;
            }
            case 12: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                        }
                    }, 10);
                } else {
                    mWellfitService.saveTotalRidingData(mBike);
                    mWellfitService.setMeterTryToReconnect(false);
                    mWellfitService.clearQueue();
                    mWellfitService.changeToPauseMode();
                    mWellfitService.changeToPauseMode();
                    mWellfitService.requestToResetRidingData();
                    mWellfitService.requestToResetRidingData();
                    mWellfitService.reset();
                    unregisterGPSRidingTimeBroadcastReceiver();
                    MusicControl.stopGetPlayerState();
                    mWellfitService.setGoClick(false);
                    finish();

                }
                return;
            }
        }
    }

    /**
     * Scroll gestures are turned off, so only updateGoogleMap moves the camera. The my-location
     * layer is enabled only when fine or coarse location permission is granted. Without either,
     * the method returns early but the map is still used for centering and paths.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        mGoogleMap = map;
        UiSettings ui = mGoogleMap.getUiSettings();
        ui.setScrollGesturesEnabled(false);

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mGoogleMap.setMyLocationEnabled(true);
    }

    /**
     * Serves the two prebuilt pages without re-inflating them, so the tile fields bound in getView
     * stay valid for the activity's lifetime.
     */
    class ViewPagerAdapter extends PagerAdapter {

        List<View> viewList;
        int imageArray[];
        Activity activity;

        public ViewPagerAdapter(Activity activity, List<View> viewList) {
            this.viewList = viewList;
            this.activity = activity;
        }

        @Override
        public int getCount() {
            // Always 2 here, the riding page and the map.
            return viewList.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Adds the stored page at index 0 of the pager and returns the view itself as its key.
            // isViewFromObject then matches that key by identity.
            View view = viewList.get(position);
            ((ViewPager) container).addView(view, 0);
            return view;
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the pager saves no state of its own for this adapter.
            return null;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // A page matches its key only when both are the same view object, since
            // instantiateItem returns the page itself.
            return arg0 == arg1;
        }
    }
}
