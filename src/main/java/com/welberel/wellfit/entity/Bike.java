/*
 * Mutable record of one bike. It holds the name, wheel size, warranty limits, heart-rate zone,
 * calorie goal and rpm limit, running totals, a name and address for each paired BLE device, ANT
 * id and trans type pairs, and figures from the last ride. Every field has a plain getter and
 * setter with no checks, so range and unit rules rest with callers.
 */
package com.welberel.wellfit.entity;

import android.graphics.Bitmap;

/**
 * A bike and its settings. Wheel size is mm per revolution, odometer and warranty are km,
 * lastDist is 0.01 km, lastRidingTime seconds, lastStartRidingTime DateUtil seconds. A new bike has
 * id 0; icon is not stored.
 */
public class Bike {
	private long id;
	private String bikeName;
	/**
	 * A float, so fractions of a millimetre are kept. Multiplied by a revolution count it gives
	 * distance in mm: 2100 × 1000 revolutions is 2,100,000 mm, or 2.1 km.
	 */
	private float wheelSize;
	/**
	 * Uses the same unit as odometer, so the two can be compared directly.
	 */
	private float warrantyKm;
	private int warrantyDay;
	/**
	 * Lower bound of the heart-rate target zone. The setter accepts any int, so keeping it below
	 * hrTargetZoneMax is up to callers.
	 */
	private int hrTargetZoneMin;
	private int hrTargetZoneMax;
	private int calorieGoal;
	private int rpmLimit;
	/**
	 * A float in km, while lastDist is an int in 0.01 km; a lastDist of 1234 equals 12.34 on this
	 * scale.
	 */
	private float odometer;
	/**
	 * Running totals kept as int; this class only stores them and never adds to them.
	 */
	private int totalCalorie;
	private int totalPedalRevolution;
	/**
	 * Name and address pairs, one for each BLE role (cycle computer, hr, csc, power). Each is null
	 * until a device is set.
	 */
	private String cycleComputerBleName;
	private String cycleComputerBleAddress;
	private String hrBleName;
	private String hrBleAddress;
	private String cscBleName;
	private String cscBleAddress;
	private String powerBleName;
	private String powerBleAddress;
	/**
	 * ANT id and trans type for each of four roles, the same four that AntSensorState flags. All
	 * are 0 until set.
	 */
	private int cscAntId;
	private int cscAntTransType;
	private int hrAntId;
	private int hrAntTransType;
	private int rpmAntId;
	private int rpmAntTransType;
	private int speedAntId;
	private int speedAntTransType;
	/**
	 * Same 0.01 km scale as HistoryData's dist.
	 */
	private int lastDist;
	/**
	 * 3725 means 1 h 2 min 5 s.
	 */
	private int lastRidingTime;
	/**
	 * Held in an int, where HistoryData uses a long for its start time.
	 */
	private int lastStartRidingTime;
	/**
	 * Kept only in memory; null unless setIcon was called.
	 */
	private Bitmap icon;


	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getBikeName() {
		return bikeName;
	}

	public void setBikeName(String bikeName) {
		this.bikeName = bikeName;
	}

	public float getWheelSize() {
		return wheelSize;
	}

	public void setWheelSize(float wheelSize) {
		this.wheelSize = wheelSize;
	}

	public float getWarrantyKm() {
		return warrantyKm;
	}

	public void setWarrantyKm(float warrantyKm) {
		this.warrantyKm = warrantyKm;
	}

	public int getWarrantyDay() {
		return warrantyDay;
	}

	public void setWarrantyDay(int warrantyDay) {
		this.warrantyDay = warrantyDay;
	}

	public int getHrTargetZoneMin() {
		return hrTargetZoneMin;
	}

	public void setHrTargetZoneMin(int hrTargetZoneMin) {
		this.hrTargetZoneMin = hrTargetZoneMin;
	}

	public int getHrTargetZoneMax() {
		return hrTargetZoneMax;
	}

	public void setHrTargetZoneMax(int hrTargetZoneMax) {
		this.hrTargetZoneMax = hrTargetZoneMax;
	}

	public int getCalorieGoal() {
		return calorieGoal;
	}

	public void setCalorieGoal(int calorieGoal) {
		this.calorieGoal = calorieGoal;
	}

	public int getRpmLimit() {
		return rpmLimit;
	}

	public void setRpmLimit(int rpmLimit) {
		this.rpmLimit = rpmLimit;
	}

	public float getOdometer() {
		return odometer;
	}

	public void setOdometer(float odometer) {
		this.odometer = odometer;
	}

	public int getTotalCalorie() {
		return totalCalorie;
	}

	public void setTotalCalorie(int totalCalorie) {
		this.totalCalorie = totalCalorie;
	}

	public int getTotalPedalRevolution() {
		return totalPedalRevolution;
	}

	public void setTotalPedalRevolution(int totalPedalRevolution) {
		this.totalPedalRevolution = totalPedalRevolution;
	}

	public String getCycleComputerBleName() {
		return cycleComputerBleName;
	}

	public void setCycleComputerBleName(String cycleComputerBleName) {
		this.cycleComputerBleName = cycleComputerBleName;
	}

	public String getCycleComputerBleAddress() {
		return cycleComputerBleAddress;
	}

	public void setCycleComputerBleAddress(String cycleComputerBleAddress) {
		this.cycleComputerBleAddress = cycleComputerBleAddress;
	}

	public String getHrBleName() {
		return hrBleName;
	}

	public void setHrBleName(String hrBleName) {
		this.hrBleName = hrBleName;
	}

	public String getHrBleAddress() {
		return hrBleAddress;
	}

	public void setHrBleAddress(String hrBleAddress) {
		this.hrBleAddress = hrBleAddress;
	}

	public String getCscBleName() {
		return cscBleName;
	}

	public void setCscBleName(String cscBleName) {
		this.cscBleName = cscBleName;
	}

	public String getCscBleAddress() {
		return cscBleAddress;
	}

	public void setCscBleAddress(String cscBleAddress) {
		this.cscBleAddress = cscBleAddress;
	}

	public String getPowerBleName() {
		return powerBleName;
	}

	public void setPowerBleName(String powerBleName) {
		this.powerBleName = powerBleName;
	}

	public String getPowerBleAddress() {
		return powerBleAddress;
	}

	public void setPowerBleAddress(String powerBleAddress) {
		this.powerBleAddress = powerBleAddress;
	}

	public int getCscAntId() {
		return cscAntId;
	}

	public void setCscAntId(int cscAntId) {
		this.cscAntId = cscAntId;
	}

	public int getCscAntTransType() {
		return cscAntTransType;
	}

	public void setCscAntTransType(int cscAntTransType) {
		this.cscAntTransType = cscAntTransType;
	}

	public int getHrAntId() {
		return hrAntId;
	}

	public void setHrAntId(int hrAntId) {
		this.hrAntId = hrAntId;
	}

	public int getHrAntTransType() {
		return hrAntTransType;
	}

	public void setHrAntTransType(int hrAntTransType) {
		this.hrAntTransType = hrAntTransType;
	}

	public int getRpmAntId() {
		return rpmAntId;
	}

	public void setRpmAntId(int rpmAntId) {
		this.rpmAntId = rpmAntId;
	}

	public int getRpmAntTransType() {
		return rpmAntTransType;
	}

	public void setRpmAntTransType(int rpmAntTransType) {
		this.rpmAntTransType = rpmAntTransType;
	}

	public int getSpeedAntId() {
		return speedAntId;
	}

	public void setSpeedAntId(int speedAntId) {
		this.speedAntId = speedAntId;
	}

	public int getSpeedAntTransType() {
		return speedAntTransType;
	}

	public void setSpeedAntTransType(int speedAntTransType) {
		this.speedAntTransType = speedAntTransType;
	}

	public int getLastDist() {
		return lastDist;
	}

	public void setLastDist(int lastDist) {
		this.lastDist = lastDist;
	}

	public int getLastRidingTime() {
		return lastRidingTime;
	}

	public void setLastRidingTime(int lastRidingTime) {
		this.lastRidingTime = lastRidingTime;
	}

	public int getLastStartRidingTime() {
		return lastStartRidingTime;
	}

	public void setLastStartRidingTime(int lastStartRidingTime) {
		this.lastStartRidingTime = lastStartRidingTime;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}
}
