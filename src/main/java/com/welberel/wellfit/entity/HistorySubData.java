/*
 * Holds one recorded sample: index, speed, cadence and heart rate are fixed by the four-argument
 * constructor and have getters only, while power, altitude and position are filled in afterwards
 * through setters.
 */
package com.welberel.wellfit.entity;

/**
 * One ride sample: speed 0.1 km/h, rpm, bpm, W, altitude m, lat/lon degrees (0,0 = no fix).
 */
public class HistorySubData {
	private long id;
	private long superId;
	private int index;
	private int speed;
	private int rpm;
	private int hr;
	private int power;
	private double alt;
	private double lat;
	private double lon;

	/**
	 * Leaves every field at 0; index, speed, rpm and hr then stay 0, as no setter exists for them.
	 */
	public HistorySubData() {
	}

	public HistorySubData(int index, int speed, int rpm, int hr) {
		this.index = index;
		this.speed = speed;
		this.rpm = rpm;
		this.hr = hr;
	}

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

	public int getSpeed() {
		return speed;
	}

	public int getRPM() {
		return rpm;
	}

	public int getHR() {
		return hr;
	}

	public int getPower() {
		return power;
	}

	public void setPower(int power) {
		this.power = power;
	}

	public double getAlt() {
		return alt;
	}

	public void setAlt(double alt) {
		this.alt = alt;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}
}
