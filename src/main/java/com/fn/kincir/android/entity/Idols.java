package com.fn.kincir.android.entity;

import java.io.Serializable;
import java.util.List;

/**
 * Gson containers for idol lists. Idol travels in a Bundle, so it is Serializable.
 */
public class Idols {

	/**
	 * count is the total number of the user's idols, not the size of this page.
	 */
	public static class Response {
		private int count;
		private List<Idol> data;

		public int getCount() {
			return count;
		}

		public List<Idol> getData() {
			return data;
		}
	}

	/**
	 * isfans tells whether the caller is a fan of this idol.
	 */
	public static class Idol implements Serializable {
		/**
		 * An int here, while the shout requests take the id as a String.
		 */
		private int id;
		private String name;
		private String url;
		private int fans;
		private User.Response.Photo photo;
		/**
		 * Reads as false when the answer leaves it out.
		 */
		private boolean isfans;

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getUrl() {
			return url;
		}

		public int getFans() {
			return fans;
		}

		public User.Response.Photo getPhoto() {
			return photo;
		}

		public boolean isIsfans() {
			return isfans;
		}

		public void setIsfans(boolean isfans) {
			this.isfans = isfans;
		}
	}

	/**
	 * The idol page's banner image.
	 */
	public static class Banner {
		private String url;

		public String getUrl() {
			return url;
		}
	}
}
