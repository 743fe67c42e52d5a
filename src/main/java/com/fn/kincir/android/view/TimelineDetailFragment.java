/*
 * Shows the detail of one timeline item read from the host activity's intent extras: a header with
 * the poster, content, media preview, liker avatars and counters, above one list that shows the
 * comments adapter, the likes adapter or nothing. onCreate seeds both adapters from the comments
 * and likes embedded in the item and, when the server holds more, starts a request whose callback
 * appends the next page. Scrolling to the end of the shown list fetches further pages using the
 * next-page id kept in each adapter, gated by the shared isLoading flag. Posting a comment chains
 * two calls, the post and then a fetch of the new comment, which is broadcast locally and
 * appended. onAttach must have stored the activity before onCreate runs, since onCreate and every
 * handler read that field.
 */
package com.fn.kincir.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.fn.kincir.android.R;
import com.fn.kincir.android.TimelineDetailActivity;
import com.fn.kincir.android.adapter.CommentsAdapter;
import com.fn.kincir.android.adapter.LikeAdapter;
import com.fn.kincir.android.db.Sharedpref;
import com.fn.kincir.android.entity.HttpResponse;
import com.fn.kincir.android.entity.PostComment;
import com.fn.kincir.android.entity.Timeline;
import com.fn.kincir.android.media.MediaService;
import com.fn.kincir.android.server.ServerManager;
import com.fn.kincir.android.server.ServerService;
import com.fn.kincir.android.utils.Enums;
import com.fn.kincir.android.utils.PaginationUtil;
import com.fn.kincir.android.utils.PicassoUtil;
import com.fn.kincir.android.utils.ProgressUtil;
import com.fn.kincir.android.utils.ScreenUtil;
import com.fn.kincir.android.utils.TimeUtil;
import com.fn.kincir.android.widget.ArialText;
import com.fn.kincir.android.widget.BariolText;
import com.fn.kincir.android.widget.CircleImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Acts as the click listener for the counters, share label and send button, and as the list's
 * scroll listener; the header's name, via, sound and media handlers are separate anonymous
 * listeners.
 */
public class TimelineDetailFragment extends Fragment implements View.OnClickListener, AbsListView.OnScrollListener{
	
	/**
	 * Taken from the "uid_idol" extra; when true the post-target link and both via labels are
	 * hidden.
	 */
	private boolean isIdol;
	/**
	 * The item on show; it stays null when onCreate finishes the activity early, and onCreateView
	 * then returns no view.
	 */
	private Timeline.Response.Data headerData;
	/**
	 * footerView is a progress row that is added to the list while a comments page loads and
	 * removed by the comment and like callbacks.
	 */
	private View headerView, root, footerView;
	private RelativeLayout commentBox;
	private EditText mCommentText;
	private Button commentBtn;
	private LayoutInflater mInflater;
	private FragmentActivity activity;
	private ServerService mService;
	private ListView mListView;
	/**
	 * These two flags record which list is shown: each click handler clears the other flag, so at
	 * most one is true, and both false means no adapter is set.
	 */
	private boolean isLikesPressed;
	private boolean isCommentsPressed;
	private String shoutId;
	private String userId;
	private String accessToken;
	private List<Timeline.Response.DataLikes> likesData;
	private ArialText likes, comments;
	private ArialText share;
	private CommentsAdapter commentsAdapter;
	private LikeAdapter likesAdapter;
	/**
	 * Holds this fragment so the anonymous listeners can hide it when another fragment is added
	 * over it.
	 */
	private Fragment fragment;
	/**
	 * Shown while a comment is posted; every path through commentShoutCallback ends in dismiss().
	 */
	private Dialog progressDialog;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a FragmentActivity, or this cast throws ClassCastException; onResume
		// further requires a TimelineDetailActivity.
		this.activity = (FragmentActivity) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared on detach, so onCreate, onResume and the click handlers depend on the fragment
		// still being attached.
		this.activity = null;
	}

	@Override
	public void onResume() {
	    super.onResume();
	    ((TimelineDetailActivity) activity).setActionBarTitle(getResources().getString(R.string.shout_detail));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		fragment = this;
		mService = ServerManager.getService();
		// The token from the "profile" preferences is passed to every server request made here.
		accessToken = Sharedpref.read("profile", "token", activity);
		userId = Sharedpref.read("profile", "uid", activity);
		
		Bundle bundle = activity.getIntent().getExtras();
		// Without extras there is nothing to show, so the host is finished and headerData stays
		// null.
		if(bundle == null){
			activity.finish();
			return;
		}
		isIdol = bundle.getBoolean("uid_idol");
		// The "timeline_item" extra must hold a Timeline.Response.Data, or the cast throws
		// ClassCastException.
		headerData = (Timeline.Response.Data) bundle.get("timeline_item");
		if(headerData == null){
			activity.finish();
			return;
		}
		shoutId = headerData.getShoutid();
		
		Timeline.Response.Comments comment = headerData.getComments();
		commentsAdapter = new CommentsAdapter(activity, accessToken, shoutId);
		// The count arrives as a string; text that is not a number makes Integer.valueOf throw
		// NumberFormatException.
		int cmCount = Integer.valueOf(comment.getCommentCount());
		// Example: a count of 12 with 3 comments embedded means more exist, so the next-page id
		// from the pagination is stored and, if it is non-empty, fetched at once. isLoading is set
		// so that scrolling cannot start a second request for the same page.
		if(cmCount > 0 && cmCount > comment.getData().size()){
			String commentMaxId = "";
			HttpResponse.Pagination pagination = comment.getPagination();
			if(pagination != null && pagination.getNext() != null){
				commentMaxId = PaginationUtil.extract(pagination.getNext());
			}
			commentsAdapter.setCommentMaxId(commentMaxId);
			if(!TextUtils.isEmpty(commentMaxId)){
				isLoading = true;
				mService.moreComments(accessToken, shoutId, commentMaxId, commentCallback);
			}
			// The embedded comments go in first; the fetched page is appended after them by
			// commentCallback, which runs later on the main thread.
			commentsAdapter.appendDataComments(comment.getData());
		}else{
			commentsAdapter.appendDataComments(comment.getData());
		}
		
		likesData = headerData.getDataLikes();
		likesAdapter = new LikeAdapter(activity, accessToken, shoutId);
		int likesCount = headerData.getLikes();
		// When more likes exist than are embedded, the first page is requested with a null max id
		// and the embedded likes are not added, so the fetched page takes their place.
		if(likesCount > 0 && likesData != null && likesCount > likesData.size()){
			mService.allLikes(accessToken, shoutId, null, likesCallback);
		}else{
			likesAdapter.appendDataLikes(likesData);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without an item the activity is finishing and there is nothing to show.
		if(headerData == null){
			return null;
		}
		root = inflater.inflate(R.layout.fragment_timeline_detail, container, false);
		
		// Inflated with no parent and kept unattached until comment paging adds it as a list
		// footer.
		footerView = mInflater.inflate(R.layout.view_progress, null, false);
		
		commentBox = (RelativeLayout) root.findViewById(R.id.timeline_profile_box_comment);
		mCommentText = (EditText) root.findViewById(R.id.timeline_comment_edit_text);
		commentBtn = (Button) root.findViewById(R.id.timeline_comment_button_send);
		commentBtn.setOnClickListener(this);
		
		mListView = (ListView) root.findViewById(R.id.timeline_listview);
		
		headerView = inflater.inflate(R.layout.shout_detail_lv_header, null, false);
		// The header is added before any adapter is set, because ListView on older platform
		// versions rejects headers added after setAdapter.
		mListView.addHeaderView(headerView);
		
		fillHeaderView();
		
		// With no adapter only the header shows until the likes or comments counter is tapped.
		mListView.setAdapter(null);
		mListView.setOnScrollListener(this);
		
		// The "comment" extra opens the comments list straight away; position 1 is the first
		// comment because position 0 is the header.
		boolean isGoToComment = activity.getIntent().getExtras().getBoolean("comment");
		if(isGoToComment){
			commentClick();
			if(commentsAdapter.getCount() > 1){
				mListView.setSelection(1);
			}
		}
		
		return root;
	}
	
	/**
	 * Binds headerData into the header view. It first hides every optional part, then shows only
	 * those the item's type and data call for, and stores the likes, comments and share labels in
	 * fields for later clicks.
	 */
	private void fillHeaderView() {
		CircleImageView foto = (CircleImageView) headerView.findViewById(R.id.timeline_adapter_profile);
		ArialText name = (ArialText) headerView.findViewById(R.id.timeline_name);
		ArialText via = (ArialText) headerView.findViewById(R.id.timeline_via);
		ArialText viaIdol = (ArialText) headerView.findViewById(R.id.timeline_via_idol);
		ArialText time = (ArialText) headerView.findViewById(R.id.timeline_time);
		BariolText textContent = (BariolText) headerView.findViewById(R.id.timeline_text_content);
		ImageView imageContent = (ImageView) headerView.findViewById(R.id.timeline_image_content);
		likes = (ArialText) headerView.findViewById(R.id.timeline_num_like);
		comments = (ArialText) headerView.findViewById(R.id.timeline_num_comment);
		share = (ArialText) headerView.findViewById(R.id.timeline_share);
		final ImageView typeShout = (ImageView) headerView.findViewById(R.id.timeline_adapter_type_circle);
		
		likes.setOnClickListener(this);
		comments.setOnClickListener(this);
		share.setOnClickListener(this);
		
		final CircleImageView likeProfile1 = (CircleImageView) headerView.findViewById(R.id.timeline_like_profile_1);
		final CircleImageView likeProfile2 = (CircleImageView) headerView.findViewById(R.id.timeline_like_profile_2);
		final CircleImageView likeProfile3 = (CircleImageView) headerView.findViewById(R.id.timeline_like_profile_3);
		final CircleImageView likeProfile4 = (CircleImageView) headerView.findViewById(R.id.timeline_like_profile_4);
		final CircleImageView likeProfile5 = (CircleImageView) headerView.findViewById(R.id.timeline_like_profile_5);
		
		final RelativeLayout soundGroup = (RelativeLayout) headerView.findViewById(R.id.timeline_group_sound_content);
		CircleImageView soundImage = (CircleImageView) headerView.findViewById(R.id.timeline_sound_img_content);
		final ArialText soundBand = (ArialText) headerView.findViewById(R.id.timeline_sound_band);
		final ArialText soundTitle = (ArialText) headerView.findViewById(R.id.timeline_sound_title);
		
		// Optional views start hidden, so an item without images, sounds or likers shows none of
		// those slots.
		imageContent.setVisibility(View.GONE);
		likeProfile1.setVisibility(View.GONE);
		likeProfile2.setVisibility(View.GONE);
		likeProfile3.setVisibility(View.GONE);
		likeProfile4.setVisibility(View.GONE);
		likeProfile5.setVisibility(View.GONE);
		soundGroup.setVisibility(View.GONE);
		
		final String mUsername = headerData.getUsername();
		final String mVia;
		if(headerData.getPostTo() != null){
			mVia = headerData.getPostTo().getTitle();
		}else{
			// Without a post target the label gets the literal text "null", but the branch below
			// hides both via labels in that case.
			mVia = "null";
		}
		// The shout type picks the type icon and which media view gets a click handler.
		String mType = headerData.getShoutType().getType();
		final String mContent = headerData.getContent();
		final String mTime = TimeUtil.getTimeDiffFromNow(headerData.getTime());
		String mLikes = String.valueOf(headerData.getLikes());
		String mComments = headerData.getComments().getCommentCount();
		
		final Timeline.Response.Preview mPreview = headerData.getPreview();
		
		// Both branches add a new fragment into fragment_container, hide this one and put the
		// change on the back stack, so Back returns to this detail. An idol item without a post
		// target does nothing.
		name.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Items posted by an idol open that idol's page from the post target, if there is
				// one; all other items open the poster's user page.
				if(headerData.getUserType().equalsIgnoreCase(Enums.User.IDOL.toString())){
					if(headerData.getPostTo() == null) return;
					FragmentManager fm = activity.getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					IdolMainFragment fragment = new IdolMainFragment();
					Bundle bundle = new Bundle();
					bundle.putString("uid_idol", String.valueOf(headerData.getPostTo().getId()));
					bundle.putString("url_idol", headerData.getPostTo().getUrl());
					fragment.setArguments(bundle);
					ft.add(R.id.fragment_container, fragment).hide(TimelineDetailFragment.this.fragment).addToBackStack(null);
					ft.commit();
				}else{
					FragmentManager fm = activity.getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					UserMainFragment fragment = new UserMainFragment();
					Bundle bundle = new Bundle();
					bundle.putString("uid", headerData.getUserid());
					fragment.setArguments(bundle);
					ft.add(R.id.fragment_container, fragment).hide(TimelineDetailFragment.this.fragment).addToBackStack(null);
					ft.commit();
				}
			}
		});
		
		// The link to the post target is only active when this detail has a post target and is not
		// opened from an idol context; otherwise both "via" labels are hidden.
		if(!isIdol && headerData.getPostTo() != null){
			// Opens the target's page in the same way as tapping an idol's name: a fragment is
			// added over this one and the change goes on the back stack.
			viaIdol.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					FragmentManager fm = activity.getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					IdolMainFragment fragment = new IdolMainFragment();
					Bundle bundle = new Bundle();
					bundle.putString("uid_idol", String.valueOf(headerData.getPostTo().getId()));
					bundle.putString("url_idol", headerData.getPostTo().getUrl());
					fragment.setArguments(bundle);
					ft.add(R.id.fragment_container, fragment).hide(TimelineDetailFragment.this.fragment).addToBackStack(null);
					ft.commit();
				}
			});
		}else{
			viaIdol.setVisibility(View.GONE);
			via.setVisibility(View.GONE);
		}
		
		if(mType.equalsIgnoreCase(Enums.Filter.IMAGES.toString())){
			typeShout.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_shout_foto));
		}else if(mType.equalsIgnoreCase(Enums.Filter.SOUNDS.toString())){
			typeShout.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_shout_music));
			// Tapping the sound group sends MediaService the "play" action with the preview URL as
			// "media_uri".
			soundGroup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.startService(new Intent(activity, MediaService.class).setAction("play")
							.putExtra("media_uri", mPreview.getUrl()));
				}
			});
		}else if(mType.equalsIgnoreCase(Enums.Filter.VIDEO.toString())){
			typeShout.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_shout_video));
			// A tap opens the preview URL with ACTION_VIEW in whichever app handles it;
			// startActivity throws ActivityNotFoundException if no app does.
			imageContent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mPreview.getVideoSrc().contains("youtube")){
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mPreview.getUrl()));
						startActivity(intent);
					}else{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mPreview.getUrl()));
						startActivity(intent);
					}
				}
			});
		}else if(mType.equalsIgnoreCase(Enums.Filter.PAGES.toString())){
			typeShout.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_shout_link));
			imageContent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mPreview.getUrl()));
					startActivity(i);
				}
			});
		}else{
			typeShout.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_shout_text));
		}
		
		// Fills up to five liker slots in order; example: three likers make slots 1 to 3 visible
		// while slots 4 and 5 stay gone.
		if(headerData.getLikes() > 0){
			List<Timeline.Response.DataLikes> mLikesData = headerData.getDataLikes();
			for(int i=0; i < mLikesData.size() && i < 5; i++){
				Timeline.Response.DataLikes mDataLikes = mLikesData.get(i);
				String mLikePhotoMedium = mDataLikes.getPhoto().getMedium();
				if(i == 0){
					likeProfile1.setVisibility(View.VISIBLE);
					Picasso.with(activity).load(mLikePhotoMedium).placeholder(R.drawable.ic_default_pic).into(likeProfile1);
				}if(i == 1){
					likeProfile2.setVisibility(View.VISIBLE);
					Picasso.with(activity).load(mLikePhotoMedium).placeholder(R.drawable.ic_default_pic).into(likeProfile2);
				}if(i == 2){
					likeProfile3.setVisibility(View.VISIBLE);
					Picasso.with(activity).load(mLikePhotoMedium).placeholder(R.drawable.ic_default_pic).into(likeProfile3);
				}if(i == 3){
					likeProfile4.setVisibility(View.VISIBLE);
					Picasso.with(activity).load(mLikePhotoMedium).placeholder(R.drawable.ic_default_pic).into(likeProfile4);
				}if(i == 4){
					likeProfile5.setVisibility(View.VISIBLE);
					Picasso.with(activity).load(mLikePhotoMedium).placeholder(R.drawable.ic_default_pic).into(likeProfile5);
				}
			}
		}
		
		name.setText(mUsername);
		viaIdol.setText(mVia);
		time.setText(mTime);
		textContent.setText(mContent);
		likes.setText(mLikes);
		comments.setText(mComments);
		
		// Any type other than an exact, case-sensitive "text" has a preview. A "sounds" preview
		// fills the sound group with its uploader, title and artwork, and any other preview fills
		// the image view.
		if(!mType.contentEquals("text")){
			if(!mPreview.getType().equalsIgnoreCase("sounds")){
				imageContent.setVisibility(View.VISIBLE);
				int disWidth = ScreenUtil.width(activity);
				// The transform is given the display width so that the preview image is scaled to
				// the screen's width.
				PicassoUtil.Scale2Screen trans = new PicassoUtil.Scale2Screen(disWidth);
				if(!TextUtils.isEmpty(mPreview.getPreview())){
					Picasso.with(activity).load(mPreview.getPreview()).transform(trans).into(imageContent);
				}
			}else{
				soundGroup.setVisibility(View.VISIBLE);
				String bandName = mPreview.getUploader();
				String titleName = mPreview.getTitle();
				soundBand.setText(bandName);
				soundTitle.setText(titleName);
				Picasso.with(activity).load(mPreview.getPreview()).into(soundImage);
			}
		}
		
		// The poster's photo loads only when its URL is non-empty; otherwise the view keeps
		// whatever image the layout gives it.
		if(!TextUtils.isEmpty(headerData.getPhoto())){
			Picasso.with(activity).load(headerData.getPhoto()).placeholder(R.drawable.ic_default_pic).into(foto);
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.timeline_num_like:
			likeClick();
			break;
		case R.id.timeline_num_comment:
			commentClick();
			break;
		case R.id.timeline_share:
			shareClick(shoutId);
			break;
		case R.id.timeline_comment_button_send:
			String comment = mCommentText.getText().toString();
			// Empty text sends nothing; otherwise the progress dialog stays up until the post
			// chain ends.
			if(!TextUtils.isEmpty(comment)){
				progressDialog = ProgressUtil.show(activity);
				PostComment.Request request = new PostComment.Request();
				request.setAccessToken(accessToken);
				request.setComment(comment);
				request.setShoutId(shoutId);
				mService.postComment(request, commentShoutCallback);
			}
			break;
		}
	}
	
	private void shareClick(String shoutid) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		// The shared text is a fixed link prefix followed by the shout id, sent as plain text
		// through the system chooser.
		sendIntent.putExtra(Intent.EXTRA_TEXT, "www.fanshouts.example/shout/" + shoutid);
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.bagi_ke)));
	}
	
	/**
	 * Toggles the likes list: a second tap turns the icon black and removes the adapter, while a
	 * first tap highlights the icon, resets the comments icon and flag, and shows likesAdapter.
	 */
	private void likeClick() {
		Drawable yellowLike = getResources().getDrawable(R.drawable.ic_coolbox_pressed);
		Drawable blackLike = getResources().getDrawable(R.drawable.ic_coolbox);
		if(isLikesPressed){
			likes.setCompoundDrawablesWithIntrinsicBounds(blackLike, null, null, null);
			isLikesPressed = false;
			mListView.setAdapter(null);
			mListView.invalidate();
		}else{
			likes.setCompoundDrawablesWithIntrinsicBounds(yellowLike, null, null, null);
			isLikesPressed = true;
			if(isCommentsPressed){
				comments.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_comment), null, null, null);
				isCommentsPressed = false;
			}
			mListView.setAdapter(likesAdapter);
			mListView.invalidate();
		}
	}
	
	/**
	 * Mirrors likeClick for comments: a second tap clears the list, while a first tap shows
	 * commentsAdapter and resets the likes icon and flag.
	 */
	private void commentClick() {
		Drawable yellowComment = getResources().getDrawable(R.drawable.ic_comment_pressed);
		Drawable blackComment = getResources().getDrawable(R.drawable.ic_comment);
		if(isCommentsPressed){
			comments.setCompoundDrawablesWithIntrinsicBounds(blackComment, null, null, null);
			isCommentsPressed = false;
			mListView.setAdapter(null);
			mListView.invalidate();
		}else{
			comments.setCompoundDrawablesWithIntrinsicBounds(yellowComment, null, null, null);
			isCommentsPressed = true;
			if(isLikesPressed){
				likes.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_coolbox), null, null, null);
				isLikesPressed = false;
			}
			mListView.setAdapter(commentsAdapter);
			mListView.invalidate();
		}
	}
	
	/**
	 * Checks for null and for isShowing, so it is harmless both before any post and when the
	 * dialog is already closed.
	 */
	private void dismiss(){
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Set when a page request starts and cleared in both the success and the failure of the
	 * comment and like callbacks, so onScroll starts nothing while a page is loading.
	 */
	private boolean isLoading = false;
	
	/**
	 * Left empty; paging reacts only to onScroll.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	// Loads the next page of the shown list once its end is reached
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// last is the count of rows up to the end of the screen. Example: first 5, visible 4 gives
		// 9, and a total of 9 means the final row is visible. last > 1 skips a list that holds
		// only the header.
		int last = firstVisibleItem + visibleItemCount;
		    if (last > 1 && totalItemCount == last) {
		    	if(last > 1){
		    		if(!isLoading){
		    			// Only the list on show pages: comments show the footer row while loading,
		    			// and likes show the root's progress view.
		    			if(isCommentsPressed && !isLikesPressed){
							// An empty next-page id means there is no further page, so paging
							// stops.
							if(!TextUtils.isEmpty(commentsAdapter.getCommentMaxId())){
								isLoading = true;
				    			// The footer is added only while an adapter is set, matching the
				    			// check that removes it again.
				    			if(mListView!=null && mListView.getAdapter() != null && footerView != null){
									mListView.addFooterView(footerView);
								}
								mService.moreComments(accessToken, shoutId, commentsAdapter.getCommentMaxId(), commentCallback);
							}
						}
		    			if(isLikesPressed && !isCommentsPressed){
							if(!TextUtils.isEmpty(likesAdapter.getLikeMaxId())){
								isLoading = true;
				    			root.findViewById(R.id.progress).setVisibility(View.VISIBLE);
								mService.allLikes(accessToken, shoutId, likesAdapter.getLikeMaxId(), likesCallback);
							}
						}
		    		}
		    	}
		    }
	}
	
	/**
	 * Serves both the first fetch from onCreate and later scroll pages. It stores the next-page
	 * id, empty when there is none, then appends the results; the list is refreshed only while
	 * comments are on show. Both outcomes clear isLoading and remove the footer.
	 */
	private Callback<HttpResponse<List<Timeline.Response.Comments.Data>>> commentCallback = new Callback<HttpResponse<List<Timeline.Response.Comments.Data>>>() {
		
		@Override
		public void success(HttpResponse<List<Timeline.Response.Comments.Data>> response, Response rawResponse) {
			if (response != null && response.getResult() != null) {
				List<Timeline.Response.Comments.Data> dataSet = response.getResult();
				String maxId = "";
				HttpResponse.Pagination pagination = response.getPagination();
				if (pagination != null && pagination.getNext() != null) {
					maxId = PaginationUtil.extract(pagination.getNext());
				}
				// Stored before the append, so an empty id from the last page stops onScroll from
				// asking again.
				commentsAdapter.setCommentMaxId(maxId);
				if (isCommentsPressed) {
					commentsAdapter.appendDataComments(dataSet);
					commentsAdapter.notifyDataSetChanged();
					mListView.invalidate();
				}else{
					commentsAdapter.appendDataComments(dataSet);
				}
			}
			isLoading = false;
			if (mListView != null && mListView.getAdapter() != null && footerView != null) {
				mListView.removeFooterView(footerView);
			}
		}
		
		@Override
		public void failure(RetrofitError error) {
			isLoading = false;
			if (mListView != null && mListView.getAdapter() != null && footerView != null) {
				mListView.removeFooterView(footerView);
			}
		}
	};
	
	/**
	 * Works like commentCallback for likes, and also hides the progress view that onScroll shows
	 * for likes.
	 */
	private Callback<HttpResponse<List<Timeline.Response.DataLikes>>> likesCallback = new Callback<HttpResponse<List<Timeline.Response.DataLikes>>>() {

		@Override
		public void success(HttpResponse<List<Timeline.Response.DataLikes>> response, Response rawResponse) {
			if (response != null && response.getResult() != null) {
				List<Timeline.Response.DataLikes> dataSet = response.getResult();
				String maxId = "";
				HttpResponse.Pagination pagination = response.getPagination();
				if (pagination != null && pagination.getNext() != null) {
					maxId = PaginationUtil.extract(pagination.getNext());
				}
				likesAdapter.setLikeMaxId(maxId);
				if (isLikesPressed) {
					likesAdapter.appendDataLikes(dataSet);
					likesAdapter.notifyDataSetChanged();
					mListView.invalidate();
				}else{
					likesAdapter.appendDataLikes(dataSet);
				}
			}
			isLoading = false;
			root.findViewById(R.id.progress).setVisibility(View.GONE);
			if (mListView != null && mListView.getAdapter() != null && footerView != null) {
				mListView.removeFooterView(footerView);
			}
		}

		@Override
		public void failure(RetrofitError error) {
			isLoading = false;
			root.findViewById(R.id.progress).setVisibility(View.GONE);
			if (mListView != null && mListView.getAdapter() != null && footerView != null) {
				mListView.removeFooterView(footerView);
			}
		}
	};
	
	/**
	 * After a post that returns a comment id, fetches that comment in full. On success it
	 * broadcasts the comment as "broadcast_comment", adds one to the counter, appends the comment
	 * to the adapter and clears the input. Any failure or missing result only closes the dialog.
	 */
	private Callback<HttpResponse<PostComment.Response>> commentShoutCallback = new Callback<HttpResponse<PostComment.Response>>() {

		@Override
		public void failure(RetrofitError error) {
			dismiss();
		}

		@Override
		public void success(HttpResponse<PostComment.Response> httpResponse, Response rawResponse) {
			PostComment.Response postResult = httpResponse.getResult();
			if (postResult != null && postResult.getCommentId() != null) {
				final String commentId = postResult.getCommentId();
				mService.commentDetail(accessToken, commentId, new Callback<HttpResponse<Timeline.Response.Comments.Data>>() {
					
					@Override
					public void failure(RetrofitError error) {
						dismiss();
					}
					
					@Override
					public void success(HttpResponse<Timeline.Response.Comments.Data> detailResponse, Response detailRawResponse) {
						Timeline.Response.Comments.Data result = detailResponse.getResult();
						if (result != null) {
							Intent intent = new Intent("broadcast_comment");
							intent.putExtra("item_comment", result);
							// The views' context still reaches the broadcast manager after this
							// fragment is detached, when activity is null.
							LocalBroadcastManager.getInstance(root.getContext()).sendBroadcast(intent);
							
							// Parses the counter's text and adds one, so "12" becomes "13"; the
							// label holds digits because fillHeaderView set it from the comment
							// count.
							comments.setText(String.valueOf(Integer.valueOf(comments.getText().toString()) + 1));
							// Appended even while the comments list is hidden, so the comment is
							// there when the list is next shown.
							commentsAdapter.appendItemComments(result);
							mListView.invalidate();
							mCommentText.setText("");
						}
						dismiss();
					}
				});
			}else{
				dismiss();
			}
		}
	};

}
