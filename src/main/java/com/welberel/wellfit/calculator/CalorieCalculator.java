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
     * Adds to a running total; heart rates under 90 bpm add nothing. The total is kept to three
     * decimals, and once it passes 9999.99 the data is saved and the total cleared.
     */
    public double calculate(int heartRate, UserProfile userProfile ) {
        double tripCalorie = 0.0;

        if (heartRate >= 90) {
            DebugUtil.d(TAG,"Calorie Weight= " + userProfile.getWeight());
            tripCalorie = getCalorieWithMetric(heartRate, userProfile.getWeight(),userProfile.getGender(),userProfile.getAge());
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
     * Ages under 8 return 0. Example: a male aged 30, 120 bpm, 70 kg gives (0.165 - 0.0695) * 70 /
     * 60 = 0.111.
     */
    private double getCalorieWithMetric(double heartRate, double weight, Gender gender, int age) {
        double rawCal = 0;
        double weightKG = 0;


        // Weight is rounded to one decimal, so 70.26 becomes 70.3.
        weightKG = (int) Math.round(weight * 10) / 10.0;


        DebugUtil.d(TAG,"Calorie Weight KG= " + weightKG);

        // For some groups the weight is already applied to rawCal and weightKG then holds the group factor
        if (age >= 8 && age <= 11) {
            if (gender == Gender.MALE) {
                rawCal = heartRate * 0.001515 - 0.09672;
            } else {
                rawCal = heartRate * 0.001408 - 0.09546;
            }
        } else if (age >= 12 && age <= 19) {
            if (gender == Gender.MALE) {
                rawCal = heartRate * 0.001445 - 0.08311;
            } else {
                rawCal = (heartRate * 0.001445 - 0.08311) * weightKG;
                weightKG = 0.85;
            }
        } else if (age >= 20 && age <= 49) {
            if (gender == Gender.MALE) {
                rawCal = heartRate * 0.001375 - 0.06950;
            } else {
                rawCal = (heartRate * 0.001375 - 0.06950) * weightKG;
                weightKG = 0.80;
            }
        } else if (age >= 50) {
            if (gender == Gender.MALE) {
                rawCal = (heartRate * 0.001375 - 0.06950) * weightKG;
                weightKG = 0.90;
            } else {
                rawCal = (heartRate * 0.001238 - 0.06255) * weightKG;
                weightKG = 0.75;
            }
        } else {
            return 0;
        }

        return rawCal * weightKG / 60;
    }
}
