package com.welberel.wellfit.entity;

/**
 * toString() is the shown title and the "SensorType" intent extra; get(String) inverts it and also
 * accepts the constant name in any case (as an NFC tag's "Type" may carry it).
 */
public enum SensorTypeEnum {
	CYCLE_COMPUTER("Cycle Computer"), HR("Heart Rate"), CSC("Speed & Cadence"), SPEED("Speed"),
	RPM("Cadence"), POWER("Power");

	private final String text;

	SensorTypeEnum(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}

	public static SensorTypeEnum get(String value) {
		for (SensorTypeEnum e : values()) {
			if (e.text.equals(value) || e.name().equalsIgnoreCase(value)) {
				return e;
			}
		}
		return null;
	}
}
