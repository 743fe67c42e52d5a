/*
 * Gson maps the payload of ServerService.getIdolInfo into Response, which holds the idol's
 * details, a photo and a banner typed by User and Idols, and a nested SocmedLink of profile links.
 */
package com.fn.kincir.android.entity;

import com.google.gson.annotations.SerializedName;

public class IdolInfo {

	public static class Response {
		private int id;
		private String title;
		private String url;
		/**
		 * Only created_at and socmed_link are renamed; the other fields, including isfans and
		 * fansname, match JSON keys of the same name.
		 */
		@SerializedName("created_at")
		private String createdAt;
		private String fansname;
		private int fans;
		private String verified;
		private User.Response.Photo photo;
		@SerializedName("socmed_link")
		private SocmedLink socmedLink;
		/**
		 * Absent keys leave isfans false and id and fans 0, the Java defaults, since Gson sets
		 * only the keys it finds.
		 */
		private boolean isfans;
		private Idols.Banner banner;

		public Idols.Banner getBanner() {
			return banner;
		}

		public void setBanner(Idols.Banner banner) {
			this.banner = banner;
		}

		/**
		 * isIsfans pairs the is prefix with the field name; Gson reads the field, not this getter.
		 */
		public boolean isIsfans() {
			return isfans;
		}

		public void setIsfans(boolean isfans) {
			this.isfans = isfans;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getCreatedAt() {
			return createdAt;
		}

		public void setCreatedAt(String createdAt) {
			this.createdAt = createdAt;
		}

		public String getFansname() {
			return fansname;
		}

		public void setFansname(String fansname) {
			this.fansname = fansname;
		}

		public int getFans() {
			return fans;
		}

		public void setFans(int fans) {
			this.fans = fans;
		}

		public String getVerified() {
			return verified;
		}

		public void setVerified(String verified) {
			this.verified = verified;
		}

		public User.Response.Photo getPhoto() {
			return photo;
		}

		public void setPhoto(User.Response.Photo photo) {
			this.photo = photo;
		}

		public SocmedLink getSocmedLink() {
			return socmedLink;
		}

		public void setSocmedLink(SocmedLink socmedLink) {
			this.socmedLink = socmedLink;
		}

	}
	
	public static class SocmedLink {

		@SerializedName("facebook_link")
		private String facebookLink;
		@SerializedName("instagram_link")
		private String instagramLink;
		@SerializedName("pinterest_link")
		private String pinterestLink;
		@SerializedName("soundcloud_link")
		private String soundcloudLink;
		@SerializedName("twitter_link")
		private String twitterLink;
		@SerializedName("googleplus_link")
		private String googleplusLink;
		/**
		 * The annotation string must match the server's key exactly, whatever its spelling, or the
		 * field stays null.
		 */
		@SerializedName("thumblr_link")
		private String thumblrLink;
		@SerializedName("myspace_link")
		private String myspaceLink;
		@SerializedName("youtube_link")
		private String youttubeLink;

	}
}
