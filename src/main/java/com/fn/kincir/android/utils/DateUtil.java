package com.fn.kincir.android.utils;

public class DateUtil {

	private static final String[] MONTHS = { "Januari", "Februari", "Maret", "April", "Mei",
			"Juni", "Juli", "Agustus", "September", "Oktober", "November", "Desember" };

	/**
	 * The month name of a "yyyy-MM-dd" date, "" when there is no month in it.
	 */
	public static String getMonthName(String date) {
		if (date == null || date.length() < 7) {
			return "";
		}
		// Characters 5 and 6 are the month: "1990-03-15" gives "Maret". A month outside 01 to 12,
		// or not digits, throws.
		return MONTHS[Integer.parseInt(date.substring(5, 7)) - 1];
	}
}
