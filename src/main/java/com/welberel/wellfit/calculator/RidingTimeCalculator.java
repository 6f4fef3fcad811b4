package com.welberel.wellfit.calculator;

import com.welberel.wellfit.entity.RidingTime;

public class RidingTimeCalculator {
    private boolean hasBaseline = false;
    private int lastTime;
    private long totalTicks;
    private RidingTime ridingTime = new RidingTime();

    /**
     * Adds up a 16-bit event time in 1/1024 s across wraparound; the first call only sets the
     * baseline. 1024 ticks add one second.
     */
    public RidingTime calculate(int eventTime) {
        if (hasBaseline && eventTime != lastTime) {
            totalTicks += (eventTime - lastTime) & 0xFFFF;
        }
        hasBaseline = true;
        lastTime = eventTime;

        ridingTime.setTotalSeconds(totalTicks / 1024);
        return ridingTime;
    }
}
