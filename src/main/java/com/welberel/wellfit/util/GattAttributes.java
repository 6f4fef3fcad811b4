package com.welberel.wellfit.util;

/**
 * GATT UUIDs, lower case as UUID.toString() gives them.
 * Cycle computer (its own protocol; it advertises 7905f431-b5ce-4e99-a40f-4b1e122d00d0 for discovery only):
 * service 0000fff0-..., notify characteristic 0000fff1-... (meter to phone), write characteristic 0000fff2-...
 * (phone to meter), notifications enabled through the standard client characteristic configuration descriptor 0x2902.
 */
public class GattAttributes {
	public static final String CSC_SERVICE = "00001816-0000-1000-8000-00805f9b34fb";
	public static final String CSC_MEASUREMENT_CHARA = "00002a5b-0000-1000-8000-00805f9b34fb";
	public static final String HEART_RATE_SERVICE = "0000180d-0000-1000-8000-00805f9b34fb";
	public static final String HEART_RATE_MEASUREMENT_CHARA = "00002a37-0000-1000-8000-00805f9b34fb";
	public static final String POWER_SERVICE = "00001818-0000-1000-8000-00805f9b34fb";
	public static final String POWER_MEASUREMENT_CHARA = "00002a63-0000-1000-8000-00805f9b34fb";
	public static final String BATTERY_SERVICE = "0000180f-0000-1000-8000-00805f9b34fb";
	public static final String BATTERY_LEVEL_CHARA = "00002a19-0000-1000-8000-00805f9b34fb";

	public static final String CYCLE_COMPUTER_UNKNOWN_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
	public static final String CYCLE_COMPUTER_UNKNOWN_READ_CHARA = "0000fff1-0000-1000-8000-00805f9b34fb";
	public static final String CYCLE_COMPUTER_UNKNOWN_WRITE_CHARA = "0000fff2-0000-1000-8000-00805f9b34fb";
	public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
