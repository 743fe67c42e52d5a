/*
 * Shows music search results as rows with a poster image, a track title and an uploader, from a
 * list of Search.MusicSearch held by reference. getView recycles row views through a holder in the
 * view's tag, clears each one in resetView, then binds the titles and starts a Picasso load for
 * the poster. size caps the row count, and maxId is stored for callers to page with.
 */
package com.fn.kincir.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.fn.kincir.android.R;
import com.fn.kincir.android.entity.Search;
import com.fn.kincir.android.widget.ArialText;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MusicSearchAdapter extends BaseAdapter {

    private VideoHolder mHolder;
    private Context context;
    private List<Search.MusicSearch> musicList;

    private String maxId;

    /**
     * Row-count cap; 0 means the full list. A cap larger than the list shows the whole list.
     */
    private int size;


    /**
     * Only the context is kept; the token argument is not stored.
     */
    public MusicSearchAdapter(Context context, String token) {
        super();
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

    @Override
    public int getCount() {
        return (size==0) ? (musicList != null ? musicList.size() : 0)
                : (musicList != null ? Math.min(size, musicList.size()) : 0);
    }

    @Override
    public Search.MusicSearch getItem(int position) {
        // Reads the list directly; a null list or an out-of-range position throws.
        return musicList.get(position);
    }

    public void setData(List<Search.MusicSearch> musicList) {
        this.musicList = musicList;
        notifyDataSetChanged();
    }

    public List<Search.MusicSearch> getData() {
        return musicList;
    }

    /**
     * A null on either side makes the incoming list replace the held one; otherwise new results
     * are added into the held list object.
     */
    public void appendData(List<Search.MusicSearch> musicList) {
        if (this.musicList != null && musicList != null) {
            this.musicList.addAll(musicList);
        }
        else {
            this.musicList = musicList;
        }

        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {

            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Uses the video search row layout, whose ids the holder below reads.
            v = vi.inflate(R.layout.adapter_video_search_item, null);

            mHolder = new VideoHolder();
            mHolder.image = (ImageView) v.findViewById(R.id.video_search_image);
            mHolder.title = (ArialText) v.findViewById(R.id.video_search_title);
            mHolder.subtitle = (ArialText) v.findViewById(R.id.video_search_subtitle);
            v.setTag(mHolder);

        }

        else {

            mHolder = (VideoHolder) v.getTag();

        }

        // Clearing first cancels any pending poster load from the item this recycled view showed
        // before.
        resetView();

        final Search.MusicSearch music = musicList.get(position);

        mHolder.title.setText(music.getTrackTitle());
        mHolder.subtitle.setText(music.getTrackUploader());

        // No placeholder is set, so an empty poster URL leaves the image blank after resetView.
        if (!TextUtils.isEmpty(music.getTrackPoster())) {
            Picasso.with(context)
                    .load(music.getTrackPoster())
                    .into(mHolder.image);
        }

        return v;

    }



    private static class VideoHolder {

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
