/*
 * Lets the user edit one bike's settings and photo, checks the entries, saves them in the
 * background and then moves on to sensor setup. onCreate looks up the bike from the "BikeId"
 * extra, and initViews fills the form from it, showing warranty and odometer in miles when the
 * profile unit is imperial. Tapping Done runs setBike, which range-checks the numeric fields and
 * writes them into mBike with distances in km. CycleSettingSaveAsyncTask then saves the bike with
 * mBitmap and calls onSaved back. The photo comes from the camera or the gallery through
 * onActivityResult and updateBitmap, steered by two flags, and the user profile is sent to a
 * connected cycle computer as two packets.
 */
package com.welberel.wellfit;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import com.welberel.wellfit.asynctask.CycleSettingSaveAsyncTask;
import com.welberel.wellfit.dao.BikeDao;
import com.welberel.wellfit.dataholder.ActivityInstanceDataHolder;
import com.welberel.wellfit.dataholder.CycleSettingDataHolder;
import com.welberel.wellfit.dataholder.UserProfileSettingDataHolder;
import com.welberel.wellfit.entity.Bike;
import com.welberel.wellfit.entity.Unit;
import com.welberel.wellfit.entity.UserProfile;
import com.welberel.wellfit.handler.CycleBitmapHandler;
import com.welberel.wellfit.util.ToastUtil;
import com.welberel.wellfit.util.Tools;
import com.welberel.wellfit.util.TypeFaceUtil;
import com.welberel.wellfit.util.UnitLimitConvertUtil;
import com.welberel.wellfit.view.ShapeImageView;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Acts as click listener for the Back label, the Done label and the photo view, and as result
 * listener of the save task, which is how onSaved reaches this instance.
 */
public class CycleSettingActivity extends BaseActivity implements View.OnClickListener,
        CycleSettingSaveAsyncTask.AsyncTaskResultListener {
    static final String TAG = "Welberel/CycleSettingActivity";
    private CycleSettingDataHolder mCycleSettingDataHolder;
    private UserProfileSettingDataHolder mUserProfileSettingDataHolder;
    private TextView mTextViewBack;
    private TextView mTextViewDone;
    private ShapeImageView mImageViewCamera;
    private EditText mEditTextBikeName;
    private EditText mEditTextWheelSize;
    private EditText mEditTextWarranty1;
    private EditText mEditTextHRTargetZone1;
    private EditText mEditTextHRTargetZone2;
    private EditText mEditTextCalorieGoal;
    private EditText mEditTextRPMLimit;
    private EditText mEditTextOdometer;
    private EditText mEditTextTotalCalorie;
    private EditText mEditTextTotalPedalRevolution;
    /**
     * Non-null only while a save is running; onClick uses it to ignore repeated Done taps and
     * onSaved clears it.
     */
    private ProgressDialog mProgressDialog;
    private BikeDao mBikeDao;
    /**
     * Bike being edited; null when the lookup found none, until setBike creates a new one.
     */
    private Bike mBike;
    /**
     * Request codes that onActivityResult matches to tell a camera result from a gallery pick.
     */
    static final int REQUEST_CODE_CAMERA = 1;
    static final int REQUEST_CODE_SELECT_FILE = 2;
    /**
     * Photo shown in the view and handed to the save task; updateBitmap recycles the previous one
     * before replacing it.
     */
    private Bitmap mBitmap;
    /**
     * Source flags set in onActivityResult; each result sets one true and the other false, so at
     * most one is true at any time.
     */
    private boolean mLoadFromCamera = false;
    private boolean mLoadFromGallery = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cycle_setting);

        mCycleSettingDataHolder = new CycleSettingDataHolder(this);
        mUserProfileSettingDataHolder = new UserProfileSettingDataHolder(this);
        mBikeDao = new BikeDao(this);

        // The id is -1 when the extra is missing; initViews and setBike treat a null lookup result
        // as a new bike.
        long bikeId = getIntent().getLongExtra("BikeId", -1);
        mBike = mBikeDao.get(bikeId);

        initActionBar();
        initViews();

        // Static handle through which other code can reach this screen; onDestroy clears it so the
        // finished activity is not kept referenced.
        ActivityInstanceDataHolder.CycleSettingActivity = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ActivityInstanceDataHolder.CycleSettingActivity = null;
    }

    /**
     * Uses a custom action bar view, so the title, back and done ids must exist in that layout for
     * the lookups below.
     */
    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar_back_done);

        // action bar title
        TextView textViewTitle = (TextView) actionBar.getCustomView().findViewById(R.id.textView_title);
        textViewTitle.setTypeface(TypeFaceUtil.getTypeface1(this));
        textViewTitle.setText(getString(R.string.setting));

        mTextViewBack = (TextView) actionBar.getCustomView().findViewById(R.id.textView_back);
        mTextViewBack.setTypeface(TypeFaceUtil.getTypeface3(this));
        mTextViewBack.setOnClickListener(this);

        mTextViewDone = (TextView) actionBar.getCustomView().findViewById(R.id.textView_done);
        mTextViewDone.setTypeface(TypeFaceUtil.getTypeface3(this));
        mTextViewDone.setOnClickListener(this);
    }

    /**
     * Sets the font on every label and input, then fills the inputs either from mBike or from the
     * text the layout already holds, and finally shows the bike photo.
     */
    private void initViews() {
        TextView textView = (TextView) findViewById(R.id.textView_bike_name);
        textView.setTypeface(TypeFaceUtil.getTypeface3(this));

        textView = (TextView) findViewById(R.id.textView_wheel_size1);
        textView.setTypeface(TypeFaceUtil.getTypeface3(this));

        textView = (TextView) findViewById(R.id.textView_wheel_size2);
        textView.setTypeface(TypeFaceUtil.getTypeface3(this));

        textView = (TextView) findViewById(R.id.textView_warranty1);
        textView.setTypeface(TypeFaceUtil.getTypeface3(this));

        textView = (TextView) findViewById(R.id.textView_warranty2);
        textView.setTypeface(TypeFaceUtil.getTypeface3(this));

        TextView textViewUnitWarranty = (TextView) findViewById(R.id.textView_warranty3);
        textViewUnitWarranty.setTypeface(TypeFaceUtil.getTypeface3(this));

        textView = (TextView) findViewById(R.id.textView_HR_target_zone1);
        textView.setTypeface(TypeFaceUtil.getTypeface3(this));

        textView = (TextView) findViewById(R.id.textView_HR_target_zone2);
        textView.setTypeface(TypeFaceUtil.getTypeface3(this));

        textView = (TextView) findViewById(R.id.textView_HR_target_zone3);
        textView.setTypeface(TypeFaceUtil.getTypeface3(this));

        textView = (TextView) findViewById(R.id.textView_calorie_goal1);
        textView.setTypeface(TypeFaceUtil.getTypeface3(this));

        textView = (TextView) findViewById(R.id.textView_calorie_goal2);
        textView.setTypeface(TypeFaceUtil.getTypeface3(this));

        textView = (TextView) findViewById(R.id.textView_RPM_limit1);
        textView.setTypeface(TypeFaceUtil.getTypeface3(this));

        textView = (TextView) findViewById(R.id.textView_RPM_limit2);
        textView.setTypeface(TypeFaceUtil.getTypeface3(this));

        textView = (TextView) findViewById(R.id.textView_odometer1);
        textView.setTypeface(TypeFaceUtil.getTypeface3(this));
        TextView textViewUnitOdo = (TextView) findViewById(R.id.textView_odometer2);
        textViewUnitOdo.setTypeface(TypeFaceUtil.getTypeface3(this));

        textView = (TextView) findViewById(R.id.textView_total_calorie1);
        textView.setTypeface(TypeFaceUtil.getTypeface3(this));

        textView = (TextView) findViewById(R.id.textView_total_calorie2);
        textView.setTypeface(TypeFaceUtil.getTypeface3(this));

        textView = (TextView) findViewById(R.id.textView_total_pedal_revolution1);
        textView.setTypeface(TypeFaceUtil.getTypeface3(this));

        textView = (TextView) findViewById(R.id.textView_total_pedal_revolution2);
        textView.setTypeface(TypeFaceUtil.getTypeface3(this));

        mEditTextBikeName = (EditText) findViewById(R.id.editText_bike_name);
        // The hint doubles as the default name: setBike stores it when the name field is left
        // empty.
        mEditTextBikeName.setHint(getUserName());
        mEditTextBikeName.setHintTextColor(getResources().getColor(R.color.hint_color));
        mEditTextBikeName.setTypeface(TypeFaceUtil.getTypeface3(this));

        mEditTextWheelSize = (EditText) findViewById(R.id.editText_wheel_size);
        mEditTextWheelSize.setTypeface(TypeFaceUtil.getTypeface3(this));

        mEditTextWarranty1 = (EditText) findViewById(R.id.editText_warranty1);
        mEditTextWarranty1.setTypeface(TypeFaceUtil.getTypeface3(this));

        mEditTextHRTargetZone1 = (EditText) findViewById(R.id.editText_HR_target_zone1);
        mEditTextHRTargetZone1.setTypeface(TypeFaceUtil.getTypeface3(this));

        mEditTextHRTargetZone2 = (EditText) findViewById(R.id.editText_HR_target_zone2);
        mEditTextHRTargetZone2.setTypeface(TypeFaceUtil.getTypeface3(this));

        mEditTextCalorieGoal = (EditText) findViewById(R.id.editText_calorie_goal);
        mEditTextCalorieGoal.setTypeface(TypeFaceUtil.getTypeface3(this));

        mEditTextRPMLimit = (EditText) findViewById(R.id.editText_RPM_limit);
        mEditTextRPMLimit.setTypeface(TypeFaceUtil.getTypeface3(this));

        mEditTextOdometer = (EditText) findViewById(R.id.editText_odometer);
        mEditTextOdometer.setTypeface(TypeFaceUtil.getTypeface3(this));
        // Six characters allow at most 999999, the upper bound that setBike checks for the
        // odometer.
        mEditTextOdometer.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});

        mEditTextTotalCalorie = (EditText) findViewById(R.id.editText_total_calorie);
        mEditTextTotalCalorie.setTypeface(TypeFaceUtil.getTypeface3(this));

        mEditTextTotalPedalRevolution = (EditText) findViewById(R.id.editText_total_pedal_revolution);
        mEditTextTotalPedalRevolution.setTypeface(TypeFaceUtil.getTypeface3(this));

        // Existing bike: stored values are shown, and the unit-dependent fields are written again
        // in the block below.
        if (mBike != null) {
            mEditTextBikeName.setText(mBike.getBikeName());
            mEditTextWheelSize.setText(String.valueOf(mBike.getWheelSize()));
            mEditTextWarranty1.setText(String.valueOf(mBike.getWarrantyKm()));
            mEditTextHRTargetZone1.setText(String.valueOf(mBike.getHrTargetZoneMin()));
            mEditTextHRTargetZone2.setText(String.valueOf(mBike.getHrTargetZoneMax()));
            mEditTextCalorieGoal.setText(String.valueOf(mBike.getCalorieGoal()));
            mEditTextRPMLimit.setText(String.valueOf(mBike.getRpmLimit()));
            mEditTextTotalCalorie.setText(String.valueOf(mBike.getTotalCalorie()));
            mEditTextTotalPedalRevolution.setText(String.valueOf(mBike.getTotalPedalRevolution()));

            if (mUserProfileSettingDataHolder.getUnit() == Unit.IMPERIAL) {
                textViewUnitWarranty.setText(getString(R.string.mile));
                textViewUnitOdo.setText(getString(R.string.mile));

                mEditTextOdometer.setText(new DecimalFormat("#0").format(UnitLimitConvertUtil.odoLimitConvert(true, mBike.getOdometer())));

                // warranty is stored in km, shown in miles
                double warrantyKm = mBike.getWarrantyKm();
                // Example: 500 km × 0.62137 = 310.685, rounded to 311 miles; on save setBike turns
                // 311 back into about 500.51 km.
                mEditTextWarranty1.setText(new DecimalFormat("#0").format(Math.round(warrantyKm * 0.62137)));
            } else {
                mEditTextOdometer.setText(new DecimalFormat("#0").format(UnitLimitConvertUtil.odoLimitConvert(false, mBike.getOdometer())));

                // Metric: the km value is rounded to a whole number for display, e.g. 499.6 shows
                // as 500.
                mEditTextWarranty1.setText(new DecimalFormat("#0").format(Math.round(mBike.getWarrantyKm())));
            }
            // The "#0" pattern keeps no fraction, e.g. a wheel size of 2105.6 shows as 2106.
            mEditTextWheelSize.setText(new DecimalFormat("#0").format(mBike.getWheelSize()));
        } else {
            // New bike: the starting values are the text the layout puts in these fields, parsed
            // as numbers and reformatted; in imperial mode odometer and warranty are converted to
            // miles and rounded.
            if (mUserProfileSettingDataHolder.getUnit() == Unit.IMPERIAL) {
                textViewUnitWarranty.setText(getString(R.string.mile));
                textViewUnitOdo.setText(getString(R.string.mile));

                mEditTextOdometer.setText(new DecimalFormat("#0.##").format(Math.round(Double.valueOf(mEditTextOdometer.getText().toString()) * 0.62137)));

                mEditTextWarranty1.setText(new DecimalFormat("#0.##").format(Math.round(Double.valueOf(mEditTextWarranty1.getText().toString()) * 0.62137)));
            } else {
                mEditTextOdometer.setText(new DecimalFormat("#0.##").format(Double.valueOf(mEditTextOdometer.getText().toString())));

                mEditTextWarranty1.setText(new DecimalFormat("#0.##").format(Double.valueOf(mEditTextWarranty1.getText().toString())));
            }
            // Up to two decimals are kept, e.g. 2105.678 shows as 2105.68.
            mEditTextWheelSize.setText(new DecimalFormat("#0.##").format(Double.valueOf(mEditTextWheelSize.getText().toString())));
        }

        mImageViewCamera = (ShapeImageView) findViewById(R.id.imageView_camera);
        mImageViewCamera.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.img_button_camera2));
        mImageViewCamera.setOnClickListener(this);

        // With a null path and both flags false, this shows the stored photo of an existing bike
        // or the placeholder shape.
        updateBitmap(null);
    }

    @Override
    public void onBackPressed() {
        // Sends the system back key through the same path as the Back label, so both end with
        // RESULT_OK.
        mTextViewBack.performClick();
    }

    @Override
    public void onClick(View v) {
        if (v == mTextViewBack) {
            // Leaves without saving; edits not confirmed with Done are not written to mBike.
            setResult(RESULT_OK);
            finish();
        } else if (v == mTextViewDone) {
            // A showing dialog means a save is in flight, so a second tap does nothing.
            if (mProgressDialog != null) {
                return;
            }
            // The dialog and the task start only when every check in setBike passed.
            if (setBike()) {
                mProgressDialog = ProgressDialog.show(this, "", getString(R.string.saving), true);
                startSaveAsyncTask();
            }
        } else if (v == mImageViewCamera) {
            selectImage();
        }
    }

    /**
     * Shows a validation message with an OK button that only closes the dialog; a tap outside also
     * closes it.
     */
    private void showAlertDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog aTextViewerDialog = builder.create();
        aTextViewerDialog.setCanceledOnTouchOutside(true);
        aTextViewerDialog.show();
    }

    /**
     * Offers the choices from the string array; the tapped entry is matched by its text against
     * positions 0, 1 and 2, which the code handles as camera, gallery and dismiss.
     */
    private void selectImage() {
        final CharSequence[] items = getResources().getStringArray(R.array.cycle_setting_add_pic);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //Choose camera selections
                if (items[which].equals(items[0].toString())) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(),
                                "com.welberel.wellfit.provider", CycleBitmapHandler.getCameraImageTempFile()));
                    } else {
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(CycleBitmapHandler.getCameraImageTempFile()));
                    }
                    startActivityForResult(intent, REQUEST_CODE_CAMERA);
                }
                //Choose gallery selections
                else if (items[which].equals(items[1].toString())) {
                    // Asks for a pick from the shared external image collection.
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    PackageManager packageManager = getPackageManager();
                    // Checks that some app can handle the pick before launching it; otherwise a
                    // toast reports that no app can do it.
                    List list = packageManager.queryIntentActivities(intent,
                            PackageManager.MATCH_DEFAULT_ONLY);

                    if (list.size() > 0) {
                        intent.setType("image/*");
                        startActivityForResult(Intent.createChooser(intent,
                                getString(R.string.select_pic)), REQUEST_CODE_SELECT_FILE);
                    } else {
                        ToastUtil.show(GetInfoApplication.getAppContext(), getString(R.string.no_app_can_do), true, false);
                    }
                } else if (items[which].equals(items[2].toString())) {
                    dialog.dismiss();
                }
            }
        });

        builder.show();
    }

    @Override
    public void onSaved() {
        // Runs when the save task reports back; clearing the dialog reference lets Done work
        // again.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        //Goto sensor setting page
        Intent intent = new Intent(this, SensorSettingActivity.class);
        // The profile sync and the id extra both depend on mBike, so the sensor screen receives
        // the saved bike's id.
        if (mBike != null) {
            syncUserAndBikeData();
            intent.putExtra("BikeId", mBike.getId());
        }
        startActivity(intent);
    }

    /**
     * Sends the user profile for the preferred bike to the cycle computer as two packets, D0 then
     * D1; it does nothing when no cycle computer is connected or no profile is found.
     */
    private void syncUserAndBikeData() {
        if (!getWellfitService().isCycleComputerConnected())
            return;

        UserProfile profile = mUserProfileSettingDataHolder.getUserProfile(mCycleSettingDataHolder.getPreferredBike());

        if (profile != null) {
            byte[] d0 = profile.toD0();
            getWellfitService().send(d0);

            // Keeps D0 and D1 apart in time; D1 is sent only after the delay returns.
            Tools.d0AndD1Delay();

            byte[] d1 = profile.toD1();
            getWellfitService().send(d1);
        }
    }

    /**
     * When the service binds after the screen opened for an existing bike, the profile is pushed
     * at once instead of waiting for a save.
     */
    @Override
    protected void onWellfitServiceConnected() {
        if (mBike != null)
            syncUserAndBikeData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes, and results that are not RESULT_OK, leave the photo
        // unchanged.
        switch (requestCode) {
            case REQUEST_CODE_CAMERA:
                if (resultCode == RESULT_OK) {
                    // The two flags are mutually exclusive and decide which source updateBitmap
                    // reads. The camera wrote its picture to the temp file passed as EXTRA_OUTPUT,
                    // which is why no path is given.
                    mLoadFromCamera = true;
                    mLoadFromGallery = false;
                    updateBitmap(null);
                }
                break;
            case REQUEST_CODE_SELECT_FILE:
                if (resultCode == RESULT_OK) {
                    mLoadFromGallery = true;
                    mLoadFromCamera = false;
                    // The content URI is turned into a file path; if that gives null, updateBitmap
                    // skips the gallery decode and shows the stored photo or the placeholder.
                    Uri uri = data.getData();
                    updateBitmap(getRealPathFromURI(uri));
                }
                break;
        }
    }

    /**
     * Resolves a picked content URI to a file path via the DATA column. Returns null when the
     * provider gives no cursor, no DATA column or no row. The cursor is closed in finally, even
     * when a lookup throws.
     */
    public String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor == null) {
                return null;
            }
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index < 0 || !cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Hands the checked mBike, the settings holder and the current photo to the background save,
     * with this activity as the listener that receives onSaved.
     */
    private void startSaveAsyncTask() {
        CycleSettingSaveAsyncTask saveAsyncTask = new CycleSettingSaveAsyncTask(this, mBike, mCycleSettingDataHolder, mBitmap);
        saveAsyncTask.setAsyncTaskResultListener(this);
        saveAsyncTask.execute();
    }

    /**
     * Copies the form into mBike and returns true, or shows the first failing check's message,
     * clears and focuses that field and returns false. All checks run before any numeric setter,
     * so a failed check leaves an existing bike's numbers untouched, though the name and warranty
     * day are set first either way.
     */
    private boolean setBike() {
        if (mBike == null) {
            mBike = new Bike();
        }
        try {
            mBike.setBikeName(getString(mEditTextBikeName, mEditTextBikeName.getHint().toString()));
            mBike.setWarrantyDay(0);

            // Each field falls back to its default when empty or not a whole number; the odometer
            // reads as 0 when empty or not a number.
            int warrantKilometerValue = getInteger(mEditTextWarranty1, 500);
            int hrTargetZoneLowerLimitValue = getInteger(mEditTextHRTargetZone1, 90);
            int calorieGoalValue = getInteger(mEditTextCalorieGoal, 500);
            int rpmLimitValue = getInteger(mEditTextRPMLimit, 100);
            float odometerValue = getFloat(mEditTextOdometer);
            int totalCalorieValue = getInteger(mEditTextTotalCalorie, 0);
            int totalPedalRevolutionValue = getInteger(mEditTextTotalPedalRevolution, 0);

            //Check wheel size Value
            boolean isImperial = mUserProfileSettingDataHolder.getUnit() == Unit.IMPERIAL;
            // getFloat gives 0 for empty or unparsable text, so such input fails here; the
            // accepted range is 1 to 3999.
            if (getFloat(mEditTextWheelSize) < 1 || getFloat(mEditTextWheelSize) > 3999) {
                showAlertDialog(getString(R.string.wheel_size_tip));
                mEditTextWheelSize.setText("");
                mEditTextWheelSize.requestFocus();
                return false;
            }

            // Check mWarranty1 value
            if ((!isImperial && ((float) warrantKilometerValue < 10 || (float) warrantKilometerValue > 999)) || (isImperial && ((float) warrantKilometerValue < 6.2 || (float) warrantKilometerValue > 620.8))) {
                showAlertDialog(getString(isImperial ? R.string.warranty_dis_tip_mile : R.string.warranty_dis_tip_km));
                mEditTextWarranty1.setText("");
                mEditTextWarranty1.requestFocus();
                return false;
            }

            // Check HR target zone lower limit value
            if ((float) hrTargetZoneLowerLimitValue < 30 || (float) hrTargetZoneLowerLimitValue > 235) {
                showAlertDialog(getString(R.string.target_low_limit_value_tip));
                mEditTextHRTargetZone1.setText("");
                mEditTextHRTargetZone1.requestFocus();
                return false;
            }

            // Check HR target zone Upper limit value
            int hrTargetZoneUpperLimitValue = getInteger(mEditTextHRTargetZone2, 120);
            if ((float) hrTargetZoneUpperLimitValue < 35 || (float) hrTargetZoneUpperLimitValue > 240) {
                showAlertDialog(getString(R.string.target_up_limit_value_tip));
                mEditTextHRTargetZone2.setText("");
                mEditTextHRTargetZone2.requestFocus();
                return false;
            }

            //Low limit must smaller than Upper limit
            if (hrTargetZoneLowerLimitValue >= hrTargetZoneUpperLimitValue) {
                showAlertDialog(getString(R.string.target_zone_low_need_small_than_up_tip));
                mEditTextHRTargetZone1.setText("");
                mEditTextHRTargetZone2.setText("");
                mEditTextHRTargetZone1.requestFocus();
                return false;
            }

            //Check calorie goal
            if (calorieGoalValue < 0 || (float) calorieGoalValue > 999999) {
                showAlertDialog(getString(R.string.calorie_value_tip));
                mEditTextCalorieGoal.setText("");
                mEditTextCalorieGoal.requestFocus();
                return false;
            }

            //Check RPM limit
            if (rpmLimitValue < 10 || rpmLimitValue > 199) {
                showAlertDialog(getString(R.string.rpm_limit_value_tip));
                mEditTextRPMLimit.setText("");
                mEditTextRPMLimit.requestFocus();
                return false;
            }

            //Check odometer
            if ((!isImperial && (odometerValue < 0 || odometerValue > 999999)) || (isImperial && ( odometerValue < 0 || odometerValue > 999999))) {
                showAlertDialog(getString(isImperial ? R.string.odo_value_tip_mile : R.string.odo_value_tip_km));
                mEditTextOdometer.setText("");
                mEditTextOdometer.requestFocus();
                return false;
            }

            //Check total calories
            if (totalCalorieValue < 0 || totalCalorieValue > 999999) {
                showAlertDialog(getString(R.string.total_calorie_value_tip));
                mEditTextTotalCalorie.setText("");
                mEditTextTotalCalorie.requestFocus();
                return false;
            }

            //Check total pedal
            if (totalPedalRevolutionValue < 0 || totalPedalRevolutionValue > 999999) {
                showAlertDialog(getString(R.string.total_pedal_value_tip));
                mEditTextTotalPedalRevolution.setText("");
                mEditTextTotalPedalRevolution.requestFocus();
                return false;
            }

            // The fields are parsed again with the same defaults, so each stored value equals the
            // one just checked.
            mBike.setHrTargetZoneMin(getInteger(mEditTextHRTargetZone1, 90));
            mBike.setHrTargetZoneMax(getInteger(mEditTextHRTargetZone2, 120));
            mBike.setCalorieGoal(getInteger(mEditTextCalorieGoal, 500));
            mBike.setRpmLimit(getInteger(mEditTextRPMLimit, 100));
            mBike.setTotalCalorie(getInteger(mEditTextTotalCalorie, 0));
            mBike.setTotalPedalRevolution(getInteger(mEditTextTotalPedalRevolution, 0));

            if (mUserProfileSettingDataHolder.getUnit() == Unit.IMPERIAL) {
                // Miles entered are stored as km, e.g. 311 × 1.609344 ≈ 500.51.
                mBike.setWarrantyKm(getInteger(mEditTextWarranty1, 500) * 1.609344f);
                // The odometer is range-checked and stored through getFloat, so "12.5" is
                // stored as 12.5.
                mBike.setOdometer(getFloat(mEditTextOdometer) * 1.609344f);
            } else {
                // Metric values are stored as entered.
                mBike.setWarrantyKm(getInteger(mEditTextWarranty1, 500));
                mBike.setOdometer(getFloat(mEditTextOdometer));
            }
            // Wheel size is stored without unit conversion in either mode.
            mBike.setWheelSize(getFloat(mEditTextWheelSize));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Picks the default bike name: the part before '@' of the first Google account, else the
     * Bluetooth adapter's name, else a string resource.
     */
    private String getUserName() {
        Account[] accounts = AccountManager.get(this)
                .getAccountsByType("com.google");
        if(accounts.length>0) {
            return accounts[0].name.split("@")[0];
        }
        // The adapter is null on devices without Bluetooth, and its name can also be null, so both
        // are checked.
        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        if(bta != null) {
            String name = bta.getName();
            if(name !=null) {
                return name;
            }
        }
        return getString(R.string.bike_default_name);
    }

    /**
     * Rebuilds mBitmap from the source that the flags select and styles the view to match;
     * photoPath is used only for a gallery pick. The camera flag wins over the stored photo, and a
     * gallery path, checked last, replaces whatever was loaded before it.
     */
    private void updateBitmap(String photoPath) {
        try {
            if (mBitmap != null && !mBitmap.isRecycled()) {
                // Neither the view nor mBitmap keeps the recycled photo: the placeholder shows
                // until another one loads.
                mImageViewCamera.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.img_button_camera2));
                mBitmap.recycle();
                mBitmap = null;
            }

            if (mLoadFromCamera) {
                mBitmap = CycleBitmapHandler.decodeSampledBitmap(this, null);
            } else if (mBike != null) {
                mBitmap = CycleBitmapHandler.load(this, mBike.getId());
            }

            if (mLoadFromGallery && photoPath != null) {
                mBitmap = CycleBitmapHandler.decodeSampledBitmap(this, photoPath);
            }

            // A loaded photo is drawn as a circle with no background; otherwise the view keeps the
            // placeholder with the "special" shape.
            if (mBitmap != null) {
                mImageViewCamera.setBackground(null);
                mImageViewCamera.setImageBitmap(mBitmap);
                mImageViewCamera.setShape("circle");
            } else {
                mImageViewCamera.setShape("special");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns def for empty text; for the bike name that is the hint.
     */
    private String getString(EditText editText, String def) {
        String value = editText.getText().toString();
        if (value == null || value.isEmpty())
            return def;
        return value;
    }

    /**
     * Returns def when the text is empty or not a whole int, so "abc", "12.5" and values beyond
     * int range all give def.
     */
    private int getInteger(EditText editText, int def) {
        String value = editText.getText().toString();
        if (value == null || value.isEmpty())
            return def;

        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return def;
    }

    /**
     * Returns 0 for empty or unparsable text and leaves the range to the callers' checks; "12.5"
     * gives 12.5.
     */
    private float getFloat(EditText editText) {
        String value = editText.getText().toString();
        if (value == null || value.isEmpty())
            return 0;

        try {
            return Float.parseFloat(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
