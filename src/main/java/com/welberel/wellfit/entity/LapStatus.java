/*
 * Lap state that LapCommand toggles between and encodes as 1 or 0.
 */
package com.welberel.wellfit.entity;

public enum LapStatus {
	START, STOP
}
