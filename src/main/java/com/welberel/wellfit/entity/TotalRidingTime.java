package com.welberel.wellfit.entity;

/**
 * The cycle computer's total riding time in seconds (D1/A3); a new one is 0.
 */
public class TotalRidingTime {
	private long totalSeconds;

	public long getTotalSeconds() {
		return totalSeconds;
	}

	public void setTotalSeconds(long totalSeconds) {
		this.totalSeconds = totalSeconds;
	}
}
