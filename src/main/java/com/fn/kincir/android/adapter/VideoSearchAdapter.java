/*
 * Binds a list of video search results to rows that show a title and a preview image loaded by
 * Picasso. setData replaces the list and appendData extends it, and each calls
 * notifyDataSetChanged so the list view asks getCount and getView again. setSize can cap how many
 * rows getCount reports. getView reuses recycled rows through a VideoHolder kept in the row's tag,
 * and resetView clears a recycled row before the new item is bound.
 */
package com.fn.kincir.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.fn.kincir.android.R;
import com.fn.kincir.android.entity.Search;
import com.fn.kincir.android.utils.Logger;
import com.fn.kincir.android.widget.ArialText;
import com.squareup.picasso.Picasso;

import java.util.List;

public class VideoSearchAdapter extends BaseAdapter {

	private int size;
	/**
	 * Holder of the row being bound; getView sets it before calling resetView, which reads it.
	 */
	private VideoHolder mHolder;
	private Context context;
	private List<Search.VideoSearch> videoList;
	private String maxId;

	public VideoSearchAdapter(Context context, String token) {
		this.context = context;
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

	/**
	 * When a size is set it caps the count, so a size above the list length shows the whole list.
	 * Zero means show the whole list.
	 */
	@Override
	public int getCount() {
		int result = 0;
		if (size == 0) {
			result = videoList == null ? 0 : videoList.size();
		} else {
			result = videoList == null ? 0 : Math.min(size, videoList.size());
		}
		return result;
	}

	@Override
	public Search.VideoSearch getItem(int position) {
		return videoList.get(position);
	}

	/**
	 * The list is kept, not copied, so later appendData calls add to the caller's own list.
	 */
	public void setData(List<Search.VideoSearch> video) {
		videoList = video;
		notifyDataSetChanged();
	}

	public List<Search.VideoSearch> getData() {
		return videoList;
	}

	public void appendData(List<Search.VideoSearch> video) {
		// If either list is null the new one replaces the old, so appending null empties the
		// adapter and getCount returns 0.
		if (videoList == null || video == null) {
			videoList = video;
		} else {
			videoList.addAll(video);
		}
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.adapter_video_search_item, null);

			mHolder = new VideoHolder();

			mHolder.image = (ImageView) view.findViewById(R.id.video_search_image);
			mHolder.title = (ArialText) view.findViewById(R.id.video_search_title);

			view.setTag(mHolder);
		} else {
			mHolder = (VideoHolder) view.getTag();
		}

		// Clearing the image and cancelling its pending Picasso load first keeps a recycled row
		// from showing, or later receiving, the previous item's preview.
		resetView();

		Search.VideoSearch video = videoList.get(position);

		Logger.e("j.smith", "title : " + video.getVideoTitle());
		mHolder.title.setText(video.getVideoTitle());

		// With no preview URL the image stays cleared by resetView.
		if (!TextUtils.isEmpty(video.getVideoPreview())) {
			Picasso.with(context).load(video.getVideoPreview()).into(mHolder.image);
		}

		return view;
	}

	private void resetView() {
		mHolder.title.setVisibility(View.VISIBLE);
		mHolder.title.setVisibility(View.VISIBLE);

		mHolder.image.setImageBitmap(null);
		Picasso.with(context).cancelRequest(mHolder.image);
		mHolder.title.setText("");
	}

	private static class VideoHolder {
		ImageView image;
		ArialText title;
	}

}
