/*
 * Shows a paged grid of a user's gallery photos and opens the tapped item in
 * TimelineDetailActivity. onCreate picks the user id (the "uid" argument, else the cached profile
 * uid) and requests the first page of the photo filter. galleryCallback hands each page to
 * parseResponse, which stores the next-page cursor in the adapter and appends the items. onScroll
 * asks for the next page with that cursor once the grid reaches its end, and the isLoading flag
 * lets only one request run at a time. The three tabs only change which tab view is marked
 * selected.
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
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fn.kincir.android.HomeActivity;
import com.fn.kincir.android.R;
import com.fn.kincir.android.TimelineDetailActivity;
import com.fn.kincir.android.adapter.GalleryImgAdapter;
import com.fn.kincir.android.db.Sharedpref;
import com.fn.kincir.android.entity.HttpResponse;
import com.fn.kincir.android.entity.Timeline;
import com.fn.kincir.android.server.ServerManager;
import com.fn.kincir.android.server.ServerService;
import com.fn.kincir.android.utils.Enums;
import com.fn.kincir.android.utils.PaginationUtil;
import com.fn.kincir.android.utils.ReRe;
import com.fn.kincir.android.utils.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GalleryFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	/**
	 * Sent as the limit argument of every getGallery call, for the first page and for later pages
	 * alike.
	 */
	private static final String LIMIT = "30";

	private FragmentActivity activity;
	private View root;
	private RelativeLayout tabFilterFoto;
	private RelativeLayout tabFilterMusik;
	private RelativeLayout tabFilterVideo;
	private List<View> tabViews;
	private GridView imageGrid;
	private GalleryImgAdapter imageAdapter;
	private ServerService mService;
	/**
	 * True from sending a gallery request until its callback runs resetState, on success or on
	 * failure; onScroll starts no request while it is set.
	 */
	private boolean isLoading = false;

	private String token;
	private String userId;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be a FragmentActivity; this reference is the context for
		// preferences, the adapter and intents, and onDetach clears it.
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
		token = Sharedpref.read("profile", "token", activity);
		Bundle bundle = getArguments();
		// A "uid" argument shows another user's gallery; without it, the logged-in user's cached
		// uid is used.
		if (bundle != null && bundle.getString("uid") != null) {
			userId = bundle.getString("uid");
		} else {
			userId = Sharedpref.read("profile", "uid",
					activity);
		}

		// The first request passes a null cursor and is sent before onCreateView runs, while its
		// callback writes to imageAdapter and root, which onCreateView creates.
		mService.getGallery(
				Enums.Filter.PHOTOS.toString().toLowerCase(),
				token, userId, LIMIT, null, galleryCallback);
		isLoading = true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (activity instanceof HomeActivity) {
			((HomeActivity) activity).setActionBarTitle(getResources().getString(R.string.galeri));
		} else if(activity instanceof TimelineDetailActivity) {
			((TimelineDetailActivity) activity).setActionBarTitle(getResources().getString(R.string.galeri));
		}		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.root = inflater.inflate(R.layout.fragment_gallery, container,
				false);

		LinearLayout tab = (LinearLayout) root.findViewById(R.id.gallery_tab);
		tabFilterFoto = (RelativeLayout) tab
				.findViewById(R.id.gallery_tab_images);
		tabFilterVideo = (RelativeLayout) tab
				.findViewById(R.id.gallery_tab_video);
		tabFilterMusik = (RelativeLayout) tab
				.findViewById(R.id.gallery_tab_musik);

		tabFilterFoto.setOnClickListener(this);
		tabFilterMusik.setOnClickListener(this);
		tabFilterVideo.setOnClickListener(this);

		tabViews = new ArrayList<View>();
		tabViews.add(tabFilterFoto);
		tabViews.add(tabFilterVideo);
		tabViews.add(tabFilterMusik);

		imageGrid = (GridView) root.findViewById(R.id.gallery_gridview);

		// cell width is the screen width divided by 3.5
		imageAdapter = new GalleryImgAdapter(activity, (int) (ScreenUtil
				.width(activity) / 3.5));
		// For example, a 1080 px wide screen gives 1080 / 3.5 = 308.57, cast down to 308 px per
		// cell.
		imageGrid.setAdapter(imageAdapter);
		imageGrid.setOnScrollListener(this);
		imageGrid.setOnItemClickListener(this);

		// Index 0 is the photo tab, which matches the photo filter that onCreate requests.
		resetTab(0); // default reset to first tab

		return root;
	}

	private Callback<HttpResponse<Timeline.Response>> galleryCallback = new Callback<HttpResponse<Timeline.Response>>() {
		@Override
		public void success(HttpResponse<Timeline.Response> galleryResponse,
				Response re) {
			parseResponse(galleryResponse, 0);
		}

		@Override
		public void failure(RetrofitError error) {
			ReRe.logError(error);
			// Clearing isLoading on failure lets a later scroll to the end retry with the same
			// cursor.
			resetState();
		}
	};

	private void parseResponse(HttpResponse<Timeline.Response> galleryResponse, int type) {
		Timeline.Response response = galleryResponse.getResult();

		// Stays empty when the response has no next link, and an empty cursor in the adapter makes
		// onScroll stop paging.
		String maxId = "";
		HttpResponse.Pagination pagination = galleryResponse.getPagination();
		if(pagination!= null && pagination.getNext() != null) {
			maxId = PaginationUtil.extract(pagination.getNext());
		}
		
		List<Timeline.Response.Data> mDataList = response.getData();
		imageAdapter.setMaxId(maxId);
		imageAdapter.appendData(mDataList, false);

		imageGrid.invalidate();
		resetState();
	}

	private void resetState() {
		isLoading = false;
		root.findViewById(R.id.progress).setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gallery_tab_images:
			resetTab(0);
			break;
		case R.id.gallery_tab_video:
			resetTab(1);
			break;
		case R.id.gallery_tab_musik:
			resetTab(2);
			break;
		}
	}

	private void resetTab(int position) {
		// Only the view at position is selected; a position outside 0 to 2 leaves all three tabs
		// unselected.
		for (int i = 0; i < tabViews.size(); i++) {
			if (i == position) {
				tabViews.get(position).setSelected(true);
			} else {
				tabViews.get(i).setSelected(false);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Timeline.Response.Data data = imageAdapter.getItem(position);
		Intent intent = new Intent(activity, TimelineDetailActivity.class);
		intent.putExtra("timeline_item", data);
		startActivity(intent);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if(!isLoading) {
			final int totalItemScroll = firstVisibleItem + visibleItemCount;
		
			// Pages only when the last item is visible and the adapter holds a cursor. With
			// firstVisibleItem 20, visibleItemCount 10 and totalItemCount 30, the sum 20 + 10 = 30
			// matches, so a request with the stored cursor goes out. The sum must be above 1, so a
			// grid showing zero or one item never pages.
			if (totalItemScroll > 1 && totalItemCount == totalItemScroll
					&& !isLoading && !TextUtils.isEmpty(imageAdapter.getMaxId())) {
				// The progress view shown here is hidden again by resetState when the callback
				// runs.
				root.findViewById(R.id.progress).setVisibility(View.VISIBLE);
				isLoading = true;
				mService.getGallery(Enums.Filter.PHOTOS
						.toString().toLowerCase(), token, userId, LIMIT, imageAdapter.getMaxId(),
						galleryCallback);
			}
		}
	}

}
