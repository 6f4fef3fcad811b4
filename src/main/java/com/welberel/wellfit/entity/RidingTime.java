/*
 * Splits a stored second count into hours, minutes and seconds on each call; hours do not wrap at
 * 24, so 90061 s prints as 25:01:01.
 */
package com.welberel.wellfit.entity;

import java.util.Locale;

/**
 * A riding duration; toString() gives "HH:MM:SS".
 */
public class RidingTime {
	private long totalSeconds;

	public void setTotalSeconds(long totalSeconds) {
		this.totalSeconds = totalSeconds;
	}

	public int getHour() {
		return (int) (totalSeconds / 3600);
	}

	public int getMinute() {
		return (int) (totalSeconds % 3600 / 60);
	}

	public int getSecond() {
		return (int) (totalSeconds % 60);
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "%02d:%02d:%02d", getHour(), getMinute(), getSecond());
	}
}
