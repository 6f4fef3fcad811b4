/*
 * Edits the user's profile: unit system, gender, birthday, height and weight, which are read from
 * and written to UserProfileSettingDataHolder. The holder keeps height and weight in centimetres
 * and kilograms. When the unit button is unchecked, initViews() converts them to inches and pounds
 * for display, and save() converts them back before storing. Switching the unit button rescales
 * the typed values and clamps them to the ranges save() accepts. On Done a valid profile is stored
 * and sent to a connected cycle computer through the inherited service. The screen then moves on
 * to HomeActivity or CycleSettingActivity, depending on the intent extra.
 */
package com.welberel.wellfit;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.welberel.wellfit.dataholder.ActivityInstanceDataHolder;
import com.welberel.wellfit.dataholder.CycleSettingDataHolder;
import com.welberel.wellfit.dataholder.UserProfileSettingDataHolder;
import com.welberel.wellfit.entity.Gender;
import com.welberel.wellfit.entity.Unit;
import com.welberel.wellfit.entity.UserProfile;
import com.welberel.wellfit.handler.CycleBitmapHandler;
import com.welberel.wellfit.util.Tools;
import com.welberel.wellfit.util.TypeFaceUtil;
import com.welberel.wellfit.view.OptionButton;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Locale;

public class UserProfileSettingActivity extends BaseActivity
    implements View.OnClickListener, DatePickerDialog.OnDateSetListener, OptionButton.OnCheckedChangeListener {

    final String TAG = "Welberel/UserProfileActivity";

    private EditText mEditTextBirth;
    private TextView mTextViewHeightUnit;
    private TextView mTextViewWeightUnit;

    private TextView mTextViewBack;
    private TextView mTextViewDone;

    private ImageButton         mImageButton;
    private OptionButton        mOptionButtonUnit;
    private OptionButton        optionButtonGender;
    private EditText            editTextHeight;
    private EditText            editTextWeight;

    private CycleSettingDataHolder mCycleSettingDataHolder;
    private UserProfileSettingDataHolder mUserProfileSettingDataHolder;

    /**
     * Set from the "IsFromHomeActivity" intent extra; when true, Done returns to HomeActivity,
     * otherwise it opens CycleSettingActivity.
     */
    private boolean mIsFromHomeActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile_setting);

        mUserProfileSettingDataHolder = new UserProfileSettingDataHolder(this);
        mCycleSettingDataHolder = new CycleSettingDataHolder(this);

        Intent intent = getIntent();
        mIsFromHomeActivity = intent.getBooleanExtra("IsFromHomeActivity", false);

        initActionBar();
        initViews();

        // Kept in a static field until onDestroy() clears it, so other screens can reach this
        // instance.
        ActivityInstanceDataHolder.UserProfileSettingActivity = this;
    }

    @Override
    protected void onWellfitServiceConnected() {
        // Do not remove
        // Overrides BaseActivity.onWellfitServiceConnected()
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityInstanceDataHolder.UserProfileSettingActivity = null;
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar_back_done);
        
        TextView textViewTitle = (TextView) actionBar.getCustomView().findViewById(R.id.textView_title);
        textViewTitle.setTypeface(TypeFaceUtil.getTypeface1(this));
        textViewTitle.setText(getString(R.string.menu_profile));

        mTextViewBack = (TextView) actionBar.getCustomView().findViewById(R.id.textView_back);
        mTextViewBack.setTypeface(TypeFaceUtil.getTypeface3(this));
        mTextViewBack.setOnClickListener(this);
        
        mTextViewDone = (TextView) actionBar.getCustomView().findViewById(R.id.textView_done);
        mTextViewDone.setTypeface(TypeFaceUtil.getTypeface3(this));
        mTextViewDone.setOnClickListener(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return null;
    }

    private void initViews() {
        mTextViewHeightUnit = (TextView) findViewById(R.id.profile_height_unit);
        mTextViewHeightUnit.setTypeface(TypeFaceUtil.getTypeface3(this));

        mTextViewWeightUnit = (TextView) findViewById(R.id.profile_weight_unit);
        mTextViewWeightUnit.setTypeface(TypeFaceUtil.getTypeface3(this));

        mOptionButtonUnit = (OptionButton) findViewById(R.id.optionButton_unit);
        mOptionButtonUnit.setValues(getString(R.string.unit_metric), getString(R.string.unit_imperial));
        // A checked unit button means metric; updateUnits() then shows the cm and kg labels.
        mOptionButtonUnit.setChecked(mUserProfileSettingDataHolder.getUnit().toValue());
        mOptionButtonUnit.setOnCheckedChangeListener(this);

        optionButtonGender = (OptionButton) findViewById(R.id.optionButton_gender);
        optionButtonGender.setValues(getString(R.string.gender_male), getString(R.string.gender_female));
        optionButtonGender.setChecked(mUserProfileSettingDataHolder.getGender().toValue());

        mEditTextBirth = (EditText) findViewById(R.id.editText_birthday);
        // The field is not focusable, so the birthday cannot be typed; a tap opens the date picker
        // instead, which keeps the text in the year/month/day form that showDatePickerDialog()
        // parses.
        mEditTextBirth.setFocusable(false);
        mEditTextBirth.setTypeface(TypeFaceUtil.getTypeface3(this));
        mEditTextBirth.setText(mUserProfileSettingDataHolder.getBirthday());
        mEditTextBirth.setOnClickListener(this);

        editTextHeight = (EditText) findViewById(R.id.editext_height);
        editTextHeight.setTypeface(TypeFaceUtil.getTypeface3(this));

        editTextWeight = (EditText) findViewById(R.id.editext_weight);
        editTextWeight.setTypeface(TypeFaceUtil.getTypeface3(this));
        editTextWeight.setText(String.valueOf(mUserProfileSettingDataHolder.getWeight()));

        mImageButton = (ImageButton) findViewById(R.id.imageButton_birthday);
        mImageButton.setOnClickListener(this);

        // Imperial display: stored cm times 0.3937 gives inches and stored kg times 2.204623 gives
        // pounds, each rounded to a whole number; e.g. 170 cm shows as 67 and 70 kg as 154.
        if (mOptionButtonUnit.isChecked() == false) {
            editTextHeight.setText(new DecimalFormat("0").format(Math.round(0.3937f * mUserProfileSettingDataHolder.getHeight())));
            editTextWeight.setText(new DecimalFormat("0").format(Math.round(2.204623f * mUserProfileSettingDataHolder.getWeight())));
        }
        else {
            // The metric display is rounded too, so both fields always hold whole numbers, which
            // save() requires.
            editTextHeight.setText(new DecimalFormat("0").format(Math.round(mUserProfileSettingDataHolder.getHeight())));
            editTextWeight.setText(new DecimalFormat("#0.##").format(Math.round(mUserProfileSettingDataHolder.getWeight())));
        }

        updateUnits();
    }

    private void updateUnits() {
        if (mOptionButtonUnit.isChecked()) {
            mTextViewHeightUnit.setText(getString(R.string.cm));
            mTextViewWeightUnit.setText(getString(R.string.kg));
        }
        else {
            mTextViewHeightUnit.setText(getString(R.string.unit_inch));
            mTextViewWeightUnit.setText(getString(R.string.unit_pound));
        }
    }

    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // DatePicker months are 0-based, hence the +1. Locale.ENGLISH keeps ASCII digits so that
        // showDatePickerDialog() can split and parse the text, e.g. 1990/03/07.
        String date = String.format(Locale.ENGLISH, "%d/%02d/%02d", year, monthOfYear + 1, dayOfMonth);
        mEditTextBirth.setText(date);
    }

    public void onClick(View v) {
        if (v == mTextViewBack) {
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
            finish();
        }
        else if (v == mTextViewDone) {

            // save() returns false after showing an alert when a value is missing or out of range;
            // the screen then stays open with nothing stored.
            if (save()) {
                // Runs after save() so the device receives the values just stored.
                syncUserAndBikeData();

                // Once the profile is saved, any temporary camera image is deleted.
                File file = CycleBitmapHandler.getCameraImageTempFile();
                if (file != null) {
                    file.delete();
                }

                if (mIsFromHomeActivity) {
                    setResult(RESULT_OK);
                    Intent intent = new Intent(this, HomeActivity.class);
                    startActivity(intent);
                    finish();
                }
                else {
                    goToCycleSettingActivity();
                }
            }
        }
        else {
            if (v == mEditTextBirth || v == mImageButton) {
                showDatePickerDialog();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // System back takes the same path as the Back label: HomeActivity is started and this
        // screen is finished.
        mTextViewBack.performClick();
    }

    /**
     * Returns without sending when no cycle computer is connected or when the holder builds no
     * profile for the preferred bike.
     */
    private void syncUserAndBikeData() {
        if (!mWellfitService.isCycleComputerConnected()) {
            return;
        }

        UserProfile userProfile = mUserProfileSettingDataHolder.getUserProfile(mCycleSettingDataHolder.getPreferredBike());
        if (userProfile == null) {
            return;
        }

        // The two messages are sent in this order, with the pause from Tools.d0AndD1Delay()
        // between them.
        mWellfitService.send(userProfile.toD0());
        Tools.d0AndD1Delay();
        mWellfitService.send(userProfile.toD1());
    }

    private void goToCycleSettingActivity() {
        Intent intent = new Intent(this, CycleSettingActivity.class);
        // The bike id is passed only when it is positive; otherwise CycleSettingActivity starts
        // without a "BikeId" extra.
        long cycleId = mCycleSettingDataHolder.getPreferredBikeId();
        if (cycleId > 0) {
            intent.putExtra("BikeId", cycleId);
        }
        startActivity(intent);
    }

    private void showDatePickerDialog() {
        // The picker opens on the date in the field: the stored one, or the one chosen since.
        String birthDay = mEditTextBirth.getText().toString();
        // The birthday must have the form year/month/day with numeric parts, as onDateSet writes
        // it; any other form makes the parsing below throw.
        String[] strArray = birthDay.split("/");

        int year  = Integer.parseInt(strArray[0]);
        int month = Integer.parseInt(strArray[1]);
        int day   = Integer.parseInt(strArray[2]);

        Calendar calendar = Calendar.getInstance();
        // The allowed range runs from 99 years ago to 5 years ago, on today's month and day; e.g.
        // in year Y the minimum is Y-99 and, after 94 years are added, the maximum is Y-5.
        int nYear = calendar.get(Calendar.YEAR)-99;

        // The stored month is 1-based while the picker's month is 0-based, hence month - 1.
        DatePickerDialog dialog = new DatePickerDialog(this, this, year, month - 1, day);
        calendar.set(Calendar.YEAR, nYear);
        dialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
        calendar.add(Calendar.YEAR,94);
        dialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        dialog.show();
    }

    private boolean save() {
        String height = editTextHeight.getText().toString();
        String weight = editTextWeight.getText().toString();

        // An empty field shows the tip for the current unit, clears the field, focuses it and
        // aborts the save.
        if (height == null || height.length() == 0) {
            if (mOptionButtonUnit.isChecked() == false) {
                showAlertDialog(getString(R.string.height_value_tip_inch));
                editTextHeight.setText("");
                editTextHeight.requestFocus();
            }
            else {
                showAlertDialog(getString(R.string.height_value_tip_cm));
                editTextHeight.setText("");
                editTextHeight.requestFocus();
            }
            return false;
        }

        // The text must be a whole number; anything else, such as "67.5", makes Integer.valueOf
        // throw.
        int   nHeight  = Integer.valueOf(height).intValue();

        if (weight == null || weight.length() == 0) {
            if (mOptionButtonUnit.isChecked() == false) {
                showAlertDialog(getString(R.string.weight_value_tip_pound));
                editTextWeight.setText("");
                editTextWeight.requestFocus();
            }
            else {
                showAlertDialog(getString(R.string.weight_value_tip_kg));
                editTextWeight.setText("");
                editTextWeight.requestFocus();
            }
            return false;
        }

        int   nWeight = Integer.valueOf(weight).intValue();

        // Accepted ranges are 39 to 91 inches and 33 to 441 pounds when imperial, and 100 to 230
        // cm and 15 to 200 kg when metric. A value outside its range is cleared and focused after
        // the alert.
        if (mOptionButtonUnit.isChecked() == false) {
            if (nHeight < 39 || nHeight > 91) {
                showAlertDialog(getString(R.string.height_value_tip_inch));
                editTextHeight.setText("");
                editTextHeight.requestFocus();
                return false;
            }

            if (nWeight < 33 || nWeight > 441) {
                showAlertDialog(getString(R.string.weight_value_tip_pound));
                editTextWeight.setText("");
                editTextWeight.requestFocus();
                return false;
            }
        }
        else {
            if (nHeight < 100 || nHeight > 230) {
                showAlertDialog(getString(R.string.height_value_tip_cm));
                editTextHeight.setText("");
                editTextHeight.requestFocus();
                return false;
            }

            if (nWeight < 15 || nWeight > 200) {
                showAlertDialog(getString(R.string.weight_value_tip_kg));
                editTextWeight.setText("");
                editTextWeight.requestFocus();
                return false;
            }
        }

        // Storing starts only after every check has passed, so a failed check leaves the holder
        // unchanged.
        mUserProfileSettingDataHolder.setUnit(Unit.get(mOptionButtonUnit.isChecked()));
        mUserProfileSettingDataHolder.setGender(Gender.get(optionButtonGender.isChecked()));
        mUserProfileSettingDataHolder.setBirthday(mEditTextBirth.getText().toString());

        if (!height.isEmpty()) {
            float pHeight = 0;
            // A parse failure leaves the value at 0.
            try {
                pHeight = Float.parseFloat(height);
            }
            catch (NumberFormatException e) {
            }

            // Height is stored in cm: 67 inches / 0.3937 gives about 170.18.
            if (mOptionButtonUnit.isChecked() == false) {
                pHeight = pHeight / 0.3937f;
            }

            if (pHeight == 0) {
                if (mOptionButtonUnit.isChecked() == false) {
                    mUserProfileSettingDataHolder.setHeight(67);
                } else {
                    mUserProfileSettingDataHolder.setHeight(170);
                }
            }

            mUserProfileSettingDataHolder.setHeight(pHeight);
        }
        else {
            if (mOptionButtonUnit.isChecked() == false) {
                mUserProfileSettingDataHolder.setHeight(67);
            } else {
                mUserProfileSettingDataHolder.setHeight(170);
            }
        }

        if (!weight.isEmpty()) {
            float pWeight = 0;

            try {
                pWeight = Float.parseFloat(weight);
            }
            catch (NumberFormatException e) {
            }

            if (pWeight == 0) {
                if (mOptionButtonUnit.isChecked() == false) {
                    mUserProfileSettingDataHolder.setHeight(67);
                } else {
                    mUserProfileSettingDataHolder.setHeight(170);
                }
            }

            // Weight is stored in kg: 154 pounds / 2.204623 gives about 69.85.
            if (mOptionButtonUnit.isChecked() == false) {
                pWeight = pWeight / 2.204623f;
            }

            mUserProfileSettingDataHolder.setWeight(pWeight);
        }
        else {
            if (mOptionButtonUnit.isChecked() == false) {
                mUserProfileSettingDataHolder.setWeight(154);
            }
            else {
                mUserProfileSettingDataHolder.setWeight(70);
            }
        }

        return true;
    }


    /**
     * Called when the unit button changes; the labels are switched first, then both fields are
     * rescaled to the new unit.
     */
    public void onCheckedChanged(OptionButton optionButton, boolean isChecked) {
        updateUnits();
        updateHeight();
        updateWeight();
    }

    /**
     * The checked state already holds the new unit. Checked converts inches to cm and clamps to
     * 100–230; unchecked converts cm to inches and clamps to 39–91. For example, 67 inches becomes
     * 170.18 and then 170. Clamping keeps the result inside the ranges save() accepts.
     */
    private void updateHeight() {
        try {
            String s = editTextHeight.getText().toString();
            double d = Double.parseDouble(s);
            if (mOptionButtonUnit.isChecked()) {
                d /= 0.3937;
                d = d<100 ? 100 :
                    d>230 ? 230 :
                    d;
            }
            else {
                d *= 0.3937;
                d = d<39 ?  39 :
                    d>91 ?  91 :
                    d;
            }
            // Math.round yields a whole number, so the "#0.##" pattern prints no decimals.
            s = new DecimalFormat("#0.##").format(Math.round(d));
            editTextHeight.setText(s);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows updateHeight() with 2.204623 as the factor: pounds become kg clamped to 15–200, and
     * kg become pounds clamped to 33–441. For example, 70 kg becomes 154.32 and then 154 pounds,
     * and 154 pounds comes back as 70 kg.
     */
    private void updateWeight() {
        try {
            String s = editTextWeight.getText().toString();
            double d = Double.parseDouble(s);
            if (mOptionButtonUnit.isChecked()) {
                d /= 2.204623;
                d = d<15  ? 15  :
                    d>200 ? 200 :
                    d;
            }
            else {
                d *= 2.204623;
                d = d<33  ?  33 :
                    d>441 ? 441 :
                    d;
            }
            s = new DecimalFormat("#0.##").format(Math.round(d));
            editTextWeight.setText(s);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the message with a single OK button; touching outside the dialog also dismisses it.
     */
    private void showAlertDialog(String strMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(strMsg).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }
}
