package com.fn.kincir.android.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Gson containers for timelines. A shout travels in an Intent, so Data and all it holds are
 * Serializable.
 */
public class Timeline {

	/**
	 * Null when the reply has no data key.
	 */
	public static class Response {
		private List<Data> data;

		public List<Data> getData() {
			return data;
		}

		/**
		 * One shout. user_type is "idol" or "user"; cool is "cool" when the caller cooled it,
		 * else ""; likes counts the cools and data_likes lists the latest of them; photo is the
		 * poster's picture URL.
		 */
		public static class Data implements Serializable {
			/**
			 * Every field's type must be Serializable too; one that isn't makes writing the Intent
			 * extra throw.
			 */
			@SerializedName("shout_id")
			private String shoutid;
			@SerializedName("user_id")
			private String userid;
			private String username;
			@SerializedName("user_type")
			private String userType;
			@SerializedName("post_to")
			private PostTo postTo;
			@SerializedName("shout_type")
			private ShoutType shoutType;
			private String content;
			private String time;
			/**
			 * An int, unlike the counts held as strings elsewhere; an absent key leaves 0. Keep it
			 * in step with cool: cooling turns likes 4 and cool "" into 5 and "cool".
			 */
			private int likes;
			private String cool;
			private Comments comments;
			private Preview preview;
			private String photo;
			@SerializedName("data_likes")
			private List<DataLikes> dataLikes;

			public String getShoutid() {
				return shoutid;
			}

			public String getUserid() {
				return userid;
			}

			public String getUsername() {
				return username;
			}

			public String getUserType() {
				return userType;
			}

			public PostTo getPostTo() {
				return postTo;
			}

			public ShoutType getShoutType() {
				return shoutType;
			}

			public String getContent() {
				return content;
			}

			public String getTime() {
				return time;
			}

			public int getLikes() {
				return likes;
			}

			public void setLikes(int likes) {
				this.likes = likes;
			}

			public String getCool() {
				return cool;
			}

			public void setCool(String cool) {
				this.cool = cool;
			}

			public Comments getComments() {
				return comments;
			}

			public Preview getPreview() {
				return preview;
			}

			public String getPhoto() {
				return photo;
			}

			public List<DataLikes> getDataLikes() {
				return dataLikes;
			}
		}

		/**
		 * The idol a shout was posted to.
		 */
		public static class PostTo implements Serializable {
			/**
			 * Not Shout.PostTo, which holds only the name.
			 */
			private int id;
			private String title;
			private String url;

			public int getId() {
				return id;
			}

			public String getTitle() {
				return title;
			}

			public String getUrl() {
				return url;
			}
		}

		/**
		 * type is "text", "images", "video", "sounds" or "pages".
		 */
		public static class ShoutType implements Serializable {
			/**
			 * These spellings differ from MediaRequest's typed_media: "images" not "image",
			 * "pages" not "link".
			 */
			private String type;

			public String getType() {
				return type;
			}
		}

		/**
		 * What a media shout shows: preview is an image URL, url the video, track or page, and
		 * uploader the track's uploader; video_src names the video's source.
		 */
		public static class Preview implements Serializable {
			private String type;
			private String preview;
			private String url;
			private String title;
			private String uploader;
			@SerializedName("video_src")
			private String videoSrc;

			public String getType() {
				return type;
			}

			public String getPreview() {
				return preview;
			}

			public String getUrl() {
				return url;
			}

			public String getTitle() {
				return title;
			}

			public String getUploader() {
				return uploader;
			}

			public String getVideoSrc() {
				return videoSrc;
			}
		}

		/**
		 * The newest comments of a shout; comment_count is the total, held as a string, and
		 * pagination.next leads to the older ones.
		 */
		public static class Comments implements Serializable {
			/**
			 * A string, so a change is written as text, e.g. "3" becomes "4".
			 */
			@SerializedName("comment_count")
			private String commentCount;
			/**
			 * Inside Comments, Data means Comments.Data, not Response.Data.
			 */
			private List<Data> data;
			private HttpResponse.Pagination pagination;

			public String getCommentCount() {
				return commentCount;
			}

			public void setCommentCount(String commentCount) {
				this.commentCount = commentCount;
			}

			public List<Data> getData() {
				return data;
			}

			/**
			 * Replaces the list only; commentCount is left as it was.
			 */
			public void setData(List<Data> data) {
				this.data = data;
			}

			public HttpResponse.Pagination getPagination() {
				return pagination;
			}

			public static class Data implements Serializable {
				private String username;
				private String time;
				private String content;
				private String photo;

				public String getUsername() {
					return username;
				}

				public String getTime() {
					return time;
				}

				public String getContent() {
					return content;
				}

				public String getPhoto() {
					return photo;
				}
			}
		}

		/**
		 * One user who cooled a shout. friends and mutual are counts held as strings; the flags
		 * give the friendship state toward the caller, isMe marks the caller.
		 */
		public static class DataLikes implements Serializable {
			private String id;
			private String name;
			private String friends;
			private String mutual;
			@SerializedName("cool_type")
			private String coolType;
			/**
			 * User.Response.Photo is Serializable, though User.Response itself is not.
			 */
			private User.Response.Photo photo;
			private boolean isFriend;
			private boolean isWaiting;
			private boolean isResponse;
			private boolean isMe;

			public String getId() {
				return id;
			}

			public String getName() {
				return name;
			}

			public String getFriends() {
				return friends;
			}

			public String getMutual() {
				return mutual;
			}

			public String getCoolType() {
				return coolType;
			}

			public User.Response.Photo getPhoto() {
				return photo;
			}

			public boolean isFriend() {
				return isFriend;
			}

			public boolean isWaiting() {
				return isWaiting;
			}

			/**
			 * The only flag with a setter; the rest stay as the server sent them.
			 */
			public void setWaiting(boolean isWaiting) {
				this.isWaiting = isWaiting;
			}

			public boolean isResponse() {
				return isResponse;
			}

			public boolean isMe() {
				return isMe;
			}
		}
	}
}
