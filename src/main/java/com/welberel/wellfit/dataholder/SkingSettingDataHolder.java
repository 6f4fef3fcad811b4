/*
 * Stores one shared-preferences record for each SkingEnum display item, made of three keys built
 * from the enum's toString(): the bare string as a presence marker, the string plus "order", and
 * the string plus "selected". Defaults are written through set, and getAll reads the nine known
 * items back in a fixed sequence, skipping any item with no marker.
 */
package com.welberel.wellfit.dataholder;

import android.content.Context;

import com.welberel.wellfit.entity.SkingEnum;
import com.welberel.wellfit.entity.SkingSettingItem;
import com.welberel.wellfit.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

public class SkingSettingDataHolder {
	private Context mContext;
	
	public SkingSettingDataHolder(Context context){
		mContext = context;
	}
	
	/**
	 * Four items are selected, with orders 1 to 4, and the other five are unselected with order 0;
	 * any existing values for all nine are overwritten.
	 */
	public void generateDefaultSetting() {
		List<SkingSettingItem> list = new ArrayList<SkingSettingItem>();		
		list.add(new SkingSettingItem(SkingEnum.RIDING_TIME, true, 1));
		list.add(new SkingSettingItem(SkingEnum.HEART_CALORIE, true, 2));
		list.add(new SkingSettingItem(SkingEnum.DISTANCE_SPEED, true, 3));
		list.add(new SkingSettingItem(SkingEnum.POWER_CADENCE, true, 4));
		list.add(new SkingSettingItem(SkingEnum.AVG_SPPED_MAX_SPEED, false, 0));
		list.add(new SkingSettingItem(SkingEnum.AVG_HR_MAX_HR, false, 0));
		list.add(new SkingSettingItem(SkingEnum.AVG_RPM_MAX_RPM, false, 0));
		list.add(new SkingSettingItem(SkingEnum.AVG_POWER_MAX_POWER, false, 0));
		list.add(new SkingSettingItem(SkingEnum.TRIP_TIME, false, 0));
		set(list);
	}
	
	/**
	 * Rewrites defaults only for AVG_RPM_MAX_RPM, which also resets AVG_POWER_MAX_POWER, or for
	 * TRIP_TIME; for any other value the list stays empty and nothing is written.
	 */
	public void generateLostDefaultSetting(SkingEnum skingEnum) {
		List<SkingSettingItem> list = new ArrayList<SkingSettingItem>();		
		if(skingEnum.equals(SkingEnum.AVG_RPM_MAX_RPM)){			
			list.add(new SkingSettingItem(SkingEnum.AVG_RPM_MAX_RPM, false, 0));
			list.add(new SkingSettingItem(SkingEnum.AVG_POWER_MAX_POWER, false, 0));			
		}else if(skingEnum.equals(SkingEnum.TRIP_TIME)){
			list.add(new SkingSettingItem(SkingEnum.TRIP_TIME, false, 0));			
		}
		set(list);
	}
	
	public void set(List<SkingSettingItem> list) {
		for (SkingSettingItem item : list) {			
			// The stored value is the same string as its key, and get reads it back both to tell a
			// written item from a missing one and to rebuild the enum through SkingEnum.get.
			SharedPreferencesUtil.putString(mContext,
					item.getSkingEnum().toString(), item.getSkingEnum().toString());
			SharedPreferencesUtil.putInt(mContext,
					item.getSkingEnum().toString()+"order", item.getOrder());
			SharedPreferencesUtil.putBoolean(mContext, item
					.getSkingEnum().toString()+"selected", item.isSelected());
		}
	}
	
	/**
	 * The list follows this fixed call sequence, not the stored order values.
	 */
	public List<SkingSettingItem> getAll() {
		List<SkingSettingItem> list = new ArrayList<SkingSettingItem>();

		SkingSettingItem item = get(SkingEnum.RIDING_TIME);
		if(item != null){
			list.add(item);
		}
		
		item = get(SkingEnum.HEART_CALORIE);
		if(item != null){
			list.add(item);
		}

		item = get(SkingEnum.DISTANCE_SPEED);
		if(item != null){
			list.add(item);
		}
		
		item = get(SkingEnum.POWER_CADENCE);
		if(item != null){
			list.add(item);
		}
		
		item = get(SkingEnum.AVG_SPPED_MAX_SPEED);
		if(item != null){
			list.add(item);
		}
		
		item = get(SkingEnum.AVG_HR_MAX_HR);
		if(item != null){
			list.add(item);
		}
		
		item = get(SkingEnum.AVG_RPM_MAX_RPM);
		if(item != null){
			list.add(item);
		}
		
		item = get(SkingEnum.AVG_POWER_MAX_POWER);
		if(item != null){
			list.add(item);
		}

		item = get(SkingEnum.TRIP_TIME);
		if(item != null){
			list.add(item);
		}
		
		return list;
	}
	
	public SkingSettingItem get(SkingEnum skingEnum) {
		SkingSettingItem item = null;
		String skingEnumStr = SharedPreferencesUtil.getString(mContext,
				skingEnum.toString(), null);
		if (skingEnumStr != null) {
			// Missing order or selected keys fall back to 0 and false.
			int order = SharedPreferencesUtil.getInt(mContext, skingEnum.toString()+"order", 0);			
			boolean selected = SharedPreferencesUtil.getBoolean(mContext,
					skingEnum.toString()+"selected", false);
			item = new SkingSettingItem(SkingEnum.get(skingEnumStr),
					selected, order);
		}
		return item;
	}
}
