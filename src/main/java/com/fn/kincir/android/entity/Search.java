/*
 * Holds the parsed reply of one search. Response wraps a Data whose four result lists Gson fills
 * by field name; the video and music entries use their SerializedName keys instead. Idols and user
 * photos reuse the Idols.Idol and User.Response.Photo types, so their JSON shape follows those
 * classes. A key missing from the reply leaves its field null, or false for the flags.
 */
package com.fn.kincir.android.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson containers for one search: idols, users, videos and sounds matching the query.
 */
public class Search {

	/**
	 * The outer reply; getData() returns null when the body has no data key.
	 */
	public static class Response {
		private Data data;

		public Data getData() {
			return data;
		}
	}

	public static class Data {
		private List<Idols.Idol> idols;
		private List<UserSearch> users;
		private List<VideoSearch> videos;
		/**
		 * Each of the four lists is null, not empty, when its key is absent from the reply.
		 */
		private List<MusicSearch> sounds;

		public List<Idols.Idol> getIdols() {
			return idols;
		}

		public List<UserSearch> getUsers() {
			return users;
		}

		public List<VideoSearch> getVideos() {
			return videos;
		}

		public List<MusicSearch> getSounds() {
			return sounds;
		}
	}

	/**
	 * user is the name and friends a count held as a string; the flags give the friendship state
	 * toward the caller.
	 */
	public static class UserSearch {
		private String id;
		private String user;
		private String friends;
		private User.Response.Photo photo;
		private boolean isFriend;
		private boolean isWaiting;
		private boolean isResponse;

		public String getId() {
			return id;
		}

		public String getUser() {
			return user;
		}

		public String getFriends() {
			return friends;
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
		 * The only setter in these types, so a caller can flip the waiting state of a shown row
		 * without searching again.
		 */
		public void setWaiting(boolean isWaiting) {
			this.isWaiting = isWaiting;
		}

		public boolean isResponse() {
			return isResponse;
		}
	}

	public static class VideoSearch {
		@SerializedName("video_title")
		private String videoTitle;
		@SerializedName("video_preview")
		private String videoPreview;
		@SerializedName("video_source")
		private String videoSource;
		@SerializedName("video_url")
		private String videoUrl;

		public String getVideoTitle() {
			return videoTitle;
		}

		public String getVideoPreview() {
			return videoPreview;
		}

		public String getVideoSource() {
			return videoSource;
		}

		public String getVideoUrl() {
			return videoUrl;
		}
	}

	public static class MusicSearch {
		@SerializedName("track_title")
		private String trackTitle;
		@SerializedName("track_uploader")
		private String trackUploader;
		@SerializedName("track_poster")
		private String trackPoster;

		public String getTrackTitle() {
			return trackTitle;
		}

		public String getTrackUploader() {
			return trackUploader;
		}

		public String getTrackPoster() {
			return trackPoster;
		}
	}
}
