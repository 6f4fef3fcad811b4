/*
 * Pacer states attached to displayed speed and cadence values.
 */
package com.welberel.wellfit.entity;

public enum PacerEnum {
	DEFAULT, UP, DOWN, MEDIUM
}
