/*
 * Adds (length - 2) / 2 per packet to a running count; 6 bytes add 2.
 */
package com.welberel.wellfit.calculator;

public class BleHrCountCalculator {
    private int count;

    public int calculate(byte[] data) {
        count += Math.max((data.length - 2) / 2, 0);

        return count;
    }
}
