package com.welberel.wellfit.entity;

/**
 * toString() is the name, used as a preference key prefix; get(String) is its inverse.
 */
public enum SkingEnum {
	RIDING_TIME, HEART_CALORIE, DISTANCE_SPEED, POWER_CADENCE, AVG_SPPED_MAX_SPEED, AVG_HR_MAX_HR,
	AVG_RPM_MAX_RPM, AVG_POWER_MAX_POWER, TRIP_TIME;

	public static SkingEnum get(String value) {
		for (SkingEnum e : values()) {
			if (e.toString().equals(value)) {
				return e;
			}
		}
		return null;
	}
}
