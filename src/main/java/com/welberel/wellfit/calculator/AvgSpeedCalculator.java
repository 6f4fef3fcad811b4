/*
 * Derives an average speed per hour from a trip distance and a RidingTime duration, returning 0.0
 * when the duration is null or zero.
 */
package com.welberel.wellfit.calculator;

import com.welberel.wellfit.entity.RidingTime;
import com.welberel.wellfit.util.DebugUtil;

@Deprecated
public class AvgSpeedCalculator {
    final String TAG = "Debug/AvgSpeedCalculator";

    public double calculate(double tripDistance, RidingTime durationTime) {
        double avgSpeed = 0.0;
        double duration;

        duration = toSeconds(durationTime);

        DebugUtil.d(TAG, "tripDistance = " + tripDistance);
        DebugUtil.d(TAG, "duration = " + duration);

        if (duration > 0) {
            // Distance per second times 3600; example: 10 distance units over 1800 seconds gives
            // 20.0.
            avgSpeed = (tripDistance / duration) * 3600.0;
        }

        return avgSpeed;
    }

    private double toSeconds(RidingTime durationTime) {

        if (durationTime == null) {
            return 0.0 ;
        }

        // Example: 1 h 2 min 5 s gives 3725 seconds.
        return durationTime.getHour() * 3600 + durationTime.getMinute() * 60 + durationTime.getSecond();
    }
}
