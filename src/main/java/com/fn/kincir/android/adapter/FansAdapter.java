/*
 * Shows fan entries as rows with a square photo, a name and a formatted friend count, and pages
 * arrive through appendData. getView reuses rows through a holder kept in the view tag. It points
 * the shared mHolder field at that holder, clears it with resetView and then writes the entry's
 * values. The photo is loaded with Picasso, and the row's button is hidden for every entry.
 */
package com.fn.kincir.android.adapter;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fn.kincir.android.R;
import com.fn.kincir.android.entity.FansList;
import com.fn.kincir.android.entity.User;
import com.fn.kincir.android.server.ServerManager;
import com.fn.kincir.android.server.ServerService;
import com.fn.kincir.android.widget.ArialText;
import com.fn.kincir.android.widget.CircleImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class FansAdapter extends BaseAdapter {
	private Context context;
	private List<FansList.Response> fansList;
	private int width;
	private boolean isMe;
	private String token;
	private String maxId;
	
	private int pos;
	
	private Dialog progressDialog;
	private ServerService mService;
	
	// view holder
	private FriendHolder mHolder;
	
	public FansAdapter(Context context, String token, int width, boolean isMe) {
		this.context = context;
		this.token = token;
		this.width = width;
		this.isMe = isMe;
		this.mService = ServerManager.getService();
	}
	/**
	 * This class only stores and returns this value; callers set it between pages.
	 */
	public String getMaxId() {
		return maxId;
	}
	public void setMaxId(String maxId) {
		this.maxId = maxId;
	}
	
	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return fansList != null ? fansList.size() : 0;
	}

	@Override
	public FansList.Response getItem(int position) {
		return fansList != null ? fansList.get(position) : null;
	}
	
	/**
	 * New pages go to the end. If either list is null, the given list replaces the current one, so
	 * passing null while data exists leaves the adapter with zero rows.
	 */
	public void appendData(List<FansList.Response> newFansList) {
		if (fansList != null && newFansList != null) {
			fansList.addAll(newFansList);
		} else {
			fansList = newFansList;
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
		
		FansList.Response data = fansList.get(position);
		String name = data.getUser();
		String teman = String.valueOf(data.getFriends());
		// The mutual-friend value is left empty, so that label shows the format string filled with
		// an empty value.
		String mutualFriend = "";
		String strTeman = String.format(context.getResources().getString(R.string.num_friends), teman);
		String strMutualFriends = String.format(context.getResources().getString(R.string.num_mutual_friends), mutualFriend);
		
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
		// The button is hidden on every fan row, whatever the entry holds.
		mHolder.button.setVisibility(View.GONE);
		
		return v;
	}
	
	private void resetView() {
		mHolder.name.setVisibility(View.VISIBLE);
		mHolder.foto.setVisibility(View.VISIBLE);
		mHolder.foto.setImageBitmap(null);
		// Cancelling keeps an earlier load for another entry from landing in this reused view.
		Picasso.with(context).cancelRequest(mHolder.foto);
		mHolder.name.setText("");
		mHolder.friend.setText("");
		mHolder.mutualFriend.setText("");
	}
	
	private static class FriendHolder {
		CircleImageView foto;
		ArialText name;
		ArialText friend;
		ArialText mutualFriend;
		Button button;
	}

}
