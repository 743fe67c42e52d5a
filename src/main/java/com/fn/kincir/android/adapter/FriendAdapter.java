/*
 * Shows a friend list with a square photo, a name, friend and mutual-friend counts, and a
 * friendship button that is hidden when isMe is true. Rows are reused through a holder in the view
 * tag and written through the shared mHolder field after resetView clears them. Tapping the plus
 * button records the row's position in pos, shows a progress dialog and sends a friend request.
 * One shared callback then marks the entry at pos as waiting and refreshes the list, and the
 * dialog is dismissed whether the call succeeds or fails.
 */
package com.fn.kincir.android.adapter;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fn.kincir.android.R;
import com.fn.kincir.android.entity.BeFriend;
import com.fn.kincir.android.entity.Friend;
import com.fn.kincir.android.entity.HttpResponse;
import com.fn.kincir.android.entity.User;
import com.fn.kincir.android.server.ServerManager;
import com.fn.kincir.android.server.ServerService;
import com.fn.kincir.android.utils.Enums;
import com.fn.kincir.android.utils.ProgressUtil;
import com.fn.kincir.android.utils.ReRe;
import com.fn.kincir.android.widget.ArialText;
import com.fn.kincir.android.widget.CircleImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FriendAdapter extends BaseAdapter {
	private Context context;
	private List<Friend.Response.FriendData> friendList;
	private int width;
	/**
	 * When true, every row hides its friendship button.
	 */
	private boolean isMe;
	private String token;
	private String maxId;
	
	/**
	 * Position of the last tapped row; the shared callback reads it to find the entry to update.
	 */
	private int pos;
	
	private Dialog progressDialog;
	private ServerService mService;
	
	// view holder
	private FriendHolder mHolder;
	
	public FriendAdapter(Context context, String token, int width, boolean isMe) {
		this.context = context;
		this.token = token;
		this.width = width;
		this.isMe = isMe;
		this.mService = ServerManager.getService();
	}
	public String getMaxId() {
		return maxId;
	}
	public void setMaxId(String maxId) {
		this.maxId = maxId;
	}
	
	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return friendList != null ? friendList.size() : 0;
	}

	@Override
	public Friend.Response.FriendData getItem(int position) {
		return friendList != null ? friendList.get(position) : null;
	}
	
	/**
	 * If either list is null the given one replaces the current list, so a null page empties the
	 * adapter.
	 */
	public void appendData(List<Friend.Response.FriendData> friendList) {
		if (this.friendList != null && friendList != null) {
			this.friendList.addAll(friendList);
		} else {
			this.friendList = friendList;
		}
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		if (v == null) {
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = mInflater.inflate(R.layout.adapter_friend_item, null);
			mHolder = new FriendHolder();
			mHolder.foto = (CircleImageView) v.findViewById(R.id.friend_adapter_photo);
			// The same width is used for both sides so the photo is square; it is set only when
			// the row is first inflated.
			LinearLayout.LayoutParams params = 	new LinearLayout.LayoutParams(width, width);
			mHolder.foto.setLayoutParams(params);
			mHolder.name = (ArialText) v.findViewById(R.id.friend_adapter_name);
			mHolder.friend = (ArialText) v.findViewById(R.id.friend_adapter_friend);
			mHolder.mutualFriend = (ArialText) v.findViewById(R.id.friend_adapter_mutual_friend);
			mHolder.button = (Button) v.findViewById(R.id.friend_adapter_add_teman_menunggu);
			
			v.setTag(mHolder);
		} else {
			mHolder = (FriendHolder) v.getTag();
		}
		
		resetView();
		
		final Friend.Response.FriendData data = friendList.get(position);
		String name = data.getUserName();
		String teman = String.valueOf(data.getFriends());
		String mutualFriend = data.getMutualFriend();
		String strTeman = String.format(context.getResources().getString(R.string.num_friends), teman);
		String strMutualFriends = String.format(context.getResources().getString(R.string.num_mutual_friends), mutualFriend);
		
		boolean isFriend = data.isFriend();
		boolean isWaiting = data.isWaiting();
		boolean isResponse = data.isResponse();
		
		User.Response.Photo photo =	data.getPhoto();
		// Only a non-empty medium URL is loaded; otherwise the image cleared by resetView remains.
		if (!TextUtils.isEmpty(photo.getMedium())) {
			Picasso.with(context).load(photo.getMedium())
					.placeholder(R.drawable.ic_default_pic)
					.into(mHolder.foto);
		}
		
		mHolder.name.setText(name);
		mHolder.friend.setText(strTeman);
		mHolder.mutualFriend.setText(strMutualFriends);
		
		
		// isMe is fixed when the adapter is built, so every row takes the same branch here.
		if (isMe) {
			mHolder.button.setVisibility(View.GONE);
		} else {
			// The button is made visible again on each bind, since the same view is reused across
			// entries.
			mHolder.button.setVisibility(View.VISIBLE);
			// Friend takes priority: a friend row is black and not clickable, whatever the waiting
			// and response flags say.
			if (isFriend) {
				mHolder.button.setText(context.getResources().getString(R.string.teman));
				mHolder.button.setTextColor(context.getResources().getColor(android.R.color.white));
				mHolder.button.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_normal));
				mHolder.button.setBackgroundResource(R.drawable.bg_solid_black_rounded_corner);
				mHolder.button.setClickable(false);
			} else {
				// Waiting and response both show the same blue pending button.
				if (isWaiting || isResponse) {
					mHolder.button.setText(context.getResources().getString(R.string.menunggu));
					mHolder.button.setTextColor(context.getResources().getColor(android.R.color.white));
					mHolder.button.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_normal));
					mHolder.button.setBackgroundResource(R.drawable.bg_solid_blue_rounded_corner);
					mHolder.button.setClickable(false);
				} else {
					// Only this state is made clickable and given a listener that sends a request.
					mHolder.button.setText(context.getResources().getString(R.string.plus));
					mHolder.button.setTextColor(context.getResources().getColor(R.color.yellow));
					mHolder.button.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_medium));
					mHolder.button.setBackgroundResource(R.drawable.bg_transparant_yellow_rounded_corner);
					mHolder.button.setClickable(true);
					mHolder.button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Set before the request is sent, because the callback has no other
							// link to the tapped row.
							pos = position;
							progressDialog = ProgressUtil.show(context);
							
							BeFriend.Request request = new BeFriend.Request();
							request.setAccessToken(token);
							request.setUserTarget(data.getId());
							// The request kind is the REQUEST constant's string in lower case,
							// sent with the token and the entry's id.
							mService.beFriend(Enums.Friends.REQUEST.toString().toLowerCase(), request, beFriendCallback);
						}
					});
				}
			}
		}
		
		return v;
	}
	
	private void resetView() {
		mHolder.name.setVisibility(View.VISIBLE);
		mHolder.foto.setVisibility(View.VISIBLE);
		mHolder.foto.setImageBitmap(null);
		Picasso.with(context).cancelRequest(mHolder.foto);
		mHolder.name.setText("");
		mHolder.friend.setText("");
		mHolder.mutualFriend.setText("");
	}
	
	/**
	 * Skips a dialog that was never shown or is already closed.
	 */
	private void dismiss(){
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}
	
	private static class FriendHolder {
		CircleImageView foto;
		ArialText name;
		ArialText friend;
		ArialText mutualFriend;
		Button button;
	}
	
	/**
	 * One callback instance is shared by every tap and learns the row only through pos.
	 */
	private Callback<HttpResponse<BeFriend.Response>> beFriendCallback = new Callback<HttpResponse<BeFriend.Response>>() {
		
		@Override
		public void success(HttpResponse<BeFriend.Response> response, Response rawResponse) {
			BeFriend.Response be = response.getResult();
			
			be.getData(); 
			// Marks the entry at pos as waiting whatever the reply's data holds; the refresh then
			// redraws that row with the blue pending button.
			friendList.get(pos).setWaiting(true);
			notifyDataSetChanged();
			
			dismiss();
		}
		@Override
		public void failure(RetrofitError error) {
			// The error is passed to ReRe.logError before the dialog closes, and the entry's state
			// is left as it was.
			ReRe.logError(error);
			dismiss();
		}
	};

}
