package com.welberel.wellfit.stubs.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.welberel.wellfit.entity.Gender;
import com.welberel.wellfit.entity.HistoryData;
import com.welberel.wellfit.entity.HistoryLap;
import com.welberel.wellfit.entity.HistorySubData;
import com.welberel.wellfit.entity.Unit;
import com.welberel.wellfit.entity.UserProfile;
import com.welberel.wellfit.util.GattAttributes;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the maker's BLE cycle computer: service and characteristics as GattAttributes names
 * them (notify 0xFFF1 meter to phone, write 0xFFF2 phone to meter); advertises the 128-bit UUID
 * 7905f431-b5ce-4e99-a40f-4b1e122d00d0 with its name in the scan response. Packets follow the layouts
 * in the entity classes: A0 RidingData, A1 SensorData, A2/A3 UserProfile, E0 keys (LapCommand,
 * BleCycleComputerHandler). What the app writes it keeps: D0/D1 become the profile it reports, D4
 * the ANT pairing, and E0 29 t pairs the ANT sensor of type t (1 speed, 2 RPM, 3 HR, 4 CSC) that the
 * caller put in range, answered by A1. It holds the rides its caller gives, numbered 0, 1, ... in
 * order of adding, and answers E0 22 id 00 / 01 start length / 02 with B1 packets (B1, packet number
 * uint16 from 0, up to 17 bytes): the 32-byte header (all zero for an id it does not hold), 4 bytes a
 * sample, 29 bytes a lap, in HistoryDataHandler's layouts; it keeps kcal, 0.1 km and lap 0.1 kcal,
 * so HistoryData's calory and dist and the lap's distance are divided, and the lap's calory multiplied,
 * by what HistoryDataHandler multiplies or divides them by.
 */
public class CycleComputerStandIn extends BleDeviceStandIn {
	public static final UUID ADVERTISED_UUID = UUID.fromString("7905f431-b5ce-4e99-a40f-4b1e122d00d0");
	public static final int KEY_MUSIC = 0x11;
	public static final int KEY_NEXT_SONG = 0x12;
	public static final int KEY_PREVIOUS_SONG = 0x13;
	public static final int KEY_LAP = 0x14;
	public static final int KEY_VOLUME_UP = 0x15;
	public static final int KEY_VOLUME_DOWN = 0x16;
	public static final int KEY_RESET_RIDE = 0x26;
	public static final int KEY_RESET_LAPS = 0x27;
	public static final int KEY_STOP_DOWNLOAD = 0x92;
	private static final int PAYLOAD = 17;
	/** A1 slot (CSC 0, HR 1, RPM 2, SPEED 3) of each E0 29 search type 1..4. */
	private static final int[] SLOT_OF_SEARCH_TYPE = {-1, 3, 2, 1, 0};

	/** One A0 packet's values, as the layout in RidingData names them. */
	public static class RidingValues {
		public int lapIndex;
		public int lapState;
		public int speedCount;
		public int speedTime;
		public int cadenceCount;
		public int cadenceTime;
		public int heartRateCount;
		public int heartRateTime;
		public int cycleComputerBattery;
		public int speedBattery;
		public int cadenceBattery;
		public int heartRateBattery;
		public int cscBattery;
		/** bit0 CSC, bit1 speed, bit2 RPM, bit3 HR. */
		public int antSensorsConnected;
	}

	private static class Ride {
		final HistoryData summary;
		final List<HistorySubData> samples;
		final List<HistoryLap> laps;

		Ride(HistoryData summary, List<HistorySubData> samples, List<HistoryLap> laps) {
			this.summary = summary;
			this.samples = samples;
			this.laps = laps;
		}
	}

	private BluetoothGattCharacteristic mNotify;
	private final List<Ride> mRides = Collections.synchronizedList(new ArrayList<Ride>());
	private final int[][] mAntInRange = new int[4][];
	private final int[][] mAnt = new int[4][2];
	private int mAntEnabled;
	private byte[] mProfileA2;
	private byte[] mProfileA3;

	public CycleComputerStandIn(String address, String name) {
		super(address, name);
	}

	@Override
	protected List<BluetoothGattService> createServices() {
		BluetoothGattService service = new BluetoothGattService(UUID.fromString(GattAttributes.CYCLE_COMPUTER_UNKNOWN_SERVICE),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		mNotify = addNotifyCharacteristic(service, UUID.fromString(GattAttributes.CYCLE_COMPUTER_UNKNOWN_READ_CHARA));
		service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(GattAttributes.CYCLE_COMPUTER_UNKNOWN_WRITE_CHARA),
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE));
		return Collections.singletonList(service);
	}

	@Override
	protected byte[] advertisement() {
		byte[] uuid = new byte[16];
		long lsb = ADVERTISED_UUID.getLeastSignificantBits();
		long msb = ADVERTISED_UUID.getMostSignificantBits();
		for (int i = 0; i < 8; i++) {
			uuid[i] = (byte) (lsb >> (8 * i));
			uuid[i + 8] = (byte) (msb >> (8 * i));
		}
		return concat(adStructure(0x01, new byte[] {0x06}), adStructure(0x07, uuid), completeLocalName());
	}

	public boolean sendRidingData(RidingValues v) {
		byte[] b = new byte[20];
		b[0] = (byte) 0xA0;
		b[1] = (byte) v.lapIndex;
		b[2] = (byte) v.lapState;
		b[3] = (byte) v.speedCount;
		put(b, 4, 2, v.speedTime);
		b[6] = (byte) v.cadenceCount;
		put(b, 7, 2, v.cadenceTime);
		b[9] = (byte) v.heartRateCount;
		put(b, 10, 2, v.heartRateTime);
		b[12] = (byte) v.cycleComputerBattery;
		b[13] = (byte) v.speedBattery;
		b[14] = (byte) v.cadenceBattery;
		b[15] = (byte) v.heartRateBattery;
		b[16] = (byte) v.cscBattery;
		b[17] = (byte) v.antSensorsConnected;
		return sendNotification(mNotify, b);
	}

	/** A key on the meter: E0, key, then its parameters (lap: number, 1 start / 0 stop; music: 0 play, 1 or 2 pause). */
	public boolean pressKey(int key, int... params) {
		byte[] b = new byte[2 + params.length];
		b[0] = (byte) 0xE0;
		b[1] = (byte) key;
		for (int i = 0; i < params.length; i++) {
			b[2 + i] = (byte) params[i];
		}
		return sendNotification(mNotify, b);
	}

	/** An ANT sensor that an E0 29 search of searchType (1 speed, 2 RPM, 3 HR, 4 CSC) will find. */
	public synchronized void setAntSensorInRange(int searchType, int id, int transmissionType) {
		mAntInRange[SLOT_OF_SEARCH_TYPE[searchType]] = new int[] {id, transmissionType};
	}

	/** Reports the ANT sensors the meter is paired with (A1). */
	public synchronized boolean sendSensorData() {
		byte[] b = new byte[20];
		b[0] = (byte) 0xA1;
		b[1] = (byte) mAntEnabled;
		for (int slot = 0; slot < 4; slot++) {
			put(b, 2 + slot * 3, 2, mAnt[slot][0]);
			b[4 + slot * 3] = (byte) mAnt[slot][1];
		}
		return sendNotification(mNotify, b);
	}

	/** The profile the meter holds from now on, as D0/D1 from the app would set it. */
	public synchronized void setProfile(UserProfile p, boolean clockBit) {
		byte[] a2 = new byte[20];
		a2[0] = (byte) 0xA2;
		a2[1] = (byte) ((p.getUnit() == Unit.METRIC ? 0x01 : 0) | (p.getGender() == Gender.MALE ? 0x02 : 0) | (clockBit ? 0x04 : 0));
		a2[2] = (byte) p.getAge();
		a2[3] = (byte) Math.round(p.getHeight());
		put(a2, 4, 2, Math.round(p.getWeight() * 10));
		put(a2, 6, 2, Math.round(p.getWheelCircumference()));
		a2[8] = (byte) p.getHeartRateRange().getMin();
		a2[9] = (byte) p.getHeartRateRange().getMax();
		a2[10] = (byte) p.getRPMLimit();
		if (p.getTime() != null) {
			a2[11] = (byte) (p.getTime().getYear() - 2000);
			a2[12] = (byte) p.getTime().getMonth();
			a2[13] = (byte) p.getTime().getDay();
			a2[14] = (byte) p.getTime().getHour();
			a2[15] = (byte) p.getTime().getMinute();
			a2[16] = (byte) p.getTime().getSecond();
		}
		byte[] a3 = new byte[20];
		a3[0] = (byte) 0xA3;
		put(a3, 1, 4, Math.round(p.getOdometer() * 10));
		put(a3, 5, 3, p.getTotalKcal());
		put(a3, 8, 3, p.getTotalPedalRevolution());
		put(a3, 11, 4, p.getTotalRidingTime() == null ? 0 : p.getTotalRidingTime().getTotalSeconds());
		mProfileA2 = a2;
		mProfileA3 = a3;
	}

	/** Reports the profile it holds (A2 then A3); false when it holds none. */
	public boolean sendProfile() {
		byte[] a2;
		byte[] a3;
		synchronized (this) {
			a2 = mProfileA2;
			a3 = mProfileA3;
		}
		return a2 != null && a3 != null && sendNotification(mNotify, a2) && sendNotification(mNotify, a3);
	}

	/** Adds a ride to the meter's memory; the header's data and lap sizes are the list sizes. */
	public void addRide(HistoryData summary, List<HistorySubData> samples, List<HistoryLap> laps) {
		mRides.add(new Ride(summary, new ArrayList<HistorySubData>(samples), new ArrayList<HistoryLap>(laps)));
	}

	public int getRideCount() {
		return mRides.size();
	}

	@Override
	protected void onWrite(byte[] b) {
		if (b.length < 2) {
			return;
		}
		int command = b[0] & 0xFF;
		if (command == 0xE0 && b[1] == 0x22 && b.length >= 4) {
			Ride ride = (b[2] & 0xFF) < mRides.size() ? mRides.get(b[2] & 0xFF) : null;
			if (b[3] == 0x00) {
				sendB1(header(ride));
			} else if (b[3] == 0x01 && b.length >= 8) {
				sendB1(samples(ride, get(b, 4, 2), get(b, 6, 2)));
			} else if (b[3] == 0x02) {
				sendB1(laps(ride));
			}
		} else if (command == 0xE0 && b[1] == 0x29 && b.length >= 3) {
			int type = b[2] & 0xFF;
			synchronized (this) {
				if (type >= 1 && type <= 4 && mAntInRange[SLOT_OF_SEARCH_TYPE[type]] != null) {
					int slot = SLOT_OF_SEARCH_TYPE[type];
					mAnt[slot] = mAntInRange[slot].clone();
					mAntEnabled |= 1 << slot;
				}
			}
			sendSensorData();
		} else if (command == 0xD4 && b.length >= 14) {
			synchronized (this) {
				mAntEnabled = b[1] & 0x0F;
				for (int slot = 0; slot < 4; slot++) {
					mAnt[slot] = new int[] {get(b, 2 + slot * 3, 2), b[4 + slot * 3] & 0xFF};
				}
			}
		} else if ((command == 0xD0 || command == 0xD1) && b.length >= 17) {
			byte[] kept = Arrays.copyOf(b, 20);
			kept[0] = (byte) (command == 0xD0 ? 0xA2 : 0xA3);
			synchronized (this) {
				if (command == 0xD0) {
					mProfileA2 = kept;
				} else {
					mProfileA3 = kept;
				}
			}
		}
	}

	private static byte[] header(Ride ride) {
		byte[] h = new byte[32];
		if (ride == null) {
			return h;
		}
		HistoryData d = ride.summary;
		put(h, 0, 4, d.getStartRidingTime());
		put(h, 4, 2, ride.samples.size());
		put(h, 6, 1, ride.laps.size());
		put(h, 7, 3, d.getCalory() / 100);
		put(h, 10, 3, d.getTimeInTargetZone());
		put(h, 13, 3, d.getTimeOutTargetZone());
		put(h, 16, 2, d.getAvgSpeed());
		put(h, 18, 2, d.getMaxSpeed());
		put(h, 20, 1, d.getAvgRPM());
		put(h, 21, 1, d.getMaxRPM());
		put(h, 22, 1, d.getAvgHR());
		put(h, 23, 1, d.getMaxHR());
		put(h, 24, 4, d.getDist() / 10);
		put(h, 28, 4, d.getRidingTime());
		return h;
	}

	private static byte[] samples(Ride ride, int start, int length) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = start; ride != null && i < start + length && i < ride.samples.size(); i++) {
			HistorySubData s = ride.samples.get(i);
			byte[] b = new byte[4];
			put(b, 0, 2, s.getSpeed());
			put(b, 2, 1, s.getRPM());
			put(b, 3, 1, s.getHR());
			out.write(b, 0, 4);
		}
		return out.toByteArray();
	}

	private static byte[] laps(Ride ride) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; ride != null && i < ride.laps.size(); i++) {
			HistoryLap l = ride.laps.get(i);
			byte[] b = new byte[29];
			put(b, 0, 3, l.getTime());
			put(b, 3, 3, l.getDistance() / 10);
			put(b, 6, 3, l.getRidingTime());
			put(b, 9, 2, l.getAvgSpeed());
			put(b, 11, 2, l.getMaxSpeed());
			put(b, 13, 1, l.getAvgRPM());
			put(b, 14, 1, l.getMaxRPM());
			put(b, 15, 1, l.getAvgHR());
			put(b, 16, 1, l.getMaxHR());
			put(b, 17, 3, l.getPedalRevolution());
			put(b, 20, 3, l.getCalory() * 10);
			put(b, 23, 3, l.getTimeInTargetZone());
			put(b, 26, 3, l.getTimeOutTargetZone());
			out.write(b, 0, 29);
		}
		return out.toByteArray();
	}

	/** Sends data in B1 packets of up to 17 bytes, numbered from 0. */
	private void sendB1(byte[] data) {
		for (int offset = 0, n = 0; offset < data.length; offset += PAYLOAD, n++) {
			int size = Math.min(PAYLOAD, data.length - offset);
			byte[] packet = new byte[3 + size];
			packet[0] = (byte) 0xB1;
			put(packet, 1, 2, n);
			System.arraycopy(data, offset, packet, 3, size);
			sendNotification(mNotify, packet);
		}
	}

	private static void put(byte[] b, int offset, int width, long value) {
		for (int i = 0; i < width; i++) {
			b[offset + i] = (byte) (value >> (8 * i));
		}
	}

	private static int get(byte[] b, int offset, int width) {
		int v = 0;
		for (int i = 0; i < width; i++) {
			v |= (b[offset + i] & 0xFF) << (8 * i);
		}
		return v;
	}
}
