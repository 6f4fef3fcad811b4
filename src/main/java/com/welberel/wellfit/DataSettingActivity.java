/*
 * Shows and edits riding settings: the unit system, a heart-rate target zone, a calorie goal and
 * an rpm limit, plus actions on the cycle computer. onCreate builds the two setting holders and
 * reads the preferred Bike once, then initViews fills the widgets from them. Leaving the screen
 * goes through save(), which checks the four numbers, writes them into that Bike and stores it,
 * then sends the user profile to the computer when it is connected. The option toggles and the two
 * buttons act at once through the mWellfitService and mDownloadHistoryService fields, which this
 * class uses but does not declare. The broadcast receiver is registered only between onResume and
 * onPause.
 */
package com.welberel.wellfit;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.welberel.wellfit.dataholder.ActivityInstanceDataHolder;
import com.welberel.wellfit.dataholder.CycleSettingDataHolder;
import com.welberel.wellfit.dataholder.UserProfileSettingDataHolder;
import com.welberel.wellfit.entity.Bike;
import com.welberel.wellfit.entity.Unit;
import com.welberel.wellfit.entity.UserProfile;
import com.welberel.wellfit.util.DebugUtil;
import com.welberel.wellfit.util.SharedPreferencesUtil;
import com.welberel.wellfit.util.Tools;
import com.welberel.wellfit.util.TypeFaceUtil;
import com.welberel.wellfit.view.OptionButton;

public class DataSettingActivity extends BaseActivity implements
        View.OnClickListener, OptionButton.OnCheckedChangeListener {

    private TextView mTextViewBack;
    private TextView mTextViewDone;
    private OptionButton mOptionButtonUnit;
    private OptionButton mOptionButtonGPS;
    private EditText mEditTextHrTargetZone1;
    private EditText mEditTextHrTargetZone2;
    private EditText mEditTextCalorieGoal;
    private EditText mEditTextRpmLimit;
    private Button mButtonUpdate;
    private OptionButton mOptionButtonComputerDormant;
    private OptionButton mOptionButtonCycleMode;
    private Button mButtonMemoryFull;

    private UserProfileSettingDataHolder mUserProfileSettingDataHolder;
    private CycleSettingDataHolder mCycleSettingDataHolder;
    /**
     * Read once in onCreate and can be null; save() writes the edited values back into this same
     * instance and stores it again.
     */
    private Bike mBike;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_setting);
        mUserProfileSettingDataHolder = new UserProfileSettingDataHolder(this);
        mCycleSettingDataHolder = new CycleSettingDataHolder(this);
        mBike = mCycleSettingDataHolder.getPreferredBike();
        GetInfoApplication.setCurrentActivity(this);
        initActionBar();
        initViews();

        // Keeps the display awake while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onWellfitServiceConnected() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so the receiver only gets broadcasts while
        // the screen is in the foreground.
        IntentFilter intentFilter = new IntentFilter(
                BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction("com.welberel.action.cycle.computer.connected");
        intentFilter.addAction("com.welberel.action.cycle.computer.gatt.disconnected");
        intentFilter.addAction("com.welberel.action.sensor.data.is.ready");
        intentFilter.addAction("com.welberel.action.user.profile.is.ready");
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // Uses a custom action bar layout with back and done text views; only the back view stays
        // visible, because done is hidden below.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar_back_done);

        TextView textView_title = (TextView) actionBar.getCustomView()
                .findViewById(R.id.textView_title);
        textView_title.setTypeface(TypeFaceUtil.getTypeface1(this));
        textView_title.setText(getString(R.string.menu_data_setting));

        mTextViewBack = (TextView) actionBar.getCustomView().findViewById(
                R.id.textView_back);
        mTextViewBack.setTypeface(TypeFaceUtil.getTypeface3(this));
        mTextViewBack.setOnClickListener(this);

        mTextViewDone = (TextView) actionBar.getCustomView().findViewById(
                R.id.textView_done);
        mTextViewDone.setTypeface(TypeFaceUtil.getTypeface3(this));
        mTextViewDone.setOnClickListener(this);
        mTextViewDone.setVisibility(View.GONE);
    }

    private void initViews() {

        ((TextView) findViewById(R.id.textView_set_units_label))
                .setTypeface(TypeFaceUtil.getTypeface3(this));
        mOptionButtonUnit = (OptionButton) findViewById(R.id.optionButton_unit);
        mOptionButtonUnit.setValues(getString(R.string.unit_metric),
                getString(R.string.unit_imperial));
        // The unit toggle's checked state comes from Unit.toValue(), and save() maps it back with
        // Unit.get(isChecked()).
        mOptionButtonUnit.setChecked(mUserProfileSettingDataHolder.getUnit()
                .toValue());

        ((TextView) findViewById(R.id.textView_set_gps_label))
                .setTypeface(TypeFaceUtil.getTypeface3(this));
        mOptionButtonGPS = (OptionButton) findViewById(R.id.optionButton_gps);
        mOptionButtonGPS.setValues(getString(R.string.off),
                getString(R.string.on));
        // The checked state is the inverse of the stored GPS flag; the row is hidden and save()
        // never reads it.
        mOptionButtonGPS.setChecked(!mUserProfileSettingDataHolder
                .getGPSSpeedEnable());
        mOptionButtonGPS.setVisibility(View.GONE);

        ((TextView) findViewById(R.id.textView_HR_target_zone1))
                .setTypeface(TypeFaceUtil.getTypeface3(this));
        ((TextView) findViewById(R.id.textView_HR_target_zone2))
                .setTypeface(TypeFaceUtil.getTypeface3(this));
        ((TextView) findViewById(R.id.textView_HR_target_zone3))
                .setTypeface(TypeFaceUtil.getTypeface3(this));
        mEditTextHrTargetZone1 = (EditText) findViewById(R.id.editText_HR_target_zone1);
        mEditTextHrTargetZone1.setTypeface(TypeFaceUtil.getTypeface3(this));
        mEditTextHrTargetZone2 = (EditText) findViewById(R.id.editText_HR_target_zone2);
        mEditTextHrTargetZone2.setTypeface(TypeFaceUtil.getTypeface3(this));

        ((TextView) findViewById(R.id.textView_calorie_goal1))
                .setTypeface(TypeFaceUtil.getTypeface3(this));
        ((TextView) findViewById(R.id.textView_calorie_goal2))
                .setTypeface(TypeFaceUtil.getTypeface3(this));
        mEditTextCalorieGoal = (EditText) findViewById(R.id.editText_calorie_goal);
        mEditTextCalorieGoal.setTypeface(TypeFaceUtil.getTypeface3(this));

        ((TextView) findViewById(R.id.textView_rpm_limit1))
                .setTypeface(TypeFaceUtil.getTypeface3(this));
        ((TextView) findViewById(R.id.textView_rpm_limit2))
                .setTypeface(TypeFaceUtil.getTypeface3(this));
        mEditTextRpmLimit = (EditText) findViewById(R.id.editText_rpm_limit);
        mEditTextRpmLimit.setTypeface(TypeFaceUtil.getTypeface3(this));

        ((TextView) findViewById(R.id.textView_update_label))
                .setTypeface(TypeFaceUtil.getTypeface3(this));
        mButtonUpdate = (Button) findViewById(R.id.button_update);
        mButtonUpdate.setOnClickListener(this);
        mButtonUpdate.setTypeface(TypeFaceUtil.getTypeface3(this));

        ((TextView) findViewById(R.id.textView_computer_dormant_label))
                .setTypeface(TypeFaceUtil.getTypeface3(this));
        mOptionButtonComputerDormant = (OptionButton) findViewById(R.id.optionButton_computer_dormant);
        mOptionButtonComputerDormant.setValues(getString(R.string.off),
                getString(R.string.on));
        // Starts checked on each open rather than from a stored value; the listener is attached
        // only after this setChecked call.
        mOptionButtonComputerDormant.setChecked(true);
        mOptionButtonComputerDormant.setOnCheckedChangeListener(this);

        ((TextView) findViewById(R.id.textView_cycle_mode_label))
                .setTypeface(TypeFaceUtil.getTypeface3(this));
        mOptionButtonCycleMode = (OptionButton) findViewById(R.id.optionButton_cycle_mode);
        mOptionButtonCycleMode.setValues(getString(R.string.off),
                getString(R.string.on));
        // Cycle mode starts unchecked; checking it later opens the confirmation dialog from
        // onCheckedChanged.
        mOptionButtonCycleMode.setChecked(false);
        mOptionButtonCycleMode.setOnCheckedChangeListener(this);

        ((TextView) findViewById(R.id.textView_memory_full_label))
                .setTypeface(TypeFaceUtil.getTypeface3(this));
        mButtonMemoryFull = (Button) findViewById(R.id.button_memory_full);
        mButtonMemoryFull.setOnClickListener(this);
        mButtonMemoryFull.setTypeface(TypeFaceUtil.getTypeface3(this));

        // With no preferred bike the four fields stay empty, and save() then falls back to the
        // defaults 90, 120, 500 and 100, which all pass the checks.
        if (mBike != null) {
            mEditTextHrTargetZone1.setText(String.valueOf(mBike
                    .getHrTargetZoneMin()));
            mEditTextHrTargetZone2.setText(String.valueOf(mBike
                    .getHrTargetZoneMax()));
            mEditTextCalorieGoal.setText(String
                    .valueOf(mBike.getCalorieGoal()));
            mEditTextRpmLimit.setText(String.valueOf(mBike.getRpmLimit()));
        }

    }

    /**
     * Returns false at the first failed check, after showing a message, clearing the offending
     * field and focusing it; the unit is stored before any check, so it is kept even when a number
     * fails.
     */
    private boolean save() {
        mUserProfileSettingDataHolder.setUnit(Unit.get(mOptionButtonUnit
                .isChecked()));
        // Blank or unparsable text takes the default; for example, an empty lower-zone field gives
        // 90.
        int hrTarget1 = getInteger(mEditTextHrTargetZone1, 90);
        int hrTarget2 = getInteger(mEditTextHrTargetZone2, 120);
        int calorieGoal = getInteger(mEditTextCalorieGoal, 500);
        int rpmLimit = getInteger(mEditTextRpmLimit, 100);

        // Allowed ranges: lower zone 30 to 235, upper zone 35 to 240, and the lower may equal the
        // upper (120 and 120 passes, 130 and 120 fails and clears both fields).
        if (hrTarget1 < 30 || hrTarget1 > 235) {
            showAlertDialog(getString(R.string.target_low_limit_value_tip));
            mEditTextHrTargetZone1.setText("");
            mEditTextHrTargetZone1.requestFocus();
            return false;
        }

        if (hrTarget2 < 35 || hrTarget2 > 240) {
            showAlertDialog(getString(R.string.target_up_limit_value_tip));
            mEditTextHrTargetZone2.setText("");
            mEditTextHrTargetZone2.requestFocus();
            return false;
        }

        if (hrTarget1 > hrTarget2) {
            showAlertDialog(getString(R.string.target_zone_low_need_small_than_up_tip));
            mEditTextHrTargetZone1.setText("");
            mEditTextHrTargetZone2.setText("");
            mEditTextHrTargetZone1.requestFocus();
            return false;
        }

        // The calorie goal may be 0 to 999999 and the rpm limit 10 to 199; for example, an rpm of
        // 200 fails.
        if (calorieGoal < 0 || calorieGoal > 999999) {
            showAlertDialog(getString(R.string.calorie_value_tip));
            mEditTextCalorieGoal.setText("");
            mEditTextCalorieGoal.requestFocus();
            return false;
        }

        if (rpmLimit < 10 || rpmLimit > 199) {
            showAlertDialog(getString(R.string.rpm_limit_value_tip));
            mEditTextRpmLimit.setText("");
            mEditTextRpmLimit.requestFocus();
            return false;
        }

        if (mBike != null) {
            // Reads the fields again with the same defaults, so the stored values match the ones
            // just checked.
            mBike.setHrTargetZoneMin(getInteger(mEditTextHrTargetZone1, 90));
            mBike.setHrTargetZoneMax(getInteger(mEditTextHrTargetZone2, 120));
            mBike.setCalorieGoal(getInteger(mEditTextCalorieGoal, 500));
            mBike.setRpmLimit(getInteger(mEditTextRpmLimit, 100));
            // Stores the bike only when one exists; without a bike, save still succeeds after the
            // unit is stored.
            mCycleSettingDataHolder.setPreferredBike(mBike);
        }

        return true;
    }

    /**
     * Shows a plain message whose OK button only closes it; a touch outside also closes it.
     */
    private void showAlertDialog(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text)
                .setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Routes the hardware back key through the back view's click, so it takes the same save
        // path.
        mTextViewBack.performClick();
    }

    @Override
    public void onClick(View view) {
        if (view == mTextViewBack) {
            // Back is the way out: the edits are stored and sent; a failed check keeps the screen.
            if (save()) {
                // Runs after save(), so the profile sent to the computer already holds the values
                // just stored.
                syncUserAndBikeData();
                this.finish();
            }
        } else if (view == mTextViewDone) {
            this.finish();
        } else if (view == mButtonUpdate) {
            mDownloadHistoryService.sendUpdateHistory();
        } else if (view == mButtonMemoryFull) {
            // No erase request is sent while SharedPreferencesUtil.getStopClearMeterMemory returns
            // true.
            if (!SharedPreferencesUtil.getStopClearMeterMemory(this)) {
                mWellfitService.requestEraseHistoryData();
            }
        }
    }

    /**
     * Does nothing when the cycle computer is not connected. Otherwise it rebuilds the profile
     * from the holder together with the bike stored there, then sends toD0, waits through
     * Tools.d0AndD1Delay and sends toD1, in that order.
     */
    private void syncUserAndBikeData() {
        if (!mWellfitService.isCycleComputerConnected()) {
            return;
        }
        UserProfile entity = mUserProfileSettingDataHolder.getUserProfile(mCycleSettingDataHolder
                .getPreferredBike());

        // With no profile, nothing is sent.
        if (entity != null) {
            mWellfitService.send(entity.toD0());
            Tools.d0AndD1Delay();
            mWellfitService.send(entity.toD1());
        }
    }

    /**
     * Receives the actions registered in onResume and matches the action string by equality.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welberel.action.cycle.computer.connected"
                    .equals(action)) {

            } else if ("com.welberel.action.sensor.data.is.ready"
                    .equals(action)) {

            }
        }

    };

    /**
     * Reacts only to two transitions: cycle mode turned on asks for confirmation, and computer
     * dormant turned off requests sleeping mode. All other changes are ignored.
     */
    @Override
    public void onCheckedChanged(OptionButton optionButton, boolean checkState) {
        if (optionButton == mOptionButtonCycleMode && checkState) {
            showAlertDialogForCloseApp();
        } else if (optionButton == mOptionButtonComputerDormant && !checkState) {
            mWellfitService.changeToSleepingMode();
        }
    }

    /**
     * The dialog cannot be closed by an outside touch, so the user must choose OK or No; No
     * returns the toggle to unchecked.
     */
    private void showAlertDialogForCloseApp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.leave_cycle_meter_tip))
                .setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which) {
                                // Closes the home screen first, if one is recorded in
                                // ActivityInstanceDataHolder.
                                if (ActivityInstanceDataHolder.HomeActivity != null) {
                                    ActivityInstanceDataHolder.HomeActivity
                                            .finish();
                                }

                                DebugUtil.d(TAG, "Send d4 OK");
                                // Sends the toD4(true) message of the current sensor data and
                                // pauses 500 ms on the calling thread before the mode changes and
                                // the pure cycle mode message.
                                mWellfitService.send(mWellfitService
                                        .getSensorData().toD4(true));
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                mWellfitService.changeToRidingMode();
                                mWellfitService
                                        .send(mWellfitService.sendPureCycleMode());
                                mWellfitService.changeToDisconnectionMode();
                                mWellfitService.changeToDisconnectionMode();
                                mOptionButtonCycleMode.setChecked(true);
                            }
                        })
                .setNegativeButton(getString(android.R.string.no),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which) {
                                mOptionButtonCycleMode.setChecked(false);
                            }
                        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Returns the parsed field value, or defaultValue when the text is empty or Integer.parseInt
     * throws; for example, "12a" or a number above Integer.MAX_VALUE gives the default, and a
     * leading minus is accepted.
     */
    private int getInteger(EditText editText, int defaultValue) {
        String text = editText.getText().toString();
        if (text != null && !text.isEmpty()) {
            try {
                return Integer.parseInt(text);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DebugUtil.d(TAG, "defaultValue -- -- ");
        return defaultValue;
    }

    /**
     * Log tag passed to DebugUtil.d.
     */
    final String TAG = "Welberel/DataSettingActivity";
}
