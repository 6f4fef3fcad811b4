package com.welberel.wellfit.calculator;

import com.welberel.wellfit.entity.HeartRateRange;

import java.util.Date;

public class TimeOutTargetZoneCalculator {
    private long mMilliseconds;

    /**
     * Adds the time since lastDate while bpm is outside the zone (bounds included in the zone) and
     * returns the whole seconds since the last reset. A bpm of 0 means no reading and adds nothing.
     */
    public int calculate(HeartRateRange range, int bpm, Date lastDate) {
        if (range != null && bpm != 0 && (bpm < range.getMin() || bpm > range.getMax())) {
            mMilliseconds += new Date().getTime() - lastDate.getTime();
        }

        return (int) (mMilliseconds / 1000);
    }

    public void reset() {
        mMilliseconds = 0;
    }
}
