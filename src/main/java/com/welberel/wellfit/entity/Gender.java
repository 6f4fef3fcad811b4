package com.welberel.wellfit.entity;

/**
 * Stored as a boolean: true is MALE.
 */
public enum Gender {
	MALE, FEMALE;

	public static Gender get(boolean value) {
		return value ? MALE : FEMALE;
	}

	public boolean toValue() {
		return this == MALE;
	}
}
