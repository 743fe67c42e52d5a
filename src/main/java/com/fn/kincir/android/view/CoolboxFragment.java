/*
 * Shows one user's posts in four tabs (text, images, videos, sounds), each with its own adapter,
 * next-page key and first-page flag, plus one shared isLoading flag. onCreate requests the first
 * text page; a tab click swaps the list's adapter and asks for that tab's first page only while
 * its flag is clear. Scrolling to the last row asks for the next page of the shown tab. Each tab's
 * callback passes its reply to parseResponse with the tab's number. parseResponse appends the rows
 * and stores the next-page key, and resetState then clears isLoading and hides the spinner.
 */
package com.fn.kincir.android.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.fn.kincir.android.HomeActivity;
import com.fn.kincir.android.R;
import com.fn.kincir.android.TimelineDetailActivity;
import com.fn.kincir.android.adapter.TimelineAdapter;
import com.fn.kincir.android.db.Sharedpref;
import com.fn.kincir.android.entity.HttpResponse;
import com.fn.kincir.android.entity.HttpResponse2;
import com.fn.kincir.android.entity.Timeline;
import com.fn.kincir.android.server.ServerManager;
import com.fn.kincir.android.server.ServerService;
import com.fn.kincir.android.utils.Enums;
import com.fn.kincir.android.utils.PaginationUtil;
import com.fn.kincir.android.utils.ReRe;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CoolboxFragment extends Fragment
        implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * One adapter per tab, each keeping its own rows and next-page key, so switching tabs swaps
     * the list's adapter and keeps rows already loaded.
     */
    private TimelineAdapter textAdapter;
    private TimelineAdapter imageAdapter;
    private TimelineAdapter videoAdapter;
    private TimelineAdapter musicAdapter;

    /**
     * These flags record that a first-page request for the tab was sent. A reply or failure that
     * leaves the tab without rows clears its flag again, and the tab reloads from scratch only
     * while its flag is clear, so never while its first page is on its way.
     */
    private boolean isTextRequested;
    private boolean isImageRequested;
    private boolean isVideoRequested;
    private boolean isSoundsRequested;

    /**
     * Page size, sent as a string with every first-page and next-page request.
     */
    private static final String COUNT = "30";
    /**
     * Blocks onScroll from sending a second page request. It is set when onCreate or onScroll
     * sends a request, and resetState clears it after any reply or failure.
     */
    private boolean isLoading = false;

    private FragmentActivity activity;
    private View root;
    private ListView mListView;

    private ServerService mService;

    /**
     * Both are fixed in onCreate and reused by every request in this class.
     */
    private String token, userId;
    private int type; // 0 -> text; 1 -> image; 2 -> video; 3 -> music

    private RelativeLayout tabFilterSemua, tabFilterFoto, tabFilterVideo, tabFilterMusik;
    /**
     * Filled in type order (text, image, video, music), so a list index equals a type value;
     * resetTab relies on this.
     */
    private List<View> tabViews;

    /**
     * The four callbacks differ only in their flag and tab number; on failure a tab keeps its flag
     * only if it already has rows.
     */
    private Callback<HttpResponse2<List<Timeline.Response.Data>>> textCallback
            = new Callback<HttpResponse2<List<Timeline.Response.Data>>>() {
        @Override
        public void failure(RetrofitError error) {
            ReRe.logError(error);
            // Example: a first text page fails while the adapter is empty, so the count is 0 and
            // the flag becomes false, and the next tap on the text tab retries. A later page
            // failing over 30 rows leaves the flag true.
            isTextRequested = textAdapter.getCount() > 0;
            resetState();
        }

        @Override
        public void success(HttpResponse2<List<Timeline.Response.Data>> coolboxResponse,
                            Response response) {
            // The fixed 0, not the field type, sends the reply to the text adapter even if another
            // tab is shown by the time it arrives.
            parseResponse(coolboxResponse, 0);
        }
    };

    private Callback<HttpResponse2<List<Timeline.Response.Data>>> imageCallback
            = new Callback<HttpResponse2<List<Timeline.Response.Data>>>() {
        @Override
        public void failure(RetrofitError error) {
            ReRe.logError(error);
            isImageRequested = imageAdapter.getCount() > 0;
            resetState();
        }

        @Override
        public void success(HttpResponse2<List<Timeline.Response.Data>> coolboxResponse,
                            Response response) {
            parseResponse(coolboxResponse, 1);
        }
    };

    private Callback<HttpResponse2<List<Timeline.Response.Data>>> videoCallback
            = new Callback<HttpResponse2<List<Timeline.Response.Data>>>() {
        @Override
        public void failure(RetrofitError error) {
            ReRe.logError(error);
            isVideoRequested = videoAdapter.getCount() > 0;
            resetState();
        }

        @Override
        public void success(HttpResponse2<List<Timeline.Response.Data>> coolboxResponse,
                            Response response) {
            parseResponse(coolboxResponse, 2);
        }
    };

    private Callback<HttpResponse2<List<Timeline.Response.Data>>> musicCallback
            = new Callback<HttpResponse2<List<Timeline.Response.Data>>>() {
        @Override
        public void failure(RetrofitError error) {
            ReRe.logError(error);
            isSoundsRequested = musicAdapter.getCount() > 0;
            resetState();
        }

        @Override
        public void success(HttpResponse2<List<Timeline.Response.Data>> coolboxResponse,
                            Response response) {
            parseResponse(coolboxResponse, 3);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast needs the host to be a FragmentActivity; any other host throws
        // ClassCastException here.
        this.activity = (FragmentActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mService = ServerManager.getService();
        // Fragments attach before onCreate, so activity is already set when preferences are read
        // here.
        token = Sharedpref.read("profile", "token", activity);

        Bundle bundle = getArguments();
        if ((bundle != null) && (bundle.getString("uid") != null)) {
            // A non-null "uid" argument shows another user's posts; without one the stored profile
            // uid is used.
            userId = bundle.getString("uid");
        } else {
            userId = Sharedpref.read("profile", "uid", activity);
        }
        // The first text page is requested with a null page key, before the views exist. Setting
        // isLoading keeps onScroll from paging until this reply or failure comes back.
        mService.getCoolbox(token, userId, Enums.Filter.TEXTS.toString().toLowerCase(), COUNT,
                null, textCallback);
        isTextRequested = true;
        isLoading = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on every resume because either host activity can show this fragment;
        // other hosts keep their own title.
        if (activity instanceof HomeActivity) {
            ((HomeActivity) activity).setActionBarTitle(getResources().getString(R.string.coolbox));
        } else if (activity instanceof TimelineDetailActivity) {
            ((TimelineDetailActivity) activity).setActionBarTitle(getResources().getString(R.string.coolbox));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_coolbox, container, false);
        mListView = (ListView) root.findViewById(R.id.coolbox_listview);

        LinearLayout tab = (LinearLayout) root.findViewById(R.id.coolbox_tab);
        tabFilterSemua = (RelativeLayout) tab.findViewById(R.id.coolbox_tab_semua);
        tabFilterFoto = (RelativeLayout) tab.findViewById(R.id.coolbox_tab_foto);
        tabFilterVideo = (RelativeLayout) tab.findViewById(R.id.coolbox_tab_video);
        tabFilterMusik = (RelativeLayout) tab.findViewById(R.id.coolbox_tab_musik);

        tabFilterSemua.setOnClickListener(this);
        tabFilterFoto.setOnClickListener(this);
        tabFilterVideo.setOnClickListener(this);
        tabFilterMusik.setOnClickListener(this);

        tabViews = new ArrayList<>();
        tabViews.add(tabFilterSemua);
        tabViews.add(tabFilterFoto);
        tabViews.add(tabFilterVideo);
        tabViews.add(tabFilterMusik);

        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);

        // All four adapters share the token and this fragment as the last argument.
        textAdapter = new TimelineAdapter(activity, token, false, this);
        imageAdapter = new TimelineAdapter(activity, token, false, this);
        videoAdapter = new TimelineAdapter(activity, token, false, this);
        musicAdapter = new TimelineAdapter(activity, token, false, this);

        // The text tab starts selected to match the request already sent in onCreate.
        mListView.setAdapter(textAdapter);
        type = 0;
        tabFilterSemua.setSelected(true);

        return root;
    }

    /**
     * Stores the next-page key taken from the pagination link. An empty key marks the last page,
     * and onScroll checks that key before paging. Rows are appended, never replaced; a tab's flag
     * then tells whether it holds rows.
     */
    private void parseResponse(HttpResponse2<List<Timeline.Response.Data>> response, int type) {
        // The parameter type shadows the field, so rows go to the tab that made the request, not
        // necessarily the one on screen.
        List<Timeline.Response.Data> mDataList = response.getResult();

        if (type == 0) {
            HttpResponse.Pagination paging = response.getPagination();
            String key = "";
            if (paging != null && paging.getNext() != null) {
                // With no pagination or no next link the key stays empty, which tells onScroll
                // there are no more pages.
                key = PaginationUtil.extract(paging.getNext());
            }
            textAdapter.setMaxId(key);
            textAdapter.appendData(mDataList, false);
            isTextRequested = textAdapter.getCount() > 0;
            textAdapter.notifyDataSetChanged();
        }

        if (type == 1) {
            HttpResponse.Pagination pagination = response.getPagination();
            String next = "";

            if (pagination != null && pagination.getNext() != null) {
                next = PaginationUtil.extract(pagination.getNext());
            }

            imageAdapter.setMaxId(next);
            imageAdapter.appendData(mDataList, false);
            isImageRequested = imageAdapter.getCount() > 0;
            imageAdapter.notifyDataSetChanged();
        }

        if (type == 2) {
            HttpResponse.Pagination pagination = response.getPagination();
            String next = "";

            if (pagination != null && pagination.getNext() != null) {
                next = PaginationUtil.extract(pagination.getNext());
            }
            videoAdapter.setMaxId(next);
            videoAdapter.appendData(mDataList, false);
            isVideoRequested = videoAdapter.getCount() > 0;
            videoAdapter.notifyDataSetChanged();
        }

        if (type == 3) {
            HttpResponse.Pagination pagination = response.getPagination();
            String next = "";

            if (pagination != null && pagination.getNext() != null) {
                next = PaginationUtil.extract(pagination.getNext());
            }
            musicAdapter.setMaxId(next);
            musicAdapter.appendData(mDataList, false);
            isSoundsRequested = musicAdapter.getCount() > 0;
            musicAdapter.notifyDataSetChanged();
        }

        // This runs for every tab's reply, so any reply hides the spinner and clears isLoading.
        mListView.invalidate();
        resetState();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        if (isLoading) {
            return;
        }

        // Example: first visible row 25, 5 rows visible and 30 in total give loadMore 30, which
        // equals the total, so the last row is on screen and the next page is requested.
        int loadMore = firstVisibleItem + visibleItemCount;
        // loadMore > 1 excludes an empty list (0 + 0) and a list showing a single row.
        if ((loadMore > 1) && (totalItemCount == loadMore) && !isLoading) {
            switch (type) {
                case 0:
                    // An empty key means the last page was reached, so nothing is sent. Each
                    // branch passes the stored key so the server returns the rows after those
                    // already held.
                    if (!TextUtils.isEmpty(textAdapter.getMaxId())) {
                        root.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                        isLoading = true;

                        mService.getCoolbox(token, userId, Enums.Filter.TEXTS.toString()
                                        .toLowerCase(), COUNT, textAdapter.getMaxId(),
                                textCallback);
                    }
                    break;
                case 1:
                    if (!TextUtils.isEmpty(imageAdapter.getMaxId())) {
                        root.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                        isLoading = true;

                        mService.getCoolbox(token, userId, Enums.Filter.IMAGES.toString()
                                        .toLowerCase(), COUNT, imageAdapter.getMaxId(),
                                imageCallback);
                    }
                    break;
                case 2:
                    if (!TextUtils.isEmpty(videoAdapter.getMaxId())) {
                        root.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                        isLoading = true;

                        mService.getCoolbox(token, userId, Enums.Filter.VIDEOS.toString()
                                        .toLowerCase(), COUNT, videoAdapter.getMaxId(),
                                videoCallback);
                    }
                    break;
                case 3:
                    if (!TextUtils.isEmpty(musicAdapter.getMaxId())) {
                        root.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                        isLoading = true;

                        mService.getCoolbox(token, userId, Enums.Filter.SOUNDS.toString()
                                        .toLowerCase(), COUNT, musicAdapter.getMaxId(),
                                musicCallback);
                    }
                    break;
            }
        }
    }

    /**
     * This is shared by every callback, success or failure, so the spinner and isLoading reflect
     * only the most recent reply.
     */
    private void resetState() {
        isLoading = false;
        root.findViewById(R.id.progress).setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // type only takes values 0 to 3, so one branch picks the tapped row from the adapter on
        // screen.
        Timeline.Response.Data data = null;
        if (type == 0) {
            data = textAdapter.getItem(position);
        }
        if (type == 1) {
            data = imageAdapter.getItem(position);
        }
        if (type == 2) {
            data = videoAdapter.getItem(position);
        }
        if (type == 3) {
            data = musicAdapter.getItem(position);
        }

        Intent intent = new Intent(activity, TimelineDetailActivity.class);
        // This putExtra overload compiles only if Timeline.Response.Data is Serializable or
        // Parcelable.
        intent.putExtra("timeline_item", data);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.coolbox_tab_semua:
                resetTab(0);

                // The adapter is swapped only on a real tab change, so tapping the current tab
                // again keeps the scroll position.
                if (this.type != 0) {
                    mListView.setAdapter(textAdapter);
                    mListView.invalidate();
                }
                this.type = 0;
                // Like the other tabs, text refetches only when its first page is neither on its way
                // nor loaded with rows; onCreate already requested it. It does not set isLoading, so
                // scrolling may still trigger paging while this request runs.
                if (!isTextRequested) {
                    isTextRequested = true;
                    root.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                    mService.getCoolbox(token, userId, Enums.Filter.TEXTS.toString()
                            .toLowerCase(), COUNT, null, textCallback);
                }
                break;
            case R.id.coolbox_tab_foto:
                resetTab(1);

                // Each tab click follows the same steps: mark the tab, swap the adapter if needed,
                // record the type, then request the first page unless the flag is set.
                if (this.type != 1) {
                    mListView.setAdapter(imageAdapter);
                    mListView.invalidate();
                }

                this.type = 1;

                // A tab refetches if it was never opened, or if its earlier load produced no rows,
                // for example after a failure, but not while its first page is on its way.
                if (isImageRequested) {
                    break;
                }

                isImageRequested = true;
                root.findViewById(R.id.progress).setVisibility(View.VISIBLE);

                mService.getCoolbox(token, userId, Enums.Filter.IMAGES.toString().toLowerCase(),
                        COUNT, null, imageCallback);

                break;
            case R.id.coolbox_tab_video:
                resetTab(2);

                if (this.type != 2) {
                    mListView.setAdapter(videoAdapter);
                    mListView.invalidate();
                }

                this.type = 2;

                if (isVideoRequested) {
                    break;
                }

                isVideoRequested = true;
                root.findViewById(R.id.progress).setVisibility(View.VISIBLE);

                mService.getCoolbox(token, userId, Enums.Filter.VIDEOS.toString().toLowerCase(),
                        COUNT, null, videoCallback);

                break;
            case R.id.coolbox_tab_musik:
                resetTab(3);

                if (this.type != 3) {
                    mListView.setAdapter(musicAdapter);
                    mListView.invalidate();
                }

                this.type = 3;

                if (isSoundsRequested) {
                    break;
                }

                isSoundsRequested = true;
                root.findViewById(R.id.progress).setVisibility(View.VISIBLE);

                mService.getCoolbox(token, userId, Enums.Filter.SOUNDS.toString().toLowerCase(),
                        COUNT, null, musicCallback);
                break;
        }
    }

    /**
     * Selects only the tab at position and clears the rest; position uses the same numbering as
     * type.
     */
    private void resetTab(int position) {
        for (int i = 0; i < tabViews.size(); i++) {
            if (i == position) {
                tabViews.get(position).setSelected(true);
            } else {
                tabViews.get(i).setSelected(false);
            }
        }
    }
}
