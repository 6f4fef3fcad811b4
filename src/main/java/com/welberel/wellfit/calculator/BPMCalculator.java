/*
 * Turns a beat counter and event time from a heart-rate sensor into beats per minute, smoothed
 * over up to eight accepted readings. calculate compares each sample with the previous one, holds
 * the old result while the sample repeats and drops it to 0 after 2900 ms of repeats. Otherwise it
 * feeds the new rate into a buffer that getBPM averages and clamps to 30 to 240.
 */
package com.welberel.wellfit.calculator;

import com.welberel.wellfit.util.DebugUtil;

public class BPMCalculator {
    final String TAG = "Welberel/BPMCalculator/BleCycleComputerHandler";
    final int MAX_BPM = 240;
    final int MIN_BPM = 30;
    final int BUFFER_LENGTH = 8;
    /**
     * Newest reading sits at index 0; only the first counter entries count toward the mean.
     */
    private double[] buffers = new double[BUFFER_LENGTH];
    private double lastCount = 0;
    private double lastTime = 0;
    private double displayBPM = 0;
    /**
     * Number of buffered readings in use, from 0 up to BUFFER_LENGTH; set back to 1 when a reading
     * leaves the window around the newest one.
     */
    private int counter = 0;
    private int lastBPM = 0;
    private int resetCount = 0;

    private static long lastProcessTime;
    private static long lastSameTime;
    private static boolean isSameTime;

    /**
     * Marks the start of the current run of repeated samples, timed by the wall clock in
     * firstTime.
     */
    private boolean isFirstTime = true;
    long firstTime;
    long timeDifference;


    public BPMCalculator() {

    }

    public int calculate(double count, int time) {
        DebugUtil.d(TAG,"debug bpm init lastTime=" + lastTime + " ,lastCount=" + lastCount + " ,restCount=" + resetCount);
        // A repeat of either the time or the count means no new beat event; the stored values are
        // still updated, so the next difference starts from this sample.
        if (time == (int) lastTime || count == (int) lastCount) {
            this.lastTime = time;
            this.lastCount = count;

            if(isFirstTime) {
                firstTime = System.currentTimeMillis();
                isFirstTime = false;
            }
            timeDifference = System.currentTimeMillis()-firstTime;
            DebugUtil.d(TAG,"-debug speed time difference = " + timeDifference);
            // Once repeats have lasted 2900 ms or more, 0 is returned until a sample with a new
            // time and count arrives.
            if(!isFirstTime && timeDifference >= 2900) {
                lastBPM = 0;
                DebugUtil.d(TAG,"-debug speed time show result =0 at " + timeDifference);
            }

            return lastBPM;

        }else{
            isFirstTime = true;
            resetCount = 0;
        }

        // Zero or negative count and time carry no data, so the previous result is kept.
        if (count <= 0 && time <= 0){
            DebugUtil.d(TAG,"debug BPM part D " + count + " ,time=" + time + " ,BPM = " +lastBPM);
            return lastBPM;
        }
        // With no stored sample there is nothing to difference, so this one is stored and 0
        // returned.
        if (lastCount <=0 && lastTime <=0){
            lastCount = count;
            lastTime  = time;
            lastBPM = 0;
            DebugUtil.d(TAG,"debug BPM part C " + count + " ,time=" + time + " ,BPM = " +lastBPM);
            return lastBPM;
        }

        // Masks undo wraparound: the count wraps at 8 bits and the time at 16 bits, so a count of
        // 3 after 250 gives 9.
        double BPMCount = (int)(count - lastCount)&0xFF;
        double BPMtime  = (int)(time - lastTime)&0xFFFF;
        DebugUtil.d(TAG,"debug BPM part E BPMCount " + BPMCount + " ,BPMtime=" + BPMtime + " ,BPM = " +lastBPM);
        // Time is in 1/1024 s units: 2 beats over 1024 ticks give 2 / 1024 * 60 * 1024 = 120.
        int bpm = (int) ((BPMCount / BPMtime) * 60 * 1024);
        DebugUtil.i(TAG, "---BPM A = " + bpm);
        if (Double.isNaN(bpm)) {
            bpm = lastBPM;
        }


        if (counter < BUFFER_LENGTH) {
            counter++;
        }

        // A reading far from the newest buffered value restarts the averaging window
        if (bpm < (buffers[0] - 30) || bpm > (buffers[0] + 30)) {
            counter = 1;
        }

        // Moves kept readings one place toward the end; with counter at 1 nothing moves and index
        // 0 is overwritten.
        for (int i = counter - 1; i > 0; i--) {
            buffers[i] = buffers[i - 1];
        }
        buffers[0] = bpm;

        DebugUtil.i(TAG, "---BPM B = " + bpm);


        lastCount = count;
        lastTime = time;

        lastBPM = getBPM();
        DebugUtil.i(TAG, "---BPM C = " + lastBPM);
        DebugUtil.d(TAG,"debug BPM part E " + count + " ,time=" + time + " ,BPM = " +lastBPM);
        return lastBPM;
    }

    /**
     * Clears the buffer and the stored sample so the next calculate call only stores a fresh
     * sample; lastBPM keeps its value.
     */
    private void reset() {
        for (int i = 0; i < BUFFER_LENGTH; i++) {
            buffers[i] = 0;
        }

        counter = 0;
        lastCount = 0;
        lastTime = 0;
    }

    private int getBPM() {
        // Fewer than three buffered readings return the previous result. Example from an empty
        // buffer: 120 and 122 return the old value, then 124 gives (124 + 122 + 120) / 3 = 122.
        if (counter < 3) {
            return lastBPM;
        }
        displayBPM = calculateWithBuffers(counter);

        return (int) displayBPM;
    }

    /**
     * Sums the first count entries, divides by count capped at the buffer length, and clamps the
     * mean to MIN_BPM and MAX_BPM, so 250 becomes 240.
     */
    private double calculateWithBuffers(long count) {
        double sum = 0;
        String buff = "";
        for (int i = 0; i < BUFFER_LENGTH; i++) {
            sum = sum + buffers[i];

            buff = buff + buffers[i] + ", ";

            if(i == count - 1) {
                break;
            }
        }

        count = Math.min(count, buffers.length);

        double bpm = sum / count;

        DebugUtil.d(TAG,"buff = " + buff);
        DebugUtil.d(TAG," * count = " + (double) count);
        DebugUtil.d(TAG," * sum = " + sum);
        DebugUtil.d(TAG," * bpm = " + bpm);
        DebugUtil.d(TAG,"----------------------------------");

        return Math.max(Math.min(bpm,MAX_BPM),MIN_BPM);
    }

}
