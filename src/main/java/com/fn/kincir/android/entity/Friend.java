/*
 * Gson maps the friend list payload returned by ServerService.getFriends into Response, a list of
 * FriendData entries; Request has no fields.
 */
package com.fn.kincir.android.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Friend {

	public static class Request {

	}

	public static class Response {
		/**
		 * Stays null when the payload has no data key.
		 */
		private List<FriendData> data;

		public static class FriendData {
			private boolean isResponse;
			private boolean isWaiting;
			private boolean isFriend;
			@SerializedName("friend_id")
			private String friendId;
			private String admin;
			private String id;
			/**
			 * The JSON key user fills userName; the field can be renamed freely, but the
			 * annotation must keep the server's key.
			 */
			@SerializedName("user")
			private String userName;
			/**
			 * Reuses the nested Photo type from User.Response, so both payloads share its shape.
			 */
			private User.Response.Photo photo;
			private int friends;
			@SerializedName("mutual_friend")
			private String mutualFriend;

			public String getMutualFriend() {
				return mutualFriend;
			}

			public void setMutualFriend(String mutualFriend) {
				this.mutualFriend = mutualFriend;
			}

			/**
			 * Gson sets fields directly, so these accessor names play no part in parsing.
			 */
			public boolean isResponse() {
				return isResponse;
			}

			public void setResponse(boolean isResponse) {
				this.isResponse = isResponse;
			}

			public boolean isWaiting() {
				return isWaiting;
			}

			public void setWaiting(boolean isWaiting) {
				this.isWaiting = isWaiting;
			}

			public boolean isFriend() {
				return isFriend;
			}

			public void setFriend(boolean isFriend) {
				this.isFriend = isFriend;
			}

			public String getFriendId() {
				return friendId;
			}

			public void setFriendId(String friendId) {
				this.friendId = friendId;
			}

			public String getAdmin() {
				return admin;
			}

			public void setAdmin(String admin) {
				this.admin = admin;
			}

			public String getId() {
				return id;
			}

			public void setId(String id) {
				this.id = id;
			}

			public String getUserName() {
				return userName;
			}

			public void setUserName(String userName) {
				this.userName = userName;
			}

			public User.Response.Photo getPhoto() {
				return photo;
			}

			public void setPhoto(User.Response.Photo photo) {
				this.photo = photo;
			}

			public int getFriends() {
				return friends;
			}

			public void setFriends(int friends) {
				this.friends = friends;
			}

		}

		public List<FriendData> getData() {
			return data;
		}

		public void setData(List<FriendData> data) {
			this.data = data;
		}

	}

}
