/*
 * Keeps a running mean of speed readings as a double; an exact 0.0 is skipped and returns the last
 * mean, and reset clears it.
 */
package com.welberel.wellfit.calculator;

public class AvgSpeedCalculator2 {
    final String TAG = "Debug/AvgSpeedCalculator2";
    private double count = 0;
    private double sum;
    private double lastAvgSpeed;

    public AvgSpeedCalculator2() {
        lastAvgSpeed = 0.0;
    }

    public double calculate(double speed) {
        if (speed == 0.0) {
            return lastAvgSpeed;
        }
        sum += speed;
        count++;

        // Example: readings 10.0 then 15.0 give 12.5.
        lastAvgSpeed = sum / count;

        return lastAvgSpeed;
    }

    public void reset() {
        count = 0;
        sum = 0;
        lastAvgSpeed = 0.0;
    }
}
