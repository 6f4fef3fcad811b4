/*
 * Pairs a speed with its pacer state; both fields serialize, an enum being Serializable by
 * definition, and pacerEnum may stay null.
 */
package com.welberel.wellfit.entity;

import java.io.Serializable;

/**
 * Speed in km/h; travels as an Intent extra.
 */
public class SpeedDisplayValue implements Serializable {
	private double value;
	private PacerEnum pacerEnum;

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public PacerEnum getPacerEnum() {
		return pacerEnum;
	}

	public void setPacerEnum(PacerEnum pacerEnum) {
		this.pacerEnum = pacerEnum;
	}
}
