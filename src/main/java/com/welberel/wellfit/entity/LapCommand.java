package com.welberel.wellfit.entity;

/**
 * Lap state, starting at lap 1, STOP.
 * Packet E0 (meter to phone, lap button) and toBytes() (phone to meter), 4 bytes each:
 * [0] 0xE0, [1] 0x14, [2] lap number (1..30), [3] status (1 = START, 0 = STOP).
 */
public class LapCommand {
	private int lap = 1;
	private LapStatus status = LapStatus.STOP;

	public void setE0(byte[] bytes) {
		lap = bytes[2] & 0xFF;
		status = (bytes[3] & 0xFF) == 1 ? LapStatus.START : LapStatus.STOP;
	}

	public byte[] toBytes() {
		return new byte[] { (byte) 0xE0, (byte) 0x14, (byte) (lap & 0xFF),
				(byte) (status == LapStatus.START ? 1 : 0) };
	}

	public int getLap() {
		return lap;
	}

	public LapStatus getStatus() {
		return status;
	}

	public void toNextLap() {
		lap++;
	}

	public void toNextStatus() {
		status = status == LapStatus.START ? LapStatus.STOP : LapStatus.START;
	}
}
