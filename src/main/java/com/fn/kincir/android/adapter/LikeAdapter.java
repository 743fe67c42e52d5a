/*
 * Lists the users who liked a shout. Each row shows a photo, a name, a friends-and-mutuals line
 * and a friendship button whose look follows the user's state. Rows are recycled through a holder
 * in the view's tag and cleared in resetView before binding. Tapping the add button stores the row
 * in pos, shows a progress dialog and sends a beFriend request with the stored token. One shared
 * callback then marks the entry at pos as waiting and refreshes the list. likeMaxId is only kept
 * for callers to page with.
 */
package com.fn.kincir.android.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.fn.kincir.android.R;
import com.fn.kincir.android.entity.BeFriend;
import com.fn.kincir.android.entity.HttpResponse;
import com.fn.kincir.android.entity.Timeline.Response.DataLikes;
import com.fn.kincir.android.server.ServerManager;
import com.fn.kincir.android.server.ServerService;
import com.fn.kincir.android.utils.Enums;
import com.fn.kincir.android.utils.ProgressUtil;
import com.fn.kincir.android.utils.ReRe;
import com.fn.kincir.android.widget.ArialText;
import com.fn.kincir.android.widget.CircleImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LikeAdapter extends BaseAdapter {

	private List<DataLikes> mLikesList;
    private Context context;
    private TimelineHolder mHolder;
    private Dialog progressDialog;
    private ServerService mService;
    /**
     * Position of the most recent add tap, read by the shared callback when a reply arrives.
     */
    private int pos;
    private String token;
    private String shoutId;
    private String likeMaxId;

    public String getLikeMaxId() {return likeMaxId; }

    public void setLikeMaxId(String likeMaxId) { this.likeMaxId = likeMaxId; }

    public LikeAdapter(Context context, String token, String shoutId) {
        super();

        this.context    = context;
        this.shoutId    = shoutId;
        this.token      = token;

        mService        = ServerManager.getService();
    }

	@Override
	public int getCount() {
        return mLikesList != null ? mLikesList.size() : 0;
	}

	@Override
	public DataLikes getItem(int position) {
        // Returns null when no list is held yet, but an out-of-range position on a held list still
        // throws.
        return mLikesList != null ? mLikesList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Adds the new likes to the held list, or adopts the given list object when none is held yet.
	 * It does not call notifyDataSetChanged.
	 */
	public void appendDataLikes(List<DataLikes> mNewDataList) {

        if (mLikesList != null) {
            mLikesList.addAll(mNewDataList);
        }
        else {
            mLikesList = mNewDataList;
        }

	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {

			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Reuses the comment row layout; resetView hides its content line for every like row.
			v = vi.inflate(R.layout.comment_adapter_item, null);

			mHolder = new TimelineHolder();
            mHolder.foto                = (CircleImageView) v
                    .findViewById(R.id.timeline_profile_picture_comment);
			mHolder.name                = (ArialText) v.findViewById(R.id.timeline_profile_name_comment);
			mHolder.time                = (ArialText) v.findViewById(R.id.timeline_profile_time_comment);
			mHolder.content             = (ArialText) v.findViewById(R.id.timeline_profile_content_comment);
            mHolder.addButton           = (Button) v.findViewById(R.id.timeline_comment_btn_add_friend);
			v.setTag(mHolder);

		}

		else {

			mHolder = (TimelineHolder) v.getTag();

		}
        
		resetView();

        final DataLikes likes           = mLikesList.get(position);

        String name                     = likes.getName();
        String friends                  = likes.getFriends();
        String mutuals                  = likes.getMutual();
        // The friends_mutual template takes the friend count first and the mutual count second,
        // and the result goes into the time view.
        String friends_mutuals          = context.getResources().getString(R.string.friends_mutual);
        friends_mutuals                 = String.format(friends_mutuals, friends, mutuals);

		mHolder.name.setText(name);
		mHolder.time.setText(friends_mutuals);

        if(likes.getPhoto() != null) {
            Picasso.with(context)
                    .load(likes.getPhoto().getMedium())
                    .placeholder(R.drawable.ic_default_pic)
                    .into(mHolder.foto);
        }

        boolean is_friend                   = likes.isFriend();
        boolean is_waiting           = likes.isWaiting();
        boolean is_response           = likes.isResponse();
        boolean is_me                       = likes.isMe();

        // Button states are checked in order. The user's own entry hides the button. A friend gets
        // the black teman button, not clickable. A user neither waiting nor responding gets the
        // yellow add_friends button with a listener. Any other user gets the blue menunggu button,
        // not clickable.
        if (is_me) {
            mHolder.addButton.setVisibility(View.GONE);
        } else {
            mHolder.addButton.setVisibility(View.VISIBLE);
            if (is_friend) {
                mHolder.addButton.setText(context.getResources().getString(R.string.teman));
                mHolder.addButton.setTextColor(context.getResources().getColor(android.R.color.white));
                mHolder.addButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimension(R.dimen.text_size_normal));
                mHolder.addButton.setBackgroundResource(R.drawable.bg_solid_black_rounded_corner);
                // Clickable is false, so a listener set earlier on this recycled button stays
                // attached but a tap does not fire it.
                mHolder.addButton.setClickable(false);
            } else if (!is_waiting && !is_response){
                mHolder.addButton.setText(context.getResources().getString(R.string.add_friends));
                mHolder.addButton.setTextColor(context.getResources().getColor(android.R.color.white));
                mHolder.addButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimension(R.dimen.text_size_normal));
                mHolder.addButton.setBackgroundResource(R.drawable.bg_solid_yellow_rounded_corner);
                // Clickable must be restored here, because this recycled button may have been made
                // unclickable by a friend or waiting row.
                mHolder.addButton.setClickable(true);
                mHolder.addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Saved before the request so the shared callback knows which entry to
                        // mark.
                        pos = position;
                        progressDialog = ProgressUtil.show(context);
                        BeFriend.Request request = new BeFriend.Request();

                        request.setAccessToken(token);
                        request.setUserTarget(likes.getId());

                        // The action string is the REQUEST constant's text lowercased; the liked
                        // user's id travels in the request body.
                        mService.beFriend(Enums.Friends.REQUEST.toString().toLowerCase(),
                                request, beFriendCallback);

                    }
                });

            } else {
                mHolder.addButton.setText(context.getResources().getString(R.string.menunggu));
                mHolder.addButton.setTextColor(context.getResources().getColor(android.R.color.white));
                mHolder.addButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimension(R.dimen.text_size_normal));
                mHolder.addButton.setBackgroundResource(R.drawable.bg_solid_blue_rounded_corner);
                mHolder.addButton.setClickable(false);
            }
        }

		return v;
	}

	private static class TimelineHolder {

        CircleImageView foto;
		ArialText name;
		ArialText time;
		ArialText content;
        Button addButton;

	}

    private void resetView() {

        mHolder.name.setVisibility(View.VISIBLE);
        mHolder.time.setVisibility(View.VISIBLE);
        mHolder.foto.setVisibility(View.VISIBLE);

        // Clearing the image and cancelling any pending load stops an earlier item's photo from
        // appearing on this row.
        mHolder.foto.setImageBitmap(null);
        Picasso.with(context).cancelRequest(mHolder.foto);

        mHolder.name.setText("");
        mHolder.time.setText("");
        mHolder.content.setText("");
		mHolder.content.setVisibility(View.GONE);
        // Made visible on every bind; getView hides it again only for the user's own entry.
        mHolder.addButton.setVisibility(View.VISIBLE);

    }

    /**
     * A single callback shared by all rows; it finds its row through pos, not through the request.
     */
    private Callback<HttpResponse<BeFriend.Response>> beFriendCallback = new Callback<HttpResponse<BeFriend.Response>>() {
        @Override
        public void failure(RetrofitError error) {
            // On failure the entry keeps its state, so the add button stays active for another
            // try.
            ReRe.logError(error);
            dismiss();
        }

        @Override
        public void success(HttpResponse<BeFriend.Response> args, Response response) {

            BeFriend.Response be = args.getResult();
            be.getData();

            // Marking the entry as waiting sends the next bind into the last branch, which turns
            // the button into the blue waiting state with clicks off.
            mLikesList.get(pos).setWaiting(true);
            notifyDataSetChanged();
            dismiss();

        }
    };

    private void dismiss() {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
