/*
 * Turns an 8-bit wheel revolution counter into a running distance: each changed sample adds its
 * wrapped difference to a total, and the total times stride gives a distance rounded to three
 * decimals. Past the limit for the unit, data is saved through the services, riding time reset and
 * the total cleared.
 */
package com.welberel.wellfit.calculator;

import com.welberel.wellfit.MyGPSService;
import com.welberel.wellfit.WellfitService;
import com.welberel.wellfit.entity.Unit;
import com.welberel.wellfit.util.DebugUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class DistanceCalculator {
    private long totalCount = 0;
    private double dist;
    private int lastCount = 0;
    private int lastTime = 0;

    public double calculate(int count, int time, int stride, Unit unit) {
        // An all-zero sample is ignored and the last distance returned.
        if( count == 0 && time == 0 ) return dist;

        DebugUtil.d("Distance Calculator","Dis calculate= Count "+count+", Last count "+lastCount);
        // A stored count of 0 means no earlier sample, so that sample only seeds lastCount.
        if( lastCount != 0 && ( count != lastCount || time != lastTime)){
            // The revolution counter wraps at 8 bits
            int countDiff = (count - lastCount) & 0xFF;
            totalCount += countDiff;
        }

        lastTime = time;
        lastCount = count;

        // Example: 500 revolutions at stride 2100 give 1,050,000 / 1,000,000 = 1.05.
        dist = (double) totalCount * stride / 1000000;

        DecimalFormat df=new DecimalFormat("##.000", DecimalFormatSymbols.getInstance(Locale.US));
        dist=Double.parseDouble(df.format(dist));

        if(unit == Unit.METRIC){
            if(dist >= 999.99){
                WellfitService.overOdoLimitSaveData();
                totalCount = 0;
                dist = 0.0;
                MyGPSService.over999kmResetRidingTime();
            }
        }else if (dist >= 1609.32791){
            WellfitService.overOdoLimitSaveData();
            totalCount = 0;
            dist = 0.0;
            MyGPSService.over999kmResetRidingTime();
        }

        return dist;
    }
    public void forRidingTimeOver99Hour(){
        dist=0.0;
        totalCount = 0;
    }
}
