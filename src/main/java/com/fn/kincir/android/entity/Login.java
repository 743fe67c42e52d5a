package com.fn.kincir.android.entity;

/**
 * Gson bodies for logging in; the answer holds the session token and the user's id and name.
 */
public class Login {

	public static class Request {
		private String email;
		private String password;

		public void setEmail(String email) {
			this.email = email;
		}

		public void setPassword(String password) {
			this.password = password;
		}
	}

	/**
	 * Register.Response extends this, so a sign-up answer has the same fields.
	 */
	public static class Response {
		/**
		 * A non-empty stored token is what sends the next launch straight to the home screen.
		 */
		private String token;
		private String uid;
		private String name;

		public String getToken() {
			return token;
		}

		public String getUid() {
			return uid;
		}

		public String getName() {
			return name;
		}
	}
}
