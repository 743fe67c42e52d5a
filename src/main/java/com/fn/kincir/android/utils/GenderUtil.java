package com.fn.kincir.android.utils;

public class GenderUtil {

	/**
	 * The word for a gender code: "m" is "Laki-laki", "f" is "Perempuan", anything else "".
	 */
	public static String displayGender(String gender) {
		// Case is ignored, and null gives "" since the literal is the receiver.
		if ("m".equalsIgnoreCase(gender)) {
			return "Laki-laki";
		} else if ("f".equalsIgnoreCase(gender)) {
			return "Perempuan";
		}
		return "";
	}
}
