/*
 * Saves the sensor pairing settings and the sensor battery levels in shared preferences and reads
 * them back into SensorData and SensorBatteryData objects. Both kinds of data share one
 * "LastUpdatedTime" timestamp, which every successful save refreshes. Both getters first check
 * isExpired and return an empty, newly built object when nothing was ever saved or the last save
 * is more than a day old. Every call goes through SharedPreferencesUtil with the context passed to
 * the constructor.
 */
package com.welberel.wellfit.dataholder;

import android.content.Context;

import com.welberel.wellfit.entity.SensorBatteryData;
import com.welberel.wellfit.entity.SensorData;
import com.welberel.wellfit.util.DebugUtil;
import com.welberel.wellfit.util.SharedPreferencesUtil;

import java.util.Date;

public class AntSensorDataHolder {
	final String TAG = "Welberel/AntSensorDataHolder";
	private Context mContext;
	
	public AntSensorDataHolder(Context context){
		mContext = context;
	}
	
	/**
	 * A null argument is ignored and leaves both the stored values and the timestamp unchanged.
	 */
	public void setSensorData(SensorData sensorData) {
		if (sensorData == null) {
			return;
		}
		
		SharedPreferencesUtil.putInt(mContext, "AntCSCSensorId", sensorData.getAntCSCSensorId());
		SharedPreferencesUtil.putInt(mContext, "AntCSCTransType", sensorData.getAntCSCTransType());
		SharedPreferencesUtil.putInt(mContext, "AntHRSensorId", sensorData.getAntHRSensorId());
		SharedPreferencesUtil.putInt(mContext, "AntHRTransType", sensorData.getAntHRTransType());
		SharedPreferencesUtil.putInt(mContext, "AntRPMSensorId", sensorData.getAntRPMSensorId());
		SharedPreferencesUtil.putInt(mContext, "AntRPMTransType", sensorData.getAntRPMTransType());
		SharedPreferencesUtil.putInt(mContext, "AntSpeedSensorId", sensorData.getAntSpeedSensorId());
		SharedPreferencesUtil.putInt(mContext, "AntSpeedTransType", sensorData.getAntSpeedTransType());
		
		SharedPreferencesUtil.putBoolean(mContext, "AntCSCSensorEnabled", sensorData.isAntCSCSensorEnabled());
		SharedPreferencesUtil.putBoolean(mContext, "AntHRSensorEnabled", sensorData.isAntHRSensorEnabled());
		SharedPreferencesUtil.putBoolean(mContext, "AntRPMSensorEnabled", sensorData.isAntRPMSensorEnabled());
		SharedPreferencesUtil.putBoolean(mContext, "AntSpeedSensorEnabled", sensorData.isAntSpeedSensorEnabled());
		
		SharedPreferencesUtil.putBoolean(mContext, "BleCSCSensorEnabled", sensorData.isBleCSCSensorEnabled());
		SharedPreferencesUtil.putBoolean(mContext, "BleHRSensorEnabled", sensorData.isBleHRSensorEnabled());
		SharedPreferencesUtil.putBoolean(mContext, "BlePowerSensorEnabled", sensorData.isBlePowerSensorEnabled());
		
		SharedPreferencesUtil.putString(mContext, "CycleComputerName", sensorData.getCycleComputerName());	
		
		// setSensorBatteryData writes this same key, so saving either kind of data renews the
		// 24-hour window for both.
		SharedPreferencesUtil.putLong(mContext, "LastUpdatedTime", new java.util.Date().getTime());
	}
	
	/**
	 * Once the data has expired, a fresh SensorData with its own defaults is returned; the stored
	 * keys stay in place and are not cleared.
	 */
	public SensorData getSensorData() {
		SensorData sensorData = new SensorData();
		if (isExpired()) {
			return sensorData;
		}
		
		// Keys that were never written read back as 0, false or null.
		sensorData.setAntCSCSensorId(SharedPreferencesUtil.getInt(mContext, "AntCSCSensorId", 0));
		sensorData.setAntCSCTransType(SharedPreferencesUtil.getInt(mContext, "AntCSCTransType", 0));
		sensorData.setAntHRSensorId(SharedPreferencesUtil.getInt(mContext, "AntHRSensorId", 0));
		sensorData.setAntHRTransType(SharedPreferencesUtil.getInt(mContext, "AntHRTransType", 0));
		sensorData.setAntRPMSensorId(SharedPreferencesUtil.getInt(mContext, "AntRPMSensorId", 0));
		sensorData.setAntRPMTransType(SharedPreferencesUtil.getInt(mContext, "AntRPMTransType", 0));
		sensorData.setAntSpeedSensorId(SharedPreferencesUtil.getInt(mContext, "AntSpeedSensorId", 0));
		sensorData.setAntSpeedTransType(SharedPreferencesUtil.getInt(mContext, "AntSpeedTransType", 0));
		
		sensorData.setAntCSCSensorEnabled(SharedPreferencesUtil.getBoolean(mContext, "AntCSCSensorEnabled", false));
		sensorData.setAntHRSensorEnabled(SharedPreferencesUtil.getBoolean(mContext, "AntHRSensorEnabled", false));
		sensorData.setAntRPMSensorEnabled(SharedPreferencesUtil.getBoolean(mContext, "AntRPMSensorEnabled", false));
		sensorData.setAntSpeedSensorEnabled(SharedPreferencesUtil.getBoolean(mContext, "AntSpeedSensorEnabled", false));
		
		sensorData.setBleCSCSensorEnabled(SharedPreferencesUtil.getBoolean(mContext, "BleCSCSensorEnabled", false));
		sensorData.setBleHRSensorEnabled(SharedPreferencesUtil.getBoolean(mContext, "BleHRSensorEnabled", false));
		sensorData.setBlePowerSensorEnabled(SharedPreferencesUtil.getBoolean(mContext, "BlePowerSensorEnabled", false));
		
		sensorData.setCycleComputerName(SharedPreferencesUtil.getString(mContext, "CycleComputerName", null));
		
		return sensorData;
	}
	
	public void setSensorBatteryData(SensorBatteryData sensorBatteryData) {
		if (sensorBatteryData == null) {
			return;
		}
		SharedPreferencesUtil.putInt(mContext, "CyclecomputerBatteryValue", sensorBatteryData.getCyclecomputerBatteryValue());
		SharedPreferencesUtil.putInt(mContext, "HRBatteryValue", sensorBatteryData.getHRBatteryValue());
		SharedPreferencesUtil.putInt(mContext, "RPMBatteryValue", sensorBatteryData.getRPMBatteryValue());
		SharedPreferencesUtil.putInt(mContext, "SPDBatteryValue", sensorBatteryData.getSPDBatteryValue());
		
		// This shares the timestamp key with setSensorData, so a battery update also keeps older
		// sensor settings from expiring.
		SharedPreferencesUtil.putLong(mContext, "LastUpdatedTime", new java.util.Date().getTime());
	}
	
	public SensorBatteryData getSensorBatteryData() {
		SensorBatteryData sensorBatteryData = new SensorBatteryData();
		if (isExpired()) {
			return sensorBatteryData;
		}
		
		sensorBatteryData.setCyclecomputerBatteryValue(SharedPreferencesUtil.getInt(mContext, "CyclecomputerBatteryValue", 0));
		sensorBatteryData.setHRBatteryValue(SharedPreferencesUtil.getInt(mContext, "HRBatteryValue", 0));
		sensorBatteryData.setRPMBatteryValue(SharedPreferencesUtil.getInt(mContext, "RPMBatteryValue", 0));
		sensorBatteryData.setSPDBatteryValue(SharedPreferencesUtil.getInt(mContext, "SPDBatteryValue", 0));
		
		return sensorBatteryData;
	}
	
	/**
	 * Expired means either no timestamp was stored (it reads back as 0) or more than 86,400,000 ms
	 * (1000*60*60*24, which fits in an int) have passed since the last save. Saved at t and read
	 * at t + 90,000,000, the gap is over the limit, so the data has expired; read at t +
	 * 3,600,000, it has not. If the clock is set back, the gap is negative and the data counts as
	 * fresh.
	 */
	private boolean isExpired() {
		long timeStamp = SharedPreferencesUtil.getLong(mContext,
				"LastUpdatedTime", 0);
		java.util.Date lastUpdatedDate = new java.util.Date(timeStamp);

		if (lastUpdatedDate.getTime() == 0) {
			DebugUtil.d("InformationFragment", "expired -- 0");
			return true;
		}

		java.util.Date now = new java.util.Date();
		if ((now.getTime() - lastUpdatedDate.getTime()) > (1000 * 60 * 60 * 24)) {
			DebugUtil.d("InformationFragment", "expired -- 1");
			return true;
		}

		return false;
	}
}
