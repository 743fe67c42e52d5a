package com.fn.kincir.android.utils;

public class Constans {

	// shout types passed as the "shout_type" extra
	public static final int SHOUT_CAMERA = 1;
	/**
	 * Each value must stay distinct, as a screen tells the shout kind by this int alone.
	 */
	public static final int SHOUT_TEXT = 2;
	public static final int SHOUT_VIDEO = 3;
	public static final int SHOUT_LINK = 4;
	public static final int SHOUT_MUSIC = 5;

	// shout buttons animation, in ms and degrees
	public static final int ANIMATION_DURATION = 300;
	/**
	 * One full turn per run.
	 */
	public static final float DEGREE = 360;

	// sent by the calls that take an app_id
	public static final String APP_ID = "kincir-android";
}
