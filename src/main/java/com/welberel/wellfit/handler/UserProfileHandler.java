/*
 * Assembles a UserProfile from two sources. Body and unit settings come from the settings data
 * holder. Bike values come from the database entry for the preferred bike id kept in shared
 * preferences. The total riding time and time fields are always set to fresh objects.
 */
package com.welberel.wellfit.handler;

import android.content.Context;

import com.welberel.wellfit.dao.BikeDao;
import com.welberel.wellfit.dataholder.CycleSettingDataHolder;
import com.welberel.wellfit.dataholder.UserProfileSettingDataHolder;
import com.welberel.wellfit.entity.Bike;
import com.welberel.wellfit.entity.HeartRateRange;
import com.welberel.wellfit.entity.Time;
import com.welberel.wellfit.entity.TotalRidingTime;
import com.welberel.wellfit.entity.UserProfile;
import com.welberel.wellfit.util.SharedPreferencesUtil;

public class UserProfileHandler {

	public static UserProfile getUserProfileFromLocal(Context context) {
		UserProfile userProfile = new UserProfile();

		// Read user profile from share preference
		UserProfileSettingDataHolder userProfileSettingDataHolder = new UserProfileSettingDataHolder(
				context);

		userProfile.setAge(userProfileSettingDataHolder.getAge());
		userProfile.setUnit(userProfileSettingDataHolder.getUnit());
		userProfile.setGender(userProfileSettingDataHolder.getGender());
		userProfile.setGPSEnable(userProfileSettingDataHolder.getGPSSpeedEnable());
		userProfile.setHeight(userProfileSettingDataHolder.getHeight());
		userProfile.setWeight(userProfileSettingDataHolder.getWeight());
		
		// Read user profile from bike database
		BikeDao bikeDao = new BikeDao(context);
		// When no preferred bike id is stored, bike id 1 is looked up.
		Bike bike = bikeDao.get(SharedPreferencesUtil.
				getLong(context, CycleSettingDataHolder.KEY_PREFERRED_BIKE_ID, 1L));

		// When no bike row is found, fixed defaults are used instead: a 100 to 120 heart rate
		// zone, an RPM limit of 100, a wheel circumference of 2155, and zero odometer, calorie and
		// pedal totals.
		if (bike == null) {
			userProfile.setHeartRateRange(new HeartRateRange(
					100, 120));
			userProfile.setOdometer(0.0F);
			userProfile.setRPMLimit(100);
			userProfile.setTotalKcal(0);
			userProfile.setTotalPedalRevolution(0);
			userProfile.setWheelCircumference(2155.0F);
		} else {
			userProfile.setHeartRateRange(new HeartRateRange(
					bike.getHrTargetZoneMin(), bike.getHrTargetZoneMax()));
			userProfile.setOdometer(bike.getOdometer());
			userProfile.setRPMLimit(bike.getRpmLimit());
			userProfile.setTotalKcal(bike.getTotalCalorie());
			userProfile.setTotalPedalRevolution(bike.getTotalPedalRevolution());
			userProfile.setWheelCircumference(bike.getWheelSize());
		}

		userProfile.setTotalRidingTime(new TotalRidingTime());

		userProfile.setTime(new Time());
		return userProfile;
	}

}
