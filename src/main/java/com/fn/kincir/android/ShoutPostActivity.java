/*
 * Lets the user write a shout, either as text alone or with a camera photo, and post it to an
 * idol. onCreate reads the idol uid, shout type and photo URI from the intent extras, along with
 * the token from shared preferences. For a camera shout it gives two thirds of the post area to
 * the photo and resizes the photo in the background. The right action-bar button either posts
 * straight through the server service or passes the request to IdolChooseActivity. One shared
 * callback closes the progress dialog for both kinds of post.
 */
package com.fn.kincir.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fn.kincir.android.db.Sharedpref;
import com.fn.kincir.android.entity.HttpResponse;
import com.fn.kincir.android.entity.Shout;
import com.fn.kincir.android.server.ServerManager;
import com.fn.kincir.android.server.ServerService;
import com.fn.kincir.android.utils.Constans;
import com.fn.kincir.android.utils.DialogUtil;
import com.fn.kincir.android.utils.ImageUtil;
import com.fn.kincir.android.utils.ProgressUtil;
import com.fn.kincir.android.widget.ArialText;
import com.squareup.picasso.Picasso;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ShoutPostActivity extends Activity implements OnClickListener {

	/**
	 * Request code for IdolChooseActivity; onActivityResult only checks the result code, not this
	 * value.
	 */
	public static final int REQ_CODE = 0; 
	private Context context;
	private EditText editText;
	private ArialText textRemaining;
	private ImageButton facebookButton;
	private ImageButton twitterButton;
	/**
	 * Stays null unless a camera shout arrived with a photo_uri; once resized, it points to the
	 * resized image, and a non-null value makes the send button post an image instead of text.
	 */
	private Uri uriPhoto;
	/**
	 * Character limit parsed from a string resource, so that string must hold a plain integer or
	 * Integer.valueOf throws NumberFormatException.
	 */
	private int numText;
	private String uid;
	private String token;
	private ServerService mService;
	/**
	 * Progress dialog for the network post only; the resize task keeps its own, so the two never
	 * overwrite each other.
	 */
	private Dialog dialog;
	/**
	 * Stays null when the extra is missing or empty, which sends the user to choose an idol
	 * instead of posting directly.
	 */
	private String idolUid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_shout_post);
		
		mService = ServerManager.getService();
		
		ArialText title = (ArialText) findViewById(R.id.action_bar_title);
		title.setText(getResources().getString(R.string.curhat));
		
		findViewById(R.id.action_bar_left_menu).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	
		Bundle bundle = getIntent().getExtras();
		if(bundle != null ) {
			if(!TextUtils.isEmpty(bundle.getString("uid_idol"))) {
				idolUid = bundle.getString("uid_idol");
			}
		}
		
		ImageButton rightMenu = (ImageButton) findViewById(R.id.action_bar_right_menu);
		rightMenu.setOnClickListener(this);
		
		facebookButton = (ImageButton) findViewById(R.id.shout_toogle_facebook);
		facebookButton.setOnClickListener(this);
		twitterButton = (ImageButton) findViewById(R.id.shout_toogle_twitter);
		twitterButton.setOnClickListener(this);
		
		editText = (EditText) findViewById(R.id.post_shout_edit_text);
		editText.addTextChangedListener(watcher);
		
		textRemaining = (ArialText) findViewById(R.id.post_shout_text_remaining);
		numText = Integer.valueOf(getResources().getString(R.string.shout_text_remaining));
		
		token = Sharedpref.read("profile", "token", this);
		uid = Sharedpref.read("profile", "uid", this);
		
		// getInt returns 0 when "shout_type" is absent, so the camera layout applies only if
		// SHOUT_CAMERA is passed explicitly.
		int type = bundle.getInt("shout_type");
		if(type == Constans.SHOUT_CAMERA) {
			ArialText text = (ArialText) findViewById(R.id.shout_step_text);
			text.setText(getResources().getString(R.string.posting_foto_kamu));
			text.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(R.drawable.ic_post_foto), null,null, null);
			
			findViewById(R.id.line).setVisibility(View.VISIBLE);
			
			String uriString = bundle.getString("photo_uri");
			if(!TextUtils.isEmpty(uriString)) {
				uriPhoto = Uri.parse(uriString);
				ImageView image = (ImageView) findViewById(R.id.post_shout_image);
				
				// the image takes two thirds of the post area, the text field the rest
				float dp = getResources().getDimension(R.dimen.post_shout_size_height);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
				// getDimension gives pixels; for 300 px the image gets 200 and the text area below
				// gets 100.
				params.height = (int) (2*dp/3);
				image.setLayoutParams(params);
				image.setVisibility(View.VISIBLE);
				
				RelativeLayout relativeEdit = (RelativeLayout) findViewById(R.id.edit_text);
				RelativeLayout.LayoutParams paramsEdit = (RelativeLayout.LayoutParams) relativeEdit.getLayoutParams();
				paramsEdit.height = (int) (1*dp/3);
				relativeEdit.setLayoutParams(paramsEdit);
				
				resizeImageToScreen(image);
			}
		}
	}
	
	/**
	 * Resizes the photo on a background thread behind a progress dialog, then loads the result
	 * into the view through Picasso with its memory cache bypassed, and stores the new URI so the
	 * upload sends the resized file.
	 */
	private void resizeImageToScreen(final ImageView view) {
		new AsyncTask<Void, Void, Uri>() {
			private Dialog dialog;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dialog = ProgressUtil.show(context);
			}
			@Override
			protected Uri doInBackground(Void... params) {
				return ImageUtil.getResizedImageUri(ShoutPostActivity.this, uriPhoto);
			}
			@Override
			protected void onPostExecute(Uri result) {
				super.onPostExecute(result);
				dialog.dismiss();
				Picasso.with(context).load(result).skipMemoryCache().into(view);
				uriPhoto = result;
			}
		}.execute();
	}

	private TextWatcher watcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {
			// No clamping: with a limit of 140, 150 typed characters show -10, and nothing here
			// stops further typing.
			int remaining = numText - s.length();
			textRemaining.setText(String.valueOf(remaining));
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shout_toogle_facebook :
			if(facebookButton.isSelected()) {
				facebookButton.setSelected(false);
			}else {
				facebookButton.setSelected(true);
			}
			break;
		case R.id.shout_toogle_twitter:
			if(twitterButton.isSelected()) {
				twitterButton.setSelected(false);
			}else {
				twitterButton.setSelected(true);
			}
			break;
		case R.id.action_bar_right_menu :
			
			// Built for both paths, because the text request is also handed to IdolChooseActivity
			// as "shout_data" when no idol is known yet.
			final Shout.TextRequest request = new Shout.TextRequest();
			request.setAccessToken(token);
			request.setOriginValue("idol");
			request.setProvider("mobile");
			request.setMessage(editText.getText().toString());
			request.setOriginId(idolUid);
			
			if(!TextUtils.isEmpty(idolUid)) {
				// A photo wins over text, so an image shout may carry an empty message.
				if(uriPhoto != null) {
					Shout.MediaRequest req = new Shout.MediaRequest();
					req.setAccessToken(token);
					req.setTypedMedia("image");
					req.setMessage(editText.getText().toString());
					req.setOriginId(idolUid);
					req.setOriginValue("idol");
					// The dialog appears before the Base64 conversion, which runs on the UI
					// thread.
					dialog = ProgressUtil.show(this);
					req.setMedia(ImageUtil.convertMediaToBase64(context, uriPhoto));
					
					mService.shoutImage(req, shoutResponse);
				}else if(!TextUtils.isEmpty(editText.getText().toString())) {
					dialog = ProgressUtil.show(this);
					mService.shoutText(request, shoutResponse);
				}
			}else {
				// Without an idol uid the photo travels as a URI string, and this screen waits for
				// the chooser's result.
				final Intent intent = new Intent(this, IdolChooseActivity.class);
				intent.putExtra("shout_data", request);
				if(uriPhoto != null) {
					intent.putExtra("photo_uri", uriPhoto.toString());
					startActivityForResult(intent, REQ_CODE);
				}else if(!TextUtils.isEmpty(editText.getText().toString())) {
					startActivityForResult(intent, REQ_CODE);
				}
			}
			break;		
		default:
			break;
		}
	}
 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a shout sent from IdolChooseActivity (RESULT_OK) closes this screen as well; a
		// cancelled choice keeps the shout being written.
		if(resultCode == RESULT_OK) finish();
	}
	
	/**
	 * Shared by the image and text posts: success closes the dialog and shows the server's reply,
	 * while failure only closes the dialog, without telling the user.
	 */
	private Callback<HttpResponse<Shout.Response>> shoutResponse = new Callback<HttpResponse<Shout.Response>>() {

		@Override
		public void success(HttpResponse<Shout.Response> result, Response r) {
			resetView();
			
			DialogUtil.showShoutSent(ShoutPostActivity.this, result);
		}
		
		@Override
		public void failure(RetrofitError error) {
			resetView();
		}
	};
	
	/**
	 * Can be called when no dialog was ever shown, because it checks for null and only dismisses a
	 * dialog that is still showing.
	 */
	private void resetView() {
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		uriPhoto = null;
	}
}
