/*
 * Shows one user's friends in a grid, either the user named by a "uid" argument or the stored
 * profile user. onCreate requests the first page, and the shared callback appends each reply's
 * rows and stores the next-page key. onScroll then asks for the following page once the last cell
 * is visible and a key remains. isLoading keeps onScroll from sending a second page request while
 * one is running. Tapping a friend opens UserMainFragment for that friend on the back stack.
 */
package com.fn.kincir.android.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.fn.kincir.android.HomeActivity;
import com.fn.kincir.android.R;
import com.fn.kincir.android.TimelineDetailActivity;
import com.fn.kincir.android.adapter.FriendAdapter;
import com.fn.kincir.android.db.Sharedpref;
import com.fn.kincir.android.entity.Friend;
import com.fn.kincir.android.entity.HttpResponse;
import com.fn.kincir.android.server.ServerManager;
import com.fn.kincir.android.server.ServerService;
import com.fn.kincir.android.utils.PaginationUtil;
import com.fn.kincir.android.utils.ReRe;
import com.fn.kincir.android.utils.ScreenUtil;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FriendFragment extends Fragment
        implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    /**
     * Page size, sent as a string with every request.
     */
    private static final String LIMIT = "30";
    private FragmentActivity activity;
    private GridView gridFriend;
    private View root;

    private FriendAdapter friendAdapter;

    private String uid, token;
    /**
     * isMe is true only when no "uid" argument was given, meaning the user is viewing their own
     * friends; it is passed to the adapter.
     */
    private boolean isLoading = false, isMe;
    private ServerService mService;

    /**
     * The same callback handles the first page and later pages, so each reply's rows are appended.
     */
    private Callback<HttpResponse<Friend.Response>> friendCallback
            = new Callback<HttpResponse<Friend.Response>>() {
        @Override
        public void failure(RetrofitError error) {
            ReRe.logError(error);
            isLoading = false;
            root.findViewById(R.id.progress).setVisibility(View.GONE);
        }

        @Override
        public void success(HttpResponse<Friend.Response> friendResponse, Response response) {
            HttpResponse.Pagination pagination = friendResponse.getPagination();
            String next = "";
            if (pagination != null && pagination.getNext() != null) {
                // With no next link the key stays empty, which stops onScroll from paging further.
                next = PaginationUtil.extract(pagination.getNext());
            }

            Friend.Response re = friendResponse.getResult();

            List<Friend.Response.FriendData> data = re.getData();

            friendAdapter.setMaxId(next);
            friendAdapter.appendData(data);
            gridFriend.invalidate();

            isLoading = false;
            // On success and on failure alike, isLoading is cleared and the spinner hidden, so
            // scrolling can send a request again.
            root.findViewById(R.id.progress).setVisibility(View.GONE);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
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
        token = Sharedpref.read("profile", "token", getActivity());

        Bundle bundle = getArguments();
        if ((bundle != null) && (bundle.getString("uid") != null)) {
            uid = bundle.getString("uid");
            isMe = false;
        } else {
            uid = Sharedpref.read("profile", "uid", getActivity());
            isMe = true;
        }
        // The first page is requested with a null key; isLoading is not set for this request.
        mService.getFriends(token, uid, LIMIT, null, friendCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activity instanceof HomeActivity) {
            ((HomeActivity) activity).setActionBarTitle(getResources().getString(R.string.teman));
        } else if (activity instanceof TimelineDetailActivity) {
            ((TimelineDetailActivity) activity)
                    .setActionBarTitle(getResources().getString(R.string.teman));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_friend, container, false);
        gridFriend = (GridView) root.findViewById(R.id.home_grid_friend);
        // The cell size is the screen width divided by 3.5 and truncated; for example, a width of
        // 1080 gives 308.
        friendAdapter = new FriendAdapter(getActivity(), token,
                (int) (ScreenUtil.width(getActivity()) / 3.5), isMe);

        gridFriend.setAdapter(friendAdapter);
        gridFriend.setOnItemClickListener(this);
        gridFriend.setOnScrollListener(this);

        return root;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                .beginTransaction();
        UserMainFragment mainFragment = new UserMainFragment();

        Friend.Response.FriendData friend = friendAdapter.getItem(position);
        // If no item is found, the new fragment is added without arguments.
        if (friend != null) {
            Bundle bundle = new Bundle();
            bundle.putString("uid", friend.getId());
            mainFragment.setArguments(bundle);
        }
        // When nested, the parent fragment is hidden so its whole view gives way to the new one;
        // Back restores it through the back stack.
        if (getParentFragment() != null) {
            transaction.add(R.id.fragment_container, mainFragment)
                    .hide(getParentFragment())
                    .addToBackStack(null);
        } else {
            transaction.add(R.id.fragment_container, mainFragment)
                    .hide(this)
                    .addToBackStack(null);
        }
        transaction.commit();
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

        // Example: first visible cell 27, 3 visible and 30 in total give 30, so the last cell is
        // on screen and the next page is requested.
        int loadMore = firstVisibleItem + visibleItemCount;

        if ((loadMore > 1) && (totalItemCount == loadMore) && !isLoading) {
            // An empty key means the last page was reached, so no request is sent.
            if (!TextUtils.isEmpty(friendAdapter.getMaxId())) {
                root.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                isLoading = true;

                mService.getFriends(token, uid, LIMIT, friendAdapter.getMaxId(),
                        friendCallback);

            }
        }
    }
}
