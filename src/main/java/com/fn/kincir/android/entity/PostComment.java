/*
 * Request is serialized by Gson as the JSON body of ServerService.postComment, and Response
 * carries the ids returned for the new comment and its shout.
 */
package com.fn.kincir.android.entity;

import com.google.gson.annotations.SerializedName;

public class PostComment {
	
	public static class Request {
		
		/**
		 * Gson omits null fields by default, so a Request without a link sends no link key.
		 */
		@SerializedName("access_token")
		private String accessToken;
		private String comment;
		@SerializedName("shout_id")
		private String shoutId;
		private String link;
		
		public String getAccessToken() {
			return accessToken;
		}

		public void setAccessToken(String accessToken) {
			this.accessToken = accessToken;
		}

		public String getComment() {
			return comment;
		}

		public void setComment(String comment) {
			this.comment = comment;
		}

		public String getShoutId() {
			return shoutId;
		}

		public void setShoutId(String shoutId) {
			this.shoutId = shoutId;
		}

		public String getLink() {
			return link;
		}

		public void setLink(String link) {
			this.link = link;
		}

	}
	
	public static class Response {
		
		/**
		 * Both ids arrive as strings under their snake_case keys; absent keys leave them null.
		 */
		@SerializedName("comment_id")
		private String commentId;
		@SerializedName("shout_id")
		private String shoutId;
		
		public String getCommentId() {
			return commentId;
		}
		public void setCommentId(String commentId) {
			this.commentId = commentId;
		}
		public String getShoutId() {
			return shoutId;
		}
		public void setShoutId(String shoutId) {
			this.shoutId = shoutId;
		}

	}

}
