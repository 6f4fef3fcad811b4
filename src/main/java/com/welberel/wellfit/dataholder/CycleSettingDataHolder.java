/*
 * Saves the chosen bike through BikeDao, updating it when its id is positive and inserting it
 * otherwise, then passes it to WarrantyHandler and stores its id in shared preferences. Reads look
 * that id up in BikeDao again, and -1 means no bike has been chosen.
 */
package com.welberel.wellfit.dataholder;

import android.content.Context;

import com.welberel.wellfit.dao.BikeDao;
import com.welberel.wellfit.entity.Bike;
import com.welberel.wellfit.handler.WarrantyHandler;
import com.welberel.wellfit.util.DebugUtil;
import com.welberel.wellfit.util.SharedPreferencesUtil;

public class CycleSettingDataHolder {
	final String TAG = "Welberel/CycleSettingDataHolder";
	public static final String KEY_PREFERRED_BIKE_ID = "preferred.bike.id";
	private Context mContext;

	public CycleSettingDataHolder(Context context) {
		mContext = context;
	}

	public void setPreferredBike(Bike bike) {
		if (bike == null) {
			return;
		}
		if(bike.getId() > 0){
			new BikeDao(mContext).update(bike);
		}else{
			new BikeDao(mContext).insert(bike);
		}
		new WarrantyHandler(mContext).setWarranrty(bike);

		// The id stored is whatever bike.getId() returns after the DAO call, so after an insert it
		// is whatever value the insert left on the object.
		SharedPreferencesUtil.putLong(mContext, KEY_PREFERRED_BIKE_ID,
				bike.getId());
	}
	
	public Bike getPreferredBike(){
		long bikeId = SharedPreferencesUtil.getLong(mContext, KEY_PREFERRED_BIKE_ID, -1);
		if(bikeId == -1){
			return null;
		}
		DebugUtil.d(TAG, "TestA3 Bike ID = " + bikeId);
		return new BikeDao(mContext).get(bikeId);
	}
	
	public long getPreferredBikeId(){
		return SharedPreferencesUtil.getLong(mContext, KEY_PREFERRED_BIKE_ID, -1);
	}
}
