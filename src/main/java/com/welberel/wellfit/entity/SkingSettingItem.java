/*
 * Pairs a panel type with whether it is shown and its position, and maps the type to its picture;
 * nothing here keeps order and selected consistent, so callers set both.
 */
package com.welberel.wellfit.entity;

import com.welberel.wellfit.R;

/**
 * One riding-screen panel: order 1..4 when shown, 0 when not. The picture follows the enum.
 */
public class SkingSettingItem {
	private SkingEnum skingEnum;
	private boolean selected;
	private int order;

	/**
	 * Leaves skingEnum null, so setSkingEnum must run before getImageResourceId, whose switch on
	 * null throws NullPointerException.
	 */
	public SkingSettingItem() {
	}

	public SkingSettingItem(SkingEnum skingEnum, boolean selected, int order) {
		this.skingEnum = skingEnum;
		this.selected = selected;
		this.order = order;
	}

	public SkingEnum getSkingEnum() {
		return skingEnum;
	}

	public void setSkingEnum(SkingEnum skingEnum) {
		this.skingEnum = skingEnum;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getImageResourceId() {
		switch (skingEnum) {
			case RIDING_TIME: return R.drawable.skin_riding_time;
			case HEART_CALORIE: return R.drawable.skin_heart_calorie;
			case DISTANCE_SPEED: return R.drawable.skin_distance_speed;
			case POWER_CADENCE: return R.drawable.skin_power_cadence;
			case AVG_SPPED_MAX_SPEED: return R.drawable.skin_avg_spped_max_speed;
			case AVG_HR_MAX_HR: return R.drawable.skin_avg_hr_max_hr;
			case AVG_RPM_MAX_RPM: return R.drawable.skin_avg_rpm_max_rpm;
			case AVG_POWER_MAX_POWER: return R.drawable.skin_avg_power_max_power;
			// TRIP_TIME, and any constant added later without a case, falls through to this
			// picture.
			default: return R.drawable.skin_trip_time;
		}
	}
}
