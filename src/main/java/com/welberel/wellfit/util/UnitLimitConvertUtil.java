package com.welberel.wellfit.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Metric in; with toImperial true the value is turned into miles or mph. Distance keeps 2 decimals, speed 1. */
public class UnitLimitConvertUtil {
	public static final double KM_PER_MILE = 1.609344;

	public static double distanceLimitConvert(boolean toImperial, double km) {
		return round(toImperial ? km / KM_PER_MILE : km, 2);
	}

	public static double speedLimitConvert(boolean toImperial, double kmh) {
		return round(toImperial ? kmh / KM_PER_MILE : kmh, 1);
	}

	public static double odoLimitConvert(boolean toImperial, double km) {
		return round(toImperial ? km / KM_PER_MILE : km, 2);
	}

	public static double round(double value, int places) {
		if (Double.isNaN(value) || Double.isInfinite(value)) return value;
		return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
	}
}
