/*
 * Immutable once built; the constructor stores both bounds as given.
 */
package com.welberel.wellfit.entity;

/**
 * Target heart-rate zone in bpm.
 */
public class HeartRateRange {
	private int min;
	private int max;

	public HeartRateRange(int min, int max) {
		this.min = min;
		this.max = max;
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}
}
