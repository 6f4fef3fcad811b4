/*
 * Converts a crank revolution counter and event time into revolutions per minute. calculate holds
 * the last result while the event time repeats and zeros it after 2900 ms of repeats, seeds itself
 * on the first sample, and otherwise divides the wrapped count difference by the wrapped time
 * difference. The result is capped at 199, and a single upward jump of 100 or more is held back
 * once.
 */
package com.welberel.wellfit.calculator;

import com.welberel.wellfit.util.DebugUtil;

public class RPMCalculator {
    final String TAG = "Debug/RPMCalculator";
    private double lastCount = 0;
    private double lastTime = 0;
    private double lastRPM = 0;
    private int resetCount = 0;
    private boolean isSameTime = false;
    /**
     * Set when a jump was held back, so the next jump of 100 or more is let through.
     */
    private boolean banedOverHundred = false;

    private boolean isFirstTime = true;
    long firstTime;
    long timeDifference;

    private long lastProcessTime;
    private long lastSameTime;

    public RPMCalculator() {

    }

    public int calculate(int count, int time) {
        DebugUtil.d(TAG,"debug RPM init lastTime=" + lastTime + " ,lastCount=" + lastCount + " ,restCount=" + resetCount );

        // Only the time is compared, so a new count arriving with the same time is still treated
        // as no new event.
        if (time == (int) lastTime){
            this.lastTime = time;
            if(isFirstTime) {
                firstTime = System.currentTimeMillis();
                isFirstTime = false;
            }
            timeDifference = System.currentTimeMillis()-firstTime;
            DebugUtil.d(TAG,"-debug rpm time difference = " + timeDifference);

            if(!isFirstTime && timeDifference >= 2900) {
                lastRPM = 0.0;
                DebugUtil.d(TAG,"-debug rpm time show result =0 at " + timeDifference);
            }
            return (int) lastRPM;

        }else {
            isFirstTime = true;
            resetCount = 0;

        }

        if (count <= 0 && time <= 0){
            DebugUtil.d(TAG,"debug RPM part C " + count + " ,time=" + time + " ,RPM = " + lastRPM );
            return (int) lastRPM;
        }
        // With no stored sample the values are stored and 0 returned.
        if (lastCount <=0 && lastTime <=0){
            lastCount = count;
            lastTime  = time;
            DebugUtil.d(TAG,"debug RPM part D " + count + " ,time=" + time + " ,RPM = " + 0 );
            lastRPM = 0;
            return 0;
        }
        // The count wraps at 8 bits and the time at 16 bits; 1 revolution over 1024 ticks of
        // 1/1024 s gives 60 rpm.
        double RPMCount = (int)(count - lastCount)&0xFF;
        double RPMtime  = (int)(time - lastTime)&0xFFFF;
        double rpm = 0.0D;
        rpm = (RPMCount / RPMtime) * 60 * 1024;

        if (Double.isNaN(rpm)) {
            rpm = lastRPM;
        }
        rpm  = rpm > 199 ? 199 : rpm;
        // A single jump of 100 rpm or more is held back once before it is accepted
        if ((rpm - lastRPM) >= 100 && !banedOverHundred) {
            banedOverHundred = true;
            rpm = lastRPM;
        } else if ((rpm - lastRPM) >= 100 && banedOverHundred) {
            banedOverHundred = false;
        }


            lastCount = count;
            lastTime = time;
            lastRPM = rpm;

        DebugUtil.d(TAG,"debug RPM part E " + count + " ,time=" + time + " ,RPM = " + rpm );
        return (int) rpm;
    }

}
