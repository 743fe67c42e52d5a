/*
 * Binds comment entries to list rows showing the author's name, photo, a relative time and the
 * text. Pages of comments are added to the end, while a single new comment is inserted at the top.
 * getView points the shared mHolder field at the row's holder before resetView clears it, so each
 * reused row starts blank before the current entry is written. Picasso loads the author photo, and
 * any load still pending on a reused row is cancelled first.
 */
package com.fn.kincir.android.adapter;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.fn.kincir.android.R;
import com.fn.kincir.android.entity.Timeline.Response.Comments.Data;
import com.fn.kincir.android.server.ServerManager;
import com.fn.kincir.android.server.ServerService;
import com.fn.kincir.android.utils.TimeUtil;
import com.fn.kincir.android.widget.ArialText;
import com.fn.kincir.android.widget.CircleImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class CommentsAdapter extends BaseAdapter {
	private Context context;
	private List<Data> mCommentList;
	private String shoutId;
	private String token;
	private String commentMaxId;
	
	private Dialog progressDialog;
	private ServerService mService = ServerManager.getService();
	
	// view holder
	private TimelineHolder mHolder;
	
	public CommentsAdapter(Context context, String token, String id) {
		this.context = context;
		this.shoutId = id;
		this.token = token;
	}
	
	public String getCommentMaxId() {
		return commentMaxId;
	}

	public void setCommentMaxId(String commentMaxId) {
		this.commentMaxId = commentMaxId;
	}

	@Override
	public int getCount() {
		// A null list, before any data arrives, counts as zero rows.
		return mCommentList != null ? mCommentList.size() : 0;
	}

	@Override
	public Data getItem(int position) {
		return mCommentList != null ? mCommentList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids do not tell comments apart.
		return 0;
	}
	
	/**
	 * When no list exists yet, the given list itself becomes the backing list, so later appends
	 * also change the caller's list object.
	 */
	public void appendDataComments(List<Data> mNewDataList) {
		if (mCommentList != null) {
			mCommentList.addAll(mNewDataList);
		} else {
			mCommentList = mNewDataList;
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Inserts at index 0 so a newly posted comment is shown first; the first item ever added
	 * creates a fresh ArrayList.
	 */
	public void appendItemComments(Data itemData) {
		if (mCommentList != null) {
			mCommentList.add(0, itemData);
		} else {
			mCommentList = new ArrayList<Data>();
			mCommentList.add(itemData);
		}
		notifyDataSetChanged();
	}
	
	public List<Data> getCommentList() {
		return mCommentList;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		// Only a new row inflates its layout and looks up its views; a recycled row takes the
		// holder stored in its tag.
		if (v == null) {
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = mInflater.inflate(R.layout.comment_adapter_item, null);
			mHolder = new TimelineHolder();
			mHolder.foto = (CircleImageView) v.findViewById(R.id.timeline_profile_picture_comment);
			mHolder.name = (ArialText) v.findViewById(R.id.timeline_profile_name_comment);
			mHolder.time = (ArialText) v.findViewById(R.id.timeline_profile_time_comment);
			mHolder.content = (ArialText) v.findViewById(R.id.timeline_profile_content_comment);
			mHolder.addButton = (Button) v.findViewById(R.id.timeline_comment_btn_add_friend);
			
			v.setTag(mHolder);
		} else {
			mHolder = (TimelineHolder) v.getTag();
		}
		
		// Must run after mHolder points at this row's holder, since resetView works only through
		// that field.
		resetView();
		
		Data data = mCommentList.get(position);
		String name = data.getUsername();
		String time = data.getTime();
		String content = data.getContent();
		
		mHolder.name.setText(name);
		mHolder.content.setText(content);
		// TimeUtil turns the raw time string into a difference from now for display.
		mHolder.time.setText(TimeUtil.getTimeDiffFromNow(time));
		
		// With no photo the picture stays empty, because resetView already cleared it.
		if (data.getPhoto() != null) {
			Picasso.with(context).load(data.getPhoto())
			.placeholder(context.getResources().getDrawable(R.drawable.ic_default_pic))
			.into(mHolder.foto);
		}
		
		return v;
	}
	
	private void resetView() {
		mHolder.name.setVisibility(View.VISIBLE);
		mHolder.time.setVisibility(View.VISIBLE);
		mHolder.foto.setVisibility(View.VISIBLE);
		mHolder.foto.setImageBitmap(null);
		// Cancelling stops an earlier load for a previous entry from landing in this reused image
		// view.
		Picasso.with(context).cancelRequest(mHolder.foto);
		mHolder.name.setText("");
		mHolder.time.setText("");
		mHolder.content.setText("");
		mHolder.content.setVisibility(View.VISIBLE);
		// The add button is hidden on every comment row.
		mHolder.addButton.setVisibility(View.GONE);
	}
	
	private static class TimelineHolder {
		CircleImageView foto;
		ArialText name;
		ArialText content;
		ArialText time;
		Button addButton;
	}
}
