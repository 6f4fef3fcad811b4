/*
 * Plain mutable holder for one weather reading: an id, a temperature, an icon resource, the time
 * in two string forms and the city, each set and read through its own accessor with no checks.
 */
package com.welberel.wellfit.entity;

/**
 * Weather at a time: temperature in whole degrees C, iconId an R.drawable id.
 */
public class Weather {
	/**
	 * Stays 0 until setId is called; any long is kept as given.
	 */
	private long id;
	private int temperature;
	private int iconId;
	/**
	 * Both time strings are stored as given; nothing here keeps weatherTime and
	 * weatherTimeForHuman in step.
	 */
	private String weatherTime;
	private String weatherTimeForHuman;
	private String city;


	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getTemperature() {
		return temperature;
	}

	public void setTemperature(int temperature) {
		this.temperature = temperature;
	}

	public int getIconId() {
		return iconId;
	}

	public void setIconId(int iconId) {
		this.iconId = iconId;
	}

	public String getWeatherTime() {
		return weatherTime;
	}

	public void setWeatherTime(String weatherTime) {
		this.weatherTime = weatherTime;
	}

	public String getWeatherTimeForHuman() {
		return weatherTimeForHuman;
	}

	public void setWeatherTimeForHuman(String weatherTimeForHuman) {
		this.weatherTimeForHuman = weatherTimeForHuman;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}
}
