package com.welberel.wellfit.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Riding timestamps are seconds of local wall-clock time since 2014-01-01 00:00:00, the count the cycle
 * computer keeps (a meter whose clock was never set reports 2014 dates).
 */
public class DateUtil {
	/** 2014-01-01 00:00:00 UTC in milliseconds. */
	private static final long EPOCH_MILLIS = 1388534400000L;

	public static Date toStartRidingDate(long seconds) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2014, Calendar.JANUARY, 1, 0, 0, 0);
		c.add(Calendar.DAY_OF_MONTH, (int) (seconds / 86400));
		c.set(Calendar.SECOND, (int) (seconds % 86400));
		return c.getTime();
	}

	public static long toTotalSeconds(Date date) {
		long millis = date.getTime();
		return Math.floorDiv(millis + TimeZone.getDefault().getOffset(millis) - EPOCH_MILLIS, 1000L);
	}

	public static Date toDate(String text, String pattern) throws ParseException {
		return new SimpleDateFormat(pattern).parse(text);
	}
}
