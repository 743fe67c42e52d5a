/*
 * Shows one user's timeline as a paged list whose header holds that user's profile and a
 * friend-request button. When the arguments carry a uid, onCreate sends a profile request and a
 * first timeline request. The profile reply fills the header. Timeline replies either replace the
 * adapter's rows (first load, pull-to-refresh) or append to them (scrolling to the end), chosen by
 * the shared isReset flag. The adapter keeps the paging cursor (max id) taken from each reply's
 * next-page link, and isLoading stops scrolling from sending a second page request until
 * resetState runs.
 */
package com.fn.kincir.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fn.kincir.android.HomeActivity;
import com.fn.kincir.android.R;
import com.fn.kincir.android.TimelineDetailActivity;
import com.fn.kincir.android.adapter.TimelineAdapter;
import com.fn.kincir.android.db.Sharedpref;
import com.fn.kincir.android.entity.BeFriend;
import com.fn.kincir.android.entity.HttpResponse;
import com.fn.kincir.android.entity.Timeline;
import com.fn.kincir.android.entity.User;
import com.fn.kincir.android.server.ServerManager;
import com.fn.kincir.android.server.ServerService;
import com.fn.kincir.android.utils.DateUtil;
import com.fn.kincir.android.utils.Enums;
import com.fn.kincir.android.utils.GenderUtil;
import com.fn.kincir.android.utils.PaginationUtil;
import com.fn.kincir.android.utils.ProgressUtil;
import com.fn.kincir.android.utils.ReRe;
import com.fn.kincir.android.widget.ArialText;
import com.fn.kincir.android.widget.CircleImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class TimelineFriendFragment extends Fragment implements OnRefreshListener, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Adapter mode flags; this fragment always passes TYPE_TIMELINE to its TimelineAdapter.
	 */
	public static final boolean TYPE_COOLBOX = true;
	public static final boolean TYPE_TIMELINE = false;

	/**
	 * Page size sent with every timeline request, kept as a string because the service call takes
	 * it that way.
	 */
	private static final String COUNT = "30";

	private ServerService mService;
	private View root;
	private View headerView;

	private ListView mListView;
	private TimelineAdapter mAdapter;

	/**
	 * Both start from stored preferences in onCreate; userId is then replaced by the "uid"
	 * argument when one is given.
	 */
	private String token;
	private String userId;

	/**
	 * Set by a scroll-triggered page request and cleared by resetState on either callback path, so
	 * only one page request is in flight at a time.
	 */
	private boolean isLoading = false;
	/**
	 * Read by timelineCallback: true makes the reply replace the rows (first load, refresh), false
	 * makes it append (scroll paging).
	 */
	private boolean isReset;

	private PullToRefreshLayout mPullToRefreshLayout;

	private ArialText name, friends, mutualFriends;
	private CircleImageView imageProfile;
	private ImageView bannerImage;
	private Button addFriendBtn;
	private LinearLayout alreadyFriendLayout;
	private FragmentActivity activity;
	/**
	 * Shown while a friend request is pending; dismiss() closes it on success or failure.
	 */
	private Dialog progressDialog;

	private ImageButton firstPageButton, secondPageButton;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a FragmentActivity, or this cast throws ClassCastException.
		this.activity = (FragmentActivity) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that late callbacks can detect detachment; profileCallback checks it.
		activity = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mService = ServerManager.getService();
		token = Sharedpref.read("profile", "token", activity);
		// Defaults to the signed-in user's own id.
		userId = Sharedpref.read("profile", "uid", activity);
		
		Bundle bundle = getArguments();
		// Only a uid argument starts loading here. Without one, nothing loads until a
		// pull-to-refresh, which then queries the stored uid, and the profile header is never
		// filled.
		if(bundle != null && bundle.get("uid") != null){
			userId = bundle.getString("uid");
			mService.getProfile(token, userId, profileCallback);
			// A null max id asks for the newest page.
			mService.getTimelineFriend(token, userId, COUNT, null, timelineCallback);
		}
		
		isReset = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (activity instanceof HomeActivity) {
			((HomeActivity) activity).setActionBarTitle(getResources().getString(R.string.timeline));
		} else if (activity instanceof TimelineDetailActivity) {
			((TimelineDetailActivity) activity).setActionBarTitle(getResources().getString(R.string.timeline));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_timeline, container, false);
		mListView = (ListView) root.findViewById(R.id.timeline_listview);
		// The header is added to the list, so it scrolls with the rows and takes adapter position
		// 0, which onItemClick compensates for.
		headerView = inflater.inflate(R.layout.timeline_lv_header, null, false);
		mListView.addHeaderView(headerView);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(this);
		// getParentFragment() is null when this fragment is not nested in another fragment.
		mAdapter = new TimelineAdapter(activity, token, TYPE_TIMELINE, getParentFragment());
		mListView.setAdapter(mAdapter);

		// Init headerView
		name = (ArialText) headerView.findViewById(R.id.timeline_profile_name);
		friends = (ArialText) headerView.findViewById(R.id.timeline_profile_friends);
		mutualFriends = (ArialText) headerView.findViewById(R.id.timeline_profile_mutual_friends);
		imageProfile = (CircleImageView) headerView.findViewById(R.id.timeline_profile_picture);
		bannerImage = (ImageView) headerView.findViewById(R.id.cover_banner);
		headerView.findViewById(R.id.timeline_settings).setVisibility(View.GONE);
		addFriendBtn = (Button) headerView.findViewById(R.id.timeline_add_friend);
		alreadyFriendLayout = (LinearLayout) headerView.findViewById(R.id.timeline_already_friend);

		// Both arrows route to onClick, which switches on view id, so the field names play no part
		// in behaviour.
		firstPageButton = (ImageButton) headerView.findViewById(R.id.timeline_right_button);
		secondPageButton = (ImageButton) headerView.findViewById(R.id.timeline_left_button);
		firstPageButton.setOnClickListener(this);
		secondPageButton.setOnClickListener(this);

		mPullToRefreshLayout = (PullToRefreshLayout) root.findViewById(R.id.ptr_layout);
		// Every child of the layout can start a refresh, which calls onRefreshStarted.
		ActionBarPullToRefresh.from(activity).allChildrenArePullable().listener(this).setup(mPullToRefreshLayout);

		return root;
	}

	@Override
	public void onRefreshStarted(View view) {
		// Set before the request so the reply replaces the rows instead of appending.
		isReset = true;
		mService.getTimelineFriend(token, userId, COUNT, null, timelineCallback);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (!isLoading) {
			// Index just past the last visible row. Example: first visible 3, 7 visible, 10 total
			// gives 10 == 10, so the end is reached. The "> 1" test rejects the header-only list,
			// where 0 + 1 = 1 equals a total of 1.
			int totalItemScroll = firstVisibleItem + visibleItemCount;
			if (totalItemScroll > 1 && totalItemCount == totalItemScroll && !isLoading
					&& !TextUtils.isEmpty(mAdapter.getMaxId())) {
				// Footer spinner; resetState hides it again.
				root.findViewById(R.id.progress).setVisibility(View.VISIBLE);
				isLoading = true;
				isReset = false;
				mService.getTimelineFriend(token, userId, COUNT, mAdapter.getMaxId(), timelineCallback);
			}
		}
	}

	private Callback<HttpResponse<Timeline.Response>> timelineCallback = new Callback<HttpResponse<Timeline.Response>>() {

		@Override
		public void success(HttpResponse<Timeline.Response> timelineResponse, Response response) {
			ReRe.logResponse(response);
			Timeline.Response mResult = timelineResponse.getResult();
			// Stays empty when the reply has no pagination or next link, which clears the cursor
			// and stops onScroll from paging.
			String maxId = "";
			HttpResponse.Pagination pagination = timelineResponse.getPagination();
			if (pagination != null && pagination.getNext() != null) {
				// The value taken from the next-page link becomes the cursor for the next
				// scroll-triggered request.
				maxId = PaginationUtil.extract(pagination.getNext());
			}
			mAdapter.setMaxId(maxId);

			List<Timeline.Response.Data> mDataList = mResult.getData();
			// True replaces the adapter's rows with this page; false adds the page after the
			// existing rows.
			if (isReset) {
				mAdapter.appendData(mDataList, true);
			} else {
				mAdapter.appendData(mDataList, false);
			}
			mAdapter.notifyDataSetChanged();
			mListView.invalidate();
			// Runs on both the success and failure paths, ending the refresh spinner and allowing
			// the next page request.
			resetState();
		}

		@Override
		public void failure(RetrofitError error) {
			ReRe.logError(error);
			// The cursor and rows are left unchanged, so scrolling to the end again retries the
			// same page.
			resetState();
		}

	};

	/**
	 * Ends any pull-to-refresh animation, clears isLoading and hides the footer spinner. It uses
	 * root, so it needs onCreateView to have run.
	 */
	private void resetState() {
		if (mPullToRefreshLayout != null) {
			mPullToRefreshLayout.setRefreshComplete();
		}
		isLoading = false;
		root.findViewById(R.id.progress).setVisibility(View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the header, so rows are shifted by one: tapping position 3 opens adapter
		// item 2.
		if (position != 0) {
			Timeline.Response.Data data = mAdapter.getItem(position - 1);
			Intent intent = new Intent(activity, TimelineDetailActivity.class);
			// The whole item is passed as an extra for TimelineDetailActivity to show.
			intent.putExtra("timeline_item", data);
			startActivity(intent);
		}
	}

	private Callback<HttpResponse<User.Response>> profileCallback = new Callback<HttpResponse<User.Response>>() {

		@Override
		public void failure(RetrofitError error) {
			ReRe.logError(error);
		}

		@Override
		public void success(HttpResponse<User.Response> userResponse, Response response) {
			ReRe.logResponse(response);
			// A tab switched before the reply detaches this fragment: its header is gone too.
			if (activity == null) return;
			User.Response mResult = userResponse.getResult();
			String nama = mResult.getFullname();
			String teman = mResult.getFriend();
			User.Response.Photo photo = mResult.getPhoto();
			String urlPhoto = photo.getMedium();

			String banner = mResult.getBanner();
			String mutualFr = mResult.getMutualFriend();
			name.setText(nama);
			// Counts arrive as strings and are inserted into localized format strings.
			friends.setText(String.format(getResources().getString(R.string.num_friends), teman));
			mutualFriends.setText(String.format(getResources().getString(R.string.num_mutual_friends), mutualFr));

			if (!TextUtils.isEmpty(urlPhoto)) {
				Picasso.with(activity).load(urlPhoto).placeholder(R.drawable.ic_default_pic).into(imageProfile);
			}

			if (!TextUtils.isEmpty(banner)) {
				Picasso.with(activity).load(banner).into(bannerImage);
			}

			// One format string is shared by the gender, birth month and province rows.
			String format = getResources().getString(R.string._jenis_kelamin);

			((ArialText) headerView.findViewById(R.id.timeline_jenis_kelamin)).setText(String.format(format,
					GenderUtil.displayGender(mResult.getGender())));
			((ArialText) headerView.findViewById(R.id.timeline_tanggal_lahir)).setText(String.format(format,
					DateUtil.getMonthName(mResult.getBirthDate())));
			((ArialText) headerView.findViewById(R.id.timeline_provinsi)).setText(String.format(format,
					mResult.getProvince()));

			// Three button states: a friend hides the button and shows the already-friend layout;
			// waiting or response shows a disabled waiting label; otherwise an active add-friend
			// button is shown.
			boolean isFriend = mResult.isFriend();
			boolean isWaiting = mResult.isWaiting();
			boolean isResponse = mResult.isResponse();

			if (isFriend) {
				addFriendBtn.setVisibility(View.GONE);
				alreadyFriendLayout.setVisibility(View.VISIBLE);
			} else {
				if (isWaiting || isResponse) {
					addFriendBtn.setVisibility(View.VISIBLE);
					addFriendBtn.setText(activity.getResources().getString(R.string.menunggu_persetujuan));
					addFriendBtn.setTextColor(activity.getResources().getColor(android.R.color.white));
					addFriendBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(
							R.dimen.text_size_normal));
					addFriendBtn.setBackgroundResource(R.drawable.bg_solid_blue_square_corner);
					// Not clickable, so the waiting label cannot send another request.
					addFriendBtn.setClickable(false);

				} else {
					addFriendBtn.setVisibility(View.VISIBLE);
					addFriendBtn.setText(activity.getResources().getString(R.string.plus_jadi_teman));
					addFriendBtn.setTextColor(activity.getResources().getColor(R.color.yellow));
					addFriendBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(
							R.dimen.text_size_medium));
					addFriendBtn.setBackgroundResource(R.drawable.bg_transparant_yellow_square_corner);
					addFriendBtn.setClickable(true);
					// The request listener is attached only in this branch.
					addFriendBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Shown before the request is sent; beFriendCallback closes it.
							progressDialog = ProgressUtil.show(activity);

							BeFriend.Request request = new BeFriend.Request();
							request.setAccessToken(token);
							// The target is the viewed user, the id taken from the arguments.
							request.setUserTarget(userId);

							// The request type is the lowercased enum name.
							mService.beFriend(Enums.Friends.REQUEST.toString().toLowerCase(), request,
									beFriendCallback);
						}
					});
				}
			}
		}
	};

	private Callback<HttpResponse<BeFriend.Response>> beFriendCallback = new Callback<HttpResponse<BeFriend.Response>>() {

		@Override
		public void failure(RetrofitError error) {
			// On failure the button keeps its active style, so the user can tap again.
			ReRe.logError(error);
			dismiss();
		}

		@Override
		public void success(HttpResponse<BeFriend.Response> response, Response re) {
			BeFriend.Response be = response.getResult();
			be.getData();
			// On success the button switches to the same waiting style used for a pending request,
			// so a second tap cannot send another request. The button's own resources serve even
			// after this fragment is detached, and the dialog is closed either way.
			addFriendBtn.setText(addFriendBtn.getResources().getString(R.string.menunggu_persetujuan));
			addFriendBtn.setTextColor(addFriendBtn.getResources().getColor(android.R.color.white));
			addFriendBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, addFriendBtn.getResources().getDimension(
					R.dimen.text_size_normal));
			addFriendBtn.setBackgroundResource(R.drawable.bg_solid_blue_square_corner);
			addFriendBtn.setClickable(false);
			dismiss();
		}
	};

	/**
	 * Does nothing when no dialog was ever created or it is already closed.
	 */
	private void dismiss() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		// The right arrow shows the second page and the left arrow the first, swapping the c_1/c_2
		// dot drawables to mark the current page. The first page is hidden with INVISIBLE, keeping
		// its space, while the second is hidden with GONE.
		switch (v.getId()) {
		case R.id.timeline_right_button:
			headerView.findViewById(R.id.c_1).setBackgroundResource(R.drawable.circle_black);
			headerView.findViewById(R.id.c_2).setBackgroundResource(R.drawable.circle_brown);

			headerView.findViewById(R.id.timeline_profile_secondpage).setVisibility(View.VISIBLE);
			headerView.findViewById(R.id.timeline_profile_firstpage).setVisibility(View.INVISIBLE);
			break;
		case R.id.timeline_left_button:
			headerView.findViewById(R.id.c_1).setBackgroundResource(R.drawable.circle_brown);
			headerView.findViewById(R.id.c_2).setBackgroundResource(R.drawable.circle_black);

			headerView.findViewById(R.id.timeline_profile_secondpage).setVisibility(View.GONE);
			headerView.findViewById(R.id.timeline_profile_firstpage).setVisibility(View.VISIBLE);
			break;
		}
	}
}
