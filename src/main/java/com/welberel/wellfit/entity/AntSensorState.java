/*
 * Packs four sensor-connected flags into the low four bits of an int and back: 0x01 is CSC, 0x02
 * speed, 0x04 RPM and 0x08 HR. The Parcelable form writes and reads that same int, so one writeInt
 * carries the whole state.
 */
package com.welberel.wellfit.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Which ANT sensors the cycle computer reports connected (A0 byte 17, see RidingData).
 */
public class AntSensorState implements Parcelable {
	private boolean CSCConnected;
	private boolean speedConnected;
	private boolean RPMConnected;
	private boolean HRConnected;

	public AntSensorState() {
	}

	/**
	 * Bits above 0x08 are ignored. A value of 0 sets all four flags false, as the no-argument
	 * constructor does.
	 */
	public AntSensorState(int bits) {
		CSCConnected = (bits & 0x01) != 0;
		speedConnected = (bits & 0x02) != 0;
		RPMConnected = (bits & 0x04) != 0;
		HRConnected = (bits & 0x08) != 0;
	}

	public int toBits() {
		return (CSCConnected ? 0x01 : 0) | (speedConnected ? 0x02 : 0) | (RPMConnected ? 0x04 : 0)
				| (HRConnected ? 0x08 : 0);
	}

	public boolean isCSCConnected() {
		return CSCConnected;
	}

	public boolean isSpeedConnected() {
		return speedConnected;
	}

	public boolean isHRConnected() {
		return HRConnected;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(toBits());
	}

	public static final Parcelable.Creator<AntSensorState> CREATOR = new Parcelable.Creator<AntSensorState>() {
		@Override
		public AntSensorState createFromParcel(Parcel source) {
			return new AntSensorState(source.readInt());
		}

		@Override
		public AntSensorState[] newArray(int size) {
			return new AntSensorState[size];
		}
	};
}
