/*
 * Builds a list screen of idols, fed by one Retrofit callback that serves both the first and the
 * later requests. onCreate either sends the first request itself, with offset "0", or copies a
 * list handed in; onCreateView then puts that list, if any, into a fresh adapter. Scrolling to the
 * last row sends the next request with the stored offset. Each reply replaces the offset with the
 * one in its next link and appends its idols. isLoading keeps at most one request out at a time,
 * and an empty offset ends paging.
 */
package com.fn.kincir.android.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fn.kincir.android.HomeActivity;
import com.fn.kincir.android.R;
import com.fn.kincir.android.TimelineDetailActivity;
import com.fn.kincir.android.adapter.IdolSearchAdapter;
import com.fn.kincir.android.db.Sharedpref;
import com.fn.kincir.android.entity.HttpResponse;
import com.fn.kincir.android.entity.Idols;
import com.fn.kincir.android.server.ServerManager;
import com.fn.kincir.android.server.ServerService;
import com.fn.kincir.android.utils.PaginationUtil;
import com.fn.kincir.android.utils.ReRe;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A user's idol list, paged by offset. The right menu's "see more" hands over the list it already
 * fetched (friend_req_item) and the next offset; a user page's idol tab passes a uid and the list
 * is fetched from the start.
 */
public class IdolFragment extends Fragment implements AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener {

	/**
	 * Page size sent with every request.
	 */
	private static final String LIMIT = "30";

	private View root;
	private IdolSearchAdapter idolAdapter;
	private ServerService mService;
	/**
	 * offset is where the next page starts; null or "" stops paging.
	 */
	private String token, uid, offset;
	private List<Idols.Idol> idolList;
	private boolean isLoading;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mService = ServerManager.getService();
		token = Sharedpref.read("profile", "token", getActivity());
		// The stored profile uid; a uid argument replaces it.
		uid = Sharedpref.read("profile", "uid", getActivity());

		Bundle bundle = getArguments();
		if (bundle != null && bundle.getString("uid") != null) {
			uid = bundle.getString("uid");
			// Set before the view exists so onCreateView shows the progress bar; offset stays null
			// until the reply comes, so scrolling cannot send a second request.
			isLoading = true;
			mService.getIdols(token, uid, "0", LIMIT, null, idolsCallback);
		} else if (bundle != null) {
			offset = bundle.getString("offset");
			// A copy, so that paging here does not grow the right menu's own list.
			List<Idols.Idol> fetched = (List<Idols.Idol>) bundle.getSerializable("friend_req_item");
			idolList = fetched == null ? null : new ArrayList<>(fetched);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Either host activity gets the same title; other hosts keep theirs.
		if (getActivity() instanceof HomeActivity) {
			((HomeActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.idola));
		} else if (getActivity() instanceof TimelineDetailActivity) {
			((TimelineDetailActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.idola));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_idol, container, false);
		ListView listView = (ListView) root.findViewById(R.id.idol_listview);
		idolAdapter = new IdolSearchAdapter(getActivity(), token);
		// idolList is null on a user page, whose idols arrive through appendData instead.
		idolAdapter.setData(idolList);
		listView.setAdapter(idolAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		root.findViewById(R.id.progress).setVisibility(isLoading ? View.VISIBLE : View.GONE);
		return root;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		int loadMore = firstVisibleItem + visibleItemCount;
		// Fires when the last row is on screen, e.g. first 25 + 5 visible = 30 of 30; loadMore > 1
		// keeps an empty or one-row list from paging.
		if (!isLoading && loadMore > 1 && totalItemCount == loadMore && !TextUtils.isEmpty(offset)) {
			isLoading = true;
			root.findViewById(R.id.progress).setVisibility(View.VISIBLE);
			mService.getIdols(token, uid, offset, LIMIT, null, idolsCallback);
		}
	}

	private Callback<HttpResponse<Idols.Response>> idolsCallback = new Callback<HttpResponse<Idols.Response>>() {
		@Override
		public void success(HttpResponse<Idols.Response> response, Response r) {
			HttpResponse.Pagination pagination = response.getPagination();
			// Cleared first, so a reply without a next link ends paging.
			offset = "";
			if (pagination != null && pagination.getNext() != null) {
				offset = PaginationUtil.extractOffset(pagination.getNext());
			}
			idolAdapter.appendData(response.getResult().getData());
			resetState();
		}

		@Override
		public void failure(RetrofitError error) {
			ReRe.logError(error);
			// A failed page leaves offset as it was, so the next scroll to the end retries it.
			resetState();
		}
	};

	private void resetState() {
		isLoading = false;
		root.findViewById(R.id.progress).setVisibility(View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Idols.Idol idol = idolAdapter.getItem(position);
		IdolMainFragment mainFragment = new IdolMainFragment();
		Bundle bundle = new Bundle();
		// IdolMainFragment reads these two keys; the numeric id goes as a string.
		bundle.putString("uid_idol", String.valueOf(idol.getId()));
		bundle.putString("url_idol", idol.getUrl());
		mainFragment.setArguments(bundle);
		// Inside a user page the whole page is hidden, as FriendFragment does.
		Fragment shown = getParentFragment() != null ? getParentFragment() : this;
		// The new page is added, not swapped in: the hidden list keeps its state and comes back
		// when the back stack pops.
		getActivity().getSupportFragmentManager().beginTransaction()
				.add(R.id.fragment_container, mainFragment).hide(shown).addToBackStack(null).commit();
	}
}
