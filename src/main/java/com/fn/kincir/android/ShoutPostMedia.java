/*
 * Builds a video, music or link shout from the shout_type extra. The search button sends the
 * trimmed query to the search call for that type. Video and music results fill the list, and
 * tapping a row sends that item's URL. A link search fills the preview view instead, and tapping
 * it sends linkUrl. send builds a Shout.MediaRequest and either posts it straight to the uid_idol
 * idol or hands it to IdolChooseActivity, whose RESULT_OK also finishes this screen.
 */
package com.fn.kincir.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.fn.kincir.android.adapter.ShoutMusicAdapter;
import com.fn.kincir.android.adapter.ShoutVideoAdapter;
import com.fn.kincir.android.db.Sharedpref;
import com.fn.kincir.android.entity.HttpResponse;
import com.fn.kincir.android.entity.Shout;
import com.fn.kincir.android.server.ServerManager;
import com.fn.kincir.android.server.ServerService;
import com.fn.kincir.android.utils.Constans;
import com.fn.kincir.android.utils.DialogUtil;
import com.fn.kincir.android.utils.ProgressUtil;
import com.fn.kincir.android.widget.ArialText;
import com.squareup.picasso.Picasso;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Video, music and link shouts: a video or music query, or a link's preview, is shown; the tapped
 * item goes out with the message, to the idol given or to the one chosen in IdolChooseActivity.
 */
public class ShoutPostMedia extends Activity implements OnClickListener, OnItemClickListener {

	/**
	 * Picks the title, adapter, search call and media type: SHOUT_MUSIC, SHOUT_LINK, or any other
	 * value treated as video.
	 */
	private int type;
	private String idolUid;
	private String token;
	private ServerService mService;
	private Dialog dialog;
	private EditText queryText;
	private EditText messageText;
	private ListView mListView;
	/**
	 * Only the adapter for the current type is created; the other stays null, and the link type
	 * has neither.
	 */
	private ShoutVideoAdapter videoAdapter;
	private ShoutMusicAdapter musicAdapter;
	private View linkView;
	/**
	 * The URL of the last link preview; each successful link search replaces it.
	 */
	private String linkUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shout_post_media);
		
		mService = ServerManager.getService();
		token = Sharedpref.read("profile", "token", this);
		
		// A missing extra means a video shout.
		type = getIntent().getIntExtra("shout_type", Constans.SHOUT_VIDEO);
		idolUid = getIntent().getStringExtra("uid_idol");
		
		ArialText title = (ArialText) findViewById(R.id.action_bar_title);
		findViewById(R.id.action_bar_left_menu).setOnClickListener(this);
		findViewById(R.id.action_bar_right_menu).setVisibility(View.GONE);
		findViewById(R.id.shout_media_search).setOnClickListener(this);
		
		queryText = (EditText) findViewById(R.id.shout_media_query);
		messageText = (EditText) findViewById(R.id.shout_media_message);
		mListView = (ListView) findViewById(R.id.shout_media_list);
		mListView.setOnItemClickListener(this);
		linkView = findViewById(R.id.shout_media_link);
		linkView.setOnClickListener(this);
		
		if(type == Constans.SHOUT_MUSIC) {
			title.setText(getResources().getString(R.string.musik));
			musicAdapter = new ShoutMusicAdapter(this, token);
			mListView.setAdapter(musicAdapter);
		}else if(type == Constans.SHOUT_LINK) {
			title.setText(getResources().getString(R.string.shout_link));
			// Link shouts reuse the query field for the address and set no adapter, so the list
			// stays empty.
			queryText.setHint(R.string.shout_hint_link);
		}else {
			title.setText(getResources().getString(R.string.video));
			videoAdapter = new ShoutVideoAdapter(this, token);
			mListView.setAdapter(videoAdapter);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shout_media_search:
			String query = queryText.getText().toString().trim();
			// A blank or all-space query does nothing and shows no dialog.
			if(TextUtils.isEmpty(query)) break;
			dialog = ProgressUtil.show(this);
			if(type == Constans.SHOUT_MUSIC) {
				mService.searchShoutMusic(token, query, musicCallback);
			}else if(type == Constans.SHOUT_LINK) {
				// The link lookup passes APP_ID where the other searches pass the user's token.
				mService.searchShoutLink(Constans.APP_ID, query, linkCallback);
			}else {
				mService.searchShoutVideo(token, query, videoCallback);
			}
			break;
		case R.id.shout_media_link:
			send(linkUrl);
			break;
		default:
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only music and video fill the list, so this picks the music adapter or else the video
		// one.
		send(type == Constans.SHOUT_MUSIC ? musicAdapter.getItem(position).getUrl()
				: videoAdapter.getItem(position).getUrl());
	}
	
	private void send(String url) {
		Shout.MediaRequest request = new Shout.MediaRequest();
		request.setAccessToken(token);
		// For example, SHOUT_MUSIC sends "sounds", SHOUT_LINK sends "link", and any other type
		// sends "video".
		request.setTypedMedia(type == Constans.SHOUT_MUSIC ? "sounds"
				: type == Constans.SHOUT_LINK ? "link" : "video");
		request.setMedia(url);
		// The message is sent as typed and is not checked, so it may be empty.
		request.setMessage(messageText.getText().toString());
		request.setOriginValue("idol");
		
		// With no idol given, the request is passed to IdolChooseActivity, as ShoutPostActivity does.
		if(!TextUtils.isEmpty(idolUid)) {
			request.setOriginId(idolUid);
			dialog = ProgressUtil.show(this);
			// Every type goes through shoutImage, the same call IdolChooseActivity uses for media
			// requests.
			mService.shoutImage(request, shoutResponse);
		}else {
			Intent intent = new Intent(this, IdolChooseActivity.class);
			intent.putExtra("shout_data", request);
			// The code is ShoutPostActivity's; onActivityResult here ignores the request code and
			// looks only at resultCode.
			startActivityForResult(intent, ShoutPostActivity.REQ_CODE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK means IdolChooseActivity sent the shout, so this screen closes too; any other
		// result keeps it open for another try.
		if(resultCode == RESULT_OK) finish();
	}
	
	private Callback<HttpResponse<Shout.SearchVideoData>> videoCallback = new Callback<HttpResponse<Shout.SearchVideoData>>() {

		@Override
		public void success(HttpResponse<Shout.SearchVideoData> result, Response r) {
			resetView();
			videoAdapter.setData(result.getResult().getData());
		}

		@Override
		public void failure(RetrofitError error) {
			resetView();
		}
	};
	
	private Callback<HttpResponse<Shout.SearchMusicData>> musicCallback = new Callback<HttpResponse<Shout.SearchMusicData>>() {

		@Override
		public void success(HttpResponse<Shout.SearchMusicData> result, Response r) {
			resetView();
			musicAdapter.setData(result.getResult().getData());
		}

		@Override
		public void failure(RetrofitError error) {
			resetView();
		}
	};
	
	private Callback<HttpResponse<Shout.SearchLinkData>> linkCallback = new Callback<HttpResponse<Shout.SearchLinkData>>() {

		@Override
		public void success(HttpResponse<Shout.SearchLinkData> result, Response r) {
			resetView();
			Shout.SearchLinkData link = result.getResult();
			linkUrl = link.getUrl();
			((ArialText) findViewById(R.id.shout_media_link_title)).setText(link.getTitle());
			ImageView image = (ImageView) findViewById(R.id.shout_media_link_image);
			// Clearing first stops the previous link's picture from staying while Picasso loads,
			// or when the new link has no image.
			image.setImageBitmap(null);
			if(!TextUtils.isEmpty(link.getImage())) {
				Picasso.with(ShoutPostMedia.this).load(link.getImage()).into(image);
			}
			// Made visible here so the preview can be tapped to send linkUrl.
			linkView.setVisibility(View.VISIBLE);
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
			// The value showShoutSent returns is not used here, and the screen stays open after a
			// direct send.
			DialogUtil.showShoutSent(ShoutPostMedia.this, result);
		}
		
		@Override
		public void failure(RetrofitError error) {
			resetView();
		}
	};
	
	private void resetView() {
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
