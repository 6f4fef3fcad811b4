/*
 * onCreateView keeps the hosting activity and binds every text view once, and onResume then
 * refreshes the page from the activity's service. updateSensorBatteryData is public, so it can be
 * called at any time, and it returns at once until the views exist. Each value passes through
 * toName or toBattery, which turn an empty name or a non-positive level into the "none" string.
 * The cycle computer and ANT battery rows come from one SensorBatteryData object, while the BLE
 * rows and the ANT speed state are read straight from the service.
 */
package com.welberel.wellfit.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welberel.wellfit.HomeActivity;
import com.welberel.wellfit.R;
import com.welberel.wellfit.WellfitService;
import com.welberel.wellfit.dataholder.AntSensorDataHolder;
import com.welberel.wellfit.entity.AntSensorState;
import com.welberel.wellfit.entity.SensorBatteryData;

/**
 * The drawer's Information page: names and battery levels of the cycle computer, of the BLE
 * sensors and of the ANT sensors that the cycle computer reports. While the cycle computer is not
 * connected, its name and the ANT levels come from the values saved within the last 24 hours.
 */
public class InformationFragment extends Fragment {
	private HomeActivity mBaseActivity;
	private TextView mTextViewCycleComputerName;
	private TextView mTextViewCycleComputerBattery;
	private TextView mTextViewHrName;
	private TextView mTextViewHrBattery;
	private TextView mTextViewCscName;
	private TextView mTextViewCscBattery;
	private TextView mTextViewPowerName;
	private TextView mTextViewPowerBattery;
	private TextView mTextViewAntHrBattery;
	private TextView mTextViewAntRpmBattery;
	private TextView mTextViewAntSpdBattery;
	private TextView mTextViewAntSpeedState;

	public InformationFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast needs the host to be a HomeActivity; any other activity throws
		// ClassCastException here. The activity is used later for its service and as the context
		// of the fallback data holder.
		mBaseActivity = (HomeActivity) getActivity();
		return initViews(inflater.inflate(R.layout.fragment_information, container, false));
	}

	@Override
	public void onResume() {
		super.onResume();
		// The activity's service field may still be null at this point; updateSensorBatteryData
		// handles that case.
		updateSensorBatteryData(mBaseActivity.mWellfitService);
	}

	/**
	 * initViews assigns every text view field together, so all of them stay null until
	 * onCreateView has run.
	 */
	private View initViews(View view) {
		mTextViewCycleComputerName = (TextView) view.findViewById(R.id.textView_info_cycle_computer_name);
		mTextViewCycleComputerBattery = (TextView) view.findViewById(R.id.textView_info_cycle_computer_battery);
		mTextViewHrName = (TextView) view.findViewById(R.id.textView_info_hr_name);
		mTextViewHrBattery = (TextView) view.findViewById(R.id.textView_info_hr_battery);
		mTextViewCscName = (TextView) view.findViewById(R.id.textView_info_csc_name);
		mTextViewCscBattery = (TextView) view.findViewById(R.id.textView_info_csc_battery);
		mTextViewPowerName = (TextView) view.findViewById(R.id.textView_info_power_name);
		mTextViewPowerBattery = (TextView) view.findViewById(R.id.textView_info_power_battery);
		mTextViewAntHrBattery = (TextView) view.findViewById(R.id.textView_info_ant_hr_battery);
		mTextViewAntRpmBattery = (TextView) view.findViewById(R.id.textView_info_ant_rpm_battery);
		mTextViewAntSpdBattery = (TextView) view.findViewById(R.id.textView_info_ant_spd_battery);
		mTextViewAntSpeedState = (TextView) view.findViewById(R.id.textView_info_ant_speed_state);
		return view;
	}

	/**
	 * The service may be null before the activity has bound it.
	 */
	public void updateSensorBatteryData(WellfitService service) {
		// A call that arrives before onCreateView finds null views, so it does nothing. Checking
		// this one field stands for all of them, because initViews sets them together.
		if (mTextViewCycleComputerName == null) {
			return;
		}
		SensorBatteryData batteryData;
		String cycleComputerName;
		// Live values are used only when a service exists and reports the meter connected.
		// Otherwise a new AntSensorDataHolder is built on every call to read the saved values, and
		// a null service also takes this branch.
		if (service != null && service.isCycleComputerConnected()) {
			batteryData = service.getSensorBatteryData();
			cycleComputerName = service.getCycleComputerName();
		} else {
			AntSensorDataHolder holder = new AntSensorDataHolder(mBaseActivity);
			batteryData = holder.getSensorBatteryData();
			cycleComputerName = holder.getSensorData().getCycleComputerName();
		}
		mTextViewCycleComputerName.setText(toName(cycleComputerName));
		mTextViewCycleComputerBattery.setText(toBattery(batteryData.getCyclecomputerBatteryValue()));
		mTextViewAntHrBattery.setText(toBattery(batteryData.getHRBatteryValue()));
		mTextViewAntRpmBattery.setText(toBattery(batteryData.getRPMBatteryValue()));
		mTextViewAntSpdBattery.setText(toBattery(batteryData.getSPDBatteryValue()));

		// The BLE names are shown only while each sensor is connected, but their battery levels
		// are read whenever a service exists. Without a service the level is 0, which toBattery
		// shows as "none".
		boolean hasService = service != null;
		mTextViewHrName.setText(toName(hasService && service.isHrConnected() ? service.getHrName() : null));
		mTextViewHrBattery.setText(toBattery(hasService ? service.getBleHRBatteryLevel() : 0));
		mTextViewCscName.setText(toName(hasService && service.isCscConnected() ? service.getCscName() : null));
		mTextViewCscBattery.setText(toBattery(hasService ? service.getBleCSCBatteryLevel() : 0));
		mTextViewPowerName.setText(toName(hasService && service.isPowerConnected() ? service.getPowerName() : null));
		mTextViewPowerBattery.setText(toBattery(hasService ? service.getBlePOWERBatteryLevel() : 0));

		// The state shows "none" when there is no service or no state object. It shows "connected"
		// when either the CSC or the speed sensor reports connected.
		AntSensorState antSensorState = hasService ? service.getAntSensorState() : null;
		if (antSensorState == null) {
			mTextViewAntSpeedState.setText(R.string.info_none);
		} else {
			mTextViewAntSpeedState.setText(antSensorState.isCSCConnected() || antSensorState.isSpeedConnected()
					? R.string.info_connected : R.string.info_not_connected);
		}
	}

	private String toName(String name) {
		// A null or empty name shows the "none" string; any other name is shown as it is.
		return (name == null || name.length() == 0) ? getString(R.string.info_none) : name;
	}

	private String toBattery(int level) {
		// Only positive levels are formatted, so a level of 75 fills info_battery_percent with 75,
		// while 0 or below shows "none", including a battery that truly reads 0.
		return level > 0 ? getString(R.string.info_battery_percent, level) : getString(R.string.info_none);
	}
}
