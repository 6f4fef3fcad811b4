package com.welberel.wellfit.calculator;

import com.welberel.wellfit.WellfitService;
import com.welberel.wellfit.entity.Gender;
import com.welberel.wellfit.entity.UserProfile;
import com.welberel.wellfit.util.DebugUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class CalorieCalculator {
    final String TAG = "Debug/TripCalorieCalculator";

    private double calorie;

    /**
     * Adds to a running total; sessions under 90 s add nothing. The total is kept to three
     * decimals, and once it passes 9999.99 the data is saved and the total cleared.
     */
    public double calculate(int durationSec, UserProfile userProfile ) {
        int progressTime;

        double tripCalorie = 0.0;

        progressTime = durationSec;
        if (progressTime >= 90) {
            DebugUtil.d(TAG,"Calorie Weight= " + userProfile.getWeight());
            tripCalorie = getCalorieWithMetric(progressTime, userProfile.getWeight(),userProfile.getGender(),userProfile.getAge());
        }

        calorie += tripCalorie;

        DecimalFormat df=new DecimalFormat("##.000", DecimalFormatSymbols.getInstance(Locale.US));
        calorie =  Double.parseDouble(df.format(calorie));
        if(calorie > 9999.99){
            WellfitService.overCalorieLimitSaveData();
            calorie = 0;
        }
        return calorie;
    }

    /**
     * Ages under 8 return 0. Example: a male aged 30, 600 s, 70 kg gives (0.825 - 0.0695) * 70 /
     * 60 = 0.881.
     */
    private double getCalorieWithMetric(double time, double weight, Gender gender, int age) {
        double rawCal = 0;
        double weightKG = 0;


        // Weight is rounded to one decimal, so 70.26 becomes 70.3.
        weightKG = (int) Math.round(weight * 10) / 10.0;


        DebugUtil.d(TAG,"Calorie Weight KG= " + weightKG);

        // For some groups the weight is already applied to rawCal and weightKG then holds the group factor
        if (age >= 8 && age <= 11) {
            if (gender == Gender.MALE) {
                rawCal = time * 0.001515 - 0.09672;
            } else {
                rawCal = time * 0.001408 - 0.09546;
            }
        } else if (age >= 12 && age <= 19) {
            if (gender == Gender.MALE) {
                rawCal = time * 0.001445 - 0.08311;
            } else {
                rawCal = (time * 0.001445 - 0.08311) * weightKG;
                weightKG = 0.85;
            }
        } else if (age >= 20 && age <= 49) {
            if (gender == Gender.MALE) {
                rawCal = time * 0.001375 - 0.06950;
            } else {
                rawCal = (time * 0.001375 - 0.06950) * weightKG;
                weightKG = 0.80;
            }
        } else if (age >= 50) {
            if (gender == Gender.MALE) {
                rawCal = (time * 0.001375 - 0.06950) * weightKG;
                weightKG = 0.90;
            } else {
                rawCal = (time * 0.001238 - 0.06255) * weightKG;
                weightKG = 0.75;
            }
        } else {
            return 0;
        }

        return rawCal * weightKG / 60;
    }
}
