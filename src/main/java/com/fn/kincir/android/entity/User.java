package com.fn.kincir.android.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson container for a user's profile. friend and mutual_friend are counts held as strings; the
 * three flags give the friendship state toward the caller.
 */
public class User {

	/**
	 * Not Serializable, unlike its Photo, which Timeline and Search entries embed.
	 */
	public static class Response {
		private String fullname;
		/**
		 * A count as text, e.g. "12"; parse it before any sum.
		 */
		private String friend;
		@SerializedName("mutual_friend")
		private String mutualFriend;
		private Photo photo;
		private String banner;
		/**
		 * A code for GenderUtil.displayGender: "m" or "f"; anything else shows as "".
		 */
		private String gender;
		@SerializedName("birth_date")
		private String birthDate;
		private String province;
		/**
		 * Gson fills these from keys of the same names; an absent key leaves false.
		 */
		private boolean isFriend;
		private boolean isWaiting;
		private boolean isResponse;

		public String getFullname() {
			return fullname;
		}

		public String getFriend() {
			return friend;
		}

		public String getMutualFriend() {
			return mutualFriend;
		}

		public Photo getPhoto() {
			return photo;
		}

		public String getBanner() {
			return banner;
		}

		public String getGender() {
			return gender;
		}

		public String getBirthDate() {
			return birthDate;
		}

		public String getProvince() {
			return province;
		}

		public boolean isFriend() {
			return isFriend;
		}

		public boolean isWaiting() {
			return isWaiting;
		}

		public boolean isResponse() {
			return isResponse;
		}

		/**
		 * Picture URLs in two sizes.
		 */
		public static class Photo implements Serializable {
			private String small;
			private String medium;

			public String getSmall() {
				return small;
			}

			public String getMedium() {
				return medium;
			}
		}
	}
}
