/*
 * Binds to WellfitService when the activity is created and, once that service connects, binds
 * DownloadHistoryService in turn, so each subclass gets both service references through the two
 * ServiceConnection callbacks. Subclasses implement onWellfitServiceConnected to run their own
 * setup when the main service is ready. They may start or stop the history download only after
 * that point. The class also builds a shared IntentFilter of ride, sensor, music and notification
 * broadcast actions. It sets up location updates from the GPS and network providers, opening the
 * system location settings when GPS is off.
 */
package com.welberel.wellfit;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import com.welberel.wellfit.util.DebugUtil;

public abstract class BaseActivity extends AppCompatActivity{

    /**
     * Null until the bind callback fires, and null again after a disconnect; the start and stop
     * download methods use it as their readiness test.
     */
    public WellfitService mWellfitService;
    public DownloadHistoryService mDownloadHistoryService;
    /**
     * Holds the last known fix from whichever provider initLocationManager queried last, so the
     * network fix overwrites the GPS one when both are enabled.
     */
    public Location resultLocation;
    /**
     * Set by initLocationManager; a flag keeps its previous value if its provider check throws.
     */
    public boolean isGPSEnabled = false, isNetworkEnabled = false;
    /**
     * Null until the main service connects; onDestroy uses this to tell whether the second binding
     * was made.
     */
    Intent intentDownloadHistoryService;
    /**
     * Replaced by locationServiceInitial with the best enabled provider, which can be null.
     */
    String provider = LocationManager.GPS_PROVIDER;
    /**
     * Static, so the flag is shared by every activity instance; it is set when the settings screen
     * is opened because GPS is off.
     */
    public static boolean goToSystemGPSPage = false;
    public static int goToSystemGPSPageCount = 0;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,IBinder service) {
            // The binder must be a WellfitService.LocalBinder, or this cast throws
            // ClassCastException.
            mWellfitService = ((WellfitService.LocalBinder) service).getService();
            mWellfitService.setPublicWellFitServiceOn();
            // The subclass hook runs before intentDownloadHistoryService is assigned below, so
            // calling startDownloadHistoryService or stopDownloadHistoryService from inside the
            // hook would pass a null intent.
            onWellfitServiceConnected();

            intentDownloadHistoryService = new Intent(BaseActivity.this,DownloadHistoryService.class);
            // The history service is bound only from here, so its connection always follows the
            // main service's connection.
            bindService(intentDownloadHistoryService, mDownloadHistoryServiceConnection,BIND_AUTO_CREATE);
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears only this reference; the history service binding is left in place.
            mWellfitService = null;
        }
    };

    private final ServiceConnection mDownloadHistoryServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,IBinder service) {
            mDownloadHistoryService = ((DownloadHistoryService.DownloadHistoryServiceLocalBinder) service).getService();
            mDownloadHistoryService.setWellfitService();
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mDownloadHistoryService = null;
        }
    };

    protected abstract void onWellfitServiceConnected();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(mWellfitService==null){
            // The connection arrives asynchronously, so mWellfitService is still null when
            // onCreate returns, and subclasses must wait for the hook.
            bindService(new Intent(this,WellfitService.class),mServiceConnection,BIND_AUTO_CREATE);
        }
    }

    public void startDownloadHistoryService(){
        // When the main service has not connected yet, the call does nothing and logs nothing.
        if(mWellfitService!=null){
            startService(intentDownloadHistoryService);
            DebugUtil.d("STOP DOWNLOAD SERVICE",
                    "DOWNLOAD HISTORY SERVICE START");
        }
    }
    public void stopDownloadHistoryService(){
        if(mWellfitService!=null){
            stopService(intentDownloadHistoryService);
            DebugUtil.d("STOP DOWNLOAD SERVICE",
                    "DOWNLOAD HISTORY SERVICE STOP");
        }
    }

    public WellfitService getWellfitService(){
        return mWellfitService;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds without a check, since onCreate issued this bind.
        unbindService(mServiceConnection);
        // the download history service is only bound once the main service has connected
        if (intentDownloadHistoryService != null) {
            unbindService(mDownloadHistoryServiceConnection);
        }
    }

    /**
     * Gathers every action this app broadcasts to its screens into one filter, so subclasses can
     * register a receiver without listing the actions again.
     */
    protected IntentFilter makeDefaultIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.welberel.action.cycle.computer.connected");
        intentFilter.addAction("com.welberel.action.cycle.computer.gatt.connected");
        intentFilter.addAction("com.welberel.action.cycle.computer.gatt.disconnected");
        intentFilter.addAction("com.welberel.action.cycle.computer.gatt.services.discovered");
        intentFilter.addAction("com.welberel.action.hr.connected");
        intentFilter.addAction("com.welberel.action.hr.disconnected");
        intentFilter.addAction("com.welberel.action.csc.connected");
        intentFilter.addAction("com.welberel.action.csc.disconnected");

        intentFilter.addAction("com.welberel.action.user.profile.is.ready");
        intentFilter.addAction("com.welberel.action.sensor.data.is.ready");

        //LAP
        intentFilter.addAction("com.welberel.action.lap.command.update");

        //Save DataBase
        intentFilter.addAction("com.welberel.action.history.data.save.done");

        //RPM
        intentFilter.addAction("com.welberel.action.rpm.display.update");
        intentFilter.addAction("com.welberel.action.avg.rpm.update");
        intentFilter.addAction("com.welberel.action.max.rpm.update");

        //Speed
        intentFilter.addAction("com.welberel.action.speed.display.update");
        intentFilter.addAction("com.welberel.action.max.speed.update");
        intentFilter.addAction("com.welberel.action.avg.speed.update");

        //BPM
        intentFilter.addAction("com.welberel.action.bpm.display.update");
        intentFilter.addAction("com.welberel.action.max.bpm.update");
        intentFilter.addAction("com.welberel.action.avg.bpm.update");

        //Calorie
        intentFilter.addAction("com.welberel.action.calorie.display.update");

        intentFilter.addAction("com.welberel.action.riding.time.display.update");
        intentFilter.addAction("com.welberel.action.distance.display.update");

        intentFilter.addAction("com.welberel.action.sensor.battery.data.display.update");

        //Ant sensor
        intentFilter.addAction("com.welberel.action.ant.sensor.state.display.update");

        //Reset
        intentFilter.addAction("com.welberel.action.reset.riding.data");
        intentFilter.addAction("com.welberel.action.reset.riding.lap");

        //Power
        intentFilter.addAction("com.welberel.action.power.display.update");
        intentFilter.addAction("com.welberel.action.max.power.update");
        intentFilter.addAction("com.welberel.action.avg.power.update");

        //Music Player
        intentFilter.addAction("com.welberel.action.music.state.play");
        intentFilter.addAction("com.welberel.action.music.state.pause");

        //Get PhoneNotify
        intentFilter.addAction("com.welberel.action.getnotify.NOTIFICATION_LISTENER_EMAIL");
        intentFilter.addAction("com.welberel.action.getnotify.NOTIFICATION_LISTENER_PHONE");
        intentFilter.addAction("com.welberel.action.getnotify.NOTIFICATION_LISTENER_SMS");

        return intentFilter;
    }

    /**
     * Requests updates for each enabled provider with the given listener and returns a starting
     * location from locationServiceInitial, or null if no provider is enabled.
     */
    public Location initLocationManager(LocationListener mLocationListener) {
        mLocationManager = (LocationManager) this
                .getSystemService(LOCATION_SERVICE);
        // startActivity returns at once, so the checks below still see GPS as off during this
        // call.
        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            goToSystemGPSPage = true;
            startActivity(new Intent(
                    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
        // getting GPS status
        try {
            isGPSEnabled = mLocationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {

        }

        // getting network status
        try {
            isNetworkEnabled = mLocationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex2) {

        }

        if (isGPSEnabled) {
            // GPS reports at most every 1000 ms with no minimum distance; the network request
            // below uses 0 ms, so it reports as often as that provider allows.
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener);
            resultLocation = mLocationManager
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);

        }

        if (isNetworkEnabled) {
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
            // With both providers enabled, the GPS fix stored above is overwritten here by the
            // network fix.
            resultLocation = mLocationManager
                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        }

        // The returned value comes from the best provider, not from resultLocation, so the two can
        // differ.
        return locationServiceInitial();
    }

    public LocationManager mLocationManager;

    public Location locationServiceInitial() {

        // An empty Criteria sets no requirement, so getBestProvider with enabledOnly true can
        // return any enabled provider.
        Criteria criteria = new Criteria();
        provider = mLocationManager.getBestProvider(criteria, true); // 獲取GPS訊號
        // no provider is enabled
        if (provider == null) {
            return null;
        }

        // getLastKnownLocation returns null when the provider has no cached fix, so callers must
        // handle null from either return.
        return mLocationManager.getLastKnownLocation(provider); // 這段有問題第一次會無法取得location
    }
}
