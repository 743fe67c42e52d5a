package com.fn.kincir.android.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Gson bodies for becoming or leaving a fan; the answer's type is "fans" or "unfans", with the
 * idol's fan count after it.
 */
public class FansTo {

	/**
	 * The body carries only the token; no idol id is in it.
	 */
	public static class Request {
		@SerializedName("access_token")
		private String accessToken;

		public void setAccessToken(String accessToken) {
			this.accessToken = accessToken;
		}
	}

	public static class Response {
		private String type;
		/**
		 * If absent from the answer, it reads as 0.
		 */
		private int fans;

		public String getType() {
			return type;
		}

		public int getFans() {
			return fans;
		}
	}
}
