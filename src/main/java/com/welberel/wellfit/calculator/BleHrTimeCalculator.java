/*
 * Accumulates two-byte values from index 2 of each packet into a running time; bpmToT turns a rate
 * into a 1/1024 s interval, 60 bpm giving 1024.
 */
package com.welberel.wellfit.calculator;

import com.welberel.wellfit.util.ByteUtil;

public class BleHrTimeCalculator {
    private int time;

    public int calculate(byte[] data) {
        if (data.length < 4) {
            return time;
        }

        for (int i = 2; i + 1 < data.length ; i++) {
            time += ByteUtil.toInt(data[i++], data[i]);
        }

        return time;
    }

    public int bpmToT(int bpm) {
        return (bpm != 0 ? 60 * 1024 / bpm : 0);
    }
}
