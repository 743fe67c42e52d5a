package com.fn.kincir.android.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the paging parameters of a pagination next link.
 */
public class PaginationUtil {

	/**
	 * Takes the first parameter starting with max_, whatever follows: "?offset=30&max_id=77" gives
	 * "77".
	 */
	private static final Pattern MAX = Pattern.compile("[?&]max_[a-z]+=([^&#]*)");
	/**
	 * The value ends at & or # and is not URL-decoded.
	 */
	private static final Pattern OFFSET = Pattern.compile("[?&]offset=([^&#]*)");

	/**
	 * The value of the max_id, max_friendid, max_likeid or max_memberid parameter, "" when none.
	 */
	public static String extract(String next) {
		return find(MAX, next);
	}

	/**
	 * The value of the offset parameter, "" when none.
	 */
	public static String extractOffset(String next) {
		return find(OFFSET, next);
	}

	private static String find(Pattern pattern, String next) {
		// next must not be null; the callers check it first.
		Matcher m = pattern.matcher(next);
		return m.find() ? m.group(1) : "";
	}
}
