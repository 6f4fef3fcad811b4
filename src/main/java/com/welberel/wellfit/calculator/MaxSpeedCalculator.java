/*
 * Tracks the highest speed passed in since creation or reset; starting at 0.0, negative speeds
 * never register.
 */
package com.welberel.wellfit.calculator;

public class MaxSpeedCalculator {
    final String TAG = "Debug/MaxSpeedCalculator";
    private double mMaxSpeed;

    public MaxSpeedCalculator() {

    }

    public double calculate(double speed) {
        if (mMaxSpeed < speed) {
            mMaxSpeed = speed;
        }

        return mMaxSpeed;
    }

    public void reset() {
        mMaxSpeed = 0;
    }
}
