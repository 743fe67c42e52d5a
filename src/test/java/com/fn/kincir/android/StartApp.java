package com.fn.kincir.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test: runs the launcher activity under Robolectric, the app's host here,
 * against the API stand-in, and saves a screenshot of the screen shown to target/start.png.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		System.out.println("API stand-in at " + Support.api().endpoint());
		Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View root = activity.findViewById(android.R.id.content);
		// createBitmap refuses a width or height of 0, so this needs the screen laid out by
		// setup().
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/start.png");
		// Creates target/ on a clean checkout, where the FileOutputStream would fail without it.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, and the quality argument is ignored for it.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen shown by " + activity.getClass().getSimpleName() + ": " + file.getAbsolutePath());
	}
}
