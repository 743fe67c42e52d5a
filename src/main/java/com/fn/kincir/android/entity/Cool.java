package com.fn.kincir.android.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Gson bodies for cooling a shout; the answer's type is "cool" or "uncool".
 */
public class Cool {

	public static class Request {
		@SerializedName("access_token")
		private String token;
		/**
		 * Sent as shout_id. Without the annotation, Gson would use the field name as the key.
		 */
		@SerializedName("shout_id")
		private String shoutId;

		public void setToken(String token) {
			this.token = token;
		}

		public void setShoutId(String shoutId) {
			this.shoutId = shoutId;
		}
	}

	/**
	 * type is the state after the call, so it can differ from what the caller expected.
	 */
	public static class Response {
		private String type;

		public String getType() {
			return type;
		}
	}
}
