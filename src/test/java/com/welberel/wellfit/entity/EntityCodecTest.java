/*
 * Checks the fixed 20-byte packets that lead with a command byte. A0, A1, A2 and A3 are decoded
 * into entities, and C0, D0, D1 and D4 are encoded from them, with multi-byte fields little-endian
 * and each field cut to its width. It also covers the short lap and phase packets, parsing of BLE
 * advertisement records, and the string and boolean forms of the enums.
 */
package com.welberel.wellfit.entity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.ParcelUuid;

import org.junit.Test;

import java.util.List;

public class EntityCodecTest {

	/**
	 * Lets unsigned values above 127 be written as ints, and the cast keeps their low 8 bits.
	 */
	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			b[i] = (byte) values[i];
		}
		return b;
	}

	@Test
	public void a0IsReadFieldByField() {
		RidingData data = new RidingData();
		// Layout traced from the asserts: bytes 1-2 are the lap check, 3 speed count, 4-5 speed
		// time, 6 cadence count, 7-8 cadence time, 9 heart-rate count, 10-11 heart-rate time,
		// 12-16 batteries and 17 the sensor flags. Counts read unsigned, so 0xFE is 254.
		data.setA0(bytes(0xA0, 3, 1, 0xFE, 0x00, 0x90, 7, 0x34, 0x12, 200, 0xFF, 0xFF,
				90, 80, 70, 60, 50, 0x09, 0, 0));
		assertArrayEquals(new int[] { 3, 1 }, data.getLapCheckResult());
		assertEquals(254, data.getSpeedCount());
		assertEquals(0x9000, data.getSpeedTime());
		assertEquals(7, data.getCadenceCount());
		assertEquals(0x1234, data.getCadenceTime());
		assertEquals(200, data.getHeartrateCount());
		assertEquals(0xFFFF, data.getHeartrateTime());
		assertEquals(90, data.getCycleComputerBattery());
		assertEquals(80, data.getSPDBattery());
		assertEquals(70, data.getRPMBattery());
		assertEquals(60, data.getHRBattery());
		assertEquals(50, data.getCSCBattery());
		// The flags byte 0x09 has bits 0 and 3 set, and with it CSC and HR read as connected while
		// speed does not.
		AntSensorState state = data.getAntSensorState();
		assertTrue(state.isCSCConnected());
		assertFalse(state.isSpeedConnected());
		assertTrue(state.isHRConnected());
	}

	@Test
	public void c0MasksEachFieldToItsWidth() {
		RidingData data = new RidingData();
		// Negative values go out as two's-complement bytes, so -5 shows as 0xFB and -3 as 0xFD,
		// and these three fields fill bytes 1-4.
		data.setTemperature(-5);
		data.setAltitude(-3);
		data.setPhoneBattery(-1);
		// a BLE CSC wheel count is a 32-bit number; only its low byte goes out
		data.setSpeedCount(0x12345);
		// 0x1ABCD keeps its low 16 bits and is sent as CD AB, while the count 0x0102 keeps only
		// 0x02.
		data.setSpeedTime(0x1ABCD);
		data.setCadenceCount(0x0102);
		data.setCadenceTime(0x0400);
		data.setHeartrateCount(72);
		data.setHeartrateTime(0x2000);
		data.setCSCBattery(88);
		data.setHRBattery(77);
		data.setBleSensorState(0x0C);
		assertArrayEquals(bytes(0xC0, 0xFB, 0xFD, 0xFF, 0xFF, 0x45, 0xCD, 0xAB, 0x02, 0x00, 0x04,
				72, 0x00, 0x20, 88, 77, 0x0C, 0, 0, 0), data.toC0());
	}

	@Test
	public void a1AndD4CarryTheAntPairing() {
		SensorData data = new SensorData();
		// Byte 1 is the enable mask 0x0A, with bits 1 and 3 set. It is followed by a little-endian
		// 16-bit id and a transmission type for each sensor, and the RPM id sits at bytes 8-9.
		data.setA1(bytes(0xA1, 0x0A, 0x34, 0x12, 1, 0x78, 0x56, 2, 0, 0, 0, 0xCD, 0xAB, 3, 0, 0, 0, 0, 0, 0));
		assertEquals(0x1234, data.getAntCSCSensorId());
		assertEquals(1, data.getAntCSCTransType());
		assertEquals(0x5678, data.getAntHRSensorId());
		assertEquals(2, data.getAntHRTransType());
		assertEquals(0, data.getAntRPMSensorId());
		assertEquals(0xABCD, data.getAntSpeedSensorId());
		assertEquals(3, data.getAntSpeedTransType());
		assertFalse(data.isAntCSCSensorEnabled());
		assertTrue(data.isAntHRSensorEnabled());
		assertTrue(data.isAntSpeedSensorEnabled());

		// Only the low 16 bits of 0x19ABC go out, as BC 9A. Enabling BLE CSC turns the mask 0x0A
		// into 0x1A, which is bit 4.
		data.setAntRPMSensorId(0x19ABC);
		data.setBleCSCSensorEnabled(true);
		assertArrayEquals(bytes(0xD4, 0x1A, 0x34, 0x12, 1, 0x78, 0x56, 2, 0xBC, 0x9A, 0, 0xCD, 0xAB, 3,
				0, 0, 0, 0, 0, 0), data.toD4(false));
		// pure cycle mode: the phone no longer relays BLE sensors
		assertEquals((byte) 0x8A, data.toD4(true)[1]);
		// The pure-cycle form 0x8A clears bit 4 and sets bit 7. Once every ANT sensor is disabled,
		// only 0x10 is left.
		data.setAllAntSensorDisable();
		assertEquals((byte) 0x10, data.toD4(false)[1]);
	}

	@Test
	public void d0AndD1CarryTheProfileClockAndTotals() {
		UserProfile profile = new UserProfile();
		profile.setUnit(Unit.METRIC);
		profile.setGender(Gender.FEMALE);
		profile.setAge(35);
		profile.setHeight(168.4f);
		profile.setWeight(61.25f);
		profile.setWheelCircumference(2155f);
		profile.setHeartRateRange(new HeartRateRange(100, 120));
		profile.setRPMLimit(90);
		profile.setTime(new Time(2024, 3, 9, 17, 5, 59));
		profile.setOdometer(1234.56f);
		profile.setTotalKcal(0x1ABCDEF);
		profile.setTotalPedalRevolution(999999);

		// Byte 1 is 0x01 for this metric, female, 24-hour profile. Height loses its fraction
		// (168), weight goes in tenths with 612.5 sent as 613 = 0x0265, the wheel 2155 is 0x086B,
		// and the year is sent as its last two digits.
		UserProfile.setTwelveHour(false);
		assertArrayEquals(bytes(0xD0, 0x01, 35, 168, 0x65, 0x02, 0x6B, 0x08, 100, 120, 90,
				24, 3, 9, 17, 5, 59, 0, 0, 0), profile.toD0());
		// HomeActivity passes true for a 12-hour phone clock
		UserProfile.setTwelveHour(true);
		assertEquals(0x05, profile.toD0()[1]);
		// The twelve-hour flag is static and shared by every profile, so it is put back before it
		// can affect later encodings.
		UserProfile.setTwelveHour(false);

		// no total riding time set: sent as 0; total kcal is cut to 3 bytes
		assertArrayEquals(bytes(0xD1, 0x3A, 0x30, 0, 0, 0xEF, 0xCD, 0xAB, 0x3F, 0x42, 0x0F,
				0, 0, 0, 0, 0, 0, 0, 0, 0), profile.toD1());
		// D1 per the asserts: odometer in tenths in bytes 1-4 (1234.56 becomes 12346 = 0x303A),
		// kcal in 5-7, pedal revolutions 999999 = 0x0F423F in 8-10, and total riding seconds in
		// 11-14.
		TotalRidingTime total = new TotalRidingTime();
		total.setTotalSeconds(0x01020304);
		profile.setTotalRidingTime(total);
		assertArrayEquals(bytes(4, 3, 2, 1), java.util.Arrays.copyOfRange(profile.toD1(), 11, 15));
	}

	@Test
	public void a2AndA3FillTheMeterProfile() {
		UserProfile local = new UserProfile();
		local.setGPSEnable(true);
		// setA2 reads the D0 layout. Weight 0x02EE = 750 tenths gives 75.0, the wheel 0x085B is
		// 2139, year 25 becomes 2025, and GPS enable is taken from the local profile passed in.
		UserProfile meter = new UserProfile();
		meter.setA2(bytes(0xA2, 0x02, 40, 180, 0xEE, 0x02, 0x5B, 0x08, 95, 150, 85,
				25, 12, 31, 23, 59, 1, 0, 0, 0), local);
		assertSame(Unit.IMPERIAL, meter.getUnit());
		assertSame(Gender.MALE, meter.getGender());
		assertEquals(40, meter.getAge());
		assertEquals(180f, meter.getHeight(), 0f);
		assertEquals(75.0f, meter.getWeight(), 0.001f);
		assertEquals(2139f, meter.getWheelCircumference(), 0f);
		assertEquals(95, meter.getHeartRateRange().getMin());
		assertEquals(150, meter.getHeartRateRange().getMax());
		assertEquals(85, meter.getRPMLimit());
		assertEquals(2025, meter.getTime().getYear());
		assertEquals(31, meter.getTime().getDay());
		assertEquals(1, meter.getTime().getSecond());
		assertTrue(meter.getGPSEnable());

		// Odometer 0x2710 = 10000 tenths gives 1000.0, kcal 0x0F4240 is 1000000, pedal revolutions
		// are 1, and riding time 0x015180 is 86400 seconds.
		meter.setA3(bytes(0xA3, 0x10, 0x27, 0, 0, 0x40, 0x42, 0x0F, 0x01, 0, 0, 0x80, 0x51, 0x01, 0,
				0, 0, 0, 0, 0));
		assertEquals(1000.0f, meter.getOdometer(), 0.001f);
		assertEquals(1000000, meter.getTotalKcal());
		assertEquals(1, meter.getTotalPedalRevolution());
		assertEquals(86400, meter.getTotalRidingTime().getTotalSeconds());
	}

	@Test
	public void lapCommandAndPhasePackets() {
		LapCommand lap = new LapCommand();
		assertEquals(1, lap.getLap());
		assertSame(LapStatus.STOP, lap.getStatus());
		// The bytes are the command, a constant 0x14, the lap number and the status, where 1 is
		// START as setE0 shows. A second toNextStatus returns the status to 0 before the lap
		// advances.
		lap.toNextStatus();
		assertArrayEquals(bytes(0xE0, 0x14, 1, 1), lap.toBytes());
		lap.toNextStatus();
		lap.toNextLap();
		assertArrayEquals(bytes(0xE0, 0x14, 2, 0), lap.toBytes());
		lap.setE0(bytes(0xE0, 0x14, 30, 1));
		assertEquals(30, lap.getLap());
		assertSame(LapStatus.START, lap.getStatus());

		PhaseData phase = new PhaseData();
		// A4 carries the mode in byte 1, and A5 carries the firmware major and minor in bytes 1
		// and 2.
		phase.setA4(bytes(0xA4, 2));
		phase.setA5(bytes(0xA5, 1, 7));
		assertEquals(2, phase.getMode());
		assertEquals(1, phase.getFirmwareMajor());
		assertEquals(7, phase.getFirmwareMinor());
	}

	@Test
	public void scanRecordOfTheCycleComputer() {
		// 128-bit UUIDs travel little-endian: 7905f431-b5ce-4e99-a40f-4b1e122d00d0 reversed
		byte[] adv = bytes(0x02, 0x01, 0x06,
				0x11, 0x07, 0xD0, 0x00, 0x2D, 0x12, 0x1E, 0x4B, 0x0F, 0xA4, 0x99, 0x4E, 0xCE, 0xB5, 0x31, 0xF4, 0x05, 0x79,
				0x09, 0x09, 'E', 'C', 'B', 'L', ' ', '1', '0', '0',
				0x00, 0x00);
		// There are three AD structures: flags, a complete 128-bit service list (type 0x07, 1 + 16
		// bytes) and a complete local name (type 0x09). The zero bytes at the end do not break
		// parsing.
		ScanRecord record = ScanRecord.parseFromBytes(adv);
		List<ParcelUuid> uuids = record.getServiceUuids();
		assertEquals(1, uuids.size());
		assertEquals("7905f431-b5ce-4e99-a40f-4b1e122d00d0", uuids.get(0).toString());
		assertEquals("ECBL 100", record.getDeviceName());
	}

	@Test
	public void scanRecordOfAHeartRateStrapAndBadRecords() {
		// incomplete 16-bit list (heart rate 0x180D, battery 0x180F), shortened name, a 32-bit UUID
		ScanRecord record = ScanRecord.parseFromBytes(bytes(0x05, 0x02, 0x0D, 0x18, 0x0F, 0x18,
				0x04, 0x08, 'H', 'R', 'M', 0x05, 0x05, 0x78, 0x56, 0x34, 0x12));
		// The 16-bit and 32-bit UUIDs are widened onto the Bluetooth base UUID, and they keep
		// their advertised order.
		List<ParcelUuid> uuids = record.getServiceUuids();
		assertEquals(3, uuids.size());
		assertEquals("0000180d-0000-1000-8000-00805f9b34fb", uuids.get(0).toString());
		assertEquals("0000180f-0000-1000-8000-00805f9b34fb", uuids.get(1).toString());
		assertEquals("12345678-0000-1000-8000-00805f9b34fb", uuids.get(2).toString());
		assertEquals("HRM", record.getDeviceName());

		// With flags only there is no UUID list at all, so the result is null, not empty.
		assertNull(ScanRecord.parseFromBytes(bytes(0x02, 0x01, 0x06)).getServiceUuids());
		// a length running past the end
		assertNull(ScanRecord.parseFromBytes(bytes(0x05, 0x09, 'A')));
		// Null input gives a null record, just as an overrunning length does.
		assertNull(ScanRecord.parseFromBytes(null));
	}

	@Test
	public void enumsInvertTheirStoredForms() {
		// get accepts both the toString form and the lower-case constant name, and gives null for
		// unknown text.
		for (SensorTypeEnum type : SensorTypeEnum.values()) {
			assertSame(type, SensorTypeEnum.get(type.toString()));
			assertSame(type, SensorTypeEnum.get(type.name().toLowerCase()));
		}
		assertNull(SensorTypeEnum.get("Toaster"));
		for (SkingEnum skin : SkingEnum.values()) {
			assertSame(skin, SkingEnum.get(skin.toString()));
		}
		assertEquals("AVG_SPPED_MAX_SPEED", SkingEnum.AVG_SPPED_MAX_SPEED.toString());
		// In the boolean forms true maps to METRIC and to MALE, and toValue round-trips every
		// constant.
		assertSame(Unit.METRIC, Unit.get(true));
		assertSame(Gender.MALE, Gender.get(true));
		for (Unit unit : Unit.values()) {
			assertSame(unit, Unit.get(unit.toValue()));
		}
		for (Gender gender : Gender.values()) {
			assertSame(gender, Gender.get(gender.toValue()));
		}
		RidingTime time = new RidingTime();
		time.setTotalSeconds(3723L);
		// 3723 s is 1 h 2 min 3 s, printed zero-padded.
		assertEquals("01:02:03", time.toString());
	}
}
