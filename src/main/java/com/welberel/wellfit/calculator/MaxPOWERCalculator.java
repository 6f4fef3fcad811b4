/*
 * Tracks the highest power passed in since creation or reset; starting at 0, negative input never
 * registers.
 */
package com.welberel.wellfit.calculator;

public class MaxPOWERCalculator {
    final String TAG = "Debug/MaxPOWERCalculator";
    private int mMaxPOWER;

    public MaxPOWERCalculator() {
    }

    public int calculate(int POWER) {
        if (mMaxPOWER < POWER) {
            mMaxPOWER = POWER;
        }

        return mMaxPOWER;
    }

    public void reset() {
        mMaxPOWER = 0;
    }
}
