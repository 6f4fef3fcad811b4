/*
 * Stores the rider's unit, gender, birthday, height, weight and a saved flag in shared
 * preferences, each with a fallback when it is unset, and combines them with values from a Bike
 * into a UserProfile. Unit and gender are kept as booleans and converted through Unit.get and
 * Gender.get. Age is worked out from the stored birthday each time it is read.
 */
package com.welberel.wellfit.dataholder;

import android.content.Context;

import com.welberel.wellfit.GetInfoApplication;
import com.welberel.wellfit.entity.Bike;
import com.welberel.wellfit.entity.Gender;
import com.welberel.wellfit.entity.HeartRateRange;
import com.welberel.wellfit.entity.Time;
import com.welberel.wellfit.entity.Unit;
import com.welberel.wellfit.entity.UserProfile;
import com.welberel.wellfit.util.DateUtil;
import com.welberel.wellfit.util.DebugUtil;
import com.welberel.wellfit.util.SharedPreferencesUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UserProfileSettingDataHolder {
	final String TAG = "Welberel/UserProfileModel";
	
	final String KEY_UNIT = "unit";
	final String KEY_GENDER = "gender";
	final String KEY_BIRTHDAY = "birthday";
	final String KEY_HEIGHT = "height";
	final String KEY_WEIGHT = "weight";
	final String KEY_SAVED = "saved";
    public static final String KEY_GPS_SPEED_ENABLE = "gpsSpeed";
	
	private Context mContext;
	
	public UserProfileSettingDataHolder(Context context){
		mContext = context;
	}
	
	/**
	 * A null bike gives null. The heart-rate zone, odometer, RPM limit, total calories, pedal
	 * revolutions and wheel size come from the bike, and the rest comes from stored settings.
	 */
	public UserProfile getUserProfile(Bike bike) {
		if(bike == null){
			return null;
		}
		UserProfile profile = new UserProfile();
		

		profile.setAge(getAge());
		
		profile.setGender(getGender());
		
		profile.setGPSEnable(getGPSSpeedEnable());
		
		profile.setHeartRateRange(new HeartRateRange(bike.getHrTargetZoneMin(), bike
				.getHrTargetZoneMax()));
		
		profile.setHeight(getHeight());
		profile.setWeight(getWeight());

		profile.setOdometer(bike.getOdometer());
		profile.setRPMLimit(bike.getRpmLimit());
		profile.setTime(new Time());
		profile.setTotalKcal(bike.getTotalCalorie());
		profile.setTotalPedalRevolution(bike.getTotalPedalRevolution());
		
		profile.setUnit(getUnit());
		
		profile.setWheelCircumference(bike.getWheelSize());
		DebugUtil.d(TAG, "TestA3 bike data from sqlite odo = " + bike.getOdometer() + ", TPR = " + bike.getTotalPedalRevolution() + ", TC = " + bike.getTotalCalorie());
		return profile;
	}
	
	public Unit getUnit(){
		return Unit.get(SharedPreferencesUtil.getBoolean(
				mContext, KEY_UNIT, true));
	}
	
	/**
	 * This getter reads through SharedPreferencesUtil.getGPSEnableBoolean with the context from
	 * GetInfoApplication.getAppContext(), not through mContext as the other getters do.
	 */
	public boolean getGPSSpeedEnable(){
		return SharedPreferencesUtil.getGPSEnableBoolean(GetInfoApplication.getAppContext());
	}
	
	public Gender getGender(){
		return Gender.get(SharedPreferencesUtil.getBoolean(
				mContext, KEY_GENDER, true));
	}
	
	public String getBirthday(){
		// With nothing stored, the default is today's month and day twenty years earlier,
		// formatted as yyyy/MM/dd. Calendar is lenient by default, so on February 29 a target year
		// that is not a leap year rolls over to March 1.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		Calendar calendar = Calendar.getInstance();
		calendar.set(calendar.get(Calendar.YEAR) - 20,
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
		String value = sdf.format(calendar.getTime());
		return SharedPreferencesUtil.getString(mContext, KEY_BIRTHDAY, value);
	}
	
	public int getAge(){
		try {
			// If the birthday text cannot be parsed, the age falls back to 20.
			return getAge(getBirthday());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return 20;
	}
	
	public float getHeight(){
		return SharedPreferencesUtil.getFloat(
				mContext, KEY_HEIGHT, 170.0f);
	}
	
	public float getWeight(){
		return SharedPreferencesUtil.getFloat(
				mContext, KEY_WEIGHT, 70.0f);
	}
	
	public void setUnit(Unit unit){
		if(unit != null)
			SharedPreferencesUtil.putBoolean(mContext, KEY_UNIT, unit.toValue());
	}

	public void setGPS(boolean isGPSEnable){
		SharedPreferencesUtil.putBoolean(mContext, KEY_GPS_SPEED_ENABLE, isGPSEnable);
	}
	
	public void setGender(Gender gender){
		if(gender != null)
			SharedPreferencesUtil.putBoolean(mContext, KEY_GENDER, gender.toValue());
	}
	
	public void setBirthday(String birthday){
		SharedPreferencesUtil.putString(mContext, KEY_BIRTHDAY, birthday);
	}
	
	public void setHeight(float height){
		SharedPreferencesUtil.putFloat(mContext, KEY_HEIGHT, height);
	}
	
	public void setWeight(float weight){
		SharedPreferencesUtil.putFloat(mContext, KEY_WEIGHT, weight);
	}
	
	public void setSaved(boolean saved){
		SharedPreferencesUtil.putBoolean(mContext, KEY_SAVED, saved);
	}
	
	public boolean isSaved(){
		return SharedPreferencesUtil.getBoolean(mContext, KEY_SAVED, false);
	}
	
	private int getAge(String birthday) throws ParseException {
		Date date = DateUtil.toDate(birthday, "yyyy/MM/dd");
		Calendar before = Calendar.getInstance();
		before.setTime(date);
		Calendar now = Calendar.getInstance();

		int age = now.get(Calendar.YEAR) - before.get(Calendar.YEAR);
		int monthDiffer = now.get(Calendar.MONTH) - before.get(Calendar.MONTH);
		int dayDiffer = now.get(Calendar.DATE) - before.get(Calendar.DATE);

		// && binds tighter than ||, so one year is taken off when the birth month is later in the
		// year than the current month, or when the month is the same and the birth day is later.
		// Born on month 5, day 10 and checked on month 5, day 9: monthDiffer is 0 and dayDiffer is
		// -1, so the year difference drops by one.
		if (monthDiffer < 0 || monthDiffer == 0 && dayDiffer < 0) {
			age--;
		}

		return age;
	}
}
