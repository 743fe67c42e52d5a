/*
 * Shows user search results with a photo, a name, a friend count and a friendship button whose
 * look depends on the user's state. Rows are reused through a holder in the view tag, and getView
 * writes through the shared mHolder field after resetView clears it. Tapping the plus button on a
 * user who is neither a friend nor pending shows a progress dialog and sends a friend request. On
 * success the callback marks that user as waiting and refreshes the list, and the dialog is
 * dismissed on success or failure. setSize can cap how many results are shown; setData replaces
 * the list and appendData extends it.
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

import com.fn.kincir.android.R;
import com.fn.kincir.android.entity.BeFriend;
import com.fn.kincir.android.entity.HttpResponse;
import com.fn.kincir.android.entity.Search;
import com.fn.kincir.android.entity.User;
import com.fn.kincir.android.server.ServerManager;
import com.fn.kincir.android.server.ServerService;
import com.fn.kincir.android.utils.Enums;
import com.fn.kincir.android.utils.ProgressUtil;
import com.fn.kincir.android.widget.ArialText;
import com.fn.kincir.android.widget.CircleImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FansSearchAdapter extends BaseAdapter {
	private Context context;
	private List<Search.UserSearch> fansList;
	/**
	 * When non-zero, size caps the row count at the list length.
	 */
	private int size;
	
	private String token;
	private String maxId;
	
	private Dialog progressDialog;
	private ServerService mService;
	
	// view holder
	private IdolHolder mHolder;
	
	public FansSearchAdapter(Context context, String token) {
		this.context = context;
		this.token = token;
		this.mService = ServerManager.getService();
	}
	
	public void setSize(int size) {
		this.size = size;
	}
	
	public void setMaxId(String maxId) {
		this.maxId = maxId;
	}
	
	public String getMaxId() {
		return maxId;
	}
	
	@Override
	public int getCount() {
		// For example, with size 3 a list of 10 shows 3 rows and a list of 2 shows 2; a null list
		// shows none whatever the size.
		if(size == 0)
			return fansList != null ? fansList.size() : 0;
		else
			return fansList != null ? Math.min(size, fansList.size()) : 0;
	}

	@Override
	public Search.UserSearch getItem(int position) {
		return fansList.get(position);
	}
	
	/**
	 * Replaces the whole list and refreshes, unlike appendData, which adds to the current list.
	 */
	public void setData(List<Search.UserSearch> fansList) {
		this.fansList = fansList;
		notifyDataSetChanged();
	}
	
	public List<Search.UserSearch> getData() {
		return fansList;
	}
	
	public void appendData(List<Search.UserSearch> fansList) {
		// If either list is null the given one replaces the current list, so a null page empties
		// the adapter.
		if (this.fansList != null && fansList!= null) {
			this.fansList.addAll(fansList);
		} else {
			this.fansList = fansList;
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
			v = mInflater.inflate(R.layout.adapter_fans_search_item, null);
			mHolder = new IdolHolder();
			mHolder.foto = (CircleImageView) v.findViewById(R.id.idol_adapter_picture);
			mHolder.name = (ArialText) v.findViewById(R.id.idol_adapter_name);
			mHolder.friends = (ArialText) v.findViewById(R.id.idol_adapter_fans);
			mHolder.button = (Button) v.findViewById(R.id.idol_adapter_add_button);
			
			v.setTag(mHolder);
		} else {
			mHolder = (IdolHolder) v.getTag();
		}
		
		// Only the text and image are reset here. The button's text, colours and clickability
		// are set again below, on every branch.
		resetView();
		
		final Search.UserSearch user = fansList.get(position);
		String name = user.getUser();
		String friend = user.getFriends();
		String strFriends = String.format(context.getResources().getString(R.string.num_friends), friend);
		
		User.Response.Photo photo =	user.getPhoto();
		// Both the photo object and its medium URL are checked; without them the image stays
		// cleared.
		if (photo != null && !TextUtils.isEmpty(photo.getMedium())) {
			Picasso.with(context).load(photo.getMedium())
					.placeholder(R.drawable.ic_default_pic)
					.into(mHolder.foto);
		}
		
		mHolder.name.setText(name);
		mHolder.friends.setText(strFriends);
		
		// Friend takes priority: a friend row is black and not clickable, whatever the waiting and
		// response flags say.
		boolean isFriend = user.isFriend();
		boolean isWaiting = user.isWaiting();
		boolean isResponse = user.isResponse();
		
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
						// The dialog is kept in a field so that either callback branch can dismiss
						// it.
						progressDialog = ProgressUtil.show(context);
						
						BeFriend.Request request = new BeFriend.Request();
						request.setAccessToken(token);
						// The final user captured here is the same object the callback updates, so
						// the tapped entry is marked even if this row view is reused meanwhile.
						request.setUserTarget(user.getId());
						// The request kind is the REQUEST constant's string in lower case, sent
						// with the token and the target user's id.
						mService.beFriend(Enums.Friends.REQUEST.toString().toLowerCase(), request, beFriendCallback(user));
					}
				});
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
		mHolder.friends.setText("");
	}
	
	/**
	 * Skips a dialog that was never shown or is already closed.
	 */
	private void dismiss() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	private static class IdolHolder {
		CircleImageView foto;
		ArialText name;
		ArialText friends;
		Button button;
	}
	
	/**
	 * A new callback is built for each tap and bound to the tapped user.
	 */
	private Callback<HttpResponse<BeFriend.Response>> beFriendCallback(final Search.UserSearch user) {
		return new Callback<HttpResponse<BeFriend.Response>>() {
		
			@Override
			public void success(HttpResponse<BeFriend.Response> response, Response rawResponse) {
				BeFriend.Response be = response.getResult();
			
				BeFriend.BeFriendData data = be.getData(); 
				// The user is marked as waiting only if the reply has data with a status. After the
				// refresh, the row shows the pending button.
				if (data != null && data.getStatus() != null) {
					user.setWaiting(true);
					notifyDataSetChanged();
				}
			
				dismiss();
			}
		
			@Override
			public void failure(RetrofitError error) {
				dismiss();
			}
		};
	}

}
