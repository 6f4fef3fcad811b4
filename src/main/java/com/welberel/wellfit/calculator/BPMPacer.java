/*
 * Compares a value with an upper target and a lower target2: 0 gives DEFAULT, above target UP,
 * below target2 DOWN, otherwise MEDIUM.
 */
package com.welberel.wellfit.calculator;

import com.welberel.wellfit.entity.PacerEnum;

public class BPMPacer {
    public PacerEnum getPacerEnum(int currentValue, int target, int target2) {

        if( currentValue == 0 ) return PacerEnum.DEFAULT;

        if( currentValue > target ) return PacerEnum.UP;
        if( currentValue < target2) return PacerEnum.DOWN;

        return PacerEnum.MEDIUM ;
    }
}
