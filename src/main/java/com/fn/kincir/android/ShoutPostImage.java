/*
 * Lets the user take a photo or pick one from the gallery. It then starts ShoutPostActivity with
 * shout_type SHOUT_CAMERA, the photo's Uri as a string and the uid_idol extra passed through, and
 * finishes. The camera writes to a fixed cache file, and cameraUri is called again on return to
 * rebuild the same Uri.
 */
package com.fn.kincir.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.View.OnClickListener;

import com.fn.kincir.android.utils.Constans;
import com.fn.kincir.android.widget.ArialText;

import java.io.File;

/**
 * Takes a photo with the camera or picks one from the gallery, then hands it to
 * ShoutPostActivity and closes.
 */
public class ShoutPostImage extends Activity implements OnClickListener {

	/**
	 * These codes tell onActivityResult which source returned; only REQ_CAMERA is tested, and any
	 * other code reads the Uri from the returned Intent.
	 */
	private static final int REQ_CAMERA = 1;
	private static final int REQ_GALLERY = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shout_post_image);
		
		ArialText title = (ArialText) findViewById(R.id.action_bar_title);
		title.setText(getResources().getString(R.string.foto));
		
		findViewById(R.id.action_bar_left_menu).setOnClickListener(this);
		findViewById(R.id.action_bar_right_menu).setVisibility(View.GONE);
		findViewById(R.id.shout_image_camera).setOnClickListener(this);
		findViewById(R.id.shout_image_gallery).setOnClickListener(this);
	}
	
	/**
	 * The camera writes to one file in the cache dir, shared through the FileProvider, so the
	 * Uri is the same after the camera returns.
	 */
	private Uri cameraUri() {
		return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider",
				new File(getCacheDir(), "shout_camera.jpg"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shout_image_camera:
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri());
			// Write permission on the FileProvider Uri lets the camera app save into this app's
			// cache file.
			camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			startActivityForResult(camera, REQ_CAMERA);
			break;
		case R.id.shout_image_gallery:
			Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
			gallery.setType("image/*");
			startActivityForResult(gallery, REQ_GALLERY);
			break;
		// The only other view with this listener is the bar's left menu, which closes the screen.
		default:
			finish();
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Whatever the result, the screen finishes below, so a cancelled capture or pick goes back
		// without starting a shout.
		if(resultCode == RESULT_OK) {
			// The camera's returned Intent is not read, because the image is in the file given
			// with EXTRA_OUTPUT.
			Uri uri = requestCode == REQ_CAMERA ? cameraUri() : data.getData();
			Intent intent = new Intent(this, ShoutPostActivity.class);
			intent.putExtra("shout_type", Constans.SHOUT_CAMERA);
			intent.putExtra("photo_uri", uri.toString());
			intent.putExtra("uid_idol", getIntent().getStringExtra("uid_idol"));
			startActivity(intent);
		}
		finish();
	}
}
