/*
 * Runs as a foreground service that turns GPS fixes into cycling speed, average and maximum speed,
 * distance and riding time. It broadcasts these values as intents, and keeps most of them in
 * static fields with static getters. On a start command it resets every counter, registers the
 * location and satellite-status listeners and begins a 500 ms timer on the main thread. Each fix
 * goes through doCalculator, which updates speed and distance and derives wrapping
 * wheel-revolution counts; GPSToNTForBL60 keeps a second set of such counts. The timer turns
 * wall-clock time minus counted pause ticks into riding seconds and refreshes the notification. A
 * stop command undoes the start steps.
 */
package com.welberel.wellfit;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.welberel.wellfit.calculator.AvgSpeedCalculator2;
import com.welberel.wellfit.calculator.MaxSpeedCalculator;
import com.welberel.wellfit.calculator.SpeedCalculator;
import com.welberel.wellfit.calculator.SpeedPacer;
import com.welberel.wellfit.entity.RidingTime;
import com.welberel.wellfit.entity.SpeedDisplayValue;
import com.welberel.wellfit.entity.Unit;
import com.welberel.wellfit.entity.UserProfile;
import com.welberel.wellfit.handler.UserProfileHandler;
import com.welberel.wellfit.util.AndroidUtil;
import com.welberel.wellfit.util.DebugUtil;
import com.welberel.wellfit.util.ToastUtil;
import com.welberel.wellfit.util.UnitLimitConvertUtil;

import java.util.Iterator;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Pattern;

public class MyGPSService extends Service {
    private final String TAG = "Welberel/MyGPSService";

    // Intent Filter setting
    public static final String GPS_BROADCAST_Filter_NAME = "MyGPSFilter";
    public static final String GPS_LOCATION = "GPSLocation";
    public static final String GPS_SPEED = "GPSSpeed";
    public static final String GPS_AVG_SPEED = "GPSAvgSpeed";
    public static final String GPS_MAX_SPEED = "GPSMaxSpeed";
    public static final String GPS_SPEEDTIME = "GPSSpeedTime";
    public static final String GPS_ALT = "GPSAltitude";
    public static final String GPS_LAT = "GPSLat";
    public static final String GPS_LONG = "GPSLong";
    public static final String GPS_SPEEDCOUNT = "GPSSpeedCount";
    public static final String GPS_SPEED_DISPLAY_VALUE = "GPSSpeedDisplayValue";
    public static final String GPS_SIGNAL_ENABLE_STRING="GPSSignalEnableString";
    public static final String GPS_SATELLITE_STATUS="GPSSatelliteStatusString";
    public static final String calorieGoalValue="calorieGoalValue";


    // GPS Function setting
    public LocationManager lm = null;
    /**
     * Set to the GPS provider here; locationServiceInitial overwrites it with the best enabled
     * provider.
     */
    public String gpsProvider = LocationManager.GPS_PROVIDER;
    /**
     * Static, but onCreate replaces it on each service creation; onStartCommand registers it for
     * updates and unregisters it.
     */
    private static MyLocationListener mll = null;

    /**
     * One mutable object reused for every broadcast. It holds the current speed and the pacer
     * state comparing current speed with average speed.
     */
    private SpeedDisplayValue mSpeedDisplayValue = new SpeedDisplayValue();
    private AvgSpeedCalculator2 mAvgSpeedCalculator = new AvgSpeedCalculator2();
    private MaxSpeedCalculator mMaxSpeedCalculator = new MaxSpeedCalculator();
    private SpeedPacer mSpeedPacer = new SpeedPacer();

    /**
     * These three are static so the static getters can hand them out without a service instance.
     * initAllNum zeroes them on every start or stop command.
     */
    private static double mSpeed;    //km/h
    private static double mAvgSpeed; //km/h
    private static double mMaxSpeed; //km/h

    /**
     * Working copy of the current fix speed in km/h, rounded to three decimals and clamped to
     * 0..199.9 before it reaches mSpeed.
     */
    private double tempSpeed;
    /**
     * Running totals of revolution counts and times returned by GPSToTN. They are never masked;
     * only the published copies are.
     */
    private int tempSpeedCount;
    private int tempSpeedTime;

    // Riding Time & Distance
    private static boolean mIsRidingMode = false;
    /**
     * Metres summed from fix-to-fix distances. mDistance is this value in km, rounded to two
     * decimals.
     */
    private static double tempDistance;
    private static double mDistance ; //km
    /**
     * Riding seconds computed by the timer. It is reset to 0 at 359999 s, which is 99 h 59 min 59
     * s, and also by over999kmResetRidingTime.
     */
    private static long elapsedTime ;
    /**
     * Counts timer ticks, not milliseconds. Each tick stands for one REFRESH_RATE interval spent
     * stopped outside riding mode.
     */
    private static long pauseTime;
    /**
     * Wall-clock millis of the first moving tick. The value 0 means riding has not begun yet, so
     * pause ticks are not counted.
     */
    private static long ridingStartTime;
    public static RidingTime ridingTime = new RidingTime();
    private static boolean isGPSFix = false;
    /**
     * Whole seconds since the last start command, whether riding or not. It is sent as the trip
     * timer extra.
     */
    public static int forCountStartTimes=0;

    /**
     * Both are 0 until the first fix after a reset. doCalculator then seeds them with the current
     * time, and lastTime later holds the previous fix's GPS timestamp.
     */
    public static long firstTime;
    public static long lastTime;

    /**
     * Published revolution count wrapped to 0..255 and time wrapped to 0..65535, derived from the
     * temp totals.
     */
    public static int mSpeedCount;
    public static int mSpeedTime;

    /**
     * An exact 0/0 pair means "no previous fix", so the first fix after a reset adds no distance.
     */
    private double previous_Latitude_start = 0;
    private double previous_Longitude_start = 0;

    private Handler mTimerHandler = new Handler();
    /**
     * The timer's repost delay; the pause arithmetic in startTimer counts one refresh interval per
     * paused tick.
     */
    private final int REFRESH_RATE = 500; //ms

    // BL60 setting
    public static int mBL60SpeedCount;
    /**
     * Second pair of wrapped counters (count 0..255, time 0..65535) kept by GPSToNTForBL60.
     */
    public static long mBL60SpeedTime;

    // User profile
    UserProfile profile;
    // 카로리목표 설정시 이루었는 지의 여부를 결정
    private int calorieGoal=0;
    /**
     * Together with calorieGoal, this lets the goal notification fire only once per start command.
     * The intent extra defaults calorieGoal to 0 when absent.
     */
    boolean showCalorieGoal=false;
    public String calorieGoalTargetString="";
    // CSC, Cycle computer 체크
    boolean bleCscConnected = false;
    /**
     * Refreshed from the BLE handlers on each timer tick. When either is connected, a nonzero
     * speed from WellfitService also counts as moving.
     */
    boolean bleMeterConnected = false;
    // APP active
    int wellfitserviceSpeed = 0;

    /**
     * The same id is used for startForeground and for each timer refresh, so the timer updates the
     * one foreground notification in place.
     */
    private final int notificationId = 1000;
    final String notificationID = "WellFitNotify";
    public static String TIMER_BROADCAST = "TIMER_BROADCAST";
    public static String TIMER_BROADCAST_EXTRA = "TIMER_BROADCAST_TIMER";
    public static String TRIP_TIMER_BROADCAST_EXTRA="TRIP_TIMER_BROADCAST_TIMER";
    private long startTime;
    NotificationManager nManager;
    NotificationCompat.Builder ncomp;
    boolean startRiding=false;
    NotificationChannel mChannel;
    /**
     * Runs every 500 ms on the main thread from the first start command until a stop command or
     * onDestroy. It keeps the riding timer current, broadcasts it and refreshes the foreground
     * notification.
     */
    private Runnable startTimer = new Runnable() {
        @Override
        public void run() {
            // The handlers are static fields of another service and may be null before it has set
            // them up, hence the checks.
            if(WellfitService.mBleCSCHandler != null){
                bleCscConnected = WellfitService.mBleCSCHandler.isConnected();
            }
             if(WellfitService.mBleCycleComputerHandler !=null){
                 bleMeterConnected = WellfitService.mBleCycleComputerHandler.isConnected();
             }

            if(mIsRidingMode == true ) {
                // Riding counts as active when GPS speed is positive, or a connected BLE sensor
                // reports speed. Otherwise the riding-mode branch leaves elapsedTime unchanged.
                if (mSpeed > 0 || (WellfitService.getSpeed() > 0  && (bleCscConnected|| bleMeterConnected))) {
                    // The first moving tick after a reset fixes the riding start time. Later ticks
                    // measure from it.
                    if (!startRiding) {
                        ridingStartTime = System.currentTimeMillis();
                        DebugUtil.d(TAG, "Current time in millis= " + System.currentTimeMillis());
                        DebugUtil.d(TAG, "Riding start time in millis= " + ridingStartTime);
                        startRiding = true;
                    }
                    // At the 99:59:59 limit the clock restarts from now with no pause ticks, and
                    // WellfitService is told to reset its distance as well.
                    if (elapsedTime >= 359999) {
                        elapsedTime = 0;
                        ridingStartTime = System.currentTimeMillis();
                        pauseTime = 0;
                        WellfitService.over99HourResetDistance();
                    } else {
                        // 每個暫停的計數代表一個刷新間隔(500ms)
                        elapsedTime = (System.currentTimeMillis() - ridingStartTime - pauseTime * REFRESH_RATE) / 1000;
                    }
                    // showCalorieGoal is checked so the goal-achieved notification is pushed once,
                    // not on every 500 ms tick.
                    if(WellfitService.getCalorie()>=calorieGoal&&(showCalorieGoal==false)){
                        calorieGoalTargetString=calorieGoal+getString(R.string.goal_achieved_content);
                        AndroidUtil.showPushNotify(1,getString(R.string.goal_achieved), calorieGoalTargetString, calorieGoalTargetString, NotifyDialog.class);
                        showCalorieGoal= true;
                    }
                }
            } else {
                // Outside riding mode, each tick at zero speed adds one pause tick, but only after
                // riding has started once (ridingStartTime > 0).
                if ((mSpeed == 0 || (WellfitService.getSpeed() == 0 && (bleCscConnected|| bleMeterConnected))) && ridingStartTime > 0) {
                    pauseTime += 1;
                }
            }
            // 不管什麼期間，都要計算此值
            forCountStartTimes=(int)((System.currentTimeMillis()-startTime)/1000);
             // 把時間放到intent再傳回
            timerIntentPackager();
             // 推給RidingTime此次得到的時間
            ridingTime.setTotalSeconds(elapsedTime);
            //再推給Handler 500毫秒後再做一次
            mTimerHandler.postDelayed(this, REFRESH_RATE);
            // 發一次notification 帶有運轉時間資訊
            ncomp.setContentText(ridingTime.toString());
            // ncomp and nManager are created by foregroundSystemStart, which the start path runs
            // before the first post of this runnable.
            nManager.notify(notificationId, ncomp.build());
        }
    };

    //BL60 Speed距離不足時的補齊用參數
    int GPSToNTForBL60TempDist = 0;
    int tempN = 0;
    int tempT = 0;
    // for Debug
    int NumOfSatellites = 0;
    long lastGPSStatusTime;

    @Override
    public void onCreate() {
        super.onCreate();
        lm =(LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // Only the system service and listener are created here; registration waits for a start
        // command.
        mll = new MyLocationListener();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // The "mode" extra defaults to true, so an intent without it starts tracking. Passing
            // false stops tracking.
            boolean start = intent.getBooleanExtra("mode", true);
            mSpeedCalculator.initGPSToTNValue();
            // These per-start settings are read before the branch, so a stop command also reloads
            // them.
            calorieGoal=intent.getIntExtra(calorieGoalValue,0);
            showCalorieGoal=false;
            profile = UserProfileHandler.getUserProfileFromLocal(this);

            if (start) {
                // Counters are reset before the listener is registered, so the first fix is
                // measured from zero.
                initAllNum();
                // Requests GPS fixes at most every 1000 ms and 1 m. GPSToNTForBL60 treats each
                // fix's speed as one second of travel.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, mll);
                lm.addGpsStatusListener(onGpsStatusChange);
                foregroundSystemStart();
                startTime=System.currentTimeMillis();
                // Removing first keeps repeated start commands from running two timer chains at
                // once.
                mTimerHandler.removeCallbacks(startTimer);
                // 這裡會丟出目前時間後再丟500msec去跑一次，所以外面關起來再進來也有繼續有資料(以系統來說)
                mTimerHandler.postDelayed(startTimer, 0);
            } else {
                // The stop path clears riding mode and the counters, then undoes each registration
                // made by the start path.
                setRidingMode(false);
                initAllNum();
                lm.removeGpsStatusListener(onGpsStatusChange);
                lm.removeUpdates(mll);
                mTimerHandler.removeCallbacks(startTimer);
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O  ) {
                    nManager.cancel(notificationId);
                }
                stopForeground(true);
            }
        }
        // A null intent does nothing, and START_NOT_STICKY keeps the system from restarting the
        // service with a null intent after it is killed.
        return START_NOT_STICKY;
    }

    /**
     * Builds the ongoing notification and promotes the service to the foreground. The timer later
     * replaces only the content text with the riding time.
     */
    private void foregroundSystemStart() {
        String rideTime=getString(R.string.riding_time);
        Resources resources = GetInfoApplication.getAppContext().getResources();
        // The app name is looked up by resource name, and the localized riding-time label is
        // appended to it for the title.
        int id = resources.getIdentifier("app_name", "string", GetInfoApplication.getAppContext().getPackageName());
        String exeAppName = resources.getText(id).toString();
        exeAppName=exeAppName+" "+rideTime;
        nManager = (NotificationManager) GetInfoApplication.getAppContext().getSystemService(Service.NOTIFICATION_SERVICE);
        // On Android O and later a channel must exist before posting; IMPORTANCE_MIN keeps it
        // quiet.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O  ) {
            nManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
            mChannel = new NotificationChannel(notificationID, "GO!!!", NotificationManager.IMPORTANCE_MIN);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            nManager.createNotificationChannel(mChannel);
        }

        ncomp = new NotificationCompat.Builder(GetInfoApplication.getAppContext(), notificationID);
        ncomp.setContentTitle(exeAppName);
        ncomp.setContentText("");
        ncomp.setTicker("Go!!!");
        ncomp.setColor(GetInfoApplication.getAppContext().getResources().getColor(R.color.notify_icon_background_color));

        ncomp.setSmallIcon(AndroidUtil.getNotificationIcon());

        Bitmap bitmap = BitmapFactory.decodeResource(GetInfoApplication.getAppContext().getResources(), R.drawable.ic_launcher);
        ncomp.setLargeIcon(bitmap);
        ncomp.setAutoCancel(true);

        final Intent intent = new Intent(GetInfoApplication.getAppContext(), RidingViewActivity.class);
        // A random request code gives each start its own PendingIntent, which opens
        // RidingViewActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(GetInfoApplication.getAppContext(), UUID.randomUUID().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        ncomp.setContentIntent(pendingIntent);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O  ) {
            ncomp.setChannelId(notificationID);
        }
        nManager.notify(notificationId, ncomp.build());
        startForeground(notificationId, ncomp.build());
    }

    @Override
    public void onDestroy() {
        // Performs the same teardown as a stop command, so the listeners and timer also stop if
        // the system destroys the service.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O  ) {
            nManager.cancel(notificationId);
        }
        stopForeground(true);
        lm.removeGpsStatusListener(onGpsStatusChange);
        lm.removeUpdates(mll);
        mTimerHandler.removeCallbacks(startTimer);
        super.onDestroy();
    }

    /**
     * Picks the best enabled provider for an empty Criteria and returns its cached last location,
     * which may be null.
     */
    private Location locationServiceInitial() {
        Criteria criteria = new Criteria();
        gpsProvider = lm.getBestProvider(criteria, true);
        Location location = lm.getLastKnownLocation(gpsProvider);
        return location;
    }

    /**
     * Receives fixes and forwards them to the calculators. It also zeroes the reported speed when
     * fixes stop arriving.
     */
    private class MyLocationListener implements LocationListener {
        Location location;
        /**
         * Message 1 means no fix has arrived for about 4 seconds. The speed is then forced to 0
         * and the last location is broadcast again.
         */
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    setSpeed(0);
                    mSpeedDisplayValue.setValue(mSpeed);
                    mSpeedDisplayValue.setPacerEnum(mSpeedPacer.getPacerEnum(mSpeed, mAvgSpeed));
                    intentPackager(location);
                }
                super.handleMessage(msg);
            }
        };

        /**
         * Arms the 4-second no-fix message each time it runs. onLocationChanged runs it after
         * every fix.
         */
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Message m = new Message();
                m.what = 1;
                handler.sendMessageDelayed(m, 4000);
            }
        };

        @Override
        public void onLocationChanged(Location location) {
            // A new fix cancels the pending no-fix message from the previous fix before a new one
            // is armed below.
            if (handler.hasMessages(1)) {
                handler.removeMessages(1);
            }

            this.location = location;
            // When the profile disables GPS, fixes still arrive but the reported speed stays 0 and
            // no distance or counters change.
            if(profile.getGPSEnable() == true) {
                doCalculator(location);
                GPSToNTForBL60(location);
            } else {
                setSpeed(0);
                mSpeedDisplayValue.setValue(mSpeed);
                mSpeedDisplayValue.setPacerEnum(mSpeedPacer.getPacerEnum(mSpeed, mAvgSpeed));
                intentPackager(location);
            }
            handler.removeCallbacks(task);
            handler.postDelayed(task, 0);
        }

        @Override
        public void onProviderDisabled(String arg0) {
        }

        @Override
        public void onProviderEnabled(String arg0) {
        }

        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * Resets every accumulator, including the calculators, which are replaced instead of cleared.
     * Both the start and stop paths depend on this.
     */
    private void initAllNum() {
        mAvgSpeedCalculator = new AvgSpeedCalculator2();
        mMaxSpeedCalculator = new MaxSpeedCalculator();

        mSpeed         = 0;
        mAvgSpeed      = 0;
        mMaxSpeed      = 0;

        tempSpeed   = 0;
        tempSpeedCount = 0;
        tempSpeedTime = 0;
        tempDistance   = 0;
        mDistance = 0;

        mSpeedCount = 0;
        mSpeedTime = 0;

        lastTime = 0;
        firstTime=0;

        previous_Latitude_start = 0;
        previous_Longitude_start = 0;

        elapsedTime = 0;
        ridingTime.setTotalSeconds(0);
        forCountStartTimes=0;
        pauseTime = 0;
        startRiding=false;
        ridingStartTime=0;

        //BL60 speed value
        GPSToNTForBL60TempDist = 0;
        mBL60SpeedTime = 0;
        mBL60SpeedCount = 0;

        tempN = 0;
        tempT = 0;
    }

    /**
     * Turns one fix into speed, distance, average, maximum and the wrapped revolution counters,
     * then broadcasts them all.
     */
    private void doCalculator(Location location) {
        long GPSTIME = 0;
        if (firstTime==0){
            firstTime=System.currentTimeMillis();
        }
        if(lastTime==0){
            lastTime = System.currentTimeMillis();
        }

        if (profile == null) {
            //TODO: notify MainActivity to display some alert that user doesn't finished his profile yet.
            return;
        }

        if (location != null) {
            tempSpeed = location.getSpeed();
            // m/s to km/h, then rounded to three decimals. Example: 2.7779 m/s gives 10.00044,
            // which becomes 10000 after rounding and then 10.0.
            tempSpeed = tempSpeed * 3.6;
            tempSpeed = tempSpeed * 1000;
            tempSpeed = Math.round(tempSpeed);
            tempSpeed = tempSpeed / 1000;
            GPSTIME = location.getTime();
            DebugUtil.d(TAG, "Get temp speed = "+ tempSpeed);
        } else {
            tempSpeed = 0;
        }

        DebugUtil.d(TAG, "Get GPS Speed, result = "+ mSpeed);

        if(tempSpeed > 199.9){
            tempSpeed = 199.9;
        }

        if(tempSpeed < 0){
            tempSpeed = 0;
        }

        setSpeed(tempSpeed);
        //get distance
        disConvert(location);

        setAvgSpeed(mAvgSpeedCalculator.calculate(tempSpeed));
        setMaxSpeed(mMaxSpeedCalculator.calculate(tempSpeed));

        mSpeedDisplayValue.setValue(mSpeed);
        mSpeedDisplayValue.setPacerEnum(mSpeedPacer.getPacerEnum(mSpeed, mAvgSpeed));

        DebugUtil.d(TAG, "Get GPS  GPSTIME = "+ location.getTime() +" LAST TIME = "+ lastTime + " Result = " + (GPSTIME-lastTime));
        int[] NandTvalue = new int[2];

        if(tempSpeed > 0) {
            DebugUtil.d(TAG, "Debug GPS speed = " + UnitLimitConvertUtil.round(location.getSpeed(), 2));
            // GPSToTN is called only for positive speeds, with speed in km/h to one decimal, m/s
            // to one decimal, the wheel circumference and the fix timestamp.
            NandTvalue = mSpeedCalculator.GPSToTN(
                    UnitLimitConvertUtil.round(UnitLimitConvertUtil.round(location.getSpeed(), 2) * 3.6, 1),
                    UnitLimitConvertUtil.round(location.getSpeed(), 1),
                    profile.getWheelCircumference(),
                    GPSTIME
            );
        } else {
            NandTvalue[0] = 0;
            NandTvalue[1] = 0;
        }

        tempSpeedCount += NandTvalue[0];
        tempSpeedTime += NandTvalue[1];
        // Masking wraps the totals like 8- and 16-bit counters. Example: a total count of 300 is
        // published as 300 & 0xFF = 44.
        mSpeedCount = tempSpeedCount & 0xFF;
        mSpeedTime = tempSpeedTime & 0xFFFF;
        DebugUtil.d(TAG, "Get GPS SpeedTime, result = "+ mSpeedTime + " SpeedCount = "+mSpeedCount + " GPSTIME = "+location.getTime());
        speedDebug(mSpeedCount, mSpeedTime, profile.getWheelCircumference());
        lastTime = GPSTIME;
        intentPackager(location);
    }

    /**
     * Feeds the wrapped counters back into SpeedCalculator.calculate with a false flag; the result
     * is discarded.
     */
    private void speedDebug(int SpeedCount, int SpeedTime, float wheelCircumference) {
        mSpeedCalculator.calculate(SpeedCount, SpeedTime, wheelCircumference,false);
    }

    /**
     * Every fix, and every zero-speed fallback, goes out as one broadcast carrying all current
     * speed values and the wrapped counters.
     */
    private void intentPackager(Location location) {
        Intent intent = new Intent(GPS_BROADCAST_Filter_NAME);
        intent.putExtra(GPS_LOCATION, location);
        intent.putExtra(GPS_SPEED, mSpeed);
        intent.putExtra(GPS_AVG_SPEED, mAvgSpeed);
        intent.putExtra(GPS_MAX_SPEED, mMaxSpeed);
        intent.putExtra(GPS_SPEEDTIME, mSpeedTime);
        intent.putExtra(GPS_SPEEDCOUNT, mSpeedCount);
        intent.putExtra(GPS_SPEED_DISPLAY_VALUE, mSpeedDisplayValue);

        sendBroadcast(intent);
    }

    /**
     * elapsedTime is cast to int, which is enough because it stays below 359999.
     */
    private void timerIntentPackager() {
        Intent intent = new Intent(TIMER_BROADCAST);
        intent.putExtra(TIMER_BROADCAST_EXTRA, (int)elapsedTime);
        intent.putExtra(TRIP_TIMER_BROADCAST_EXTRA, forCountStartTimes);
        sendBroadcast(intent);
    }

    protected void broadcast(String type) {
        Intent intent = new Intent(type);
        sendBroadcast(intent);
    }

    /**
     * The first fix after a reset only records the position. Later fixes add the great-circle
     * metres from the previous fix.
     */
    private void disConvert(Location location) {
        if (previous_Latitude_start != 0 && previous_Longitude_start != 0) {
            tempDistance += getDistance(previous_Latitude_start, previous_Longitude_start, location.getLatitude(), location.getLongitude());

            mDistance = UnitLimitConvertUtil.round((tempDistance * 0.001), 2); //KM
            if (profile.getUnit() == Unit.METRIC) {
                // Reaching 999.99 km, or the larger non-metric threshold in km, resets distance
                // and restarts the riding clock.
                if (mDistance >= 999.99) {
                    mDistance = 0;
                    tempDistance = 0;
                    over999kmResetRidingTime();
                }
            } else {
                if (mDistance >= 1609.32791) {
                    mDistance = 0;
                    tempDistance = 0;
                    over999kmResetRidingTime();
                }
            }
        }
        previous_Latitude_start = location.getLatitude();
        previous_Longitude_start = location.getLongitude();
    }

    /**
     * Returns metres as computed by Location.distanceBetween, widened from float.
     */
    public double getDistance(double lat1, double lng1, double lat2, double lng2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        return results[0];
    }

    public static boolean isDouble(String str) {
        // Accepts an optional sign followed by any run of digits and dots, including none. So "-",
        // "" and "1.2.3" all match.
        Pattern pattern = Pattern.compile("^[-\\+]?[.\\d]*$");
        return pattern.matcher(str).matches();
    }

    private void setSpeed(double newSpeed) {
        mSpeed = newSpeed;
    }

    public static double getSpeed() {
        return mSpeed;
    }

    public void setAvgSpeed(double newAvgSpeed) {
        mAvgSpeed = newAvgSpeed;
    }

    public static double getAvgSpeed() {
        return mAvgSpeed;
    }

    public void setMaxSpeed(double newMaxSpeed) {
        mMaxSpeed = newMaxSpeed;
    }

    public static double getMaxSpeed() {
        return mMaxSpeed;
    }

    public static double getDistance() {
        return mDistance;
    }

    /**
     * Converts one fix's speed into revolution count and time. It assumes one second per fix and
     * carries partial revolutions to the next call.
     */
    public void GPSToNTForBL60(Location location) {
        double GPSSpeed = location.getSpeed();
        GPSSpeed = GPSSpeed*3.6;

        // km/h * 10000 / 36 is m/s * 1000, so 18 km/h gives 5000 per second. The wheel
        // circumference must use the same unit.
        int Distance = (int)((GPSSpeed*10000)/(36));
        int tempMBL60N = (int)((GPSToNTForBL60TempDist + Distance)/profile.getWheelCircumference());

        tempN = tempN + tempMBL60N;
        mBL60SpeedCount = (tempN & 0xFF);  //max. 255

        // Example: with circumference 2100, 0 + 5000 gives 2 revolutions above and carries 5000 %
        // 2100 = 800 to the next fix.
        GPSToNTForBL60TempDist = (int)((GPSToNTForBL60TempDist + Distance) % profile.getWheelCircumference());
        // Time for those revolutions in 1/1024 s. Example: 2 * 2100 * 36 * 1024 / 180000 = 860,
        // which is 0.84 s.
        int tempMBL60T = (int)((tempMBL60N*profile.getWheelCircumference() * 36 * 1024)/((GPSSpeed*10000)));
        tempT = tempT + tempMBL60T ;;
        mBL60SpeedTime = (tempT &0xFFFF); //max. 65535(0XFFFF)

        DebugUtil.d(TAG, "Check BL60 Send GPS Speed = "+GPSSpeed );
        DebugUtil.d(TAG, "Check BL60 Send GPS N = "+mBL60SpeedCount );
        DebugUtil.d(TAG, "Check BL60 Send GPS T = "+mBL60SpeedTime );
        DebugUtil.d(TAG, "Check BL60 Send GPS Temp dist = "+GPSToNTForBL60TempDist );

    }

    public static void setRidingMode(boolean isRidingMode) {
        mIsRidingMode = isRidingMode;
    }

    public static boolean getRidingMode() {
        return mIsRidingMode;
    }

    public static int getRidingTime() {
        return(int)elapsedTime;
    }

    public static boolean getGPSStatusBoolean(){ return isGPSFix; }

    /**
     * Restarts the riding clock from now and clears the pause ticks. The timer then measures
     * elapsed seconds from zero again.
     */
    public static void over999kmResetRidingTime(){
        elapsedTime=0;
        ridingStartTime=System.currentTimeMillis();
        pauseTime = 0;
    }

    /**
     * Its GPSToTN values are reset on every start or stop command through initGPSToTNValue.
     */
    private SpeedCalculator mSpeedCalculator = new SpeedCalculator();

    private GpsStatus.Listener onGpsStatusChange = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            // Satellite status is ignored while the profile disables GPS, so isGPSFix keeps its
            // last value and nothing is broadcast.
            if (profile.getGPSEnable() == true ) {

                try {
                    GpsStatus gpsStatus = lm.getGpsStatus(null);
                    switch (event) {
                        case GpsStatus.GPS_EVENT_STARTED:
                            break;
                        case GpsStatus.GPS_EVENT_STOPPED:
                            break;
                        case GpsStatus.GPS_EVENT_FIRST_FIX:
                            int timetofix = gpsStatus.getTimeToFirstFix();
                            break;
                        case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                            Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
                            Iterator<GpsSatellite> satI = satellites.iterator();
                            NumOfSatellites = 0;
                            while (satI.hasNext()) {
                                // Only satellites used in the current fix are counted, not all
                                // that are visible.
                                if (satI.next().usedInFix()) {
                                    NumOfSatellites++;
                                }
                            }
                            // Toasts and the fix flag change at most once every 3 seconds. Three
                            // or more satellites in use count as a fix.
                            if(SystemClock.elapsedRealtime() - lastGPSStatusTime > 3000 ) {
                                if (NumOfSatellites >= 8) {
                                    ToastUtil.show(getApplicationContext(), "GPS GET SIGNAL good signal", false, false);
                                    isGPSFix = true;
                                } else if (NumOfSatellites >= 6) {
                                    ToastUtil.show(getApplicationContext(), "GPS GET SIGNAL mid signal", false, false);
                                    isGPSFix = true;
                                } else if (NumOfSatellites >= 3) {
                                    ToastUtil.show(getApplicationContext(), "GPS GET SIGNAL low signal", false, false);
                                    isGPSFix = true;
                                } else {
                                    // 衛星不足時，只有速度>0的時候才顯示有訊號
                                    ToastUtil.show(getApplicationContext(), "GPS GET SIGNAL no signal", false, false);
                                    // With fewer than 3 satellites in use, a fix is still reported
                                    // while the last GPS speed is above zero.
                                    if (mSpeed > 0) {
                                        isGPSFix = true;
                                    } else {
                                        isGPSFix = false;
                                    }
                                }
                                lastGPSStatusTime = SystemClock.elapsedRealtime();
                            }
                            break;
                    }

                    // The fix flag is broadcast after every status event, including those inside
                    // the 3-second window that did not change it.
                    Intent intent = new Intent(GPS_SATELLITE_STATUS);
                    intent.putExtra(GPS_SIGNAL_ENABLE_STRING, isGPSFix);
                    sendBroadcast(intent);

                } catch (Exception ignored) {
                }
            }
        }
    };
}
