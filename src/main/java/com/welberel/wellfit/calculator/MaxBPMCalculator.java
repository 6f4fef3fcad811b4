/*
 * Tracks the highest BPM passed in since creation or reset; starting at 0, negative input never
 * registers.
 */
package com.welberel.wellfit.calculator;

public class MaxBPMCalculator {
    final String TAG = "Debug/MaxBPMCalculator";
    private int mMaxBPM;

    public MaxBPMCalculator() {
    }

    public int calculate(int BPM) {
        if (mMaxBPM < BPM) {
            mMaxBPM = BPM;
        }

        return mMaxBPM;
    }

    public void reset() {
        mMaxBPM = 0;
    }
}
