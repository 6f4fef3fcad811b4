/*
 * Lets the user choose which sensors belong to one bike, picked by the "BikeId" extra. BLE devices
 * (cycle computer, HR, CSC, power) are connected through the bound mWellfitService, and ANT
 * sensors (CSC, HR, speed, RPM) are recorded in the service's SensorData. Status reaches the
 * screen in three ways: broadcasts from the service, a 750 ms polling thread, and
 * onWellfitServiceConnected. All three end in updateBleStatus and updateAntStatus, which redraw
 * the rows, refresh mSensorData and lock or unlock the GPS speed option. Row clicks open menus and
 * yes/no dialogs that end in connectBleSensor, disconnectBleSensor or meterSearchAnt, and new BLE
 * devices come back from SensorListActivity or from a scanned NFC tag. Done writes the sensor
 * choice into the bike row through save and finishes the setting screens.
 */
package com.welberel.wellfit;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.welberel.wellfit.dao.BikeDao;
import com.welberel.wellfit.dataholder.ActivityInstanceDataHolder;
import com.welberel.wellfit.dataholder.UserProfileSettingDataHolder;
import com.welberel.wellfit.entity.Bike;
import com.welberel.wellfit.entity.SensorData;
import com.welberel.wellfit.entity.SensorTypeEnum;
import com.welberel.wellfit.entity.UserProfile;
import com.welberel.wellfit.nfcConnect.TagReader;
import com.welberel.wellfit.util.ByteUtil;
import com.welberel.wellfit.util.DebugUtil;
import com.welberel.wellfit.util.SharedPreferencesUtil;
import com.welberel.wellfit.util.ToastUtil;
import com.welberel.wellfit.util.Tools;
import com.welberel.wellfit.util.TypeFaceUtil;
import com.welberel.wellfit.view.OptionButton;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every sensor row and action bar button, and as the change
 * listener for the GPS option button; onClick tells the sources apart by reference.
 */
public class SensorSettingActivity extends BaseActivity implements View.OnClickListener, OptionButton.OnCheckedChangeListener{
    static final String TAG = "Welberel/SensorSettingActivity";

    /**
     * Request code for the SensorListActivity pick; onActivityResult acts only on this code
     * together with RESULT_OK.
     */
    final int PICK_SENSOR_ADDRESS = 1;

    private RelativeLayout ant_hr_btn;
    private RelativeLayout ant_csc_btn;
    private RelativeLayout ble_csc_btn;
    private RelativeLayout ble_hr_btn;

    private TextView mTextViewBack;
    private TextView mTextViewDone;
    private ImageView mImageViewBleCycleComputer;
    private TextView mTextViewBleCycleComputer;
    private LinearLayout mLinearLayoutBleCycleComputer;
    private ImageView mImageViewBleHr;
    private TextView mTextViewBleHr;
    private LinearLayout mLinearLayoutBleHr;
    private ImageView mImageViewAntHr;
    private TextView mTextViewAntHr;
    private LinearLayout mLinearLayout_ble_power;
    private ImageView mImageViewBlePower;
    private TextView mTextViewBlePower;
    private ImageView mImageViewAntPower;
    private TextView mTextViewAntPower;
    private ImageView mImageViewBleCsc;
    private TextView mTextViewBleCsc;
    private LinearLayout mLinearLayoutBleCsc;
    private ImageView mImageViewAntCsc;
    private TextView mTextViewAntCsc;

    private ImageView mImageViewAntRpm;
    private TextView mTextViewAntRpm;
    private LinearLayout mLinearLayoutAntRpm;
    private ImageView mImageViewAntSpeed;
    private TextView mTextViewAntSpeed;
    private LinearLayout mLinearLayoutAntSpeed;

    /**
     * Message code that the handler field turns into a redraw of the GPS option button.
     */
    public static final int GPS_BUTTON_INVALIDATE = 9999;//GPS button invalidate

    /**
     * Checked means GPS speed is off: initViews sets it to the inverse of getGPSSpeedEnable, and
     * save stores the inverse of isChecked back through setGPS.
     */
    private OptionButton mOptionButtonGPS;

    /**
     * Loop condition for the polling thread; stopThread clears it and interrupts the thread so the
     * 750 ms sleep ends early.
     */
    private boolean mThreadRunningFlag = false;
    private Thread mThread;

    /**
     * Stays null when the extra is missing (default -1) or no row matches; save then returns at
     * once and stores nothing, not even the GPS choice.
     */
    private Bike mBike;
    private BikeDao mBikeDao;
    private AlertDialog mAlertDialog;
    /**
     * Progress dialog shown while an ANT search runs; it is dismissed by a sensor data broadcast,
     * a cycle computer disconnect broadcast, or autoCloseRunnable after 60 s.
     */
    private ProgressDialog searchAntProgressDialog;

    public boolean mIsSynced = false;

    private UserProfileSettingDataHolder mUserProfileSettingDataHolder;

    /**
     * Snapshot taken from mWellfitService.getSensorData() on every updateAntStatus; onClick, the
     * menus and save read ANT ids and flags from it, so it is null until the first status update
     * runs.
     */
    private SensorData mSensorData;
    /**
     * Sensor type of the last ANT search; CYCLE_COMPUTER means no specific search, and in that
     * case a sensor data broadcast skips detectAntSensorResult.
     */
    private SensorTypeEnum searchAntSensorTypeEnum = SensorTypeEnum.CYCLE_COMPUTER;

    private NfcAdapter mNfcAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_setting);

        mBikeDao = new BikeDao(this);
        // Loads the bike once for the null check in save; save loads it again before writing.
        mBike = mBikeDao.get(getIntent().getLongExtra("BikeId", -1));
        // Registers this activity as current with the application object.
        GetInfoApplication.setCurrentActivity(this);
        mUserProfileSettingDataHolder = new UserProfileSettingDataHolder(this);

        // Action bar and views must exist before startThread, because the poller redraws them
        // through updateBleStatus.
        initActionBar();
        initViews();

        // Static handle that closeSettingActivity uses to finish this screen; onDestroy clears it.
        ActivityInstanceDataHolder.SensorSettingActivity = this;
        startThread();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Set up last; on a device without NFC it leaves mNfcAdapter null, and nfcResume and
        // onPause check for that.
        initNFCReader();

    }

    Snackbar nfcSnackBar;
    View snackbarBaseLayout;
    private void initNFCReader(){
        // getDefaultAdapter returns null on hardware without NFC; in that case no snackbar is
        // built and no tag dispatch is ever enabled.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
        if (mNfcAdapter == null) {
            return;
        }

        snackbarBaseLayout = findViewById(R.id.rootview);
        // The 5000 ms duration keeps the snackbar up for five seconds; it is anchored on the
        // rootview layout.
        nfcSnackBar = Snackbar.make(snackbarBaseLayout,"", 5000 );
        nfcSnackBar.getView().setBackgroundColor(getResources().getColor(R.color.alpha_black));
        nfcSnackBar.setActionTextColor(getResources().getColor(R.color.font_white));

        // Only a disabled adapter shows the snackbar, and its OK action opens the system NFC
        // settings screen; with NFC on, text and an empty action are set but show is not called.
        if (!mNfcAdapter.isEnabled()) {
            nfcSnackBar.setText(getString(R.string.your_divece_support_nfc_connect))
                    .setAction(getString(android.R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                            // 開啟裝置 (設定)
                            startActivity(intent);
                        }
                    });
            nfcSnackBar.show();
        } else {
            nfcSnackBar.setText(getString(R.string.your_divece_support_nfc_connect))
                    .setAction(getString(android.R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Listens for device discovery and for the service's connect, disconnect, data-ready and
        // wrong-device actions; onPause unregisters, so updates only arrive while the screen is in
        // front.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction("com.welberel.action.cycle.computer.connected");
        filter.addAction("com.welberel.action.cycle.computer.gatt.disconnected");
        filter.addAction("com.welberel.action.hr.connected");
        filter.addAction("com.welberel.action.hr.disconnected");
        filter.addAction("com.welberel.action.csc.connected");
        filter.addAction("com.welberel.action.csc.disconnected");
        filter.addAction("com.welberel.action.power.connected");
        filter.addAction("com.welberel.action.sensor.data.is.ready");
        filter.addAction("com.welberel.action.user.profile.is.ready");
        filter.addAction("com.welberel.action.wrong.ble.device");
        registerReceiver(mReceiver, filter);

        // Redraws at once, so the screen does not wait up to 750 ms for the poller after returning
        // from another screen.
        updateBleStatus();
        nfcResume();
    }

    private void nfcResume(){
        if (mNfcAdapter == null) {
            return;
        }

        // FLAG_ACTIVITY_SINGLE_TOP sends a scanned tag back to this running instance through
        // onNewIntent instead of starting a new copy.
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        IntentFilter[] mFilters = new IntentFilter[]{};
        // Foreground dispatch gives this activity first claim on tags while it is resumed; onPause
        // turns it off again, as the platform requires.
        mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Matches the registerReceiver in onResume; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(mReceiver);
        if (mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(this);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the poller so it does not keep posting redraws to a destroyed activity; the static
        // handle is then released.
        stopThread();
        ActivityInstanceDataHolder.SensorSettingActivity = null;
    }

    /**
     * Runs on the main thread; whichever action arrives, the final updateBleStatus redraws every
     * row.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welberel.action.cycle.computer.connected".equals(action)) {

            } else if ("com.welberel.action.cycle.computer.gatt.disconnected".equals(action)) {
                // A lost cycle computer ends any ANT search, because the search command was sent
                // through it.
                DebugUtil.d(TAG, "SearchAnt Meter DISCONNECT");
                if(searchAntProgressDialog!=null){
                    searchAntProgressDialog.dismiss();
                }
                // Cancels the pending 60 s timeout so it cannot fire for a search that is already
                // over.
                autoCloseHandler.removeCallbacks(autoCloseRunnable);
            } else if ("com.welberel.action.hr.connected".equals(action)) {
                // Battery level requests are put off by 1 s after the connect broadcast, via
                // requestBleHrBatteryLevel and its siblings.
                requestBleHrBatteryLevel();
            } else if ("com.welberel.action.hr.disconnected".equals(action)) {

            } else if ("com.welberel.action.csc.connected".equals(action)) {
                requestBleCscBatteryLevel();
            } else if ("com.welberel.action.csc.disconnected".equals(action)) {

            } else if ("com.welberel.action.sensor.data.is.ready".equals(action)) {

                // Pulls the new sensor data first, so that detectAntSensorResult below and the
                // buttons see the ids the search just produced.
                updateAntStatus();

                DebugUtil.d(TAG, "SearchAnt Update Sensor data success");
                //detect search ant result
                if(searchAntProgressDialog!=null){
                    searchAntProgressDialog.dismiss();
                }
                // Only a search started by meterSearchAnt for a specific type reports "no device
                // found".
                if(searchAntSensorTypeEnum!= SensorTypeEnum.CYCLE_COMPUTER){
                    detectAntSensorResult();
                }
                autoCloseHandler.removeCallbacks(autoCloseRunnable);

            } else if ("com.welberel.action.power.connected".equals(action)){
                requestBlePowerBatteryLevel();
            } else if ("com.welberel.action.wrong.ble.device".equals(action)) {
                // Shown when the service reports a wrong BLE device for the slot.
                ToastUtil.show(SensorSettingActivity.this,
                        getString(R.string.wrong_ble_sensor),
                        true, false);
            }
            updateBleStatus();
        }
    };

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // Replaces the standard title bar with a custom layout holding a back button, a title and
        // a done button.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar_back_done);

        TextView textViewTitle = (TextView) actionBar.getCustomView().findViewById(R.id.textView_title);
        textViewTitle.setTypeface(TypeFaceUtil.getTypeface1(SensorSettingActivity.this));
        textViewTitle.setText(getString(R.string.bt_list_title));

        mTextViewBack = (TextView) actionBar.getCustomView().findViewById(R.id.textView_back);
        mTextViewBack.setTypeface(TypeFaceUtil.getTypeface3(this));
        // Back and Done are both handled in onClick: Back leaves without saving, Done checks
        // sensors and GPS and then saves.
        mTextViewBack.setOnClickListener(this);

        mTextViewDone = (TextView) actionBar.getCustomView().findViewById(R.id.textView_done);
        mTextViewDone.setTypeface(TypeFaceUtil.getTypeface3(this));
        mTextViewDone.setOnClickListener(this);
    }

    private void initViews() {
        // Each row layout passes its clicks to onClick, which matches the view by reference.
        mLinearLayoutBleCycleComputer = (LinearLayout) findViewById(R.id.LinearLayout_ble_cycle_computer);
        mLinearLayoutBleCycleComputer.setOnClickListener(this);

        mLinearLayoutBleCsc = (LinearLayout) findViewById(R.id.LinearLayout_ble_csc);
        mLinearLayoutBleCsc.setOnClickListener(this);

        mLinearLayoutBleHr = (LinearLayout) findViewById(R.id.LinearLayout_ble_hr);
        mLinearLayoutBleHr.setOnClickListener(this);

        mLinearLayoutAntRpm = (LinearLayout) findViewById(R.id.LinearLayout_ant_rpm);
        mLinearLayoutAntRpm.setOnClickListener(this);

        mLinearLayoutAntSpeed = (LinearLayout) findViewById(R.id.LinearLayout_ant_speed);
        mLinearLayoutAntSpeed.setOnClickListener(this);

        mLinearLayout_ble_power = (LinearLayout) findViewById(R.id.LinearLayout_ble_power);
        mLinearLayout_ble_power.setOnClickListener(this);


        // These four buttons lead to the same menus as the BLE rows: CSC buttons open the CSC menu
        // and HR buttons open the HR menu.
        ble_csc_btn = (RelativeLayout) findViewById(R.id.csc_ble_btn);
        ble_csc_btn.setOnClickListener(this);
        ant_csc_btn = (RelativeLayout) findViewById(R.id.csc_ant_btn);
        ant_csc_btn.setOnClickListener(this);

        ble_hr_btn = (RelativeLayout) findViewById(R.id.hr_ble_btn);
        ble_hr_btn.setOnClickListener(this);
        ant_hr_btn= (RelativeLayout) findViewById(R.id.hr_ant_btn);
        ant_hr_btn.setOnClickListener(this);

        mImageViewBleCycleComputer = (ImageView) findViewById(R.id.imageView_ble_cycle_computer);
        mImageViewBleCsc = (ImageView) findViewById(R.id.imageView_ble_csc);
        mImageViewAntCsc = (ImageView) findViewById(R.id.imageView_ant_csc);
        mImageViewBleHr = (ImageView) findViewById(R.id.imageView_ble_hr);
        mImageViewAntHr = (ImageView) findViewById(R.id.imageView_ant_hr);

        mImageViewAntRpm = (ImageView) findViewById(R.id.imageView_ant_rpm);
        mImageViewAntSpeed = (ImageView) findViewById(R.id.imageView_ant_speed);

        mImageViewBlePower = (ImageView) findViewById(R.id.imageView_ble_power);
        mImageViewAntPower = (ImageView) findViewById(R.id.imageView_ant_power);

        mTextViewBleCycleComputer = (TextView) findViewById(R.id.textView_ble_cycle_computer);
        mTextViewBleCycleComputer.setTypeface(TypeFaceUtil.getTypeface3(this));

        mTextViewBleCsc = (TextView) findViewById(R.id.textView_ble_csc);
        mTextViewBleCsc.setTypeface(TypeFaceUtil.getTypeface3(this));
        mTextViewAntCsc = (TextView) findViewById(R.id.textView_ant_csc);
        mTextViewAntCsc.setTypeface(TypeFaceUtil.getTypeface3(this));

        mTextViewBleHr = (TextView) findViewById(R.id.textView_ble_hr);
        mTextViewBleHr.setTypeface(TypeFaceUtil.getTypeface3(this));
        mTextViewAntHr = (TextView) findViewById(R.id.textView_ant_hr);
        mTextViewAntHr.setTypeface(TypeFaceUtil.getTypeface3(this));

        mTextViewAntRpm = (TextView) findViewById(R.id.textView_ant_rpm);
        mTextViewAntRpm.setTypeface(TypeFaceUtil.getTypeface3(this));

        mTextViewAntRpm = (TextView) findViewById(R.id.textView_ant_rpm);
        mTextViewAntRpm.setTypeface(TypeFaceUtil.getTypeface3(this));
        mTextViewAntSpeed = (TextView) findViewById(R.id.textView_ant_speed);
        mTextViewAntSpeed.setTypeface(TypeFaceUtil.getTypeface3(this));

        mTextViewBlePower = (TextView) findViewById(R.id.textView_ble_power);
        mTextViewBlePower.setTypeface(TypeFaceUtil.getTypeface3(this));
        mTextViewAntPower = (TextView) findViewById(R.id.textView_ant_power);
        mTextViewAntPower.setTypeface(TypeFaceUtil.getTypeface3(this));

        mTextViewBleCycleComputer.setSelected(true); //Enable text horizontal marquee
        mTextViewBleCsc.setSelected(true); //Enable text horizontal marquee
        mTextViewAntCsc.setSelected(true); //Enable text horizontal marquee

        mTextViewBleHr.setSelected(true); //Enable text horizontal marquee
        mTextViewAntHr.setSelected(true); //Enable text horizontal marquee

        mTextViewAntRpm.setSelected(true); //Enable text horizontal marquee
        mTextViewAntSpeed.setSelected(true); //Enable text horizontal marquee
        mTextViewAntPower.setSelected(true); //Enable text horizontal marquee

        // The two labels are passed as off then on; the checked state stands for "GPS speed off",
        // as the field comment explains.
        mOptionButtonGPS = (OptionButton) findViewById(R.id.optionButton_gps);
        mOptionButtonGPS.setValues(getString(R.string.off), getString(R.string.on));
        mOptionButtonGPS.setOnCheckedChangeListener(this);

        // checkGPS runs first and, when the GPS provider is off, also shows an alert and writes
        // "gpsSpeed" false, so opening the screen with GPS off always pops that dialog.
        if(checkGPS()){
            mOptionButtonGPS.setChecked(!mUserProfileSettingDataHolder.getGPSSpeedEnable());
        }else {
            mOptionButtonGPS.setChecked(true);
        }

    }
    /**
     * Runs autoCloseRunnable on the main thread; meterSearchAnt posts it with a 60 000 ms delay.
     */
    Handler autoCloseHandler = new Handler();
    /**
     * Timeout for an ANT search: if no broadcast has dismissed the progress dialog within 60 s,
     * this closes it without showing a result.
     */
    Runnable autoCloseRunnable = new Runnable() {
        public void run() {
            if(searchAntProgressDialog!=null){
                DebugUtil.d(TAG, "SearchAnt Handler process dialog dismiss");
                searchAntProgressDialog.dismiss();
                autoCloseHandler.removeCallbacks(autoCloseRunnable);
            }
        }
    };

    /**
     * After a search, an id of 0 in the service's sensor data for the searched type means nothing
     * was found; any non-zero id counts as success, and the button shows it on the next redraw.
     */
    private void detectAntSensorResult(){
        switch (searchAntSensorTypeEnum){

            case CSC:
                    if(mWellfitService.getSensorData().getAntCSCSensorId() == 0) {
                        showAlertDialog(getString(R.string.NoDeviceFound));
                    }
                break;
            case HR:
                if(mWellfitService.getSensorData().getAntHRSensorId() == 0) {
                    showAlertDialog(getString(R.string.NoDeviceFound));
                }
                break;
            case SPEED:
                if(mWellfitService.getSensorData().getAntSpeedSensorId() == 0) {
                    showAlertDialog(getString(R.string.NoDeviceFound));
                }
                break;
            case RPM:
                if(mWellfitService.getSensorData().getAntRPMSensorId() == 0) {
                    showAlertDialog(getString(R.string.NoDeviceFound));
                }
                break;
        }
    }
    /**
     * Writes the screen's sensor choice into the stored bike: BLE name and address come from the
     * service's live connection state, and ANT id and transmission type come from mSensorData.
     */
    private void save() {
        if (mBike == null)
            return;

        // Reloads the row before writing, so the stored values are the base and only the sensor
        // fields below are overwritten.
        mBike = mBikeDao.get(getIntent().getLongExtra("BikeId", -1));

        // A sensor that is not connected at save time is cleared to null, so Done keeps only what
        // is connected right now.
        if (mWellfitService.isCycleComputerConnected()) {
            mBike.setCycleComputerBleName(mWellfitService.getCycleComputerName());
            mBike.setCycleComputerBleAddress(mWellfitService.getCycleComputerAddress());
        } else {
            mBike.setCycleComputerBleName(null);
            mBike.setCycleComputerBleAddress(null);
        }

        if (mWellfitService.isHrConnected()) {
            mBike.setHrBleName(mWellfitService.getHrName());
            mBike.setHrBleAddress(mWellfitService.getHrAddress());
        } else {
            mBike.setHrBleName(null);
            mBike.setHrBleAddress(null);
        }

        if (mWellfitService.isCscConnected()) {
            mBike.setCscBleName(mWellfitService.getCscName());
            mBike.setCscBleAddress(mWellfitService.getCscAddress());
        } else {
            mBike.setCscBleName(null);
            mBike.setCscBleAddress(null);
        }

        if(mWellfitService.isPowerConnected()){
            mBike.setPowerBleName(mWellfitService.getPowerName());
            mBike.setPowerBleAddress(mWellfitService.getPowerAddress());
        }else{
            mBike.setPowerBleName(null);
            mBike.setPowerBleAddress(null);
        }

        // ANT fields are touched only when a snapshot exists; an id of 0 or less stores 0 for both
        // id and transmission type.
        if(mSensorData!=null){

            if (mSensorData.getAntCSCSensorId()>0) {
                mBike.setCscAntId(mSensorData.getAntCSCSensorId());
                mBike.setCscAntTransType(mSensorData.getAntCSCTransType());
            } else {
                mBike.setCscAntId(0);
                mBike.setCscAntTransType(0);
            }

            if (mSensorData.getAntHRSensorId()>0) {
                mBike.setHrAntId(mSensorData.getAntHRSensorId());
                mBike.setHrAntTransType(mSensorData.getAntHRTransType());
            } else {
                mBike.setHrAntId(0);
                mBike.setHrAntTransType(0);
            }

            if (mSensorData.getAntRPMSensorId()>0) {
                mBike.setRpmAntId(mSensorData.getAntRPMSensorId());
                mBike.setRpmAntTransType(mSensorData.getAntRPMTransType());
            } else {
                mBike.setRpmAntId(0);
                mBike.setRpmAntTransType(0);
            }

            if (mSensorData.getAntSpeedSensorId()>0) {
                mBike.setSpeedAntId(mSensorData.getAntSpeedSensorId());
                mBike.setSpeedAntTransType(mSensorData.getAntSpeedTransType());
            } else {
                mBike.setSpeedAntId(0);
                mBike.setSpeedAntTransType(0);
            }

        }

        // Stores the inverse of the option, because checked means GPS speed off; this preference
        // lives outside the bike row.
        mUserProfileSettingDataHolder.setGPS(!mOptionButtonGPS.isChecked());


        DebugUtil.d(TAG, "-------------------------------------------------------------");
        DebugUtil.d(TAG, "CycleComputerName = " + mBike.getCycleComputerBleName());
        DebugUtil.d(TAG, "CycleComputerAddress = " + mBike.getCycleComputerBleAddress());
        DebugUtil.d(TAG, "-------------------------------------------------------------");
        DebugUtil.d(TAG, "HrName = " + mBike.getHrBleName());
        DebugUtil.d(TAG, "HrAddress = " + mBike.getHrBleAddress());
        DebugUtil.d(TAG, "-------------------------------------------------------------");
        DebugUtil.d(TAG, "CscAntId = " + mBike.getCscAntId());
        DebugUtil.d(TAG, "CscAntTransType = " + mBike.getCscAntTransType());
        DebugUtil.d(TAG, "-------------------------------------------------------------");
        DebugUtil.d(TAG, "HrAntId = " + mBike.getHrAntId());
        DebugUtil.d(TAG, "HrAntTransType = " + mBike.getHrAntTransType());
        DebugUtil.d(TAG, "-------------------------------------------------------------");

        // Persists the whole bike object in one update after every field has been set.
        mBikeDao.update(mBike);
    }

    /**
     * Returns quietly until the service is bound; onWellfitServiceConnected calls it again once it
     * is.
     */
    private void updateBleStatus() {
        if (mWellfitService == null)
            return;

        // Each BLE row shows the device name when connected and the unconnected text otherwise.
        if (mWellfitService.isCycleComputerConnected())
            updateBleButton(mImageViewBleCycleComputer, mTextViewBleCycleComputer, true, mWellfitService.getCycleComputerName());
        else
            updateBleButton(mImageViewBleCycleComputer, mTextViewBleCycleComputer, false, null);

        if (mWellfitService.isHrConnected())
            updateBleButton(mImageViewBleHr, mTextViewBleHr, true, mWellfitService.getHrName());
        else
            updateBleButton(mImageViewBleHr, mTextViewBleHr, false, null);

        if (mWellfitService.isCscConnected())
            updateBleButton(mImageViewBleCsc, mTextViewBleCsc, true, mWellfitService.getCscName());
        else
            updateBleButton(mImageViewBleCsc, mTextViewBleCsc, false, null);

        if (mWellfitService.isPowerConnected())
            updateBleButton(mImageViewBlePower, mTextViewBlePower, true, mWellfitService.getPowerName());
        else
            updateBleButton(mImageViewBlePower, mTextViewBlePower, false, null);

        // Always ends with the ANT rows, which also refreshes mSensorData and the GPS lock.
        updateAntStatus();

    }

    /**
     * Refreshes mSensorData, re-applies the GPS lock, then redraws the five ANT buttons.
     */
    private void updateAntStatus(){
        mSensorData = mWellfitService.getSensorData();
        setGPSStatusDisable();

        // With no cycle computer every ANT button shows off, whatever ids the sensor data holds.
        if (!mWellfitService.isCycleComputerConnected()){
            updateAntButton(mImageViewAntCsc, mTextViewAntCsc, false, 0);
            updateAntButton(mImageViewAntHr, mTextViewAntHr, false, 0);
            updateAntButton(mImageViewAntPower, mTextViewAntPower, false, 0);
            updateAntButton(mImageViewAntSpeed, mTextViewAntSpeed, false, 0);
            updateAntButton(mImageViewAntRpm, mTextViewAntRpm, false, 0);

        }else {

            // Example: an ANT CSC id of 4660 with no BLE CSC shows the button on with that id as
            // its label; the same id with a BLE CSC connected shows it off, since the BLE sensor
            // takes over.
            if (mSensorData.getAntCSCSensorId() > 0 && !mWellfitService.isCscConnected()){
                updateAntButton(mImageViewAntCsc, mTextViewAntCsc, true, mSensorData.getAntCSCSensorId());
            }else if (mSensorData.getAntCSCSensorId() > 0){
                updateAntButton(mImageViewAntCsc, mTextViewAntCsc, false, mSensorData.getAntCSCSensorId());
                //disable ant csc sensor when ble csc sensor has already connected.
            } else {
                updateAntButton(mImageViewAntCsc, mTextViewAntCsc, false, 0);
                // An empty CSC slot also has its transmission type zeroed in the snapshot; HR
                // below works the same way.
                mSensorData.setAntCSCTransType(0);
            }

            if (mSensorData.getAntHRSensorId() > 0 && !mWellfitService.isHrConnected()){
                updateAntButton(mImageViewAntHr, mTextViewAntHr, true, mSensorData.getAntHRSensorId());
            }
            else if (mSensorData.getAntHRSensorId() > 0){
                updateAntButton(mImageViewAntHr, mTextViewAntHr, false, mSensorData.getAntHRSensorId());
                //disable ant hr sensor when ble hr sensor has already connected.
            }else {
                updateAntButton(mImageViewAntHr, mTextViewAntHr, false, 0);
                mSensorData.setAntHRTransType(0);
            }

            // RPM needs three things to show on: a non-zero id, no BLE CSC, and its enabled flag;
            // speed below follows the same rule.
            if (mSensorData.getAntRPMSensorId() > 0 && !mWellfitService.isCscConnected() && mSensorData.isAntRPMSensorEnabled()){
                updateAntButton(mImageViewAntRpm, mTextViewAntRpm, true, mSensorData.getAntRPMSensorId());
            }else {
                updateAntButton(mImageViewAntRpm, mTextViewAntRpm, false, 0);
                //disable ant rpm sensor when ble csc sensor has already connected.
                //disable ant rpm sensor when ant rpm sensor is not enabled.
            }

            if (mSensorData.getAntSpeedSensorId() > 0 && !mWellfitService.isCscConnected() && mSensorData.isAntSpeedSensorEnabled()){
                updateAntButton(mImageViewAntSpeed, mTextViewAntSpeed, true, mSensorData.getAntSpeedSensorId());
            }else {
                updateAntButton(mImageViewAntSpeed, mTextViewAntSpeed, false, 0);
                //disable ant speed sensor when ble csc sensor has already connected.
                //disable ant speed sensor when ant speed sensor is not enabled.
            }

        }
    }

    /**
     * Forces GPS speed off and locks the option whenever wheel data comes from another source: a
     * connected BLE CSC, or a non-zero ANT CSC or ANT speed id. Otherwise the option is unlocked
     * but its state is left alone.
     */
    public void setGPSStatusDisable(){
        if(mWellfitService == null) return;

        if(mWellfitService.isCscConnected() ){
            SharedPreferencesUtil.putBoolean(this, "gpsSpeed", false);
            mOptionButtonGPS.setChecked(true);
            mOptionButtonGPS.setOptionClickEnable(false);
        }else if(!mWellfitService.isCscConnected()){
            // Reads mSensorData, so it relies on updateAntStatus having set the snapshot just
            // before the call.
            if((mSensorData.getAntCSCSensorId()>0) || ((mSensorData.getAntSpeedSensorId()>0))){
                SharedPreferencesUtil.putBoolean(this, "gpsSpeed", false);
                mOptionButtonGPS.setChecked(true);
                mOptionButtonGPS.setOptionClickEnable(false);
            }else {
                // Unlocking does not change the checked state; the user's last choice stays.
                mOptionButtonGPS.setOptionClickEnable(true);
            }
        }
        // The redraw goes through the handler, which runs it on the main looper.
        Message message = new Message();
        message.what = GPS_BUTTON_INVALIDATE;
        handler.sendMessage(message);
    }

    /**
     * Created during construction on the main thread, so the redraw runs there even when the
     * message is sent from elsewhere.
     */
    Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            if (msg.what == GPS_BUTTON_INVALIDATE){
                // Redraw only; the checked and locked state were already set by
                // setGPSStatusDisable.
                mOptionButtonGPS.invalidate();
            }
            super.handleMessage(msg);
        }
    };

    private void saveAndLeave() {
        save();
        closeSettingActivity();
    }

    /**
     * Handles every row and action bar click; the views are matched by reference, in order.
     */
    @Override
    public void onClick(View v) {
        if (v == mTextViewBack) {
            finish();
        } else if (v == mTextViewDone) {

            // A connected BLE CSC already locks GPS speed off, so Done saves without further
            // checks.
            if(mWellfitService.isCscConnected()){
                saveAndLeave();
            }else if(!mWellfitService.isCscConnected()){

                // Example: no BLE CSC, ANT CSC id 0, ANT speed id 0 and option checked means no
                // speed source at all, so the user is asked about GPS first; if the option is
                // unchecked, GPS speed covers it and saving goes ahead.
                if((mSensorData.getAntCSCSensorId()<1) && (mSensorData.getAntSpeedSensorId()<1) ){

                    if(mOptionButtonGPS.isChecked())
                        showDetectNoSensorNoGPSAlertDialog();
                    else
                        saveAndLeave();

                }else
                    saveAndLeave();
            }

        } else if (v == mLinearLayoutBleCycleComputer) {
            changeBleCycleComputer();
        } else if (v == mLinearLayoutBleHr) {
            changeAntBleSensorState(SensorTypeEnum.HR);
        } else if (v == mLinearLayoutBleCsc) {
            changeAntBleSensorState(SensorTypeEnum.CSC);
        } else if(v == mLinearLayoutAntSpeed){
            // Speed and RPM rows are refused while any CSC sensor, ANT or BLE, is enabled.
            if(mSensorData.isAntCSCSensorEnabled() || mSensorData.isBleCSCSensorEnabled()){
                showAlertDialog(getString(R.string.already_connected_csc_sensor));
            }else if(mSensorData.getAntSpeedSensorId()>0){
                // An existing ANT speed id leads to a disconnect prompt; the false flag does not
                // matter for SPEED, which always clears the ANT slot.
                showYesNoAlertDialog(SensorTypeEnum.SPEED, getString(R.string.check_ant_disconnect_tip), false);
            }else {
                // A search is only started while the cycle computer is connected; otherwise the
                // click does nothing.
                if(mWellfitService.isCycleComputerConnected())
                    meterSearchAnt(SensorTypeEnum.SPEED);
            }
        } else if(v == mLinearLayoutAntRpm){
            if(mSensorData.isAntCSCSensorEnabled() || mSensorData.isBleCSCSensorEnabled()){
                showAlertDialog(getString(R.string.already_connected_csc_sensor));
            }else if(mSensorData.getAntRPMSensorId()>0){
                showYesNoAlertDialog(SensorTypeEnum.RPM, getString(R.string.check_ant_disconnect_tip), false);
            }else {
                if(mWellfitService.isCycleComputerConnected())
                    meterSearchAnt(SensorTypeEnum.RPM);
            }
        }else if (v == ble_csc_btn){
            // The separate BLE and ANT buttons lead to the same combined menu as the rows.
            changeAntBleSensorState(SensorTypeEnum.CSC);
        }else if (v == ant_csc_btn){
            changeAntBleSensorState(SensorTypeEnum.CSC);
        }else if (v == ble_hr_btn){
            changeAntBleSensorState(SensorTypeEnum.HR);
        }else if (v == ant_hr_btn){
            changeAntBleSensorState(SensorTypeEnum.HR);
        }else if (v == mLinearLayout_ble_power){
            // Power is BLE only: a connected sensor is offered for disconnect, otherwise the
            // picker list opens.
            changeBlePower();
        }
    }

    /**
     * Connected cycle computer: confirm disconnect. Otherwise: pick one from SensorListActivity,
     * whose result comes back through onActivityResult.
     */
    private void changeBleCycleComputer() {
        if (mWellfitService.isCycleComputerConnected())
            showYesNoAlertDialog(SensorTypeEnum.CYCLE_COMPUTER, getString(R.string.check_ble_disconnect_tip), false);
        else
            goToSensorListActivity(SensorTypeEnum.CYCLE_COMPUTER);
    }

    private void changeBlePower(){
        if (mWellfitService.isPowerConnected()){
            showYesNoAlertDialog(SensorTypeEnum.POWER, getString(R.string.check_ble_disconnect_tip), false);
        } else {
            goToSensorListActivity(SensorTypeEnum.POWER);
        }
    }

    private void changeBleHrSetting() {
        if (mWellfitService.isHrConnected()){
            showYesNoAlertDialog(SensorTypeEnum.HR, getString(R.string.check_ble_disconnect_tip), false);
        }else{
            goToSensorListActivity(SensorTypeEnum.HR);
        }
    }

    private void changeBleCscSetting() {
        if (mWellfitService.isCscConnected()){
            showYesNoAlertDialog(SensorTypeEnum.CSC, getString(R.string.check_ble_disconnect_tip), false);
        }else{
            goToSensorListActivity(SensorTypeEnum.CSC);
        }
    }

    /**
     * Only asks when the ANT slot is enabled; the true flag makes disconnectBleSensor clear the
     * ANT slot instead of dropping the BLE link.
     */
    private void changeAntCscSetting() {
        if (mSensorData.isAntCSCSensorEnabled())
            showYesNoAlertDialog(SensorTypeEnum.CSC, getString(R.string.check_ant_disconnect_tip), true);
    }

    private void changeAntHrSetting() {
        if (mSensorData.isAntHRSensorEnabled())
            showYesNoAlertDialog(SensorTypeEnum.HR, getString(R.string.check_ant_disconnect_tip), true);
    }

    private void changeBlePowerSetting(){
        if(mWellfitService.isPowerConnected()){
            showYesNoAlertDialog(SensorTypeEnum.POWER, getString(R.string.check_ble_disconnect_tip), false);
        }else {
            goToSensorListActivity(SensorTypeEnum.POWER);
        }
    }

    /**
     * Picks the menu from the ANT enabled flag for CSC or HR. Any type other than CSC is treated
     * as HR, so the callers pass only these two.
     */
    public void changeAntBleSensorState(SensorTypeEnum sensorTypeEnum) {
        boolean antEnable = sensorTypeEnum.equals(SensorTypeEnum.CSC) ? mSensorData.isAntCSCSensorEnabled() : mSensorData.isAntHRSensorEnabled();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // With an ANT sensor in place the three-item menu is shown, and item positions must match
        // the cases in HaveAntCscClickListener and HaveAntHrClickListener.
        if (antEnable) {
            String[] item = getResources().getStringArray(R.array.ant_ble_sensor_menu_items);

            if(sensorTypeEnum.equals(SensorTypeEnum.CSC)){

                builder.setItems(item, HaveAntCscClickListener);
                mAlertDialog = builder.create();
                mAlertDialog.show();
                // Touching outside does not close the menu, so it ends only through an item or the
                // back key.
                mAlertDialog.setCanceledOnTouchOutside(false);
            }else {
                builder.setItems(item, HaveAntHrClickListener);
                mAlertDialog = builder.create();
                mAlertDialog.show();
                mAlertDialog.setCanceledOnTouchOutside(false);
            }

        } else {
            String[] item = getResources().getStringArray(R.array.ant_ble_sensor_no_ant_menu_items);

            if(sensorTypeEnum.equals(SensorTypeEnum.CSC)){

                // Without the cycle computer no ANT action is possible, so the menu is skipped and
                // the BLE connect or disconnect flow runs directly.
                if(mWellfitService.isCycleComputerConnected()){
                    // A connected BLE sensor of this type swaps in a different item array; both
                    // arrays share one listener, which handles positions 0 and 1.
                    String string[] = mWellfitService.isCscConnected() ? getResources().getStringArray(R.array.ant_ble_sensor_no_ant_ble_connecting_menu_items) : item;
                    builder.setItems(string, canConnectAntCscClickListener);
                    mAlertDialog = builder.create();
                    mAlertDialog.show();
                    mAlertDialog.setCanceledOnTouchOutside(false);
                }else {
                    changeBleCscSetting();
                }

            }else {

                if(mWellfitService.isCycleComputerConnected()){
                    String string[] = mWellfitService.isHrConnected() ? getResources().getStringArray(R.array.ant_ble_sensor_no_ant_ble_connecting_menu_items) : item;
                    builder.setItems(string, canConnectAntHrClickListener);
                    mAlertDialog = builder.create();
                    mAlertDialog.show();
                    mAlertDialog.setCanceledOnTouchOutside(false);
                }else {
                    changeBleHrSetting();
                }

            }

        }
    }


    DialogInterface.OnClickListener HaveAntCscClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Position 0 is the BLE flow, 1 the ANT disconnect prompt, 2 a new ANT search for CSC;
            // the order follows the ant_ble_sensor_menu_items array.
            switch (which) {
                case 0:
                    changeBleCscSetting();
                    break;
                case 1:
                    changeAntCscSetting();
                    break;
                case 2:
                    meterSearchAnt(SensorTypeEnum.CSC);
                    break;
            }
        }
    };

    DialogInterface.OnClickListener HaveAntHrClickListener = new DialogInterface.OnClickListener(){
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            // Same layout as the CSC menu, applied to the HR sensors.
            switch (which){
                case 0:
                    changeBleHrSetting();
                    break;
                case 1:
                    changeAntHrSetting();
                    break;
                case 2:
                    meterSearchAnt(SensorTypeEnum.HR);
                    break;
            }

        }
    };
    /**
     * click menu list item listener
     */
    DialogInterface.OnClickListener canConnectAntCscClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            // Position 0 is the BLE flow; position 1 drops the BLE CSC and starts an ANT search
            // unless an ANT CSC id already exists.
            switch (which) {
                case 0:
                    changeBleCscSetting();
                    break;
                case 1:
                    // The false flag means the BLE link is dropped and the ANT slot is left
                    // untouched.
                    disconnectBleSensor(SensorTypeEnum.CSC, false);
                    if(mSensorData.getAntCSCSensorId() == 0)
                        meterSearchAnt(SensorTypeEnum.CSC);
                    break;
            }
        }
    };

    //meterSearchAnt ANT Sensor
    private void meterSearchAnt(SensorTypeEnum sensorTypeEnum){
        // Only the third byte varies: 1 for SPEED, 2 for RPM, 3 for HR, 4 for CSC, and 0 stays for
        // any other type. Example: RPM gives e0 29 02.
        byte[] searchAntData = {(byte) 0xe0, 0x29, (byte) 0x00}; // sensor type
        // Resets first, so a type outside the four leaves CYCLE_COMPUTER and the later broadcast
        // skips the result check.
        searchAntSensorTypeEnum = SensorTypeEnum.CYCLE_COMPUTER;

        if(sensorTypeEnum.equals(SensorTypeEnum.SPEED)){
            searchAntData[2]= 0x01;
            searchAntSensorTypeEnum = SensorTypeEnum.SPEED;
        }
        if(sensorTypeEnum.equals(SensorTypeEnum.RPM)){
            searchAntData[2]= 0x02;
            searchAntSensorTypeEnum = SensorTypeEnum.RPM;
        }

        if(sensorTypeEnum.equals(SensorTypeEnum.HR)){
            searchAntData[2]= 0x03;
            searchAntSensorTypeEnum = SensorTypeEnum.HR;
        }
        if(sensorTypeEnum.equals(SensorTypeEnum.CSC)){
            searchAntData[2]= 0x04;
            searchAntSensorTypeEnum = SensorTypeEnum.CSC;
        }

        // The command goes out through the service, so the answer comes back as the sensor data
        // ready broadcast.
        mWellfitService.send(searchAntData);
        // Indeterminate and not cancelable, so the user must wait for a broadcast or the 60 s
        // timeout.
        searchAntProgressDialog = ProgressDialog.show(this, "", getString(R.string.search_for_ant_device_tip), true , false);

        // Posts the timeout again on every search; each closing path removes it.
        autoCloseHandler.postDelayed(autoCloseRunnable, 60000);
    }

    /**
     * click menu list item listener
     */
    DialogInterface.OnClickListener canConnectAntHrClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            // Same layout as the CSC menu: position 1 drops the BLE HR and searches ANT HR only
            // when no ANT HR id is stored.
            switch (which) {
                case 0:
                    changeBleHrSetting();
                    break;
                case 1:
                    disconnectBleSensor(SensorTypeEnum.HR, false);
                    if(mSensorData.getAntHRSensorId() == 0)
                        meterSearchAnt(SensorTypeEnum.HR);
                    break;
            }

        }
    };



    /**
     * Shared by the picker result and NFC tags: it checks the input, starts the connection in the
     * service and shows a toast; the rows change later through broadcasts and the poller.
     */
    private void connectBleSensor(SensorTypeEnum sensorTypeEnum, String name, String address) {

        // A null or empty address is ignored without any message.
        if (address == null || address.isEmpty())
            return;

        // Example: a tag with Name "" connects under the unknown label.
        if (name == null || name.isEmpty())
            name = getString(R.string.unknown);

        // Only CSC, HR, CYCLE_COMPUTER and POWER trigger a connect call; for other types the toast
        // below is still shown.
        switch (sensorTypeEnum) {
            case CSC:
                mWellfitService.connectToBleCSC(name, address);
                break;
            case HR:
                mWellfitService.connectToBleHR(name, address);
                break;
            case CYCLE_COMPUTER:
                mWellfitService.connectToBleCycleComputer(name, address);
                break;
            case POWER:
                mWellfitService.connectToBlePOWER(name, address);
                break;
        }

        ToastUtil.show(this,
                getString(R.string.trying_to_connect_to) + name,
                true,
                false);
    }

    /**
     * For ANT slots it clears enabled, id and transmission type in the snapshot and then sends the
     * service's toD4(false) form. For BLE types it asks the service to disconnect. The screen is
     * redrawn at the end.
     */
    private void disconnectBleSensor(SensorTypeEnum sensorTypeEnum, boolean isAntSensor) {
        switch (sensorTypeEnum){

            case CSC:
                // isAntSensor picks the radio for CSC and HR only; SPEED and RPM are always ANT
                // and the other types always BLE.
                if(isAntSensor){
                    mSensorData.setAntCSCSensorEnabled(false);
                    mSensorData.setAntCSCSensorId(0);
                    mSensorData.setAntCSCTransType(0);
                    mWellfitService.send(mWellfitService.getSensorData().toD4(false));
                }
                else {
                    mWellfitService.disconnectToBleCSC();
                }
                break;

            case HR:
                if(isAntSensor){
                    mSensorData.setAntHRSensorEnabled(false);
                    mSensorData.setAntHRSensorId(0);
                    mSensorData.setAntHRTransType(0);
                    mWellfitService.send(mWellfitService.getSensorData().toD4(false));
                } else {
                    mWellfitService.disconnectToBleHr();
                }
                break;

            case SPEED:
                mSensorData.setAntSpeedSensorEnabled(false);
                mSensorData.setAntSpeedSensorId(0);
                mSensorData.setAntSpeedTransType(0);
                mWellfitService.send(mWellfitService.getSensorData().toD4(false));
                break;

            case RPM:
                mSensorData.setAntRPMSensorEnabled(false);
                mSensorData.setAntRPMSensorId(0);
                mSensorData.setAntRPMTransType(0);
                mWellfitService.send(mWellfitService.getSensorData().toD4(false));
                break;

            case CYCLE_COMPUTER:
                // The service's reconnect flag is turned off before the disconnect, and then every
                // ANT slot is disabled as well.
                mWellfitService.setMeterTryToReconnect(false);
                mWellfitService.disconnectToBleCycleComputer();
                mSensorData.setAllAntSensorDisable();
                mWellfitService.doOffCycleMeter = true;
                break;
            case POWER:
                mWellfitService.disconnectToBlePOWER();
                break;
        }

        // Redraws at once rather than waiting for a broadcast or the next poll.
        updateBleStatus();
    }

    /**
     * The type travels as its toString form; the picker returns it under the same key, where
     * SensorTypeEnum.get reads it back.
     */
    private void goToSensorListActivity(SensorTypeEnum sensorTypeEnum) {
        Intent intent = new Intent(this, SensorListActivity.class);
        intent.putExtra("SensorType", sensorTypeEnum.toString());
        startActivityForResult(intent, PICK_SENSOR_ADDRESS);
    }

    private void goToHomeActivity() {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
    }

    /**
     * Finishes each setting screen registered in ActivityInstanceDataHolder, this one included,
     * and prints any exception instead of throwing it.
     */
    private void closeSettingActivity() {

        try {

            if (ActivityInstanceDataHolder.UserProfileSettingActivity != null)
                ActivityInstanceDataHolder.UserProfileSettingActivity.finish();


            if (ActivityInstanceDataHolder.CycleSettingActivity != null)
                ActivityInstanceDataHolder.CycleSettingActivity.finish();


            if (ActivityInstanceDataHolder.SensorSettingActivity != null)
                ActivityInstanceDataHolder.SensorSettingActivity.finish();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that arrives before the service is bound is dropped.
        if (mWellfitService == null)
            return;

        // Cancelled picks and other request codes are ignored.
        if (requestCode == PICK_SENSOR_ADDRESS && resultCode == RESULT_OK) {
            connectBleSensor(SensorTypeEnum.get(data.getStringExtra("SensorType")),
                    data.getStringExtra("Name"),
                    data.getStringExtra("Address"));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

                // Any of the three NFC discovery actions counts; other intents delivered to this
                // single-top activity are ignored.
                if(NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())
                || NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())){
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            try{
                // The tag must hold a JSON object with Type, Name and Address; a missing key or
                // text that is not JSON throws JSONException and shows the wrong NFC sensor toast.
                JSONObject jsonObject = new JSONObject(TagReader.readTag(tag, intent));
                // Uses the same path as the picker result, so an empty Address from the tag is
                // ignored there.
                connectBleSensor(SensorTypeEnum.get(jsonObject.get("Type").toString()), jsonObject.get("Name").toString(), jsonObject.get("Address").toString());
            } catch (JSONException e){
                e.printStackTrace();
                ToastUtil.show(this, getString(R.string.wrong_nfc_sensor), true, true);
            }

        }
    }

    @Override
    protected void onWellfitServiceConnected() {
        // First full redraw once the service is available; earlier calls returned because the
        // service was null.
        updateBleStatus();
    }

    /**
     * Shows the device name when connected and the unconnected text otherwise; the name is not
     * used when the sensor is off.
     */
    private void updateBleButton(final ImageView imageView, final TextView textView, final boolean isConnected, final String deviceName) {
        // Callers run on the UI thread, where runOnUiThread runs this at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isConnected){
                    imageView.setImageResource(R.drawable.img_button_ble_on);
                    textView.setText(deviceName);
                }else{
                    imageView.setImageResource(R.drawable.img_button_ble_off);
                    textView.setText(getString(R.string.unconnected));
                }
            }
        });
    }

    /**
     * Same pattern as updateBleButton, but the label is built from the ANT id and the ANT icons
     * are used.
     */
    private void updateAntButton(final ImageView imageView, final TextView textView, final boolean isConnected, final int deviceID) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isConnected){

                    // Fallback label kept if building the name below throws.
                    String deviceName = "FFFF"; //show device name
                    try {
                        // Takes characters 4 to 7 of the ByteUtil string of the id's bytes, in
                        // upper case.
                        deviceName =  ByteUtil.toString2(ByteUtil.toBytes(deviceID)).substring(4, 8).toUpperCase();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    imageView.setImageResource(R.drawable.img_button_ant_on);
                    textView.setText(deviceName);
                }else{
                    imageView.setImageResource(R.drawable.img_button_ant_off);
                    textView.setText(getString(R.string.unconnected));
                }
            }
        });
    }

    private void requestSensorData() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mWellfitService.requestSensorData();
            }
        }, 1000);
    }

    /**
     * Put off by 1 s on a Handler for the calling looper, which is the main thread when called
     * from the receiver.
     */
    private void requestBleHrBatteryLevel() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mWellfitService.requestBleHRBatteryLevel();
            }
        }, 1000);
    }

    private void requestBleCscBatteryLevel() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mWellfitService.requestBleCSCBatteryLevel();
            }
        }, 1000);
    }

    private void requestBlePowerBatteryLevel() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mWellfitService.requestBlePOWERBatteryLevel();
            }
        }, 1000);
    }

    /**
     * The yes button passes the type and flag on to disconnectBleSensor; no does nothing.
     */
    private void showYesNoAlertDialog(final SensorTypeEnum sensorType, String message, final boolean isAntHRAntCSC) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        disconnectBleSensor(sensorType, isAntHRAntCSC);
                    }
                })
                .setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        AlertDialog dialog = builder.create();
        // Touching outside counts as no.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Polls the status every 750 ms on a background thread, but the redraw itself runs on the UI
     * thread.
     */
    private void startThread() {
        // Stops any earlier poller first, so only one runs.
        stopThread();
        mThreadRunningFlag = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (mThreadRunningFlag) {
                        Thread.sleep(750);
                        // The views and the sensor data are touched on the UI thread only.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateBleStatus();
                            }
                        });
                    }
                } catch (Exception e) {
                    // An interrupt from stopThread during the sleep lands here, and the thread
                    // ends.
                    e.printStackTrace();
                }
            }
        });
        mThread.start();
    }

    private void stopThread() {
        if (mThread != null) {
            mThreadRunningFlag = false;
            // Interrupting wakes the sleep at once instead of waiting out the 750 ms.
            mThread.interrupt();
            mThread = null;
        }
    }

    @Override
    public void onCheckedChanged(OptionButton view, boolean isChecked) {
        // Turning GPS speed on with the GPS provider off is undone, and checkGPS has already shown
        // its alert.
        if(!checkGPS()){ //if gps is off, keep the option checked
            mOptionButtonGPS.setChecked(true);
        }
        // Re-applies the CSC and speed lock, which may check the option again.
        setGPSStatusDisable();

    }
    /**
     * Returns whether the GPS provider is on. When it is off, it also writes "gpsSpeed" false and
     * shows an alert, so every false answer comes with a dialog.
     */
    public boolean checkGPS() {

        mLocationManager = (LocationManager) getSystemService(this.LOCATION_SERVICE);

        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){

            SharedPreferencesUtil.putBoolean(this, "gpsSpeed", false);
            showAlertDialog(getString(R.string.require_gps_tips));
            return false;

        }else {
            return true;
        }

    }


    /**
     * OK-only message dialog that cannot be closed by touching outside.
     */
    private void showAlertDialog(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Asked on Done when no wheel sensor exists and GPS speed is off: yes tries to turn GPS speed
     * on, no keeps it off and saves.
     */
    private void showDetectNoSensorNoGPSAlertDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.require_gps_choose_tips))
                .setPositiveButton(GetInfoApplication.getAppContext().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Example: yes with the GPS provider on unchecks the option and saves.
                        // With the provider off, the option stays checked, the GPS alert is shown
                        // and the screen stays open.
                        if(checkGPS()){ //if can open gps, mOptionButtonGPS uncheck
                            mOptionButtonGPS.setChecked(false);
                            saveAndLeave();
                        }else {
                            mOptionButtonGPS.setChecked(true);
                        }
                    }
                })
                .setNegativeButton(GetInfoApplication.getAppContext().getString(android.R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Keeps GPS speed off on purpose and saves anyway.
                        mOptionButtonGPS.setChecked(true);
                        saveAndLeave();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void syncUserAndBikeData() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                UserProfile up = mUserProfileSettingDataHolder.getUserProfile(mBike);

                if (up != null) {
                    mWellfitService.send(up.toD0());
                    Tools.d0AndD1Delay();
                    mWellfitService.send(up.toD1());
                    mIsSynced = true;
                }

            }
        }, 1000);
    }

}
