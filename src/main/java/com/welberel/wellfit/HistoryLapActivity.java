/*
 * Lists the laps stored under one parent history record, identified by the "HistoryLapSuperId"
 * extra, and offers two exits: back to that record's detail screen, or out of the riding flow.
 * onCreate reads the extras, then initActionBar shows only the back or the done button, depending
 * on where the screen was opened from. initViews loads the laps through HistoryLapDao into the
 * inner ItemAdapter. The adapter builds one row per lap, scaling the stored integers and choosing
 * metric or imperial units from the user profile setting. onBackPressed and the two action bar
 * buttons share the same two exits.
 */
package com.welberel.wellfit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.welberel.wellfit.dao.HistoryLapDao;
import com.welberel.wellfit.dataholder.ActivityInstanceDataHolder;
import com.welberel.wellfit.dataholder.UserProfileSettingDataHolder;
import com.welberel.wellfit.entity.HistoryLap;
import com.welberel.wellfit.entity.Unit;
import com.welberel.wellfit.util.DateUtil;
import com.welberel.wellfit.util.TypeFaceUtil;
import com.welberel.wellfit.util.UnitLimitConvertUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryLapActivity extends BaseActivity implements View.OnClickListener {
    final String TAG = "Welberel/LapHistoryActivity";
    private ListView mListView;
    /**
     * Replaced outright by the DAO result in initViews; the empty list exists only until onCreate
     * reaches that call.
     */
    private List<HistoryLap> mItems = new ArrayList<>();
    private ItemAdapter mItemAdapter;
    private HistoryLapDao mHistoryLapDao;

    private UserProfileSettingDataHolder mUserProfileSettingDataHolder;
    /**
     * Id of the parent record whose laps are shown. It is 0 when the intent carries no
     * "HistoryLapSuperId" extra, and it is sent back as "HistoryDataId" when returning to the
     * detail screen.
     */
    private long superId;

    /**
     * True only when the opener set "FromRidingViewActivity"; it decides which action bar button
     * is visible and which exit the back key takes.
     */
    private boolean mIsFromRidingViewActivity = false;

    private TextView mTextViewBack;
    private TextView mTextViewDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_lap);

        mHistoryLapDao = new HistoryLapDao(this);
        superId = getIntent().getLongExtra("HistoryLapSuperId", 0);
        mIsFromRidingViewActivity = getIntent().getBooleanExtra("FromRidingViewActivity" , false);

        mUserProfileSettingDataHolder = new UserProfileSettingDataHolder(this);

        // The flag read above must be set before initActionBar runs, because that method uses it
        // to pick which button to hide.
        initActionBar();
        initViews(superId);
    }

    private void initActionBar(){
        ActionBar actionBar = getSupportActionBar();
        // Showing only the custom view replaces the default title layout with actionbar_back_done,
        // whose title, back and done views are looked up below.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar_back_done);

        TextView textView = (TextView)actionBar.getCustomView().findViewById(R.id.textView_title);
        textView.setTypeface(TypeFaceUtil.getTypeface1(this));
        textView.setText(getString(R.string.menu_history));

        mTextViewBack = (TextView)actionBar.getCustomView().findViewById(R.id.textView_back);
        mTextViewBack.setTypeface(TypeFaceUtil.getTypeface3(this));
        mTextViewBack.setOnClickListener(this);

        mTextViewDone = (TextView)actionBar.getCustomView().findViewById(R.id.textView_done);
        mTextViewDone.setTypeface(TypeFaceUtil.getTypeface3(this));
        mTextViewDone.setOnClickListener(this);

        // Exactly one of the two buttons stays visible: done when opened from the riding view,
        // back otherwise.
        if(mIsFromRidingViewActivity){
            mTextViewBack.setVisibility(View.GONE);
        }else{
            mTextViewDone.setVisibility(View.GONE);
        }
    }

    private void initViews(long superId) {
        // The adapter keeps this same list reference, so the rows show whatever the DAO returned
        // here; nothing reloads the list afterwards.
        mItems = mHistoryLapDao.getBySuperId(superId);
        mListView = (ListView)this.findViewById(R.id.listView);
        mItemAdapter = new ItemAdapter(mItems);
        mListView.setAdapter(mItemAdapter);
    }

    /**
     * Left empty because the lap list comes straight from the DAO and needs nothing from the
     * service.
     */
    @Override
    protected void onWellfitServiceConnected() {
    }


    /**
     * Adapter over the fixed lap list loaded in initViews; the row text is rebuilt on every
     * getView call from the lap at that position.
     */
    private class ItemAdapter extends BaseAdapter {
        private List<HistoryLap> items;
        private LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public ItemAdapter(List<HistoryLap> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since rows are addressed only by their place in the
            // list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            HistoryLap item = items.get(position);

            // Label typefaces are set only when a row is inflated, because labels never change and
            // a recycled convertView already has them. Everything after this branch writes value
            // text, which must be rewritten on every call because a recycled row still shows the
            // previous lap.
            if (convertView == null) {
                view = inflater.inflate(R.layout.list_item_history_lap, null);

                //Lap
                TextView textView_lap = (TextView)view.findViewById(R.id.textView_lap_label);
                textView_lap.setTypeface(TypeFaceUtil.getTypeface1(HistoryLapActivity.this));

                //Riding Time
                TextView textView_riding_time = (TextView)view.findViewById(R.id.textView_riding_time_label);
                textView_riding_time.setTypeface(TypeFaceUtil.getTypeface3(HistoryLapActivity.this));

                //Average Speed
                TextView textView_avg_speed = (TextView)view.findViewById(R.id.textView_avg_speed_label);
                textView_avg_speed.setTypeface(TypeFaceUtil.getTypeface3(HistoryLapActivity.this));

                //Max Speed
                TextView textView_max_speed = (TextView)view.findViewById(R.id.textView_max_speed_label);
                textView_max_speed.setTypeface(TypeFaceUtil.getTypeface3(HistoryLapActivity.this));

                //Distance
                TextView textView_distance = (TextView)view.findViewById(R.id.textView_distance_label);
                textView_distance.setTypeface(TypeFaceUtil.getTypeface3(HistoryLapActivity.this));

                //Average Heart Rate
                TextView textView_avg_hr = (TextView)view.findViewById(R.id.textView_avg_hr_label);
                textView_avg_hr.setTypeface(TypeFaceUtil.getTypeface3(HistoryLapActivity.this));

                //Max Heart Rate
                TextView textView_max_hr = (TextView)view.findViewById(R.id.textView_max_hr_label);
                textView_max_hr.setTypeface(TypeFaceUtil.getTypeface3(HistoryLapActivity.this));

                //Average RPM
                TextView textView_avg_rpm = (TextView)view.findViewById(R.id.textView_avg_rpm_label);
                textView_avg_rpm.setTypeface(TypeFaceUtil.getTypeface3(HistoryLapActivity.this));

                //Maximum RPM
                TextView textView_max_rpm = (TextView)view.findViewById(R.id.textView_max_rpm_label);
                textView_max_rpm.setTypeface(TypeFaceUtil.getTypeface3(HistoryLapActivity.this));

                //Calories
                TextView textView_calorie = (TextView)view.findViewById(R.id.textView_calorie_label);
                textView_calorie.setTypeface(TypeFaceUtil.getTypeface3(HistoryLapActivity.this));

                //Total Pedal
                TextView textView_pedal = (TextView)view.findViewById(R.id.textView_pedal_label);
                textView_pedal.setTypeface(TypeFaceUtil.getTypeface3(HistoryLapActivity.this));

                //Heart Rate In Target Zone
                TextView textView_hr_time_in_target_zone = (TextView)view.findViewById(R.id.textView_hr_time_in_target_zone_label);
                textView_hr_time_in_target_zone.setTypeface(TypeFaceUtil.getTypeface3(HistoryLapActivity.this));

                //Heart Rate Over Target Zone
                TextView textView_hr_time_over_target_zone = (TextView)view.findViewById(R.id.textView_hr_time_over_target_zone_label);
                textView_hr_time_over_target_zone.setTypeface(TypeFaceUtil.getTypeface3(HistoryLapActivity.this));

                //Average Power
                TextView textView_avg_power = (TextView)view.findViewById(R.id.textView_avg_power_label);
                textView_avg_power.setTypeface(TypeFaceUtil.getTypeface3(HistoryLapActivity.this));
                TextView textView_avg_power_value = (TextView)view.findViewById(R.id.textView_avg_power_value);
                textView_avg_power_value.setTypeface(TypeFaceUtil.getTypeface3(HistoryLapActivity.this));

                //Max Power
                TextView textView_max_power = (TextView)view.findViewById(R.id.textView_max_power_label);
                textView_max_power.setTypeface(TypeFaceUtil.getTypeface3(HistoryLapActivity.this));
                TextView textView_max_power_value = (TextView)view.findViewById(R.id.textView_max_power_value);
                textView_max_power_value.setTypeface(TypeFaceUtil.getTypeface3(HistoryLapActivity.this));
            } else {
                view = convertView;
            }

            //Lap Index
            TextView textView_lap_index = (TextView)view.findViewById(R.id.textView_lap_no);
            textView_lap_index.setTypeface(TypeFaceUtil.getTypeface3(HistoryLapActivity.this));
            textView_lap_index.setText(String.valueOf(item.getIndex()));

            //Riding Time(Hour)
            TextView textView_riding_time_h = (TextView)view.findViewById(R.id.textView_header_riding_time1);
            textView_riding_time_h.setTypeface(TypeFaceUtil.getTypeface3(HistoryLapActivity.this));
            // toHour truncates rather than rounds, so 6700 s shows as 1.8 hours, not 1.9.
            textView_riding_time_h.setText(toHour(item.getRidingTime()));

            //Start Time~Stop Time
            TextView textView_header_riding_time2 = (TextView)view.findViewById(R.id.textView_header_riding_time2);
            textView_header_riding_time2.setTypeface(TypeFaceUtil.getTypeface3(HistoryLapActivity.this));

            // The end of the range depends on the pause time. With 0, the end is the start plus
            // the riding time, so a time of 1000 and a riding time of 300 convert 1000 and 1300.
            // With -999, a fixed lap-time string replaces the range. Any other value is used as
            // the end itself. Both ends pass through DateUtil.toStartRidingDate before formatting.
            if(item.getPauseTime() == 0){
                textView_header_riding_time2.setText(dateToString(DateUtil.toStartRidingDate(item.getTime()),
                        DateUtil.toStartRidingDate(item.getTime() + item.getRidingTime())));
            }else if(item.getPauseTime() == -999){
                textView_header_riding_time2.setText(getString(R.string.meter_download_data_lap_time));
            }else {
                // The pause time is cast to int before conversion, whereas the start comes from
                // item.getTime() unchanged.
                textView_header_riding_time2.setText(dateToString(DateUtil.toStartRidingDate(item.getTime()),
                        DateUtil.toStartRidingDate((int)item.getPauseTime())));
            }

            //Riding Time (Hour:Minute:Second)
            TextView textView_riding_time_hms = (TextView)view.findViewById(R.id.textView_riding_time_value);
            textView_riding_time_hms.setTypeface(TypeFaceUtil.getTypeface3(HistoryLapActivity.this), Typeface.BOLD);
            textView_riding_time_hms.setText(toHMSString(item.getRidingTime()));


            //Average Speed
            TextView textView_average_speed = (TextView)view.findViewById(R.id.textView_avg_speed_value);
            // The speed and distance views are only looked up and styled here; their text is set
            // at the end, after the raw values are scaled and the unit is chosen.
            textView_average_speed.setTypeface(TypeFaceUtil.getTypeface3(HistoryLapActivity.this), Typeface.BOLD);
            //Max Speed
            TextView textView_max_speed = (TextView)view.findViewById(R.id.textView_max_speed_value);
            textView_max_speed.setTypeface(TypeFaceUtil.getTypeface3(HistoryLapActivity.this), Typeface.BOLD);
            //Distance
            TextView textView_distance = (TextView)view.findViewById(R.id.textView_distance_value);
            textView_distance.setTypeface(TypeFaceUtil.getTypeface3(HistoryLapActivity.this), Typeface.BOLD);

            //Average Heart Rate
            TextView textView_average_hr = (TextView)view.findViewById(R.id.textView_avg_hr_value);
            textView_average_hr.setTypeface(TypeFaceUtil.getTypeface3(HistoryLapActivity.this), Typeface.BOLD);
            // Heart rate, cadence and power are shown as stored, with no scaling, followed by
            // their unit.
            textView_average_hr.setText(item.getAvgHR() + " " + getString(R.string.bpm));
            //Maximum Heart Rate
            TextView textView_max_hr = (TextView)view.findViewById(R.id.textView_max_hr_value);
            textView_max_hr.setTypeface(TypeFaceUtil.getTypeface3(HistoryLapActivity.this), Typeface.BOLD);
            textView_max_hr.setText(item.getMaxHR() + " " + getString(R.string.bpm));
            //Average RPM
            TextView textView_avg_rpm = (TextView)view.findViewById(R.id.textView_avg_rpm_value);
            textView_avg_rpm.setTypeface(TypeFaceUtil.getTypeface3(HistoryLapActivity.this), Typeface.BOLD);
            textView_avg_rpm.setText(item.getAvgRPM() + " " + getString(R.string.rpm));
            //Maximum RPM
            TextView textView_max_rpm = (TextView)view.findViewById(R.id.textView_max_rpm_value);
            textView_max_rpm.setTypeface(TypeFaceUtil.getTypeface3(HistoryLapActivity.this), Typeface.BOLD);
            textView_max_rpm.setText(item.getMaxRPM() + " " + getString(R.string.rpm));

            //Calories
            TextView textView_calorie = (TextView)view.findViewById(R.id.textView_calorie_value);
            textView_calorie.setTypeface(TypeFaceUtil.getTypeface3(HistoryLapActivity.this), Typeface.BOLD);
            // Stored calories are hundredths, so 12345 becomes 123.45. The pattern drops trailing
            // zeros, so 12300 shows as 123.
            DecimalFormat df = new DecimalFormat("#0.##");
            Double value = item.getCalory() * 0.01;
            textView_calorie.setText(df.format(value) + " " + getString(R.string.kcal));

            //Total Pedal (轉次)
            TextView textView_pedal = (TextView)view.findViewById(R.id.textView_pedal_value);
            textView_pedal.setTypeface(TypeFaceUtil.getTypeface3(HistoryLapActivity.this), Typeface.BOLD);
            textView_pedal.setText(String.valueOf(item.getPedalRevolution()));

            //Heart Rate In Target Zone (心率分鐘)
            TextView textView_hr_time_in_target_zone = (TextView)view.findViewById(R.id.textView_hr_time_in_target_zone_value);
            textView_hr_time_in_target_zone.setTypeface(TypeFaceUtil.getTypeface3(HistoryLapActivity.this), Typeface.BOLD);
            // Both heart rate zone times go through toHMSString, so they read as hours, minutes
            // and seconds, like the riding time.
            textView_hr_time_in_target_zone.setText(toHMSString(item.getTimeInTargetZone()));

            //Heart Rate Over Target Zone
            TextView textView_hr_time_over_target_zone = (TextView)view.findViewById(R.id.textView_hr_time_over_target_zone_value);
            textView_hr_time_over_target_zone.setTypeface(TypeFaceUtil.getTypeface3(HistoryLapActivity.this), Typeface.BOLD);
            textView_hr_time_over_target_zone.setText(toHMSString(item.getTimeOutTargetZone()));

            //km or mile
            double average_speed = item.getAvgSpeed() * 0.1;
            double maximum_speed = item.getMaxSpeed() * 0.1;
            Double distance = item.getDistance() * 0.01;

            //Average Power
            TextView textView_avg_power_value = (TextView)view.findViewById(R.id.textView_avg_power_value);
            textView_avg_power_value.setTypeface(TypeFaceUtil.getTypeface3(HistoryLapActivity.this), Typeface.BOLD);
            textView_avg_power_value.setText(item.getAvgPower() + " w");

            //Max Power
            TextView textView_max_power_value = (TextView)view.findViewById(R.id.textView_max_power_value);
            textView_max_power_value.setTypeface(TypeFaceUtil.getTypeface3(HistoryLapActivity.this), Typeface.BOLD);
            textView_max_power_value.setText(item.getMaxPower() + " w");

            // The first argument to each converter is true only for the imperial setting. Speeds
            // then show one decimal and distance two, each followed by the matching unit string.
            if(mUserProfileSettingDataHolder.getUnit() == Unit.IMPERIAL){
                DecimalFormat decimalformat_average_speed = new DecimalFormat("#0.#");
                double mile_speed_average = UnitLimitConvertUtil.speedLimitConvert(true, average_speed);
                textView_average_speed.setText(decimalformat_average_speed.format(mile_speed_average) +
                        " " + getString(R.string.riding_view_speed_unit_mile));
                //Max Speed
                DecimalFormat decimalformat_max_speed = new DecimalFormat("#0.#");
                double mile_speed_max = UnitLimitConvertUtil.speedLimitConvert(true, maximum_speed);
                textView_max_speed.setText(decimalformat_max_speed.format(mile_speed_max) +
                        " " + getString(R.string.riding_view_speed_unit_mile));
                //Distance
                DecimalFormat decimalformat_distance = new DecimalFormat("#0.##");
                Double mile_distance = UnitLimitConvertUtil.distanceLimitConvert(true, distance);
                textView_distance.setText(decimalformat_distance.format(mile_distance) +
                        " " + getString(R.string.mile));
            }else{
                DecimalFormat decimalformat_average_speed = new DecimalFormat("#0.#");
                double km_speed_average = UnitLimitConvertUtil.speedLimitConvert(false, average_speed);
                textView_average_speed.setText(decimalformat_average_speed.format(km_speed_average) +
                        " " + getString(R.string.riding_view_speed_unit_km));
                //Max Speed
                DecimalFormat decimalformat_max_speed = new DecimalFormat("#0.#");
                double km_speed_max = UnitLimitConvertUtil.speedLimitConvert(false, maximum_speed);
                textView_max_speed.setText(decimalformat_max_speed.format(km_speed_max) +
                        " " + getString(R.string.riding_view_speed_unit_km));
                //Distance
                DecimalFormat decimalformat_distance = new DecimalFormat("#0.##");
                Double km_distance = UnitLimitConvertUtil.distanceLimitConvert(false, distance);
                textView_distance.setText(decimalformat_distance.format(km_distance) +
                        " " + getString(R.string.km));
            }
            return view;
        }



        /**
         * Converts seconds to hours truncated to one decimal, then formats without a trailing
         * zero. For example, 7200 s gives 2, and 6700 s gives 1.8 where rounding would give 1.9.
         */
        private String toHour(int second){
            // The division is done in double, so a whole tenth such as 2520 s stays 0.7 after the
            // floor.
            double time = second / 3600.0;
            // truncate to one decimal place
            double hour = Math.floor(time * 10.0) / 10.0;

            DecimalFormat df = new DecimalFormat("#0.#");
            return df.format(hour) + " " + getString(R.string.time_hr);
        }

        /**
         * A new formatter is built per call. Only the time of day is shown, in the default time
         * zone, so a range crossing midnight shows an end earlier than its start.
         */
        private String dateToString(Date startDate, Date endDate) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
            return simpleDateFormat.format(startDate) + " ~ " + simpleDateFormat.format(endDate);
        }

        /**
         * Splits seconds into whole hours, minutes within the hour and seconds within the minute,
         * padding the last two to two digits. For example, 3725 gives 1, 02 and 05, each followed
         * by its unit string. Hours are not capped, so 90000 gives 25.
         */
        public String toHMSString(int seconds){
            int h = seconds / 3600;
            int m = (seconds / 60) % 60;
            int s = seconds % 60;

            return h + getString(R.string.riding_view_h) + ":" + String.format("%02d", m) + getString(R.string.riding_view_m) + ":" + String.format("%02d", s) + getString(R.string.riding_view_s);
        }
    }

    /**
     * Matches the visible action bar button: from the riding view the back key acts like done,
     * otherwise like back.
     */
    @Override
    public void onBackPressed() {
        if(mIsFromRidingViewActivity){
            exitToHomeActivity();
        }else{
            // This screen is marked to finish, and the detail screen is started with the parent id
            // as its "HistoryDataId" extra.
            this.finish();
            Intent mIntent = new Intent(this, HistoryDataDetailActivity.class);
            mIntent.putExtra("HistoryDataId", this.superId);
            startActivity(mIntent);
        }
    }

    @Override
    public void onClick(View v) {
        // Views are compared by reference against the two stored action bar buttons; a click from
        // any other view does nothing.
        if(v == mTextViewBack){
            this.finish();
            Intent mIntent = new Intent(this, HistoryDataDetailActivity.class);
            mIntent.putExtra("HistoryDataId", this.superId);
            startActivity(mIntent);
        }else if(v == mTextViewDone){
            exitToHomeActivity();
        }
    }

    /**
     * Finishes the riding view instance held in ActivityInstanceDataHolder, when one is held, and
     * then this screen.
     */
    private void exitToHomeActivity(){
        //RidingViewActivity
        if(ActivityInstanceDataHolder.RidingViewActivity != null){
            ActivityInstanceDataHolder.RidingViewActivity.finish();
        }
        this.finish();
    }
}
