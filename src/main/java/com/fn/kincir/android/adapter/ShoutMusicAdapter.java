/*
 * Shows shout music choices as rows with a thumbnail and a title, from a list of Shout.MusicSearch
 * held by reference. getView recycles rows through a holder in the view's tag, clears each one in
 * resetView, then binds the title and starts a Picasso thumbnail load. size caps the row count,
 * and maxId is only stored for callers.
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
import com.fn.kincir.android.entity.Shout;
import com.fn.kincir.android.widget.ArialText;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ShoutMusicAdapter extends BaseAdapter {

    private VideoHolder mHolder;
    private Context context;
    private List<Shout.MusicSearch> musicSearchList;


    private String maxId;

    /**
     * Row-count cap; 0 means the full list. A cap larger than the list shows the whole list.
     */
    private int size;

    /**
     * Only the context is kept; the token argument is not stored.
     */
    public ShoutMusicAdapter(Context context, String token) {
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
        return (size==0) ? (musicSearchList != null ? musicSearchList.size() : 0)
                : (musicSearchList != null ? Math.min(size, musicSearchList.size()) : 0);
    }

    @Override
    public Shout.MusicSearch getItem(int position) {
        // Reads the list directly; a null list or an out-of-range position throws.
        return musicSearchList.get(position);
    }

    public void setData(List<Shout.MusicSearch> musicSearchList) {
        this.musicSearchList = musicSearchList;
        notifyDataSetChanged();
    }

    public List<Shout.MusicSearch> getData() {
        return musicSearchList;
    }

    /**
     * Replaces the held list with the given one, the same as setData, rather than adding to it.
     */
    public void appendData(List<Shout.MusicSearch> musicSearchList) {
        this.musicSearchList = musicSearchList;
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
            // The shout row layout binds only an image and a title, so the holder has no subtitle.
            v = vi.inflate(R.layout.adapter_video_shout_search_item, null);

            mHolder = new VideoHolder();
            mHolder.image = (ImageView) v.findViewById(R.id.video_search_image);
            mHolder.title = (ArialText) v.findViewById(R.id.video_search_title);
            v.setTag(mHolder);

        }

        else {

            mHolder = (VideoHolder) v.getTag();

        }

        // Clearing first cancels any pending thumbnail load from the item this recycled view
        // showed before.
        resetView();

        final Shout.MusicSearch music = musicSearchList.get(position);

        mHolder.title.setText(music.getTitle());

        String thumbnail = music.getThumbnail();
        // An empty thumbnail URL skips the load and leaves the image blank after resetView.
        if (!TextUtils.isEmpty(thumbnail)) {
            Picasso.with(context)
                    .load(thumbnail)
                    .into(mHolder.image);
        }

        return v;

    }



    private static class VideoHolder {

        ImageView image;
        ArialText title;

    }

    private void resetView() {

        mHolder.title.setVisibility(View.VISIBLE);
        mHolder.title.setVisibility(View.VISIBLE);

        mHolder.image.setImageBitmap(null);
        Picasso.with(context).cancelRequest(mHolder.image);
        mHolder.title.setText("");

    }
}
