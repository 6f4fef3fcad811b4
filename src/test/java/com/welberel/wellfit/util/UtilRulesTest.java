/*
 * Pins down pure helper rules. ByteUtil reads bytes as unsigned little-endian and sets or tests
 * single bits, UnitLimitConvertUtil rounds half up after unit conversion, DateUtil maps riding
 * seconds to local dates and back, and CircularFifoBuffer drops its oldest entry once full.
 */
package com.welberel.wellfit.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welberel.wellfit.RingBuffer.CircularFifoBuffer;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class UtilRulesTest {

	@Test
	public void byteUtilIsUnsignedLittleEndian() {
		// As a signed byte 0xF5 is -11, and toInt gives 245.
		assertEquals(245, ByteUtil.toInt((byte) 0xF5));
		// 200 W of cycling power at bytes 2-3: C8 00
		assertEquals(200, ByteUtil.toInt((byte) 0xC8, (byte) 0x00));
		assertEquals(0xFFFF, ByteUtil.toInt((byte) 0xFF, (byte) 0xFF));
		// The first argument is the low byte, so 1, 2, 3 gives 0x030201.
		assertEquals(0x030201, ByteUtil.toInt((byte) 1, (byte) 2, (byte) 3));
		// With four bytes the top bit becomes the int's sign bit, so the result equals the
		// negative literal 0xF4030201.
		assertEquals(0xF4030201, ByteUtil.toInt((byte) 1, (byte) 2, (byte) 3, (byte) 0xF4));
		assertArrayEquals(new byte[] { 0x34, 0x12, 0, 0 }, ByteUtil.toBytes(0x1234));
		// toBytes writes four little-endian bytes, so -2 survives the round trip.
		byte[] minus = ByteUtil.toBytes(-2);
		assertEquals(-2, ByteUtil.toInt(minus[0], minus[1], minus[2], minus[3]));
		// the ANT label: characters 4..7 are the 16-bit device number
		assertEquals("1A2B", ByteUtil.toString2(ByteUtil.toBytes(0x1A2B)).substring(4, 8));
		// Bytes print as upper-case hex with single spaces, and null prints as the text null.
		assertEquals("E0 23", ByteUtil.toString(new byte[] { (byte) 0xE0, 0x23 }));
		assertEquals("null", ByteUtil.toString(null));
		// Setting bit 3 and then bit 2 gives 0b1100 = 0x0C.
		byte flags = ByteUtil.setBit(ByteUtil.setBit((byte) 0, 3, true), 2, true);
		assertEquals(0x0C, flags);
		assertTrue(ByteUtil.isSet(flags, 3));
		assertFalse(ByteUtil.isSet(ByteUtil.setBit(flags, 3, false), 3));
	}

	@Test
	public void conversionsRoundHalfUp() {
		// 1.2345 rounds to 1.23, and 0.125 rounds half up to 0.13.
		assertEquals(1.23, UnitLimitConvertUtil.round(1234.5 * 0.001, 2), 0);
		assertEquals(0.13, UnitLimitConvertUtil.round(0.125, 2), 0);
		assertEquals(25.5, UnitLimitConvertUtil.speedLimitConvert(false, 25.46), 0);
		// With true, 10 becomes 6.2137 and then 6.21, and 120 becomes 74.56 and then 74.6. With
		// false the value is only rounded, so 25.46 gives 25.5.
		assertEquals(6.21, UnitLimitConvertUtil.distanceLimitConvert(true, 10), 0);
		assertEquals(74.6, UnitLimitConvertUtil.speedLimitConvert(true, 120), 0);
		// odometer typed in miles, stored as float km, shown in miles again
		float storedKm = 310 * 1.609344f;
		assertEquals(310.0, UnitLimitConvertUtil.odoLimitConvert(true, storedKm), 0);
		assertEquals(498.9, UnitLimitConvertUtil.odoLimitConvert(false, storedKm), 0.01);
	}

	@Test
	public void ridingDateRoundTripsInLocalTime() {
		TimeZone saved = TimeZone.getDefault();
		// A fixed zone with daylight saving keeps the result independent of the machine, and the
		// finally block restores the default.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			// Zero seconds maps to local midnight of the first counted day.
			assertEquals("2014/01/01 00:00:00", fmt.format(DateUtil.toStartRidingDate(0)));
			Calendar summer = Calendar.getInstance();
			summer.set(2023, Calendar.JULY, 14, 18, 30, 15);
			summer.set(Calendar.MILLISECOND, 0);
			int seconds = (int) DateUtil.toTotalSeconds(summer.getTime());
			// A summer time round-trips exactly, and 90 seconds later still converts both ways.
			assertEquals(summer.getTime(), DateUtil.toStartRidingDate(seconds));
			assertEquals(seconds + 90, DateUtil.toTotalSeconds(DateUtil.toStartRidingDate(seconds + 90)));
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void ringBufferGivesOldestFirst() {
		// With capacity 4, isFull turns true on the fourth add, and the fifth add evicts the
		// oldest entry, 1.
		CircularFifoBuffer buffer = new CircularFifoBuffer(4);
		buffer.add((byte) 1);
		buffer.add((byte) -2);
		assertFalse(buffer.isFull());
		assertArrayEquals(new Object[] { (byte) 1, (byte) -2 }, buffer.toArray());
		buffer.add((byte) 3);
		buffer.add((byte) 4);
		assertTrue(buffer.isFull());
		buffer.add((byte) 5);
		assertArrayEquals(new Object[] { (byte) -2, (byte) 3, (byte) 4, (byte) 5 }, buffer.toArray());
		// clear leaves a zero-length array.
		buffer.clear();
		assertEquals(0, buffer.toArray().length);
	}
}
