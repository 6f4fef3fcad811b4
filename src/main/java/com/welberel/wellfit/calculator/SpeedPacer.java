package com.welberel.wellfit.calculator;

import com.welberel.wellfit.entity.PacerEnum;

public class SpeedPacer {
    /**
     * Zero means no reading; above the average is UP, below is DOWN, and equal is MEDIUM.
     */
    public PacerEnum getPacerEnum(double currentSpeed, double avgSpeed) {

        if( currentSpeed == 0 ) return PacerEnum.DEFAULT;

        if( currentSpeed > avgSpeed ) return PacerEnum.UP;
        if( currentSpeed < avgSpeed ) return PacerEnum.DOWN;

        return PacerEnum.MEDIUM ;
    }
}
