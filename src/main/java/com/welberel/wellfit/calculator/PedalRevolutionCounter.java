/*
 * Accumulates a pedal revolution total from an 8-bit counter that wraps, adding the masked
 * difference between each sample and the one before.
 */
package com.welberel.wellfit.calculator;

import com.welberel.wellfit.util.DebugUtil;

public class PedalRevolutionCounter {
    private int totalCount = 0;
    private int lastCount = 0;

    public int calculate(int count) {
        DebugUtil.d("CheckCSC"," A CSC mPedalRevolution Check count = " + count + ", lastCount = " + lastCount);
        int diff = 0;
        // A stored count of 0 means no earlier sample, so the first sample, or any sample after a
        // raw 0, adds nothing.
        if(lastCount !=0) {
            // Example: a count of 2 after 254 gives (2 - 254) & 0xFF = 4.
            diff = (count -lastCount) & 0xFF;
            totalCount = totalCount + diff;
            DebugUtil.d("CheckCSC"," B CSC mPedalRevolution Check diff = " + diff + ", lastCount = " + lastCount + ", totalCount = " + totalCount);

        }

        lastCount = count;
        // The total starts again from 0 once it reaches 999999.
        if (totalCount >= 999999){
            totalCount = 0;
            DebugUtil.d("CheckCSC"," C CSC mPedalRevolution Check diff = " + diff + ", lastCount = " + lastCount + ", totalCount = " + totalCount);

        }
        DebugUtil.d("check total rpm", "20190909RPM = " + totalCount);
        DebugUtil.d("CheckCSC"," D CSC mPedalRevolution Check diff = " + diff + ", lastCount = " + lastCount + ", totalCount = " + totalCount);
        return totalCount;
    }
}
