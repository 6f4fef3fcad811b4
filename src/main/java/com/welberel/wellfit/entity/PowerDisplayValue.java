/*
 * Mutable holder for one power value to display, 0 until set.
 */
package com.welberel.wellfit.entity;

public class PowerDisplayValue {
	private int value;

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
