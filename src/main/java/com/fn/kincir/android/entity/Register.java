package com.fn.kincir.android.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Gson bodies for signing up. Birth date is "yyyy-MM-dd", gender "m" or "f". The answer is that of
 * a login to the new account.
 */
public class Register {

	public static class Request {
		private String fullname;
		private String email;
		private String password;
		/**
		 * "f" only when female was checked at sign-up; otherwise "m".
		 */
		private String gender;
		/**
		 * Sent as birth_date. LoginActivity passes the typed text as is, with no format check.
		 */
		@SerializedName("birth_date")
		private String birthDate;
		private String province;

		public void setFullname(String fullname) {
			this.fullname = fullname;
		}

		public void setEmail(String email) {
			this.email = email;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public void setGender(String gender) {
			this.gender = gender;
		}

		public void setBirthDate(String birthDate) {
			this.birthDate = birthDate;
		}

		public void setProvince(String province) {
			this.province = province;
		}
	}

	/**
	 * Has the same fields as a login answer. LoginActivity does not read them and logs in again
	 * instead.
	 */
	public static class Response extends Login.Response {

	}
}
