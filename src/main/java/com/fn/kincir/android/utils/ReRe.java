/*
 * Writes a failed call's URL and message at error level, and a response's URL and status at debug
 * level, under one tag.
 */
package com.fn.kincir.android.utils;

import android.util.Log;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Logs Retrofit errors and responses.
 */
public class ReRe {

	private static final String TAG = "ReRe";

	public static void logError(RetrofitError error) {
		Log.e(TAG, error.getUrl() + " : " + error.getMessage());
	}

	public static void logResponse(Response response) {
		Log.d(TAG, response.getUrl() + " : " + response.getStatus());
	}
}
