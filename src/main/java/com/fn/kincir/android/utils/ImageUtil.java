package com.fn.kincir.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {

	// longest side of a resized picture, in px
	private static final int MAX_SIZE = 1024;

	/**
	 * Writes a copy of the picture, halved until its longest side is at most MAX_SIZE, as a JPEG
	 * to the cache dir and returns its file Uri; null when the picture can't be read.
	 */
	public static Uri getResizedImageUri(Context context, Uri uri) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the size; no pixels are allocated.
			options.inJustDecodeBounds = true;
			decode(context, uri, options);
			options.inSampleSize = 1;
			// A power of two, as the decoder rounds others down: 4000x3000 gives 4, since 4000 / 4
			// = 1000 ≤ 1024. An unreadable picture leaves outWidth -1, so the loop stops and the
			// second decode returns null.
			while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			Bitmap bitmap = decode(context, uri, options);
			if (bitmap == null) {
				return null;
			}
			// The time stamp keeps files apart; they stay in the cache dir until it is cleared.
			File file = new File(context.getCacheDir(), "shout_" + System.currentTimeMillis() + ".jpg");
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
			out.close();
			bitmap.recycle();
			return Uri.fromFile(file);
		} catch (IOException e) {
			Logger.e("ImageUtil", "Exception : " + e);
			return null;
		}
	}

	private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options)
			throws IOException {
		InputStream in = context.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			// Each pass opens its own stream, so the second decode reads from the start.
			in.close();
		}
	}

	/**
	 * The bytes of a content or file Uri in Base64, "" when they can't be read.
	 */
	public static String convertMediaToBase64(Context context, Uri uri) {
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The whole file is held twice, as bytes and as Base64: 3 MB becomes 4 MB of text.
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			in.close();
			// NO_WRAP keeps the string on one line, with no breaks inside the JSON value.
			return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		} catch (IOException e) {
			Logger.e("ImageUtil", "Exception : " + e);
			return "";
		}
	}
}
