package com.fn.kincir.android.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtil {

	/**
	 * How long ago a server time ("yyyy-MM-dd HH:mm:ss", UTC) was, e.g. "5 menit yang lalu".
	 * A time that can't be read is given back as it is.
	 */
	public static String getTimeDiffFromNow(String time) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// Server times are UTC; without this the device's zone would shift them.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		long seconds;
		try {
			// A time ahead of the device clock gives a negative count, which shows as "baru saja".
			seconds = (System.currentTimeMillis() - format.parse(time).getTime()) / 1000;
		} catch (ParseException e) {
			return time;
		}
		if (seconds < 60) {
			return "baru saja";
		} else if (seconds < 3600) {
			// Division truncates: 119 seconds is "1 menit yang lalu".
			return seconds / 60 + " menit yang lalu";
		} else if (seconds < 86400) {
			return seconds / 3600 + " jam yang lalu";
		}
		return seconds / 86400 + " hari yang lalu";
	}
}
