/*
 * Holds four battery readings, for the cycle computer and the HR, RPM and SPD sensors, as ints
 * starting at 0 and stored without range checks; the accessors spell HR, RPM and SPD in capitals
 * although the fields do not.
 */
package com.welberel.wellfit.entity;

public class SensorBatteryData {
	private int cyclecomputerBatteryValue;
	private int hrBatteryValue;
	private int rpmBatteryValue;
	private int spdBatteryValue;


	public int getCyclecomputerBatteryValue() {
		return cyclecomputerBatteryValue;
	}

	public void setCyclecomputerBatteryValue(int cyclecomputerBatteryValue) {
		this.cyclecomputerBatteryValue = cyclecomputerBatteryValue;
	}

	public int getHRBatteryValue() {
		return hrBatteryValue;
	}

	public void setHRBatteryValue(int hrBatteryValue) {
		this.hrBatteryValue = hrBatteryValue;
	}

	public int getRPMBatteryValue() {
		return rpmBatteryValue;
	}

	public void setRPMBatteryValue(int rpmBatteryValue) {
		this.rpmBatteryValue = rpmBatteryValue;
	}

	public int getSPDBatteryValue() {
		return spdBatteryValue;
	}

	public void setSPDBatteryValue(int spdBatteryValue) {
		this.spdBatteryValue = spdBatteryValue;
	}
}
