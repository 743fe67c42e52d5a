/*
 * Holds a Picasso transformation that resizes a picture to a fixed width.
 */
package com.fn.kincir.android.utils;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class PicassoUtil {

	/**
	 * Scales a picture to the given width, keeping its aspect.
	 */
	public static class Scale2Screen implements Transformation {

		private final int width;

		public Scale2Screen(int width) {
			this.width = width;
		}

		@Override
		public Bitmap transform(Bitmap source) {
			// Keeps the aspect: 2000x1000 at width 1080 gives height 540, and the height never
			// drops below 1.
			int height = Math.max(1, source.getHeight() * width / source.getWidth());
			Bitmap result = Bitmap.createScaledBitmap(source, width, height, true);
			// Recycles the source only when a new bitmap has replaced it.
			if (result != source) {
				source.recycle();
			}
			return result;
		}

		@Override
		public String key() {
			return "scale2screen" + width;
		}
	}
}
