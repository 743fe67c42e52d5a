/*
 * Binds a timeline of shouts to list rows: author photo and name, post target, time, text, a
 * preview image or sound card, the like count with up to five liker photos, the comment count and
 * a type icon. Data comes in through appendData, and getView binds each row through a recycled
 * holder that resetView clears first. Row taps open an idol or user fragment over the hosting
 * fragment, share the shout through a chooser, open the detail screen for comments, or send a cool
 * request whose callback updates the row and redraws. The row last opened for comments is kept in
 * clickItem, so that commentsUpdater, while registered, can add a broadcast comment to it.
 */
package com.fn.kincir.android.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fn.kincir.android.R;
import com.fn.kincir.android.TimelineDetailActivity;
import com.fn.kincir.android.entity.Cool;
import com.fn.kincir.android.entity.HttpResponse;
import com.fn.kincir.android.entity.Timeline;
import com.fn.kincir.android.server.ServerManager;
import com.fn.kincir.android.server.ServerService;
import com.fn.kincir.android.utils.Enums;
import com.fn.kincir.android.utils.ProgressUtil;
import com.fn.kincir.android.utils.TimeUtil;
import com.fn.kincir.android.view.IdolMainFragment;
import com.fn.kincir.android.view.UserMainFragment;
import com.fn.kincir.android.widget.ArialText;
import com.fn.kincir.android.widget.BariolText;
import com.fn.kincir.android.widget.CircleImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TimelineAdapter extends BaseAdapter{
    private FragmentActivity context;
    private LayoutInflater mInflater;
    private List<Timeline.Response.Data> mDataList;
    private int width;
    /**
     * Hosting fragment. It is hidden when a profile fragment is added over it and comes back when
     * the back stack pops.
     */
    private Fragment fragment;
    private int height;
    /**
     * True for the idol timeline, where getView hides both via labels.
     */
    private boolean isIdol;
    private String token;
    private ServerService mService;
    /**
     * Type icons, loaded once in the constructor and shared by every row.
     */
    private Drawable icImage, icMusic, icVideo, icLink, icText;
    /**
     * Only the dialog from the most recent like tap is held, so dismiss closes that one.
     */
    private Dialog progressDialog;
    /**
     * Row that last had its comments opened, and the only row commentsUpdater changes.
     */
    private Timeline.Response.Data clickItem;
    /**
     * Only stored and returned for callers; the adapter itself never reads it.
     */
    private String maxId;

    /**
     * Stores the item rather than the index, so later appends do not change which row receives
     * comments. The position must be valid for the current list.
     */
    public void setClickPosition(int clickPosition){
        this.clickItem = mDataList.get(clickPosition);
    }

    public String getMaxId(){
        return maxId;
    }

    public void setMaxId(String maxId){
        this.maxId = maxId;
    }

    public TimelineAdapter(Activity context, String token, boolean isIdol, Fragment fragment){
        // The cast requires a FragmentActivity, whose support fragment manager the name and via
        // taps use.
        this.context = (FragmentActivity) context;
        this.isIdol = isIdol;
        this.token = token;
        this.fragment = fragment;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mService = ServerManager.getService();

        // COMPLEX_UNIT_PX makes applyDimension return its input unchanged. Width and height are
        // therefore the dimension resources in pixels, truncated to int, and they size the author
        // and liker photos.
        width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.timeline_profile_like_photo_adapter_width), context.getResources().getDisplayMetrics());
        height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.timeline_profile_like_photo_adapter_height), context.getResources().getDisplayMetrics());

        icImage = context.getResources().getDrawable(R.drawable.ic_shout_foto);
        icMusic = context.getResources().getDrawable(R.drawable.ic_shout_music);
        icVideo = context.getResources().getDrawable(R.drawable.ic_shout_video);
        icLink = context.getResources().getDrawable(R.drawable.ic_shout_link);
        icText = context.getResources().getDrawable(R.drawable.ic_shout_text);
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
        return 0;
    }

    /**
     * Replaces the list when isReset is true or no list exists yet. Otherwise the new items go
     * onto the end of the held list, which is the list object from the first call. It does not
     * notify, so the caller must call notifyDataSetChanged for the rows to redraw.
     */
    public void appendData(List<Timeline.Response.Data> mNewDataList, boolean isReset){
        if(isReset || mDataList == null){
            mDataList = mNewDataList;
        }else{
            mDataList.addAll(mNewDataList);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        TimelineHolder mHolder;
        if (v == null) {
            v = mInflater.inflate(R.layout.adapter_timeline_item, null);
            mHolder = new TimelineHolder();
            mHolder.foto = (CircleImageView) v.findViewById(R.id.timeline_adapter_profile);
            mHolder.name = (ArialText) v.findViewById(R.id.timeline_name);
            mHolder.via = (ArialText) v.findViewById(R.id.timeline_via);
            mHolder.viaIdol = (ArialText) v.findViewById(R.id.timeline_via_idol);
            mHolder.time = (ArialText) v.findViewById(R.id.timeline_time);
            mHolder.textContent = (BariolText) v.findViewById(R.id.timeline_text_content);
            mHolder.imageContent = (ImageView) v.findViewById(R.id.timeline_image_content);
            mHolder.likes = (ArialText) v.findViewById(R.id.timeline_num_like);
            mHolder.comments = (ArialText) v.findViewById(R.id.timeline_num_comment);
            mHolder.share = (ArialText) v.findViewById(R.id.timeline_share);
            mHolder.likeProfile1 = (CircleImageView) v.findViewById(R.id.timeline_like_profile_1);
            mHolder.likeProfile2 = (CircleImageView) v.findViewById(R.id.timeline_like_profile_2);
            mHolder.likeProfile3 = (CircleImageView) v.findViewById(R.id.timeline_like_profile_3);
            mHolder.likeProfile4 = (CircleImageView) v.findViewById(R.id.timeline_like_profile_4);
            mHolder.likeProfile5 = (CircleImageView) v.findViewById(R.id.timeline_like_profile_5);


            mHolder.soundGroup = (RelativeLayout) v.findViewById(R.id.timeline_group_sound_content);
            mHolder.soundImage = (CircleImageView) v.findViewById(R.id.timeline_sound_img_content);
            mHolder.soundBand = (ArialText) v.findViewById(R.id.timeline_sound_band);
            mHolder.soundTitle = (ArialText) v.findViewById(R.id.timeline_sound_title);
            mHolder.soundSource = (ArialText) v.findViewById(R.id.timeline_sound_source);

            mHolder.typeShout = (ImageView)v.findViewById(R.id.timeline_adapter_type_circle);
            v.setTag(mHolder);
        }else{
            mHolder = (TimelineHolder) v.getTag();
        }

        // Must run before binding: the code below only sets the preview, the sound card and the
        // liker photos when data is present, so without the reset a recycled row would keep the
        // previous item's.
        resetView(mHolder);

        final Timeline.Response.Data data = mDataList.get(position);
        String mUsername = data.getUsername();
        // When there is no post target, the label is left empty.
        String mVia = data.getPostTo() != null ? data.getPostTo().getTitle() : "";
        // The shout type decides both which preview branch runs and which type icon is shown.
        final String mType = data.getShoutType().getType();
        final String mContent = data.getContent();
        String mTime = TimeUtil.getTimeDiffFromNow(data.getTime());
        String mLikes = String.valueOf(data.getLikes());
        String mComments = String.valueOf(data.getComments().getCommentCount());
        final String mCool = data.getCool();

        /** mengecek cool */
        if (mCool.equalsIgnoreCase("cool")){
            mHolder.likes.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.btn_drawable_like_on), null, null, null);
        }else{
            mHolder.likes.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.btn_drawable_like_off), null, null, null);
        }

        Timeline.Response.Preview mPreview = data.getPreview();


        // Liker photos appear only when the like count is positive. With zero likes, all five
        // slots stay hidden from resetView.
        if (data.getLikes() > 0){
            List<Timeline.Response.DataLikes> mLikesData = data.getDataLikes();
            setLikesImage(mLikesData, mHolder);
        }

        mHolder.name.setText(mUsername);
        mHolder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Idol authors open the idol page, using the post target's id and url, and nothing
                // opens without a post target. Everyone else opens the user page by user id. Both
                // add the new fragment over the hosting fragment and put it on the back stack, so
                // Back returns to the timeline.
                if (data.getUserType().equalsIgnoreCase(Enums.User.IDOL.toString())) {
                    if (data.getPostTo() == null) return;
                    FragmentTransaction transaction = context.getSupportFragmentManager().beginTransaction();
                    IdolMainFragment mainFragment = new IdolMainFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("uid_idol", String.valueOf(data.getPostTo().getId()));
                    bundle.putString("url_idol", data.getPostTo().getUrl());
                    mainFragment.setArguments(bundle);
                    transaction.add(R.id.fragment_container, mainFragment).hide(fragment).addToBackStack(null);
                    transaction.commit();
                } else {
                    FragmentTransaction transaction = context.getSupportFragmentManager().beginTransaction();
                    UserMainFragment mainFragment = new UserMainFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("uid", data.getUserid());
                    mainFragment.setArguments(bundle);
                    transaction.add(R.id.fragment_container, mainFragment).hide(fragment).addToBackStack(null);
                    transaction.commit();
                }
            }
        });

        // In the idol timeline the via labels are hidden. Everywhere else the target title is
        // shown and opens that idol's page, if there is a target.
        if(!isIdol){
            mHolder.viaIdol.setText(mVia);
            mHolder.viaIdol.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (data.getPostTo() == null) return;
                    FragmentTransaction transaction = context.getSupportFragmentManager().beginTransaction();
                    IdolMainFragment mainFragment = new IdolMainFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("uid_idol", String.valueOf(data.getPostTo().getId()));
                    bundle.putString("url_idol", data.getPostTo().getUrl());
                    mainFragment.setArguments(bundle);
                    transaction.add(R.id.fragment_container, mainFragment).hide(fragment).addToBackStack(null);
                    transaction.commit();
                }
            });
        }else{
            mHolder.viaIdol.setVisibility(View.GONE);
            mHolder.via.setVisibility(View.GONE);
        }
        mHolder.time.setText(mTime);
        mHolder.textContent.setText(mContent);
        mHolder.likes.setText(mLikes);
        mHolder.comments.setText(mComments);

        // Shares a plain-text address built from the shout id through the system chooser, titled
        // with the bagi_ke string.
        mHolder.share.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                String shoutid = data.getShoutid();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "www.shoutbox.example/shout/" + shoutid);
                sendIntent.setType("text/plain");
                context.startActivity(Intent.createChooser(sendIntent, context.getResources().getText(R.string.bagi_ke)));
            }});

        // Each request gets its own callback, which applies the result to this row's item.
        mHolder.likes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog stays up until the callback from coolResponse reports success or
                    // failure.
                    progressDialog = ProgressUtil.show(context);
                    Cool.Request request = new Cool.Request();
                    request.setShoutId(data.getShoutid());
                    request.setToken(token);

                    // The request carries this row's shout id and the adapter's token.
                    mService.shoutCool(request, coolResponse(data));
                }
        });

        mHolder.comments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clickItem tells commentsUpdater which row receives a comment broadcast later.
                Timeline.Response.Data mCommentData = mDataList.get(position);
                clickItem = mCommentData;
                // The comment extra tells the detail screen the tap came from the comment count.
                Intent intent = new Intent(context, TimelineDetailActivity.class);
                intent.putExtra("timeline_item", mCommentData);
                intent.putExtra("comment", true);
                context.startActivity(intent);
            }
        });

        // Text shouts get no preview. Other types show the preview image when the preview's own
        // type is set and is not sounds. For example, an images shout whose preview type is images
        // shows imageContent, and an empty preview URL leaves it visible but blank.
        if(!mType.equalsIgnoreCase(Enums.Filter.TEXTS.toString())){
            if (mPreview != null && mPreview.getType() != null && !mPreview.getType().equalsIgnoreCase(Enums.Filter.SOUNDS.toString())){
                mHolder.imageContent.setVisibility(View.VISIBLE);
                if(!TextUtils.isEmpty(mPreview.getPreview())){
                    Picasso.with(context).load(mPreview.getPreview()).into(mHolder.imageContent);
                }
            } else if (mPreview != null && mType.equalsIgnoreCase(Enums.Filter.SOUNDS.toString())){
                mHolder.soundGroup.setVisibility(View.VISIBLE);
                String bandName = mPreview.getUploader();
                String titleName = mPreview.getTitle();
                mHolder.soundBand.setText(bandName);
                mHolder.soundTitle.setText(titleName);
                if(!TextUtils.isEmpty(mPreview.getPreview())){
                    Picasso.with(context).load(mPreview.getPreview()).into(mHolder.soundImage);
                }
            }
        }

        // The author photo is resized to width by height and center-cropped, with a placeholder
        // until it loads; without a photo the view stays cleared.
        if(data.getPhoto() != null){
            Picasso.with(context).load(data.getPhoto()).resize(width, height).centerCrop().placeholder(R.drawable.ic_default_pic).into(mHolder.foto);
        }

        // The images, sounds, video and pages types have their own icons, compared ignoring case.
        // Any other value, texts included, gets the text icon.
        if (mType.equalsIgnoreCase(Enums.Filter.IMAGES.toString())){
            mHolder.typeShout.setImageDrawable(icImage);
        }else if(mType.equalsIgnoreCase(Enums.Filter.SOUNDS.toString())){
            mHolder.typeShout.setImageDrawable(icMusic);
        }else if(mType.equalsIgnoreCase(Enums.Filter.VIDEO.toString())){
            mHolder.typeShout.setImageDrawable(icVideo);
        }else if(mType.equalsIgnoreCase(Enums.Filter.PAGES.toString())){
            mHolder.typeShout.setImageDrawable(icLink);
        }else{
            mHolder.typeShout.setImageDrawable(icText);
        }

        return v;
    }

    /**
     * Fills liker slots in list order and stops after five or at the end of the list. For example,
     * seven likers fill indexes 0 to 4 into slots 1 to 5 and the last two are not shown, while two
     * likers fill slots 1 and 2 and leave 3 to 5 hidden.
     */
    private void setLikesImage(List<Timeline.Response.DataLikes> mLikesData, TimelineHolder mHolder) {
        for (int i = 0; i < mLikesData.size() && i < 5; i++){
            Timeline.Response.DataLikes mDataLikes = mLikesData.get(i);
            // The photo object must be non-null.
            String mLikePhotoSmall = mDataLikes.getPhoto().getSmall();

            // Index 0 falls to the default branch, which fills the first slot.
            switch (i){

                case 1:
                    mHolder.likeProfile2.setVisibility(View.VISIBLE);
                    Picasso.with(context).load(mLikePhotoSmall).resize(width, height).centerCrop().placeholder(R.drawable.ic_default_pic).into(mHolder.likeProfile2);
                    break;

                case 2:
                    mHolder.likeProfile3.setVisibility(View.VISIBLE);
                    Picasso.with(context).load(mLikePhotoSmall).resize(width, height).centerCrop().placeholder(R.drawable.ic_default_pic).into(mHolder.likeProfile3);
                    break;

                case 3:
                    mHolder.likeProfile4.setVisibility(View.VISIBLE);
                    Picasso.with(context).load(mLikePhotoSmall).resize(width, height).centerCrop().placeholder(R.drawable.ic_default_pic).into(mHolder.likeProfile4);
                    break;

                case 4:
                    mHolder.likeProfile5.setVisibility(View.VISIBLE);
                    Picasso.with(context).load(mLikePhotoSmall).resize(width, height).centerCrop().placeholder(R.drawable.ic_default_pic).into(mHolder.likeProfile5);
                    break;

                default:
                    mHolder.likeProfile1.setVisibility(View.VISIBLE);
                    Picasso.with(context).load(mLikePhotoSmall).resize(width, height).centerCrop().placeholder(R.drawable.ic_default_pic).into(mHolder.likeProfile1);
                    break;

            }
        }
    }

    private static class TimelineHolder{
        CircleImageView foto;
        ArialText name;
        ArialText via;
        ArialText viaIdol;
        ArialText time;
        BariolText textContent;
        ImageView imageContent;
        ArialText likes;
        ArialText comments;
        ArialText share;
        CircleImageView likeProfile1;
        CircleImageView likeProfile2;
        CircleImageView likeProfile3;
        CircleImageView likeProfile4;
        CircleImageView likeProfile5;
        RelativeLayout soundGroup;
        CircleImageView soundImage;
        ArialText soundBand;
        ArialText soundTitle;
        ArialText soundSource;
        ImageView typeShout;
    }

    /**
     * Puts every view that getView sets back to empty: texts cleared, optional views hidden,
     * images blanked, and pending Picasso loads cancelled for the author, preview and sound images
     * so a late load from an earlier item cannot land in this row.
     */
    private void resetView(TimelineHolder mHolder) {
        mHolder.foto.setImageBitmap(null);
        Picasso.with(context).cancelRequest(mHolder.foto);
        mHolder.name.setText("");
        mHolder.viaIdol.setText("");
        mHolder.time.setText("");
        mHolder.textContent.setText("");
        mHolder.imageContent.setImageBitmap(null);
        Picasso.with(context).cancelRequest(mHolder.imageContent);
        mHolder.imageContent.setVisibility(View.GONE);
        mHolder.soundGroup.setVisibility(View.GONE);
        mHolder.likes.setText("");
        mHolder.comments.setText("");
        mHolder.share.setText("");
        mHolder.likeProfile1.setImageBitmap(null);
        mHolder.likeProfile1.setVisibility(View.GONE);
        mHolder.likeProfile2.setImageBitmap(null);
        mHolder.likeProfile2.setVisibility(View.GONE);
        mHolder.likeProfile3.setImageBitmap(null);
        mHolder.likeProfile3.setVisibility(View.GONE);
        mHolder.likeProfile4.setImageBitmap(null);
        mHolder.likeProfile4.setVisibility(View.GONE);
        mHolder.likeProfile5.setImageBitmap(null);
        mHolder.likeProfile5.setVisibility(View.GONE);
        mHolder.soundGroup.setVisibility(View.GONE);
        mHolder.soundBand.setText("");
        mHolder.soundTitle.setText("");
        mHolder.soundSource.setText("");
        mHolder.soundImage.setImageBitmap(null);
        Picasso.with(context).cancelRequest(mHolder.soundImage);
        mHolder.typeShout.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing when no dialog was shown or it is already closed, so both callback paths can
     * call it.
     */
    private void dismiss(){
        if(null != progressDialog){
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }

    /**
     * The result is applied to the given row. A "cool" result sets the flag and adds one like. An
     * "uncool" result clears the flag and removes one like only when the count is positive, so the
     * count never drops below zero here. Other result types change nothing. The progress dialog is
     * closed on success and on failure.
     */
    private Callback<HttpResponse<Cool.Response>> coolResponse(final Timeline.Response.Data row) {
        return new Callback<HttpResponse<Cool.Response>>() {
            @Override
            public void success(HttpResponse<Cool.Response> response, Response rawResponse) {
                Cool.Response result = response.getResult();

                // For example, a row with 3 likes and a cool result ends with 4 likes and the cool
                // flag. An uncool result on a row with 0 likes leaves the count and the flag
                // unchanged, but still redraws.
                if (result.getType().equalsIgnoreCase("cool")){
                    int initial = row.getLikes();

                    row.setCool("cool");
                    row.setLikes(initial + 1);

                    notifyDataSetChanged();

                }if (result.getType().equalsIgnoreCase("uncool")){
                    int initial = row.getLikes();
                    if (initial > 0){
                        row.setCool("");
                        row.setLikes(initial - 1);
                    }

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

    /**
     * A new comment from the detail screen is added to the row last opened, clickItem, if any. It
     * goes first in the list, so the newest comment comes first. A missing list is created and set
     * on the row.
     */
    private BroadcastReceiver commentsUpdater = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Timeline.Response.Comments.Data data = (Timeline.Response.Comments.Data) intent.getSerializableExtra("item_comment");
            // Without a row opened for comments the broadcast is ignored.
            Timeline.Response.Data container = clickItem;
            if (container == null) return;
            Timeline.Response.Comments comments = container.getComments();

            List<Timeline.Response.Comments.Data> dataComments = comments.getData();
            if(dataComments != null)
                dataComments.add(0, data);
            else{
                dataComments = new ArrayList<>();
                dataComments.add(data);
                comments.setData(dataComments);
            }

            // The count is stored as a string: "4" becomes "5", and an empty or null count becomes
            // "1". A count that is not a number makes Integer.valueOf throw.
            String commentCount = comments.getCommentCount();
            if(!TextUtils.isEmpty(commentCount))
                comments.setCommentCount(String.valueOf(Integer.valueOf(commentCount) + 1));
            else
                comments.setCommentCount("1");

            notifyDataSetChanged();
        }
    };

    /**
     * Must be called before the detail screen sends a comment, or the broadcast is missed. It
     * listens on the local broadcast manager for the broadcast_comment action.
     */
    public void registerBroadcastReceiver(){
        LocalBroadcastManager.getInstance(context).registerReceiver(commentsUpdater, new IntentFilter("broadcast_comment"));
    }

    /**
     * Pairs with registerBroadcastReceiver, so that the receiver stops touching clickItem and
     * redrawing once the hosting screen no longer needs it.
     */
    public void unRegisterBroadcastReceiver(){
        LocalBroadcastManager.getInstance(context).unregisterReceiver(commentsUpdater);
    }
}
