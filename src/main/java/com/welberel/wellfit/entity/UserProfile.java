package com.welberel.wellfit.entity;

/**
 * The rider's profile as the cycle computer keeps it. 20-byte packets, little-endian, unused bytes 0.
 * D0 (phone to meter) and A2 (meter to phone): [0] 0xD0 / 0xA2, [1] options: bit0 metric,
 * bit1 male, bit2 12-hour clock (the value given to setTwelveHour), [2] age, [3] height cm,
 * [4-5] weight 0.1 kg, [6-7] wheel circumference mm, [8] HR zone min, [9] HR zone max,
 * [10] RPM limit, [11] year - 2000, [12] month, [13] day, [14] hour, [15] minute, [16] second.
 * D1 (phone to meter) and A3 (meter to phone): [0] 0xD1 / 0xA3, [1-4] odometer 0.1 km,
 * [5-7] total kcal, [8-10] total pedal revolutions, [11-14] total riding time s.
 * Each field is masked to its width.
 */
public class UserProfile {
	private static boolean twelveHour;

	private int age;
	private Gender gender;
	private boolean GPSEnable;
	private float height;
	private float weight;
	private HeartRateRange heartRateRange;
	private float odometer;
	private int RPMLimit;
	private int totalKcal;
	private int totalPedalRevolution;
	private float wheelCircumference;
	private Unit unit;
	private Time time;
	private TotalRidingTime totalRidingTime;

	public static void setTwelveHour(boolean value) {
		twelveHour = value;
	}

	public byte[] toD0() {
		byte[] b = new byte[20];
		b[0] = (byte) 0xD0;
		b[1] = (byte) ((unit == Unit.METRIC ? 0x01 : 0) | (gender == Gender.MALE ? 0x02 : 0)
				| (twelveHour ? 0x04 : 0));
		b[2] = (byte) age;
		b[3] = (byte) Math.round(height);
		put(b, 4, 2, Math.round(weight * 10));
		put(b, 6, 2, Math.round(wheelCircumference));
		b[8] = (byte) heartRateRange.getMin();
		b[9] = (byte) heartRateRange.getMax();
		b[10] = (byte) RPMLimit;
		if (time != null) {
			b[11] = (byte) (time.getYear() - 2000);
			b[12] = (byte) time.getMonth();
			b[13] = (byte) time.getDay();
			b[14] = (byte) time.getHour();
			b[15] = (byte) time.getMinute();
			b[16] = (byte) time.getSecond();
		}
		return b;
	}

	public byte[] toD1() {
		byte[] b = new byte[20];
		b[0] = (byte) 0xD1;
		put(b, 1, 4, Math.round(odometer * 10));
		put(b, 5, 3, totalKcal);
		put(b, 8, 3, totalPedalRevolution);
		put(b, 11, 4, totalRidingTime == null ? 0 : totalRidingTime.getTotalSeconds());
		return b;
	}

	/**
	 * GPS use is a phone setting the meter does not keep, so it is taken from local.
	 */
	public void setA2(byte[] b, UserProfile local) {
		unit = Unit.get((b[1] & 0x01) != 0);
		gender = Gender.get((b[1] & 0x02) != 0);
		age = b[2] & 0xFF;
		height = b[3] & 0xFF;
		weight = get(b, 4, 2) / 10f;
		wheelCircumference = get(b, 6, 2);
		heartRateRange = new HeartRateRange(b[8] & 0xFF, b[9] & 0xFF);
		RPMLimit = b[10] & 0xFF;
		time = new Time(2000 + (b[11] & 0xFF), b[12] & 0xFF, b[13] & 0xFF, b[14] & 0xFF,
				b[15] & 0xFF, b[16] & 0xFF);
		GPSEnable = local.getGPSEnable();
	}

	public void setA3(byte[] b) {
		odometer = get(b, 1, 4) / 10f;
		totalKcal = (int) get(b, 5, 3);
		totalPedalRevolution = (int) get(b, 8, 3);
		totalRidingTime = new TotalRidingTime();
		totalRidingTime.setTotalSeconds(get(b, 11, 4));
	}

	private static void put(byte[] b, int offset, int width, long v) {
		for (int i = 0; i < width; i++) {
			b[offset + i] = (byte) (v >> (8 * i) & 0xFF);
		}
	}

	private static long get(byte[] b, int offset, int width) {
		long v = 0;
		for (int i = 0; i < width; i++) {
			v |= (long) (b[offset + i] & 0xFF) << (8 * i);
		}
		return v;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public Gender getGender() {
		return gender;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}

	public boolean getGPSEnable() {
		return GPSEnable;
	}

	public void setGPSEnable(boolean GPSEnable) {
		this.GPSEnable = GPSEnable;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public float getWeight() {
		return weight;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}

	public HeartRateRange getHeartRateRange() {
		return heartRateRange;
	}

	public void setHeartRateRange(HeartRateRange heartRateRange) {
		this.heartRateRange = heartRateRange;
	}

	public float getOdometer() {
		return odometer;
	}

	public void setOdometer(float odometer) {
		this.odometer = odometer;
	}

	public int getRPMLimit() {
		return RPMLimit;
	}

	public void setRPMLimit(int RPMLimit) {
		this.RPMLimit = RPMLimit;
	}

	public int getTotalKcal() {
		return totalKcal;
	}

	public void setTotalKcal(int totalKcal) {
		this.totalKcal = totalKcal;
	}

	public int getTotalPedalRevolution() {
		return totalPedalRevolution;
	}

	public void setTotalPedalRevolution(int totalPedalRevolution) {
		this.totalPedalRevolution = totalPedalRevolution;
	}

	public float getWheelCircumference() {
		return wheelCircumference;
	}

	public void setWheelCircumference(float wheelCircumference) {
		this.wheelCircumference = wheelCircumference;
	}

	public Unit getUnit() {
		return unit;
	}

	public void setUnit(Unit unit) {
		this.unit = unit;
	}

	public Time getTime() {
		return time;
	}

	public void setTime(Time time) {
		this.time = time;
	}

	public TotalRidingTime getTotalRidingTime() {
		return totalRidingTime;
	}

	public void setTotalRidingTime(TotalRidingTime totalRidingTime) {
		this.totalRidingTime = totalRidingTime;
	}
}
