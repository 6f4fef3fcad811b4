package com.welberel.wellfit.entity;

/**
 * Stored as a boolean: true is METRIC.
 */
public enum Unit {
	METRIC, IMPERIAL;

	public static Unit get(boolean value) {
		return value ? METRIC : IMPERIAL;
	}

	public boolean toValue() {
		return this == METRIC;
	}
}
