/*
 * Walks a raw advertisement as a chain of structures, each a length byte followed by that many
 * bytes of type and data, collecting service UUIDs and the device name into a new record;
 * readUuids expands the short forms against the Bluetooth base UUID, and a later name structure
 * overwrites an earlier one.
 */
package com.welberel.wellfit.entity;

import android.os.ParcelUuid;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A BLE advertisement read as length-type-data structures: service UUIDs (types 0x02-0x07, 16-,
 * 32- and 128-bit, little-endian) and the local name (0x08 short, 0x09 complete).
 */
public class ScanRecord {
	private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;

	private List<ParcelUuid> serviceUuids;
	private String deviceName;

	/**
	 * Returns null for null or malformed bytes. A zero length ends the record (padding).
	 */
	public static ScanRecord parseFromBytes(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		ScanRecord record = new ScanRecord();
		List<ParcelUuid> uuids = new ArrayList<ParcelUuid>();
		int i = 0;
		while (i < bytes.length) {
			int length = bytes[i++] & 0xFF;
			if (length == 0) {
				break;
			}
			// Example: length 5 read at index 27 of 31 bytes leaves i = 28, and 33 > 31 returns
			// null.
			if (i + length > bytes.length) {
				return null;
			}
			int type = bytes[i] & 0xFF;
			int start = i + 1;
			int dataLength = length - 1;
			switch (type) {
				case 0x02:
				case 0x03:
					readUuids(bytes, start, dataLength, 2, uuids);
					break;
				case 0x04:
				case 0x05:
					readUuids(bytes, start, dataLength, 4, uuids);
					break;
				case 0x06:
				case 0x07:
					readUuids(bytes, start, dataLength, 16, uuids);
					break;
				case 0x08:
				case 0x09:
					record.deviceName = new String(bytes, start, dataLength, StandardCharsets.UTF_8);
					break;
				default:
					break;
			}
			// i still points at the type byte, so adding length reaches the next length byte.
			i += length;
		}
		// No UUID structure yields null, not an empty list.
		record.serviceUuids = uuids.isEmpty() ? null : uuids;
		return record;
	}

	private static void readUuids(byte[] b, int start, int length, int width, List<ParcelUuid> out) {
		// Bytes short of a whole UUID at the end of a structure are skipped.
		for (int p = start; p + width <= start + length; p += width) {
			UUID uuid;
			if (width == 16) {
				long lsb = 0;
				long msb = 0;
				for (int k = 7; k >= 0; k--) {
					lsb = lsb << 8 | (b[p + k] & 0xFF);
					msb = msb << 8 | (b[p + 8 + k] & 0xFF);
				}
				uuid = new UUID(msb, lsb);
			} else {
				long shortValue = 0;
				for (int k = width - 1; k >= 0; k--) {
					shortValue = shortValue << 8 | (b[p + k] & 0xFF);
				}
				// The short value fills bits 32-63 of the high half, so 0x180D becomes
				// 0000180d-0000-1000-8000-00805f9b34fb.
				uuid = new UUID(shortValue << 32 | 0x1000L, BASE_UUID_LSB);
			}
			out.add(new ParcelUuid(uuid));
		}
	}

	public List<ParcelUuid> getServiceUuids() {
		return serviceUuids;
	}

	public String getDeviceName() {
		return deviceName;
	}
}
