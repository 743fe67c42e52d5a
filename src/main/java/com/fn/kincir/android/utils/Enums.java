package com.fn.kincir.android.utils;

/**
 * The server gets the lowercase names.
 */
public class Enums {

	/**
	 * VIDEO and VIDEOS, IMAGES and PHOTOS stay separate values, each with its own lowercase name.
	 */
	public enum Filter { TEXTS, IMAGES, PHOTOS, VIDEO, VIDEOS, SOUNDS, PAGES }

	public enum User { IDOL, USER }

	public enum Friends { REQUEST, APPROVE, REMOVE }
}
