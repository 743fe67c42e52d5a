package com.fn.kincir.android.entity;

/**
 * One fan of an idol in the fans list.
 */
public class FansList {

	public static class Response {
		private String id;
		private String user;
		/**
		 * A count, not a list. If absent, it reads as 0.
		 */
		private int friends;
		private User.Response.Photo photo;

		public String getId() {
			return id;
		}

		public String getUser() {
			return user;
		}

		public int getFriends() {
			return friends;
		}

		public User.Response.Photo getPhoto() {
			return photo;
		}
	}
}
