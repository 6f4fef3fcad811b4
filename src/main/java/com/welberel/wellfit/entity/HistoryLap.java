/*
 * Carries one lap's summary figures as a mutable bean: every field starts at 0 and each of the
 * nineteen has a getter and a setter that store or return it unchanged, with no range checks and
 * no derived values. The lap's end time is not stored; nothing here computes it from time,
 * ridingTime and pauseTime.
 */
package com.welberel.wellfit.entity;

/**
 * One lap of a ride (superId = HistoryData id). Units as in HistoryData; pauseTime 0 means
 * end = time + ridingTime, -999 marks a lap downloaded from the cycle computer.
 */
public class HistoryLap {
	/**
	 * Record id; it stays 0 until setId runs, since nothing here assigns it.
	 */
	private long id;
	private long superId;
	/**
	 * Lap position within its ride; nothing here checks that it is unique or in sequence.
	 */
	private int index;
	private int time;
	private int distance;
	private int ridingTime;
	private int avgSpeed;
	private int maxSpeed;
	/**
	 * The RPM and HR fields are reached through getAvgRPM, setMaxHR and the like, so field and
	 * accessor names differ in case.
	 */
	private int avgRpm;
	private int maxRpm;
	private int avgHr;
	private int maxHr;
	private int avgPower;
	private int maxPower;
	private int pedalRevolution;
	private int calory;
	private int timeInTargetZone;
	private int timeOutTargetZone;
	/**
	 * The only long besides the two ids; any value is stored as given, and no accessor treats 0 or
	 * -999 specially.
	 */
	private long pauseTime;


	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getSuperId() {
		return superId;
	}

	public void setSuperId(long superId) {
		this.superId = superId;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int getRidingTime() {
		return ridingTime;
	}

	public void setRidingTime(int ridingTime) {
		this.ridingTime = ridingTime;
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

	public int getAvgPower() {
		return avgPower;
	}

	public void setAvgPower(int avgPower) {
		this.avgPower = avgPower;
	}

	public int getMaxPower() {
		return maxPower;
	}

	public void setMaxPower(int maxPower) {
		this.maxPower = maxPower;
	}

	public int getPedalRevolution() {
		return pedalRevolution;
	}

	public void setPedalRevolution(int pedalRevolution) {
		this.pedalRevolution = pedalRevolution;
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

	public long getPauseTime() {
		return pauseTime;
	}

	public void setPauseTime(long pauseTime) {
		this.pauseTime = pauseTime;
	}
}
