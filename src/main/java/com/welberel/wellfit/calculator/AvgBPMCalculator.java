/*
 * Keeps a running integer mean of heart-rate readings, leaving out readings under 30 and those in
 * a short window after a sudden jump; reset clears the mean and the window.
 */
package com.welberel.wellfit.calculator;

public class AvgBPMCalculator {
    final String TAG = "Debug/AvgBPMCalculator";
    private int count = 0;
    private int sum;
    private int lastBPM = 0;
    private int lastAvgBPM;
    private int BPMDifference = 0;
    private int BPMDifferenceCount = 0;

    public int calculate(int bpm) {
        if (bpm < 30) {
            lastBPM = 0;
            return lastAvgBPM;
        }

        // No earlier reading (first call or after a dropout) counts as no jump.
        BPMDifference = lastBPM == 0 ? 0 : bpm - lastBPM;
        lastBPM = bpm;
        // A change of 30 or more either way opens the window; later readings advance it, and it
        // closes on the fourth count. Example: 100, 140, 142, 143, 144 adds only 100 and 144.
        if (Math.abs(BPMDifference) >= 30) {
            BPMDifferenceCount++;
        } else if (BPMDifferenceCount > 0) {
            BPMDifferenceCount++;
            if (BPMDifferenceCount >= 4) {
                BPMDifferenceCount = 0;
            }
        }

        if (BPMDifference < 30 && BPMDifferenceCount == 0) {
            sum = sum + bpm;
            count++;
        }

        lastAvgBPM = sum / count;

        return lastAvgBPM;
    }

    public void reset() {
        count = 0;
        sum = 0;
        lastAvgBPM = 0;
        lastBPM = 0;
        BPMDifferenceCount = 0;
    }
}
