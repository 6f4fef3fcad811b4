package com.welberel.wellfit.calculator;

import com.welberel.wellfit.entity.RidingTime;
import com.welberel.wellfit.util.DebugUtil;

@Deprecated
public class AvgSpeedCalculator {
    final String TAG = "Debug/AvgSpeedCalculator";

    /**
     * Distance per second times 3600, so 10 over 1800 s gives 20 per hour; a missing or zero
     * duration gives 0.0.
     */
    public double calculate(double tripDistance, RidingTime druationTime) {
        double avgSpeed = 0.0;
        double druation;

        druation = toSeconds(druationTime);

        DebugUtil.d(TAG, "tripDistance = " + tripDistance);
        DebugUtil.d(TAG, "druation = " + druation);

        if (druation > 0) {
            avgSpeed = (tripDistance / druation) * 3600.0;
        }

        return avgSpeed;
    }

    private double toSeconds(RidingTime druationTime) {

        // A null time counts as zero seconds.
        if (druationTime == null) {
            return 0.0 ;
        }

        return druationTime.getHour() * 3600 + druationTime.getMinute() * 60 + druationTime.getSecond();
    }
}
