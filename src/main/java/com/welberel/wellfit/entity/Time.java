/*
 * Holds a date and time as six ints, read once from the phone's calendar or given directly; no
 * setter changes them afterwards.
 */
package com.welberel.wellfit.entity;

import java.util.Calendar;

/**
 * A clock reading (the phone's clock when built with no arguments), sent in D0 and read from A2.
 */
public class Time {
	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;
	private int second;

	public Time() {
		// Uses the default time zone, so the values are local clock time.
		Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		// Calendar months start at 0, so January is stored as 1, in the same form the other
		// constructor takes.
		month = c.get(Calendar.MONTH) + 1;
		day = c.get(Calendar.DAY_OF_MONTH);
		hour = c.get(Calendar.HOUR_OF_DAY);
		minute = c.get(Calendar.MINUTE);
		second = c.get(Calendar.SECOND);
	}

	public Time(int year, int month, int day, int hour, int minute, int second) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	public int getDay() {
		return day;
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	public int getSecond() {
		return second;
	}
}
