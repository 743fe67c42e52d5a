package com.fn.kincir.android.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson containers for the pending friend requests sent to the user.
 */
public class FriendRequest {

	/**
	 * count and data are read separately, and data is null when absent.
	 */
	public static class response {
		private int count;
		private List<FriendRequestData> data;

		public int getCount() {
			return count;
		}

		public List<FriendRequestData> getData() {
			return data;
		}
	}

	/**
	 * id is the user who asked.
	 */
	public static class FriendRequestData {
		private String id;
		private String fullname;
		/**
		 * If absent, it reads as 0.
		 */
		@SerializedName("mutual_count")
		private int mutualCount;
		/**
		 * Null when the answer has no photo.
		 */
		private User.Response.Photo photo;

		public String getId() {
			return id;
		}

		public String getFullname() {
			return fullname;
		}

		public int getMutualCount() {
			return mutualCount;
		}

		public User.Response.Photo getPhoto() {
			return photo;
		}
	}
}
