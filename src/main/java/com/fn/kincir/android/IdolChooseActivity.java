/*
 * Loads the user's idols into a list (the call passes "0" and "30") and sends the shout from the
 * shout_data extra to whichever idol is tapped. The tapped idol's id becomes the request's origin.
 * A text request that comes with a photo_uri extra is turned into an image MediaRequest that
 * carries the photo as Base64. Both server calls share one progress dialog field, which resetView
 * closes in every callback.
 */
package com.fn.kincir.android;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.fn.kincir.android.adapter.IdolSearchAdapter;
import com.fn.kincir.android.db.Sharedpref;
import com.fn.kincir.android.entity.HttpResponse;
import com.fn.kincir.android.entity.Idols;
import com.fn.kincir.android.entity.Shout;
import com.fn.kincir.android.server.ServerManager;
import com.fn.kincir.android.server.ServerService;
import com.fn.kincir.android.utils.DialogUtil;
import com.fn.kincir.android.utils.ImageUtil;
import com.fn.kincir.android.utils.ProgressUtil;
import com.fn.kincir.android.widget.ArialText;

import java.io.Serializable;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Lists the user's idols; the tapped one receives the shout passed in shout_data (with the photo
 * of photo_uri, if any). On success the screen closes with RESULT_OK, which closes the screen that
 * started it too.
 */
public class IdolChooseActivity extends Activity implements OnItemClickListener {

	private IdolSearchAdapter mAdapter;
	private ServerService mService;
	private Dialog dialog;
	/**
	 * Either a Shout.MediaRequest or a Shout.TextRequest; onItemClick treats anything that is not
	 * a MediaRequest as a TextRequest.
	 */
	private Serializable shoutData;
	/**
	 * Read only on the text path; a MediaRequest is sent with its own media and this is ignored.
	 */
	private String photoUri;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_idol_choose);
		mService = ServerManager.getService();
		String token = Sharedpref.read("profile", "token", this);
		String uid = Sharedpref.read("profile", "uid", this);
		
		shoutData = getIntent().getSerializableExtra("shout_data");
		photoUri = getIntent().getStringExtra("photo_uri");
		
		ArialText title = (ArialText) findViewById(R.id.action_bar_title);
		title.setText(getResources().getString(R.string.shout_pilih_idola));
		findViewById(R.id.action_bar_left_menu).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.action_bar_right_menu).setVisibility(View.GONE);
		
		// The rows are picked as a whole; their fans button has no place here.
		mAdapter = new IdolSearchAdapter(this, token) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				v.findViewById(R.id.idol_adapter_add_button).setVisibility(View.GONE);
				return v;
			}
		};
		ListView listView = (ListView) findViewById(R.id.idol_choose_list);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		
		dialog = ProgressUtil.show(this);
		// The list stays empty until idolsCallback fills it; on failure only the dialog closes.
		mService.getIdols(token, uid, "0", "30", null, idolsCallback);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Idol ids are ints and go to the server as strings, so id 42 is sent as "42".
		String idolId = String.valueOf(mAdapter.getItem(position).getId());
		// The dialog field is replaced on each send, and resetView closes only the one it
		// currently holds.
		dialog = ProgressUtil.show(this);
		if(shoutData instanceof Shout.MediaRequest) {
			Shout.MediaRequest request = (Shout.MediaRequest) shoutData;
			request.setOriginId(idolId);
			mService.shoutImage(request, shoutResponse);
		}else {
			Shout.TextRequest request = (Shout.TextRequest) shoutData;
			request.setOriginId(idolId);
			// For example, a text shout with message "hi" and a photo_uri becomes a MediaRequest
			// of type "image" with origin value "idol", the same token and message, and the image
			// as Base64; the text request itself is not sent.
			if(photoUri != null) {
				Shout.MediaRequest req = new Shout.MediaRequest();
				req.setAccessToken(request.getAccessToken());
				req.setTypedMedia("image");
				req.setMessage(request.getMessage());
				req.setOriginId(idolId);
				req.setOriginValue("idol");
				req.setMedia(ImageUtil.convertMediaToBase64(this, Uri.parse(photoUri)));
				mService.shoutImage(req, shoutResponse);
			}else {
				mService.shoutText(request, shoutResponse);
			}
		}
	}
	
	private Callback<HttpResponse<Idols.Response>> idolsCallback = new Callback<HttpResponse<Idols.Response>>() {

		@Override
		public void success(HttpResponse<Idols.Response> result, Response r) {
			resetView();
			mAdapter.setData(result.getResult().getData());
		}

		@Override
		public void failure(RetrofitError error) {
			resetView();
		}
	};
	
	private Callback<HttpResponse<Shout.Response>> shoutResponse = new Callback<HttpResponse<Shout.Response>>() {

		@Override
		public void success(HttpResponse<Shout.Response> result, Response r) {
			resetView();
			// RESULT_OK is set only when showShoutSent returns true, and the caller's
			// onActivityResult acts only on RESULT_OK.
			if(DialogUtil.showShoutSent(IdolChooseActivity.this, result)) {
				setResult(RESULT_OK);
			}
		}
		
		@Override
		public void failure(RetrofitError error) {
			resetView();
		}
	};
	
	private void resetView() {
		// The guard makes a second call, or a call after the dialog has already closed, do
		// nothing.
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
