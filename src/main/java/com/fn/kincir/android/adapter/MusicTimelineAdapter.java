/*
 * Shows timeline entries as music rows, binding each entry's preview title, uploader and image
 * into the video search row layout. appendData either adds to the held list or replaces it.
 * getView recycles rows through a holder in the view's tag and clears each one before binding.
 * maxId is kept for callers to page with.
 */
package com.fn.kincir.android.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.fn.kincir.android.R;
import com.fn.kincir.android.entity.Timeline.Response.Data;
import com.fn.kincir.android.entity.Timeline.Response.Preview;
import com.fn.kincir.android.widget.ArialText;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MusicTimelineAdapter extends BaseAdapter {

	private List<Data> mDataList;
    private FragmentActivity context;
    private MusicHolder mHolder;

    private String maxId;

    public String getMaxId() {
        return maxId;
    }

    public void setMaxId(String maxId) {
        this.maxId = maxId;
    }

    /**
     * The context must be a FragmentActivity; any other Activity makes this cast throw
     * ClassCastException.
     */
    public MusicTimelineAdapter(Activity context) {
        super();
        this.context = (FragmentActivity) context;
    }

	@Override
	public int getCount() {
        return mDataList == null ? 0 : mDataList.size();
	}

	@Override
	public Data getItem(int position) {
        return mDataList != null ? mDataList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

    /**
     * When isReset is true, or no list is held yet, the new list replaces the old one; otherwise
     * its entries are appended. This method does not call notifyDataSetChanged.
     */
    public void appendData(List<Data> mNewDataList, boolean isReset) {
        if (!isReset && mDataList != null) {
            mDataList.addAll(mNewDataList);
        }
        else {
            mDataList = mNewDataList;
        }
    }

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

        // Cleared first; both branches below assign it before resetView reads it.
        mHolder = null;

		if (v == null) {

			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.adapter_video_search_item, null);

			mHolder = new MusicHolder();
            mHolder.image = (ImageView) v.findViewById(R.id.video_search_image);
            mHolder.title = (ArialText) v.findViewById(R.id.video_search_title);
            mHolder.subtitle = (ArialText) v.findViewById(R.id.video_search_subtitle);
			v.setTag(mHolder);

		}

		else {

			mHolder = (MusicHolder) v.getTag();

		}

        resetView();

        // Indexes the held list directly, so getView is only valid after appendData has supplied
        // entries.
        final Data data = mDataList.get(position);

        // Each entry must carry a preview, because a null one would throw at getTitle.
        Preview mPreview = data.getPreview();

        mHolder.title.setText(mPreview.getTitle());
        mHolder.subtitle.setText(mPreview.getUploader());

        // An empty preview URL skips the load and leaves the image blank after resetView.
        if(!TextUtils.isEmpty(mPreview.getPreview())) {
            Picasso.with(context).load(mPreview.getPreview()).into(mHolder.image);
        }

		return v;
	}

    private static class MusicHolder{

        ImageView image;
        ArialText title;
        ArialText subtitle;

    }

    private void resetView() {

        mHolder.title.setVisibility(View.VISIBLE);
        mHolder.title.setVisibility(View.VISIBLE);

        mHolder.image.setImageBitmap(null);
        Picasso.with(context).cancelRequest(mHolder.image);
        mHolder.title.setText("");
        mHolder.subtitle.setText("");

    }
}
