package com.fn.kincir.android.utils;

import android.content.Context;

public class ScreenUtil {

	/**
	 * The display width in pixels.
	 */
	public static int width(Context context) {
		// The width in the current orientation, so it changes on rotation.
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
