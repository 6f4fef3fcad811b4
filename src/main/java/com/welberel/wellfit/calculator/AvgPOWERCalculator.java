/*
 * Keeps a running integer mean of positive power readings; zero or negative readings leave the
 * mean unchanged, and reset clears it.
 */
package com.welberel.wellfit.calculator;

public class AvgPOWERCalculator {
    final String TAG = "Debug/AvgPOWERCalculator";
    private int count = 0;
    private int sum;
    private int lastAvgPOWER;

    public AvgPOWERCalculator() {
        lastAvgPOWER = 0;
    }

    public int calculate(int POWER) {
        if (POWER <= 0) {
            return lastAvgPOWER;
        }
        sum = sum + POWER;
        count = count + 1;

        // Integer division truncates, so a sum of 5 over 2 readings gives 2.
        lastAvgPOWER = sum / count;

        return lastAvgPOWER;
    }

    public void reset() {
        count = 0;
        sum = 0;
        lastAvgPOWER = 0;
    }
}
