package com.welberel.wellfit.calculator;

import com.welberel.wellfit.util.DebugUtil;

/**
 * Speed in km/h from an 8-bit wheel revolution count and a 16-bit event time. The wheel value is
 * the circumference in mm; event times are in 1/1024 s (CSC, cycle computer, GPS) or in 1/2048 s
 * when the power meter's time base is asked for.
 */
public class SpeedCalculator {
    final String TAG = "Debug/SpeedCalculator";
    private int lastCount = 0;
    private int lastTime = 0;
    private double lastSpeed = 0;

    private boolean isFirstTime = true;
    long firstTime;
    long timeDifference;

    private long lastGPSTime = 0;
    private double GPSTempDist = 0;
    private double GPSTempTime = 0;

    public SpeedCalculator() {

    }

    /**
     * With a wheel of 2155 mm, 2 revolutions over 1024 ticks give 2 * 2155 * 3.6 / 1000 = 15.5
     * km/h; with the power meter's time base the same ticks are half as long.
     */
    public double calculate(int count, int time, double wheel, boolean isPowerMeterTime) {
        DebugUtil.d(TAG, "debug speed init lastTime=" + lastTime + " ,lastCount=" + lastCount);

        // An unchanged time holds the last speed, which becomes 0 once this has lasted 2900 ms.
        if (time == lastTime) {
            if (isFirstTime) {
                firstTime = System.currentTimeMillis();
                isFirstTime = false;
            }
            timeDifference = System.currentTimeMillis() - firstTime;
            DebugUtil.d(TAG, "-debug speed time difference = " + timeDifference);
            if (timeDifference >= 2900) {
                lastSpeed = 0.0;
                DebugUtil.d(TAG, "-debug speed time show result =0 at " + timeDifference);
            }
            return lastSpeed;
        } else {
            isFirstTime = true;
        }

        if (count <= 0 && time <= 0) {
            return lastSpeed;
        }
        // With no baseline yet, the first sample only sets one and reports 0.
        if (lastCount <= 0 && lastTime <= 0) {
            lastCount = count;
            lastTime = time;
            lastSpeed = 0;
            return 0;
        }

        // The masks undo wraparound of the 8-bit count and the 16-bit time.
        double speedCount = (count - lastCount) & 0xFF;
        double speedTime = (time - lastTime) & 0xFFFF;
        double ticksPerSecond = isPowerMeterTime ? 2048 : 1024;
        double speed = speedCount * wheel * ticksPerSecond * 3.6 / (speedTime * 1000);

        lastCount = count;
        lastTime = time;
        lastSpeed = speed;

        DebugUtil.d(TAG, "debug speed count=" + count + " ,time=" + time + " ,speed=" + speed);
        return speed;
    }

    public void initGPSToTNValue() {
        lastGPSTime = 0;
        GPSTempDist = 0;
        GPSTempTime = 0;
    }

    /**
     * Turns a GPS fix into the revolutions (N) and 1/1024 s ticks (T) ridden since the previous
     * fix, carrying partial revolutions and ticks to the next fix. The first fix after init
     * counts as one second. At 5 m/s (18 km/h) over 1000 ms with a wheel of 2100 mm, N = 2 with
     * 800 mm carried, and T = 2 * 2100 * 36 * 1024 / 180000 = 860.
     */
    public int[] GPSToTN(double speedKmh, double speedMs, double wheel, long gpsTime) {
        long elapsed = (lastGPSTime > 0 && gpsTime > lastGPSTime) ? gpsTime - lastGPSTime : 1000;
        lastGPSTime = gpsTime;

        // m/s times ms gives mm.
        double dist = GPSTempDist + speedMs * elapsed;
        int n = (int) (dist / wheel);
        GPSTempDist = dist - n * wheel;

        double t = 0;
        if (speedKmh > 0) {
            t = GPSTempTime + n * wheel * 36 * 1024 / (speedKmh * 10000);
        }
        GPSTempTime = t - (int) t;

        return new int[]{n, (int) t};
    }
}
