/*
 * Mirrors the cycle computer's ANT pairing table and the phone's BLE sensor choices, filled from
 * an A1 packet by setA1 and turned back into a D4 packet by toD4. setA1 overwrites only the ANT
 * ids, transmission types and enabled flags, so the BLE flags and cycleComputerName keep whatever
 * the setters last stored. Both directions use the same byte offsets, so toD4 after setA1 re-sends
 * the meter's table, changed only by setter calls in between.
 */
package com.welberel.wellfit.entity;

import com.welberel.wellfit.util.ByteUtil;

/**
 * The ANT sensors paired with the cycle computer and which sensors are in use. 20-byte packets,
 * little-endian, unused bytes 0. Each ANT sensor is a 16-bit device id (0 = none) and a 1-byte
 * transmission type, in the order CSC [2-4], HR [5-7], RPM [8-10], SPEED [11-13] (id, id, type).
 * A1 (meter to phone): [0] 0xA1, [1] ANT enabled: bit0 CSC, bit1 HR, bit2 RPM, bit3 SPEED.
 * D4 (phone to meter): [0] 0xD4, [1] bits 0-3 as in A1, bit4 BLE CSC, bit5 BLE HR, bit6 BLE power,
 * bit7 pure cycle mode (toD4(true): the phone leaves, so the BLE bits are sent as 0).
 */
public class SensorData {
	private int antCSCSensorId;
	private int antCSCTransType;
	private int antHRSensorId;
	private int antHRTransType;
	private int antRPMSensorId;
	private int antRPMTransType;
	private int antSpeedSensorId;
	private int antSpeedTransType;
	private boolean antCSCSensorEnabled;
	private boolean antHRSensorEnabled;
	private boolean antRPMSensorEnabled;
	private boolean antSpeedSensorEnabled;
	/**
	 * BLE choices are phone-side only: setA1 never sets them, and toD4 sends them only when
	 * pureCycleMode is false.
	 */
	private boolean bleCSCSensorEnabled;
	private boolean bleHRSensorEnabled;
	private boolean blePowerSensorEnabled;
	private String cycleComputerName;

	/**
	 * Needs at least 14 bytes, or indexing throws ArrayIndexOutOfBoundsException; bytes 14 onward
	 * are ignored.
	 */
	public void setA1(byte[] b) {
		// Bits 4-7 of the flags byte are ignored, so A1 cannot change the BLE flags.
		int flags = b[1] & 0xFF;
		antCSCSensorEnabled = (flags & 0x01) != 0;
		antHRSensorEnabled = (flags & 0x02) != 0;
		antRPMSensorEnabled = (flags & 0x04) != 0;
		antSpeedSensorEnabled = (flags & 0x08) != 0;
		antCSCSensorId = ByteUtil.toInt(b[2], b[3]);
		antCSCTransType = b[4] & 0xFF;
		antHRSensorId = ByteUtil.toInt(b[5], b[6]);
		antHRTransType = b[7] & 0xFF;
		antRPMSensorId = ByteUtil.toInt(b[8], b[9]);
		antRPMTransType = b[10] & 0xFF;
		antSpeedSensorId = ByteUtil.toInt(b[11], b[12]);
		antSpeedTransType = b[13] & 0xFF;
	}

	/**
	 * Builds a fresh 20-byte array each call, so bytes 14-19 are always 0 and the object's state
	 * is left unchanged.
	 */
	public byte[] toD4(boolean pureCycleMode) {
		byte[] b = new byte[20];
		b[0] = (byte) 0xD4;
		int flags = (antCSCSensorEnabled ? 0x01 : 0) | (antHRSensorEnabled ? 0x02 : 0)
				| (antRPMSensorEnabled ? 0x04 : 0) | (antSpeedSensorEnabled ? 0x08 : 0);
		// Example: CSC and HR enabled with BLE HR on gives 0x01|0x02|0x20 = 0x23 when
		// pureCycleMode is false, but 0x03|0x80 = 0x83 when true, the stored BLE flags being kept
		// but not sent.
		if (pureCycleMode) {
			flags |= 0x80;
		} else {
			flags |= (bleCSCSensorEnabled ? 0x10 : 0) | (bleHRSensorEnabled ? 0x20 : 0)
					| (blePowerSensorEnabled ? 0x40 : 0);
		}
		// The cast keeps the low 8 bits, so 0x83 is stored as the byte -125 and reads back as 0x83
		// once masked with 0xFF.
		b[1] = (byte) flags;
		put(b, 2, antCSCSensorId, antCSCTransType);
		put(b, 5, antHRSensorId, antHRTransType);
		put(b, 8, antRPMSensorId, antRPMTransType);
		put(b, 11, antSpeedSensorId, antSpeedTransType);
		return b;
	}

	/**
	 * Clears only the four ANT flags; ids and transmission types remain and are still written by
	 * the next toD4, with their enable bits 0.
	 */
	public void setAllAntSensorDisable() {
		antCSCSensorEnabled = false;
		antHRSensorEnabled = false;
		antRPMSensorEnabled = false;
		antSpeedSensorEnabled = false;
	}

	/**
	 * Writes a 16-bit id low byte first, then the type byte; e.g. id 0x1234 with type 1 gives
	 * 0x34, 0x12, 0x01, and higher id bits are dropped, so 0x11234 is sent as 0x1234.
	 */
	private static void put(byte[] b, int i, int id, int transType) {
		b[i] = (byte) (id & 0xFF);
		b[i + 1] = (byte) (id >> 8 & 0xFF);
		b[i + 2] = (byte) (transType & 0xFF);
	}

	public int getAntCSCSensorId() {
		return antCSCSensorId;
	}

	public void setAntCSCSensorId(int antCSCSensorId) {
		this.antCSCSensorId = antCSCSensorId;
	}

	public int getAntCSCTransType() {
		return antCSCTransType;
	}

	public void setAntCSCTransType(int antCSCTransType) {
		this.antCSCTransType = antCSCTransType;
	}

	public int getAntHRSensorId() {
		return antHRSensorId;
	}

	public void setAntHRSensorId(int antHRSensorId) {
		this.antHRSensorId = antHRSensorId;
	}

	public int getAntHRTransType() {
		return antHRTransType;
	}

	public void setAntHRTransType(int antHRTransType) {
		this.antHRTransType = antHRTransType;
	}

	public int getAntRPMSensorId() {
		return antRPMSensorId;
	}

	public void setAntRPMSensorId(int antRPMSensorId) {
		this.antRPMSensorId = antRPMSensorId;
	}

	public int getAntRPMTransType() {
		return antRPMTransType;
	}

	public void setAntRPMTransType(int antRPMTransType) {
		this.antRPMTransType = antRPMTransType;
	}

	public int getAntSpeedSensorId() {
		return antSpeedSensorId;
	}

	public void setAntSpeedSensorId(int antSpeedSensorId) {
		this.antSpeedSensorId = antSpeedSensorId;
	}

	public int getAntSpeedTransType() {
		return antSpeedTransType;
	}

	public void setAntSpeedTransType(int antSpeedTransType) {
		this.antSpeedTransType = antSpeedTransType;
	}

	public boolean isAntCSCSensorEnabled() {
		return antCSCSensorEnabled;
	}

	public void setAntCSCSensorEnabled(boolean antCSCSensorEnabled) {
		this.antCSCSensorEnabled = antCSCSensorEnabled;
	}

	public boolean isAntHRSensorEnabled() {
		return antHRSensorEnabled;
	}

	public void setAntHRSensorEnabled(boolean antHRSensorEnabled) {
		this.antHRSensorEnabled = antHRSensorEnabled;
	}

	public boolean isAntRPMSensorEnabled() {
		return antRPMSensorEnabled;
	}

	public void setAntRPMSensorEnabled(boolean antRPMSensorEnabled) {
		this.antRPMSensorEnabled = antRPMSensorEnabled;
	}

	public boolean isAntSpeedSensorEnabled() {
		return antSpeedSensorEnabled;
	}

	public void setAntSpeedSensorEnabled(boolean antSpeedSensorEnabled) {
		this.antSpeedSensorEnabled = antSpeedSensorEnabled;
	}

	public boolean isBleCSCSensorEnabled() {
		return bleCSCSensorEnabled;
	}

	public void setBleCSCSensorEnabled(boolean bleCSCSensorEnabled) {
		this.bleCSCSensorEnabled = bleCSCSensorEnabled;
	}

	public boolean isBleHRSensorEnabled() {
		return bleHRSensorEnabled;
	}

	public void setBleHRSensorEnabled(boolean bleHRSensorEnabled) {
		this.bleHRSensorEnabled = bleHRSensorEnabled;
	}

	public boolean isBlePowerSensorEnabled() {
		return blePowerSensorEnabled;
	}

	public void setBlePowerSensorEnabled(boolean blePowerSensorEnabled) {
		this.blePowerSensorEnabled = blePowerSensorEnabled;
	}

	public String getCycleComputerName() {
		return cycleComputerName;
	}

	public void setCycleComputerName(String cycleComputerName) {
		this.cycleComputerName = cycleComputerName;
	}
}
