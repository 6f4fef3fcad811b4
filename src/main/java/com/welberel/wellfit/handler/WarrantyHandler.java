/*
 * Keeps an odometer baseline in shared preferences and reports when the bike has ridden at least
 * its warranty distance since that baseline. When that happens, the baseline moves up to the
 * current odometer, so the distance count starts again.
 */
package com.welberel.wellfit.handler;

import android.content.Context;

import com.welberel.wellfit.entity.Bike;
import com.welberel.wellfit.util.DebugUtil;
import com.welberel.wellfit.util.SharedPreferencesUtil;

import java.util.Date;

public class WarrantyHandler {
	final String TAG = "Welberel/WarrantyHandler";
	final String KEY_START_WARRANTY_DATE = "WarrantyHandler.start_warranty_date";
	final String KEY_START_ODOMETER = "WarrantyHandler.start_odometer";
	
	private Context mContext;
	
	public WarrantyHandler(Context context) {
		mContext = context;
	}
	
	public Date getStartWarrantyDate() {
		// If no start time was ever stored, the default of 0 gives the epoch.
		return new Date(SharedPreferencesUtil.getLong(mContext, KEY_START_WARRANTY_DATE, 0));
	}
	
	public float getStartOdometer() {
		return SharedPreferencesUtil.getFloat(mContext, KEY_START_ODOMETER, 0);
	}
	
	public void setStartOdometer(float km) {
		SharedPreferencesUtil.putFloat(mContext, KEY_START_ODOMETER, km);
	}
	
	public void setWarranrty(Bike bike) {
		setStartOdometer(bike.getOdometer());
	}
	
	/**
	 * Example: baseline 100, warranty 500, odometer 650. Since 650 - 100 = 550 >= 500, it returns
	 * true and stores 650 as the new baseline, so the next call counts from 650.
	 */
	public boolean warranrty(Bike bike) {
		DebugUtil.d(TAG, "warranrty");
		if(bike == null) return false;
		
		float startKm = getStartOdometer();
		
		DebugUtil.d(TAG, "startKm = " + startKm);
		DebugUtil.d(TAG, "bike.getWarrantyKm() = " + bike.getWarrantyKm());
		DebugUtil.d(TAG, "bike.getOdometer() = " + bike.getOdometer());
		
		if((bike.getOdometer() - startKm) >= bike.getWarrantyKm()) {
			setWarranrty(bike);
			DebugUtil.d(TAG, "km time up");
			return true;
		}
		
		return false;
	}
}
