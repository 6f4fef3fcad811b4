package com.welberel.wellfit.util;

/** Multi-byte values are unsigned and little endian: the first byte is the least significant. */
public class ByteUtil {
	public static int toInt(byte b0) {
		return b0 & 0xFF;
	}

	public static int toInt(byte b0, byte b1) {
		return (b0 & 0xFF) | (b1 & 0xFF) << 8;
	}

	public static int toInt(byte b0, byte b1, byte b2) {
		return toInt(b0, b1) | (b2 & 0xFF) << 16;
	}

	public static int toInt(byte b0, byte b1, byte b2, byte b3) {
		return toInt(b0, b1, b2) | (b3 & 0xFF) << 24;
	}

	public static byte[] toBytes(int value) {
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

	/** Hex dump in array order, e.g. "E0 23"; "null" for null. */
	public static String toString(byte[] bytes) {
		if (bytes == null) return "null";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0) sb.append(' ');
			sb.append(String.format("%02X", bytes[i] & 0xFF));
		}
		return sb.toString();
	}

	/** Hex without separators, most significant (last) byte first: the number the bytes hold. */
	public static String toString2(byte[] bytes) {
		if (bytes == null) return "";
		StringBuilder sb = new StringBuilder();
		for (int i = bytes.length - 1; i >= 0; i--) {
			sb.append(String.format("%02X", bytes[i] & 0xFF));
		}
		return sb.toString();
	}

	public static boolean isSet(byte b, int bit) {
		return ((b >> bit) & 1) != 0;
	}

	public static byte setBit(byte b, int bit, boolean on) {
		return (byte) (on ? b | (1 << bit) : b & ~(1 << bit));
	}
}
