package com.welberel.wellfit.entity;

/**
 * The cycle computer's operating phase and firmware version.
 * A4 (meter to phone): [0] 0xA4, [1] mode: 0 disconnection, 1 riding, 2 pause, 3 sleeping.
 * A5 (meter to phone): [0] 0xA5, [1] firmware major, [2] firmware minor.
 */
public class PhaseData {
	private int mode;
	private int firmwareMajor;
	private int firmwareMinor;

	public void setA4(byte[] bytes) {
		mode = bytes[1] & 0xFF;
	}

	public void setA5(byte[] bytes) {
		firmwareMajor = bytes[1] & 0xFF;
		firmwareMinor = bytes[2] & 0xFF;
	}

	public int getMode() {
		return mode;
	}

	public int getFirmwareMajor() {
		return firmwareMajor;
	}

	public int getFirmwareMinor() {
		return firmwareMinor;
	}
}
