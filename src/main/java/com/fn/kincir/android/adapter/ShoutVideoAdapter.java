/*
 * Shows video search results as list rows, each with a title and the high-resolution thumbnail
 * loaded through Picasso. setData and appendData swap in a new list and redraw. getCount can cap
 * how many rows show, using the value from setSize. getView reuses row views through a tag holder
 * and clears each one before binding its item. maxId is only stored and returned for callers.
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
import com.fn.kincir.android.entity.Shout;
import com.fn.kincir.android.widget.ArialText;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ShoutVideoAdapter extends BaseAdapter{

    private Context context;
    /**
     * setData and appendData keep a reference to the caller's list rather than a copy.
     */
    private List<Shout.VideoSearch> videoSearchList;
    private int size;
    private String maxId;
    /**
     * Holder of the row being bound right now, shared between getView and resetView. getView
     * assigns it before it calls resetView, so resetView relies on being called from there.
     */
    private VideoHolder mHolder;

    public ShoutVideoAdapter(Context context, String token) {
        this.context = context;
    }

    public void setSize(int size){
        this.size = size;
    }

    public void setMaxId(String maxId){
        this.maxId = maxId;
    }

    public String getMaxId(){
        return maxId;
    }

    @Override
    public int getCount() {
        int count = 0;
        // A size of 0 means show the whole list. Any other size caps the count at the list
        // length. With no list at all the count is 0.
        if(size == 0){
            count = videoSearchList != null ? videoSearchList.size() : 0;
        }else{
            count = videoSearchList != null ? Math.min(size, videoSearchList.size()) : 0;
        }
        return count;
    }

    @Override
    public Shout.VideoSearch getItem(int position) {
        return videoSearchList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void setData(List<Shout.VideoSearch> videoSearchList){
        this.videoSearchList = videoSearchList;
        notifyDataSetChanged();
    }

    public List<Shout.VideoSearch> getData(){
        return this.videoSearchList;
    }

    /**
     * Works the same as setData: the given list replaces the current one and is not added to it.
     */
    public void appendData(List<Shout.VideoSearch> videoSearchList){
        this.videoSearchList = videoSearchList;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = mInflater.inflate(R.layout.adapter_video_shout_search_item, null);

            mHolder = new VideoHolder();
            mHolder.image = (ImageView) v.findViewById(R.id.video_search_image);
            mHolder.title = (ArialText) v.findViewById(R.id.video_search_title);

            v.setTag(mHolder);
        }else{
            mHolder = (VideoHolder) v.getTag();
        }

        // Clears the previous item's title and image and cancels any pending Picasso load, so a
        // recycled row cannot show an old thumbnail or receive a late one.
        resetView();

        Shout.VideoSearch video = videoSearchList.get(position);

        String title = video.getTitle();

        mHolder.title.setText(title);

        // With no thumbnails or an empty high URL, the image stays blank as resetView left it.
        String image = "";
        if(video.getThumbnails() != null)
            image = video.getThumbnails().getHigh();

        if(!TextUtils.isEmpty(image)){
            Picasso.with(context).load(image).into(mHolder.image);
        }

        return v;
    }

    private static class VideoHolder{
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
