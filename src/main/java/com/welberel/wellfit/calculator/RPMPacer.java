/*
 * Maps cadence against one target: 0 gives DEFAULT, above UP, below DOWN, and MEDIUM only when
 * equal.
 */
package com.welberel.wellfit.calculator;

import com.welberel.wellfit.entity.PacerEnum;

public class RPMPacer {
    public PacerEnum getPacerEnum(int currentRPM, int target) {

        if( currentRPM == 0 ) return PacerEnum.DEFAULT;

        if( currentRPM > target ) return PacerEnum.UP;
        if( currentRPM < target ) return PacerEnum.DOWN;

        return PacerEnum.MEDIUM ;
    }
}
