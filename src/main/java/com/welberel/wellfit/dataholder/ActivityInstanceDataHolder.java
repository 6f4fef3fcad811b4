/*
 * Holds static references to the app's activities and service so that other code can reach a live
 * instance; each field is null until some code assigns it, and it keeps its object reachable until
 * it is cleared.
 */
package com.welberel.wellfit.dataholder;

import com.welberel.wellfit.CycleSettingActivity;
import com.welberel.wellfit.HomeActivity;
import com.welberel.wellfit.RidingViewActivity;
import com.welberel.wellfit.SensorSettingActivity;
import com.welberel.wellfit.SkinSettingActivity1;
import com.welberel.wellfit.SkinSettingActivity2;
import com.welberel.wellfit.UserProfileSettingActivity;
import com.welberel.wellfit.WellfitService;

public class ActivityInstanceDataHolder {
	/**
	 * Each field has the same name as its type, and where both are in scope the simple name means
	 * the field, so the type's static members need the fully qualified name.
	 */
	public static HomeActivity HomeActivity;
	public static RidingViewActivity RidingViewActivity;

	public static WellfitService WellfitService;

	/**
	 * SettingActivity
	 */
	public static CycleSettingActivity CycleSettingActivity;
	public static SensorSettingActivity SensorSettingActivity;
	public static SkinSettingActivity1 SkinSettingActivity1;
	public static SkinSettingActivity2 SkinSettingActivity2;
	public static UserProfileSettingActivity UserProfileSettingActivity;
}
