/*
 * Pairs a cadence value with its pacer state; pacerEnum is null until set.
 */
package com.welberel.wellfit.entity;

public class RPMDisplayValue {
	private int value;
	private PacerEnum pacerEnum;

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public PacerEnum getPacerEnum() {
		return pacerEnum;
	}

	public void setPacerEnum(PacerEnum pacerEnum) {
		this.pacerEnum = pacerEnum;
	}
}
