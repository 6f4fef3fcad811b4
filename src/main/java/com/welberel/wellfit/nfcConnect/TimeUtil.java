/*
 * Formats a millisecond timestamp as a Chinese-style date-time string in the device's default time
 * zone.
 */
package com.welberel.wellfit.nfcConnect;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

	/** 將指定的毫秒時間格式化為日期字串 */
	public static String curTime(long timeMillis) {
		return new SimpleDateFormat("yyyy年MM月dd日 HH時mm分ss秒", Locale.CHINA).format(new Date(timeMillis));
	}
}
