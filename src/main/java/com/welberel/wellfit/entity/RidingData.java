package com.welberel.wellfit.entity;

import com.welberel.wellfit.util.ByteUtil;

/**
 * Live riding data. Multi-byte fields are little-endian and unsigned unless noted; packets are 20
 * bytes, unused bytes 0. Counts wrap at 8 bits, event times (1/1024 s) at 16 bits.
 * A0 (meter to phone): [0] 0xA0, [1] lap index, [2] lap state (1 = START, 0 = STOP),
 * [3] speed count, [4-5] speed time, [6] cadence count, [7-8] cadence time, [9] HR count,
 * [10-11] HR time, batteries in %: [12] cycle computer, [13] SPD, [14] RPM, [15] HR, [16] CSC,
 * [17] ANT sensors connected: bit0 CSC, bit1 speed, bit2 RPM, bit3 HR.
 * C0 (phone to meter): [0] 0xC0, [1] temperature C (signed), [2-3] altitude m (signed),
 * [4] phone battery % (-1 = 0xFF), [5] speed count, [6-7] speed time, [8] cadence count,
 * [9-10] cadence time, [11] HR count, [12-13] HR time, [14] CSC battery, [15] HR battery,
 * [16] BLE sensor state (bit2 CSC, bit3 HR). Each field is masked to its width.
 */
public class RidingData {
	private int[] lapCheckResult = new int[2];
	private int speedCount;
	private int speedTime;
	private int cadenceCount;
	private int cadenceTime;
	private int heartrateCount;
	private int heartrateTime;
	private int cycleComputerBattery;
	private int SPDBattery;
	private int RPMBattery;
	private int HRBattery;
	private int CSCBattery;
	private AntSensorState antSensorState = new AntSensorState();
	private int temperature;
	private int altitude;
	private int phoneBattery;
	private int bleSensorState;

	public void setA0(byte[] b) {
		lapCheckResult = new int[] { b[1] & 0xFF, b[2] & 0xFF };
		speedCount = b[3] & 0xFF;
		speedTime = ByteUtil.toInt(b[4], b[5]);
		cadenceCount = b[6] & 0xFF;
		cadenceTime = ByteUtil.toInt(b[7], b[8]);
		heartrateCount = b[9] & 0xFF;
		heartrateTime = ByteUtil.toInt(b[10], b[11]);
		cycleComputerBattery = b[12] & 0xFF;
		SPDBattery = b[13] & 0xFF;
		RPMBattery = b[14] & 0xFF;
		HRBattery = b[15] & 0xFF;
		CSCBattery = b[16] & 0xFF;
		antSensorState = new AntSensorState(b[17] & 0xFF);
	}

	public byte[] toC0() {
		byte[] b = new byte[20];
		b[0] = (byte) 0xC0;
		b[1] = (byte) temperature;
		put16(b, 2, altitude);
		b[4] = (byte) phoneBattery;
		b[5] = (byte) speedCount;
		put16(b, 6, speedTime);
		b[8] = (byte) cadenceCount;
		put16(b, 9, cadenceTime);
		b[11] = (byte) heartrateCount;
		put16(b, 12, heartrateTime);
		b[14] = (byte) CSCBattery;
		b[15] = (byte) HRBattery;
		b[16] = (byte) bleSensorState;
		return b;
	}

	private static void put16(byte[] b, int i, int v) {
		b[i] = (byte) (v & 0xFF);
		b[i + 1] = (byte) (v >> 8 & 0xFF);
	}

	public int[] getLapCheckResult() {
		return lapCheckResult;
	}

	public int getSpeedCount() {
		return speedCount;
	}

	public void setSpeedCount(int speedCount) {
		this.speedCount = speedCount;
	}

	public int getSpeedTime() {
		return speedTime;
	}

	public void setSpeedTime(int speedTime) {
		this.speedTime = speedTime;
	}

	public int getCadenceCount() {
		return cadenceCount;
	}

	public void setCadenceCount(int cadenceCount) {
		this.cadenceCount = cadenceCount;
	}

	public int getCadenceTime() {
		return cadenceTime;
	}

	public void setCadenceTime(int cadenceTime) {
		this.cadenceTime = cadenceTime;
	}

	public int getHeartrateCount() {
		return heartrateCount;
	}

	public void setHeartrateCount(int heartrateCount) {
		this.heartrateCount = heartrateCount;
	}

	public int getHeartrateTime() {
		return heartrateTime;
	}

	public void setHeartrateTime(int heartrateTime) {
		this.heartrateTime = heartrateTime;
	}

	public int getCycleComputerBattery() {
		return cycleComputerBattery;
	}

	public int getSPDBattery() {
		return SPDBattery;
	}

	public int getRPMBattery() {
		return RPMBattery;
	}

	public int getHRBattery() {
		return HRBattery;
	}

	public void setHRBattery(int HRBattery) {
		this.HRBattery = HRBattery;
	}

	public int getCSCBattery() {
		return CSCBattery;
	}

	public void setCSCBattery(int CSCBattery) {
		this.CSCBattery = CSCBattery;
	}

	public AntSensorState getAntSensorState() {
		return antSensorState;
	}

	public void setTemperature(int temperature) {
		this.temperature = temperature;
	}

	public void setAltitude(int altitude) {
		this.altitude = altitude;
	}

	public void setPhoneBattery(int phoneBattery) {
		this.phoneBattery = phoneBattery;
	}

	public void setBleSensorState(int bleSensorState) {
		this.bleSensorState = bleSensorState;
	}
}
