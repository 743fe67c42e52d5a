package com.fn.kincir.android.utils;

import java.nio.charset.StandardCharsets;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class RetrofitUtil {

	/**
	 * The HTTP status of a failed call, -1 when no response came.
	 */
	public static int errorCode(RetrofitError error) {
		Response response = error.getResponse();
		// -1 for a network or conversion failure, where Retrofit has no response.
		return response == null ? -1 : response.getStatus();
	}

	/**
	 * The body text of a failed call, "" when there is none. Retrofit keeps an error's body
	 * read into a TypedByteArray.
	 */
	public static String errorBody(RetrofitError error) {
		Response response = error.getResponse();
		if (response == null || !(response.getBody() instanceof TypedByteArray)) {
			return "";
		}
		// Decoded as UTF-8 whatever charset the response named.
		return new String(((TypedByteArray) response.getBody()).getBytes(), StandardCharsets.UTF_8);
	}
}
