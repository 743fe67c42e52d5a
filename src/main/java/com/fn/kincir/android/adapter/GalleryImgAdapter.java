/*
 * Backs a grid of photo shouts. Each cell is a square ImageView of the given width, filled through
 * Picasso with the shout's preview image; ic_default_pic shows while the image loads or when there
 * is no preview. Pages arrive through appendData, and maxId is kept here for the caller between
 * page loads.
 */
package com.fn.kincir.android.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.fn.kincir.android.R;
import com.fn.kincir.android.entity.Timeline;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Gallery grid adapter: one square cell of the given width per photo shout, showing its preview.
 */
public class GalleryImgAdapter extends BaseAdapter {

	private Activity context;
	private int width;
	private List<Timeline.Response.Data> mDataList;
	/**
	 * Only stored and returned; nothing in the adapter reads it.
	 */
	private String maxId;

	public GalleryImgAdapter(Activity context, int width) {
		this.context = context;
		this.width = width;
	}

	public String getMaxId() {
		return maxId;
	}

	public void setMaxId(String maxId) {
		this.maxId = maxId;
	}

	/**
	 * Replaces the held list on a reset or when nothing is held yet, otherwise adds to it.
	 */
	public void appendData(List<Timeline.Response.Data> mNewDataList, boolean isReset) {
		// The given list is held as it is, so a later append adds into that same list; a null list
		// with nothing held leaves the count at 0.
		if (isReset || mDataList == null) {
			mDataList = mNewDataList;
		} else if (mNewDataList != null) {
			mDataList.addAll(mNewDataList);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDataList == null ? 0 : mDataList.size();
	}

	@Override
	public Timeline.Response.Data getItem(int position) {
		return mDataList != null ? mDataList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every cell reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView image = (ImageView) convertView;
		if (image == null) {
			image = new ImageView(context);
			image.setLayoutParams(new AbsListView.LayoutParams(width, width));
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		// A recycled cell still shows its old photo, so the default is set before the new one
		// loads; with no preview, the default stays.
		image.setImageResource(R.drawable.ic_default_pic);
		Timeline.Response.Preview preview = mDataList.get(position).getPreview();
		if (preview != null && !TextUtils.isEmpty(preview.getPreview())) {
			// Resizing to width by width with centerCrop matches the cell's bounds; a width of
			// 240, for example, loads a 240 by 240 bitmap.
			Picasso.with(context).load(preview.getPreview()).placeholder(R.drawable.ic_default_pic)
					.resize(width, width).centerCrop().into(image);
		}
		return image;
	}
}
