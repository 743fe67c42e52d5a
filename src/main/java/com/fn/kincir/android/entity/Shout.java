package com.fn.kincir.android.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Gson bodies for posting a shout, and the video, music and link look-ups a media shout is picked
 * from. The requests travel in an Intent, so they are Serializable.
 */
public class Shout {

	/**
	 * origin_id is the idol the shout goes to, origin_value is "idol".
	 */
	public static class TextRequest implements Serializable {
		/**
		 * Gson writes the annotated names as the body keys, so the Java names can change but the
		 * annotations can't.
		 */
		@SerializedName("access_token")
		private String accessToken;
		@SerializedName("origin_value")
		private String originValue;
		@SerializedName("origin_id")
		private String originId;
		private String provider;
		private String message;

		public String getAccessToken() {
			return accessToken;
		}

		public void setAccessToken(String accessToken) {
			this.accessToken = accessToken;
		}

		public void setOriginValue(String originValue) {
			this.originValue = originValue;
		}

		public void setOriginId(String originId) {
			this.originId = originId;
		}

		public void setProvider(String provider) {
			this.provider = provider;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}
	}

	/**
	 * typed_media is "image", "video", "sounds" or "link". media is the Base64 of the image, or
	 * the URL of the video, track or page.
	 */
	public static class MediaRequest implements Serializable {
		/**
		 * Same keys as TextRequest, plus typed_media and media.
		 */
		@SerializedName("access_token")
		private String accessToken;
		@SerializedName("typed_media")
		private String typedMedia;
		@SerializedName("origin_value")
		private String originValue;
		@SerializedName("origin_id")
		private String originId;
		private String message;
		/**
		 * For an image this is the whole file in Base64, about a third larger than the file: a 300
		 * KB JPEG becomes about 400 KB of text.
		 */
		private String media;

		public void setAccessToken(String accessToken) {
			this.accessToken = accessToken;
		}

		public void setTypedMedia(String typedMedia) {
			this.typedMedia = typedMedia;
		}

		public void setOriginValue(String originValue) {
			this.originValue = originValue;
		}

		public void setOriginId(String originId) {
			this.originId = originId;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public void setMedia(String media) {
			this.media = media;
		}
	}

	/**
	 * id is the new shout's id; post_to names the idol it went to.
	 */
	public static class Response {
		/**
		 * Null when no shout was made; DialogUtil.showShoutSent treats a null id as not sent.
		 */
		private String id;
		/**
		 * Read by showShoutSent once id is non-null, so it should come with every id.
		 */
		@SerializedName("post_to")
		private PostTo postTo;

		public String getId() {
			return id;
		}

		public PostTo getPostTo() {
			return postTo;
		}
	}

	public static class PostTo {
		private String name;

		public String getName() {
			return name;
		}
	}

	/**
	 * A video look-up reply wraps its list in data.
	 */
	public static class SearchVideoData {
		private List<VideoSearch> data;

		public List<VideoSearch> getData() {
			return data;
		}
	}

	public static class SearchMusicData {
		private List<MusicSearch> data;

		public List<MusicSearch> getData() {
			return data;
		}
	}

	/**
	 * The preview of a page: its title and image, and the URL that was read.
	 */
	public static class SearchLinkData {
		private String title;
		private String image;
		private String url;

		public String getTitle() {
			return title;
		}

		public String getImage() {
			return image;
		}

		public String getUrl() {
			return url;
		}
	}

	/**
	 * A look-up hit, not Search.VideoSearch, whose keys are prefixed video_.
	 */
	public static class VideoSearch {
		private String title;
		private String url;
		private Thumbnails thumbnails;

		public String getTitle() {
			return title;
		}

		public String getUrl() {
			return url;
		}

		public Thumbnails getThumbnails() {
			return thumbnails;
		}

		/**
		 * Only the high size is kept; Gson skips the other keys of the object.
		 */
		public static class Thumbnails {
			private String high;

			public String getHigh() {
				return high;
			}
		}
	}

	/**
	 * thumbnail is one URL here, unlike the nested sizes of VideoSearch.
	 */
	public static class MusicSearch {
		private String title;
		private String url;
		private String thumbnail;

		public String getTitle() {
			return title;
		}

		public String getUrl() {
			return url;
		}

		public String getThumbnail() {
			return thumbnail;
		}
	}
}
