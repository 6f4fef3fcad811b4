/*
 * Plain record of one ride summary, with a getter and setter for each field that neither checks
 * nor converts values. HistoryDataDao maps every field except icon and selected to a column by
 * position.
 */
package com.welberel.wellfit.entity;

import android.graphics.Bitmap;

/**
 * One ride summary. Times are DateUtil seconds (stop 0 = not recorded), dist 0.01 km, speeds
 * 0.1 km/h, calory 0.01 kcal, durations seconds. icon and selected are not stored.
 */
public class HistoryData {
	/**
	 * Set from the insert result by HistoryDataDao, so -1 marks a failed insert and 0 an object
	 * never inserted.
	 */
	private long id;
	private long bikeId;
	private String bikeName;
	/**
	 * Also the lookup key of HistoryDataDao.getByStartRidingTime and the sort key of its getAll,
	 * newest first.
	 */
	private long startRidingTime;
	private long stopRidingTime;
	private int dataSize;
	private int lapSize;
	/**
	 * 12345 means 123.45 kcal.
	 */
	private int calory;
	private int timeInTargetZone;
	private int timeOutTargetZone;
	/**
	 * 253 reads as 25.3 km/h.
	 */
	private int avgSpeed;
	private int maxSpeed;
	/**
	 * The accessors spell RPM, HR and POWER in capitals while the fields are camel case;
	 * HistoryDataDao calls the accessor names.
	 */
	private int avgRpm;
	private int maxRpm;
	private int avgHr;
	private int maxHr;
	private int avgPower;
	private int maxPower;
	/**
	 * 4210 means 42.10 km.
	 */
	private int dist;
	/**
	 * 5400 means 1 h 30 min.
	 */
	private int ridingTime;
	private Bitmap icon;
	/**
	 * An in-memory selection flag, false on every object read from the database, since getRecord
	 * never sets it.
	 */
	private boolean selected;


	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getBikeId() {
		return bikeId;
	}

	public void setBikeId(long bikeId) {
		this.bikeId = bikeId;
	}

	public String getBikeName() {
		return bikeName;
	}

	public void setBikeName(String bikeName) {
		this.bikeName = bikeName;
	}

	public long getStartRidingTime() {
		return startRidingTime;
	}

	public void setStartRidingTime(long startRidingTime) {
		this.startRidingTime = startRidingTime;
	}

	public long getStopRidingTime() {
		return stopRidingTime;
	}

	public void setStopRidingTime(long stopRidingTime) {
		this.stopRidingTime = stopRidingTime;
	}

	public int getDataSize() {
		return dataSize;
	}

	public void setDataSize(int dataSize) {
		this.dataSize = dataSize;
	}

	public int getLapSize() {
		return lapSize;
	}

	public void setLapSize(int lapSize) {
		this.lapSize = lapSize;
	}

	public int getCalory() {
		return calory;
	}

	public void setCalory(int calory) {
		this.calory = calory;
	}

	public int getTimeInTargetZone() {
		return timeInTargetZone;
	}

	public void setTimeInTargetZone(int timeInTargetZone) {
		this.timeInTargetZone = timeInTargetZone;
	}

	public int getTimeOutTargetZone() {
		return timeOutTargetZone;
	}

	public void setTimeOutTargetZone(int timeOutTargetZone) {
		this.timeOutTargetZone = timeOutTargetZone;
	}

	public int getAvgSpeed() {
		return avgSpeed;
	}

	public void setAvgSpeed(int avgSpeed) {
		this.avgSpeed = avgSpeed;
	}

	public int getMaxSpeed() {
		return maxSpeed;
	}

	public void setMaxSpeed(int maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	public int getAvgRPM() {
		return avgRpm;
	}

	public void setAvgRPM(int avgRpm) {
		this.avgRpm = avgRpm;
	}

	public int getMaxRPM() {
		return maxRpm;
	}

	public void setMaxRPM(int maxRpm) {
		this.maxRpm = maxRpm;
	}

	public int getAvgHR() {
		return avgHr;
	}

	public void setAvgHR(int avgHr) {
		this.avgHr = avgHr;
	}

	public int getMaxHR() {
		return maxHr;
	}

	public void setMaxHR(int maxHr) {
		this.maxHr = maxHr;
	}

	public int getAvgPOWER() {
		return avgPower;
	}

	public void setAvgPOWER(int avgPower) {
		this.avgPower = avgPower;
	}

	public int getMaxPOWER() {
		return maxPower;
	}

	public void setMaxPOWER(int maxPower) {
		this.maxPower = maxPower;
	}

	public int getDist() {
		return dist;
	}

	public void setDist(int dist) {
		this.dist = dist;
	}

	public int getRidingTime() {
		return ridingTime;
	}

	public void setRidingTime(int ridingTime) {
		this.ridingTime = ridingTime;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
