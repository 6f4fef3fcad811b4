/*
 * Runs as a bound service that drives a history download from a cycle computer through broadcasts
 * and keeps the CPU awake while the download runs. One receiver, registered both with the system
 * and with LocalBroadcastManager, handles every action. A meter connection starts the download
 * through CycleComputerInfoHandler, and each upload-done broadcast passes the matching data from
 * WellfitService on to that handler. A disconnect or a user stop ends the handler's thread, tells
 * the user and releases the wake lock. setWellfitService must run before the profile and upload
 * broadcasts arrive, because those branches call methods on mWellfitService and nothing else
 * assigns it.
 */
package com.welberel.wellfit;

import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welberel.wellfit.dataholder.ActivityInstanceDataHolder;
import com.welberel.wellfit.dataholder.CycleSettingDataHolder;
import com.welberel.wellfit.entity.Bike;
import com.welberel.wellfit.handler.BleCycleComputerHandler;
import com.welberel.wellfit.handler.CycleComputerInfoHandler;
import com.welberel.wellfit.util.AndroidUtil;
import com.welberel.wellfit.util.DebugUtil;

public class DownloadHistoryService extends Service {

    private final String TAG = DownloadHistoryService.class.getSimpleName();
    /**
     * Static, so other classes can read it; it is cleared on every new connection and set only
     * when the user stops a running download.
     */
    public static boolean isUserStop = false;
    private CycleComputerInfoHandler mCycleComputerInfoHandler;
    /**
     * Assigned only by setWellfitService and null until then.
     */
    private WellfitService mWellfitService;
    private CycleSettingDataHolder mCycleSettingDataHolder;
    private Bike mBike;
    private PowerManager powerManager;
    /**
     * Partial wake lock created in onCreate; it is acquired only on the set_cpu_on broadcast and
     * released by setCPUDefault.
     */
    private PowerManager.WakeLock wakeLock;


    @Override
    public void onCreate() {
        mCycleComputerInfoHandler = new CycleComputerInfoHandler(this);
        mCycleSettingDataHolder = new CycleSettingDataHolder(this);

        // Creates the wake lock before the receiver that acquires and releases it is registered.
        setKeepCPU();

        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction("com.welberel.action.cycle.computer.connected");
        intentFilter.addAction("com.welberel.action.cycle.computer.gatt.disconnected");
        intentFilter.addAction("com.welberel.action.sensor.data.is.ready");
        intentFilter.addAction("com.welberel.action.user.profile.is.ready");
        intentFilter.addAction("com.welberel.action.upload.data.header.done");
        intentFilter.addAction("com.welberel.action.upload.data.done");
        intentFilter.addAction("com.welberel.action.upload.lap.done");
        intentFilter.addAction("com.welberel.action.set_cpu_on");
        intentFilter.addAction("com.welberel.action.set_cpu_default");
        intentFilter.addAction("com.welberel.action.user_let_meter_stop_download_data");

        // Registered twice: here for system broadcasts such as ACTION_FOUND, and below for
        // in-process local broadcasts, so an action reaches the receiver whichever way it is sent;
        // RECEIVER_NOT_EXPORTED keeps out broadcasts from other apps.
        ContextCompat.registerReceiver(this, mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);
    }

    public void setWellfitService(){
        // Reads the shared static reference; this must be called before the profile or upload
        // broadcasts arrive, because their branches call methods on this field.
        mWellfitService = ActivityInstanceDataHolder.WellfitService;
    }

    private void setKeepCPU(){
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off; by default it is
        // reference-counted, so each acquire needs one release.
        wakeLock = powerManager.newWakeLock
                (PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mCycleComputerInfoHandler.stopThread();
        // Both registrations from onCreate are undone here; a receiver left registered would
        // outlive the service.
        unregisterReceiver(mReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        // The thread's own CPU-default broadcast no longer reaches the removed receivers.
        setCPUDefault();
    }

    private final IBinder mBinder = new DownloadHistoryServiceLocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welberel.action.cycle.computer.connected".equals(action)) {
                // A new connection clears any earlier user stop before the download starts.
                isUserStop = false;

                sendUpdateHistory();
            } else if ("com.welberel.action.cycle.computer.gatt.disconnected".equals(action)) {
                // A disconnect is handled only while an update is running; at other times the
                // broadcast is ignored.
                if (BleCycleComputerHandler.mUpdateProcess == true) {
                    mCycleComputerInfoHandler.stopThread();
                    AndroidUtil.showMeterDisconnectDialog(GetInfoApplication.getCurrentActivity());

                    setCPUDefault();

                }
            } else if ("com.welberel.action.user.profile.is.ready".equals(action)) {
                mBike = mCycleSettingDataHolder.getPreferredBike();
                mCycleComputerInfoHandler.setUserProfile(mWellfitService.getUserProfile(), mBike);
            } else if ("com.welberel.action.upload.data.header.done".equals(action)) {
                mCycleComputerInfoHandler.setHistoryData(mWellfitService.getUploadHistoryData());
            } else if ("com.welberel.action.upload.data.done".equals(action)) {
                mCycleComputerInfoHandler.setHistorySubDataList(mWellfitService.getUploadHistorySubDataList());
            } else if ("com.welberel.action.upload.lap.done".equals(action)) {
                mCycleComputerInfoHandler.setHistoryLapList(mWellfitService.getUploadHistoryLapList());
            }else if("com.welberel.action.set_cpu_on".equals(action)){
                setCPUOn();
            }else if("com.welberel.action.set_cpu_default".equals(action)){
                setCPUDefault();
            }else if("com.welberel.action.user_let_meter_stop_download_data".equals(action)){
                // A stop request is acted on only during a running update, so a stray request
                // shows no cancel notice.
                if (BleCycleComputerHandler.mUpdateProcess) {
                    isUserStop = true;
                    mCycleComputerInfoHandler.stopThread();
                    showCanceledDownload();
                    setCPUDefault();
                }
            }
        }
    };

    public class DownloadHistoryServiceLocalBinder extends Binder {
        /**
         * Package-private accessor that returns the outer instance to in-process clients bound
         * through onBind.
         */
        DownloadHistoryService getService() {
            return DownloadHistoryService.this;
        }
    }

    public void showCanceledDownload() {
        // With mUpdateProcess cleared, a later disconnect or stop broadcast is no longer treated
        // as an interrupted update.
        BleCycleComputerHandler.mUpdateProcess = false;
        BleCycleComputerHandler.mIsUpdateData = false;

        // The activity currently shown serves as the context from which NotifyDialog is started as
        // an activity.
        Context context = GetInfoApplication.getCurrentActivity();
        Intent intent = new Intent(context, NotifyDialog.class);
        intent.putExtra("dlg_content_string", context.getString(R.string.user_cancel_download_history));
        context.startActivity(intent);
    }

    public void sendUpdateHistory(){
        mBike = mCycleSettingDataHolder.getPreferredBike();

        mCycleComputerInfoHandler.handle(mBike, mWellfitService);
    }

    public void setCPUOn(){
        wakeLock.acquire();
    }

    public void setCPUDefault(){

        // Releasing a reference-counted lock that is not held throws; the catch turns that into a
        // debug log, so this can run more than once, for example on disconnect and again in
        // onDestroy.
        try{
            wakeLock.release();
        }catch (Exception e){
            DebugUtil.d(TAG, "wakeLock already release.");
        }

    }

    public void showDialog(String tip){
        AlertDialog.Builder alert = new AlertDialog.Builder(GetInfoApplication.getCurrentActivity());
        alert.setMessage(tip);
        // Both buttons have empty listeners, so either one only dismisses the dialog.
        alert.setPositiveButton(
                GetInfoApplication.getAppContext().getString(android.R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(
                        GetInfoApplication.getAppContext().getString(android.R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
        AlertDialog dialog = alert.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION); // a window of the screen in front, since a service has no window of its own
        dialog.show();

    }
}
