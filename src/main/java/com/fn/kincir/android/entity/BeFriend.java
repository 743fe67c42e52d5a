package com.fn.kincir.android.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Gson bodies for a friend request, approval or removal.
 */
public class BeFriend {

	/**
	 * One body serves asking, approving and removing: the session token and the other user.
	 */
	public static class Request {
		@SerializedName("access_token")
		private String accessToken;
		/**
		 * Sent as user_target. Without the annotation, Gson would use the field name as the key.
		 */
		@SerializedName("user_target")
		private String userTarget;

		public void setAccessToken(String accessToken) {
			this.accessToken = accessToken;
		}

		public void setUserTarget(String userTarget) {
			this.userTarget = userTarget;
		}
	}

	public static class Response {
		private BeFriendData data;

		public BeFriendData getData() {
			return data;
		}
	}

	/**
	 * status is the friendship state after the call: "waiting", "friend" or "removed".
	 */
	public static class BeFriendData {
		private String status;

		public String getStatus() {
			return status;
		}
	}
}
