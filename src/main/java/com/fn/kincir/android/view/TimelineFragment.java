/*
 * Shows the user's timeline in a pull-to-refresh list and offers a floating shout menu for
 * starting new posts. onCreate fires the first page request, while pull-to-refresh and scrolling
 * to the bottom fire later ones; all of them go through timelineCallback, which stores the
 * next-page id in the adapter and hands the rows over. The isReset flag tells that callback
 * whether a response starts the list fresh or follows on from it, and isLoading stops a second
 * page request while one is in flight. The shout menu is a master button with five option buttons
 * that fan out (setOut) and fold back (setIn); isOut records which state the menu is in, and the
 * back key folds the menu while it is open.
 */
package com.fn.kincir.android.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.fn.kincir.android.HomeActivity;
import com.fn.kincir.android.R;
import com.fn.kincir.android.ShoutPostActivity;
import com.fn.kincir.android.ShoutPostImage;
import com.fn.kincir.android.ShoutPostMedia;
import com.fn.kincir.android.TimelineDetailActivity;
import com.fn.kincir.android.adapter.TimelineAdapter;
import com.fn.kincir.android.db.Sharedpref;
import com.fn.kincir.android.entity.HttpResponse;
import com.fn.kincir.android.entity.Timeline;
import com.fn.kincir.android.server.ServerManager;
import com.fn.kincir.android.server.ServerService;
import com.fn.kincir.android.utils.Constans;
import com.fn.kincir.android.utils.Logger;
import com.fn.kincir.android.utils.PaginationUtil;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Also serves as the list's scroll and click listener, the shout buttons' click listener and the
 * home screen's back listener, so each callback below acts on this one instance's state.
 */
public class TimelineFragment extends Fragment implements OnRefreshListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, View.OnClickListener,
        HomeActivity.BackListener {

    /**
     * Passed to the adapter's constructor; this fragment always builds its adapter with
     * TYPE_TIMELINE.
     */
    public static final boolean TYPE_TIMELINE = false;
    public static final boolean TYPE_COOLBOX = true;

    private View root;
    private Activity activity;

    private PullToRefreshLayout mPullToRefreshLayout;
    private TimelineAdapter mAdapter;
    private ListView mListView;
    private ImageButton firstPageButton;
    private ImageButton secondPageButton;

    // shoutbutton animation
    private RelativeLayout parentShoutButton;
    private ImageButton shoutCamera;
    private ImageButton shoutText;
    private ImageButton shoutVideo;
    private ImageButton shoutLink;
    private ImageButton shoutMusic;
    private ImageButton shoutMaster;

    private AnimatorSet setOut;
    private AnimatorSet setIn;

    /**
     * True when the next response should be handed to the adapter as a fresh list (first load or
     * pull-to-refresh), and false for a following page.
     */
    private boolean isReset;
    /**
     * Set when a next-page request goes out and cleared in resetState, so onScroll sends at most
     * one page request at a time.
     */
    private boolean isLoading = false;
    /**
     * True while the option buttons are fanned out; it is toggled after each open or close and is
     * read before the toggle to pick the animation.
     */
    private boolean isOut;

    private String accessToken;
    private String userId;

    private ServerService mService;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mService = ServerManager.getService();
        accessToken = Sharedpref.read("profile",
                "token", activity);
        userId = Sharedpref.read("profile", "uid",
                activity);
        mService.getTimeline(accessToken, null, timelineCallback);
        isReset = true;
        ((HomeActivity) getActivity()).setBackListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activity instanceof HomeActivity) {
            ((HomeActivity) activity).setActionBarTitle(getResources()
                    .getString(R.string.timeline_saya));
        } else if (activity instanceof TimelineDetailActivity) {
            ((TimelineDetailActivity) activity).setActionBarTitle(getResources()
                    .getString(R.string.timeline_saya));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_timeline, container, false);
        mListView = (ListView) root.findViewById(R.id.timeline_listview);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);
        // The adapter's receiver is registered here and unregistered in onDestroy, or here when a
        // new view replaces the adapter, so each registration stays paired.
        if (mAdapter != null) {
            mAdapter.unRegisterBroadcastReceiver();
        }
        mAdapter = new TimelineAdapter(activity, accessToken, TYPE_TIMELINE, this);
        mListView.setAdapter(mAdapter);

        mPullToRefreshLayout = (PullToRefreshLayout) root.findViewById(R.id.ptr_layout);
        ActionBarPullToRefresh.from(activity).allChildrenArePullable()
                .listener(this).setup(mPullToRefreshLayout);

        initShoutButton();
        initAnimationOut();
        initAnimationIn();

        if (mAdapter != null) {
            mAdapter.registerBroadcastReceiver();
        }
        return root;
    }

    @Override
    public void onRefreshStarted(View view) {
        isReset = true;

        mService.getTimeline(accessToken, null, timelineCallback);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        if (isLoading) {
            return;
        }

        // load the next page once the end of the list is reached
        int totalItemScroll = firstVisibleItem + visibleItemCount;
        if (totalItemScroll > 1 && totalItemCount == totalItemScroll
                && !isLoading && !TextUtils.isEmpty(mAdapter.getMaxId())) {
            isLoading = true;
            isReset = false;

            root.findViewById(R.id.progress).setVisibility(View.VISIBLE);
            mService.getTimeline(accessToken, mAdapter.getMaxId(),
                    timelineCallback);
        }

    }

    // callback
    private Callback<HttpResponse<Timeline.Response>> timelineCallback = new Callback<HttpResponse<Timeline.Response>>() {
        @Override
        public void success(
                HttpResponse<Timeline.Response> timelineResponse,
                Response re) {
            Timeline.Response response = timelineResponse.getResult();

            String maxId = "";
            HttpResponse.Pagination pagination = timelineResponse
                    .getPagination();
            if (pagination != null && pagination.getNext() != null) {
                maxId = PaginationUtil.extract(pagination.getNext());
            }
            mAdapter.setMaxId(maxId);

            List<Timeline.Response.Data> mDataList = response.getData();
            if (isReset) {
                mAdapter.appendData(mDataList, true);
            } else {
                mAdapter.appendData(mDataList, false);
            }

            mAdapter.notifyDataSetChanged();
            mListView.invalidate();
            resetState();
        }

        @Override
        public void failure(RetrofitError error) {
           resetState();
        }
    };

    /**
     * Ends the pull-to-refresh indicator, allows paging again and hides the bottom progress view;
     * both callback branches call it.
     */
    private void resetState() {
        if (mPullToRefreshLayout != null)
            mPullToRefreshLayout.setRefreshComplete();

        isLoading = false;
        root.findViewById(R.id.progress).setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        mAdapter.setClickPosition(position);
        Timeline.Response.Data data = mAdapter.getItem(position);

        Intent intent = new Intent(activity, TimelineDetailActivity.class);
        intent.putExtra("timeline_item", data);
        startActivity(intent);
    }

    /**
     * Makes the shout overlay visible and routes clicks on all six buttons to onClick.
     */
    private void initShoutButton() {
        parentShoutButton = (RelativeLayout) root
                .findViewById(R.id.shout_btn_parent);
        parentShoutButton.setVisibility(View.VISIBLE);
        shoutCamera = (ImageButton) root.findViewById(R.id.shout_btn_camera);
        shoutText = (ImageButton) root.findViewById(R.id.shout_btn_text);
        shoutVideo = (ImageButton) root.findViewById(R.id.shout_btn_video);
        shoutLink = (ImageButton) root.findViewById(R.id.shout_btn_link);
        shoutMusic = (ImageButton) root.findViewById(R.id.shout_btn_music);
        shoutMaster = (ImageButton) root.findViewById(R.id.shout_btn_master);

        shoutMaster.setOnClickListener(this);
        shoutCamera.setOnClickListener(this);
        shoutText.setOnClickListener(this);
        shoutVideo.setOnClickListener(this);
        shoutLink.setOnClickListener(this);
        shoutMusic.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.shout_btn_camera:
                final Intent intentPhoto = new Intent(activity,
                        ShoutPostImage.class);
                intentPhoto.putExtra("shout_type", Constans.SHOUT_CAMERA);
                setIntentMedia(intentPhoto);
                break;

            case R.id.shout_btn_text:
                final Intent intentText = new Intent(activity,
                        ShoutPostActivity.class);
                intentText.putExtra("shout_type", Constans.SHOUT_TEXT);
                setIntentMedia(intentText);
                break;

            case R.id.shout_btn_video:
                final Intent intentVideo = new Intent(activity,
                        ShoutPostMedia.class);
                intentVideo.putExtra("shout_type", Constans.SHOUT_VIDEO);
                setIntentMedia(intentVideo);
                break;

            case R.id.shout_btn_link:
                final Intent intentLink = new Intent(activity,
                        ShoutPostMedia.class);
                intentLink.putExtra("shout_type", Constans.SHOUT_LINK);
                setIntentMedia(intentLink);
                break;

            case R.id.shout_btn_music:
                final Intent intentMusic = new Intent(activity,
                        ShoutPostMedia.class);
                intentMusic.putExtra("shout_type", Constans.SHOUT_MUSIC);
                setIntentMedia(intentMusic);
                break;

            case R.id.shout_btn_master:
                if (isOut) {
                    setIn.start();
                } else {
                    setOut.start();
                }

                dimBackground(isOut);
                isOut = !isOut;
                break;
        }
    }

    // collapses the shout menu, then opens the post screen once the animation has run, if this
    // fragment is still in its activity
    private void setIntentMedia(final Intent intent) {
        setIn.start();
        dimBackground(isOut);
        isOut = !isOut;
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (isAdded()) startActivity(intent);
            }
        };

        handler.postDelayed(r, Constans.ANIMATION_DURATION * 2);
    }

    /**
     * The argument is the menu state before the toggle: true means the menu is closing, so the
     * backdrop turns transparent and stops taking clicks; false means it is opening, so the
     * backdrop is dimmed and clickable, which makes it take the taps that land on it.
     */
    private void dimBackground(boolean isOut) {
        if (isOut) {
            parentShoutButton.setBackgroundColor(getResources().getColor(
                    R.color.transparant));
            parentShoutButton.setClickable(false);
        } else {
            parentShoutButton.setBackgroundColor(getResources().getColor(
                    R.color.black_transparant));
            parentShoutButton.setClickable(true);
        }
    }

    /**
     * COMPLEX_UNIT_PX returns the dimension unchanged, so range is the shout_btn_range size in
     * pixels. halfRange is range / 1.5; for a range of 150 px, halfRange is 100 and halfRange / 2
     * is 50. Opening runs in two stages: the master button rises by range and rotates, and the
     * option buttons are only shown and fanned out once that stage ends.
     */
    private void initAnimationOut() {
        Resources r = getResources();
        final float range = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
                        R.dimen.shout_btn_range), r.getDisplayMetrics());
        final float halfRange = (float) (range / 1.5);
        setOut = new AnimatorSet();

        setOut.playTogether(
                ObjectAnimator.ofFloat(shoutMaster, "translationY", 0, -range),
                ObjectAnimator.ofFloat(shoutMaster, "rotation", 0,
                        Constans.DEGREE));

        setOut.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // setVisible

                shoutText.setVisibility(View.VISIBLE);
                shoutVideo.setVisibility(View.VISIBLE);
                shoutLink.setVisibility(View.VISIBLE);
                shoutMusic.setVisibility(View.VISIBLE);
                shoutCamera.setVisibility(View.VISIBLE);

                AnimatorSet set = new AnimatorSet();

                set.playTogether(
                        ObjectAnimator.ofFloat(shoutText, "translationY", 0,
                                -range),
                        ObjectAnimator.ofFloat(shoutText, "rotation", 0,
                                Constans.DEGREE),
                        ObjectAnimator.ofFloat(shoutVideo, "translationY", 0,
                                -halfRange / 2),
                        ObjectAnimator.ofFloat(shoutVideo, "translationX", 0,
                                range),
                        ObjectAnimator.ofFloat(shoutVideo, "rotation", 0,
                                Constans.DEGREE),
                        ObjectAnimator.ofFloat(shoutLink, "translationX", 0,
                                halfRange),
                        ObjectAnimator.ofFloat(shoutLink, "translationY", 0,
                                +halfRange),
                        ObjectAnimator.ofFloat(shoutLink, "rotation", 0,
                                Constans.DEGREE),
                        ObjectAnimator.ofFloat(shoutMusic, "translationX", 0,
                                -halfRange),
                        ObjectAnimator.ofFloat(shoutMusic, "translationY", 0,
                                halfRange),
                        ObjectAnimator.ofFloat(shoutMusic, "rotation", 0,
                                Constans.DEGREE),
                        ObjectAnimator.ofFloat(shoutCamera, "translationX", 0,
                                -range),
                        ObjectAnimator.ofFloat(shoutCamera, "translationY", 0,
                                -halfRange / 2),
                        ObjectAnimator.ofFloat(shoutCamera, "rotation", 0,
                                Constans.DEGREE));

                set.setInterpolator(new OvershootInterpolator(2.5f));
                set.setDuration(Constans.ANIMATION_DURATION).start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        setOut.setDuration(Constans.ANIMATION_DURATION);

    }

    /**
     * Mirrors initAnimationOut in reverse order: each option button moves from its fanned-out
     * offset back to 0 under an accelerating interpolator. The offsets must match the ones set in
     * initAnimationOut, or the buttons would jump when folding starts.
     */
    private void initAnimationIn() {
        Resources r = getResources();
        final float range = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
                        R.dimen.shout_btn_range), r.getDisplayMetrics());
        final float halfRange = (float) (range / 1.5);
        setIn = new AnimatorSet();
        setIn.playTogether(
                ObjectAnimator.ofFloat(shoutText, "translationY", -range, 0),
                ObjectAnimator.ofFloat(shoutText, "rotation", 0,
                        Constans.DEGREE),
                ObjectAnimator.ofFloat(shoutVideo, "translationY",
                        -halfRange / 2, 0),
                ObjectAnimator.ofFloat(shoutVideo, "translationX", range, 0),
                ObjectAnimator.ofFloat(shoutVideo, "rotation", 0,
                        Constans.DEGREE),
                ObjectAnimator.ofFloat(shoutLink, "translationX", halfRange, 0),
                ObjectAnimator.ofFloat(shoutLink, "translationY", halfRange, 0),
                ObjectAnimator.ofFloat(shoutLink, "rotation", 0,
                        Constans.DEGREE),
                ObjectAnimator.ofFloat(shoutMusic, "translationX", -halfRange,
                        0),
                ObjectAnimator.ofFloat(shoutMusic, "translationY", halfRange, 0),
                ObjectAnimator.ofFloat(shoutMusic, "rotation", 0,
                        Constans.DEGREE),
                ObjectAnimator.ofFloat(shoutCamera, "translationX", -range, 0),
                ObjectAnimator.ofFloat(shoutCamera, "translationY",
                        -halfRange / 2, 0),
                ObjectAnimator.ofFloat(shoutCamera, "rotation", 0,
                        Constans.DEGREE));

        setIn.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The option buttons are hidden only after they have folded back, then the master
                // button drops from -range to its resting position.
                shoutText.setVisibility(View.GONE);
                shoutVideo.setVisibility(View.GONE);
                shoutLink.setVisibility(View.GONE);
                shoutMusic.setVisibility(View.GONE);
                shoutCamera.setVisibility(View.GONE);

                AnimatorSet set = new AnimatorSet();
                set.playTogether(
                        ObjectAnimator.ofFloat(shoutMaster, "translationY",
                                -range, 0),
                        ObjectAnimator.ofFloat(shoutMaster, "rotation", 0,
                                Constans.DEGREE));
                set.setDuration(Constans.ANIMATION_DURATION).start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        setIn.setInterpolator(new AccelerateInterpolator(3.0f));
        setIn.setDuration(Constans.ANIMATION_DURATION);
    }

    /**
     * Folds the menu and returns true if it is open, so the caller can treat the back press as
     * handled; otherwise returns false. Any exception while folding is logged and the method
     * returns false.
     */
    public boolean onBackPressed() {
        try {
            if (isOut) {
                setIn.start();
                dimBackground(isOut);
                isOut = !isOut;
                return true;
            }
        } catch (Exception e) {
            Logger.e("d.sample", "Exception : " + e);
        }
        return false;
    }

    @Override
    public void onDestroy() {
        if (mAdapter != null) {
            mAdapter.unRegisterBroadcastReceiver();
        }
        ((HomeActivity) getActivity()).removeBackListener();
        super.onDestroy();
    }

    @Override
    public boolean onBack() {
        boolean result = false;
        try {
            if (isOut) {
                setIn.start();
                dimBackground(isOut);
                isOut = !isOut;
                result = true;
            }
        } catch (Exception e) {
            Logger.e("d.sample", "Exception : " + e);
        }
        return result;
    }
}
