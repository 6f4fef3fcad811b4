/*
 * Keeps a running integer mean of cadence readings; only an exact zero is skipped, so negative
 * values are averaged in.
 */
package com.welberel.wellfit.calculator;

public class AvgRPMCalculator {
    final String TAG = "Debug/AvgRPMCalculator";
    private int count = 0;
    private int sum;
    private int lastAvgRPM;

    public AvgRPMCalculator() {
        lastAvgRPM = 0;
    }

    public int calculate(int rpm) {
        if (rpm == 0) {
            return lastAvgRPM;
        }
        sum = sum + rpm;
        count = count + 1;

        // Integer division truncates: a sum of 181 over 2 readings gives 90.
        lastAvgRPM = sum / count;

        return lastAvgRPM;
    }

    public void reset() {
        count = 0;
        sum = 0;
        lastAvgRPM = 0;
    }
}
