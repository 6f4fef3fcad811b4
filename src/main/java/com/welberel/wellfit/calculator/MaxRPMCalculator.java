/*
 * Tracks the highest cadence passed in since creation or reset; starting at 0, negative input
 * never registers.
 */
package com.welberel.wellfit.calculator;

public class MaxRPMCalculator {
    final String TAG = "Debug/MaxRPMCalculator";
    private int mMaxRPM;

    public MaxRPMCalculator() {}

    public int calculate(int rpm) {
        if (mMaxRPM < rpm) {
            mMaxRPM = rpm;
        }

        return mMaxRPM;
    }

    public void reset() {
        mMaxRPM = 0;
    }
}
