/*
 * Runs an idol's page on one ListView that swaps between three adapters by tab. type holds the
 * shown tab and isRequested marks which tabs have fetched their first page. The idol info request
 * starts in onCreate; its reply fills the header through fillHeader, which the fans / unfans reply
 * also calls after adjusting the stored info. Each tab pages by max id: its callback stores the id
 * from the reply's next link on its adapter, appends the rows and calls resetState, and onScroll
 * reads that id back for the shown tab. The activity field is set in onAttach and cleared in
 * onDetach.
 */
package com.fn.kincir.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.fn.kincir.android.R;
import com.fn.kincir.android.ShoutPostActivity;
import com.fn.kincir.android.TimelineDetailActivity;
import com.fn.kincir.android.adapter.FansAdapter;
import com.fn.kincir.android.adapter.MusicTimelineAdapter;
import com.fn.kincir.android.adapter.TimelineAdapter;
import com.fn.kincir.android.db.Sharedpref;
import com.fn.kincir.android.entity.FansList;
import com.fn.kincir.android.entity.FansTo;
import com.fn.kincir.android.entity.HttpResponse;
import com.fn.kincir.android.entity.IdolInfo;
import com.fn.kincir.android.entity.Timeline;
import com.fn.kincir.android.media.MediaService;
import com.fn.kincir.android.server.ServerManager;
import com.fn.kincir.android.server.ServerService;
import com.fn.kincir.android.utils.Constans;
import com.fn.kincir.android.utils.PaginationUtil;
import com.fn.kincir.android.utils.ProgressUtil;
import com.fn.kincir.android.utils.ReRe;
import com.fn.kincir.android.utils.ScreenUtil;
import com.fn.kincir.android.widget.ArialText;
import com.fn.kincir.android.widget.CircleImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * An idol's page: a header from the idol info with a fans / unfans button, and three tabs on one
 * list (the idol's timeline, its music and its fans), each paged on scroll. The shout button posts
 * a text shout to this idol.
 */
public class IdolMainFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	/**
	 * Page size for all three tabs.
	 */
	private static final String COUNT = "30";

	private FragmentActivity activity;
	private View root;
	private ListView mListView;
	private TimelineAdapter timelineAdapter;
	private MusicTimelineAdapter musicAdapter;
	private FansAdapter fansAdapter;
	private ArialText title, fans;
	private Button fansButton;
	private View[] tabs = new View[3];
	/**
	 * Indexed like type; a tab's first page is requested only once per fragment, even when the
	 * view is rebuilt.
	 */
	private boolean[] isRequested = new boolean[3];
	private int type; // 0 -> timeline; 1 -> music; 2 -> fans
	/**
	 * One flag for all tabs: while any request is out, scrolling fetches no page on any tab;
	 * showTab does not check it.
	 */
	private boolean isLoading;
	private String token, idolId, idolUrl;
	private ServerService mService;
	private IdolInfo.Response info;
	private Dialog progressDialog;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a FragmentActivity, or this cast throws.
		this.activity = (FragmentActivity) activity;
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
		token = Sharedpref.read("profile", "token", activity);
		Bundle bundle = getArguments();
		if (bundle != null) {
			idolId = bundle.getString("uid_idol");
			idolUrl = bundle.getString("url_idol");
		}
		// Sent before the view exists; idolId stays null when no arguments were given.
		mService.getIdolInfo(Constans.APP_ID, idolId, token, infoCallback);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_idol_main, container, false);
		title = (ArialText) root.findViewById(R.id.idol_title);
		fans = (ArialText) root.findViewById(R.id.idol_fans);
		fansButton = (Button) root.findViewById(R.id.idol_fans_button);
		fansButton.setOnClickListener(this);
		root.findViewById(R.id.idol_shout_button).setOnClickListener(this);
		tabs[0] = root.findViewById(R.id.idol_tab_timeline);
		tabs[1] = root.findViewById(R.id.idol_tab_music);
		tabs[2] = root.findViewById(R.id.idol_tab_fans);
		for (View tab : tabs) {
			tab.setOnClickListener(this);
		}

		mListView = (ListView) root.findViewById(R.id.idol_listview);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
		// an adapter of an earlier view stops listening before a new one replaces it
		if (timelineAdapter != null) {
			timelineAdapter.unRegisterBroadcastReceiver();
		}
		timelineAdapter = new TimelineAdapter(activity, token, true, this);
		timelineAdapter.registerBroadcastReceiver();
		musicAdapter = new MusicTimelineAdapter(activity);
		// Fans cells are a screen width over 3.5, e.g. 1080 px gives 308 after the cast.
		fansAdapter = new FansAdapter(activity, token, (int) (ScreenUtil.width(activity) / 3.5), false);
		// The page opens on the timeline tab, which fetches its first page here.
		showTab(0);
		return root;
	}

	@Override
	public void onDestroy() {
		if (timelineAdapter != null) {
			timelineAdapter.unRegisterBroadcastReceiver();
		}
		super.onDestroy();
	}

	/**
	 * Puts the tab's adapter on the list, and fetches its first page the first time it is shown.
	 */
	private void showTab(int position) {
		type = position;
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setSelected(i == position);
		}
		// 0 and 1 pick timeline and music; any other position picks fans.
		mListView.setAdapter(position == 0 ? timelineAdapter : position == 1 ? musicAdapter : fansAdapter);
		if (!isRequested[position]) {
			isRequested[position] = true;
			// A null max id asks for the first page.
			load(position, null);
		}
	}

	private void load(int position, String maxId) {
		// Set here so that every tab's first and later requests block paging until their callback
		// runs resetState.
		isLoading = true;
		root.findViewById(R.id.progress).setVisibility(View.VISIBLE);
		if (position == 0) {
			mService.getIdolTimeline(token, idolId, COUNT, null, maxId, null, timelineCallback);
		} else if (position == 1) {
			mService.getMusicTimeline(Constans.APP_ID, idolUrl, idolId, COUNT, maxId, musicCallback);
		} else {
			mService.getFansList(Constans.APP_ID, idolId, COUNT, maxId, fansCallback);
		}
	}

	private void resetState() {
		isLoading = false;
		root.findViewById(R.id.progress).setVisibility(View.GONE);
	}

	/**
	 * The max_ parameter of the next link, e.g. "120" from "...?max_id=120&count=30"; "" when
	 * there is no next link, which ends that tab's paging.
	 */
	private static String nextMaxId(HttpResponse.Pagination pagination) {
		return pagination != null && pagination.getNext() != null
				? PaginationUtil.extract(pagination.getNext()) : "";
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		int loadMore = firstVisibleItem + visibleItemCount;
		// Goes on only when the last row is visible, e.g. first 25 + 5 visible must equal a total
		// of 30; a list showing at most one row never pages.
		if (isLoading || loadMore <= 1 || totalItemCount != loadMore) {
			return;
		}
		// Each adapter keeps its own max id, so the tabs page independently.
		String maxId = type == 0 ? timelineAdapter.getMaxId()
				: type == 1 ? musicAdapter.getMaxId() : fansAdapter.getMaxId();
		if (!TextUtils.isEmpty(maxId)) {
			load(type, maxId);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (type == 0) {
			// Recorded on the adapter before the detail screen opens.
			timelineAdapter.setClickPosition(position);
			Intent intent = new Intent(activity, TimelineDetailActivity.class);
			intent.putExtra("timeline_item", timelineAdapter.getItem(position));
			// Here uid_idol is a boolean flag, unlike the idol id string the shout intent carries
			// under the same key.
			intent.putExtra("uid_idol", true);
			startActivity(intent);
		} else if (type == 1) {
			// Music rows play their preview URL through the media service; fans rows ignore
			// clicks.
			activity.startService(new Intent(activity, MediaService.class).setAction("play")
					.putExtra("media_uri", musicAdapter.getItem(position).getPreview().getUrl()));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.idol_fans_button:
			// Stays up until fansToCallback dismisses it, on success or on failure.
			progressDialog = ProgressUtil.show(activity);
			FansTo.Request request = new FansTo.Request();
			request.setAccessToken(token);
			mService.fansTo(idolId, request, fansToCallback);
			break;
		case R.id.idol_shout_button:
			Intent intent = new Intent(activity, ShoutPostActivity.class);
			// Opens the shout screen for a text shout to this idol.
			intent.putExtra("shout_type", Constans.SHOUT_TEXT);
			intent.putExtra("uid_idol", idolId);
			startActivity(intent);
			break;
		case R.id.idol_tab_timeline:
			showTab(0);
			break;
		case R.id.idol_tab_music:
			showTab(1);
			break;
		case R.id.idol_tab_fans:
			showTab(2);
			break;
		}
	}

	private void fillHeader() {
		// a page left before its answers came has no header to fill
		if (activity == null) return;
		title.setText(info.getTitle());
		// The fans count fills the placeholder of R.string.fans.
		fans.setText(String.format(getResources().getString(R.string.fans), String.valueOf(info.getFans())));
		// A fan gets the unfans label; anyone else gets jadi_fans.
		fansButton.setText(info.isIsfans() ? R.string.unfans : R.string.jadi_fans);
		// Pictures load only for a non-empty URL; otherwise the views keep what the layout gives
		// them.
		if (info.getPhoto() != null && !TextUtils.isEmpty(info.getPhoto().getMedium())) {
			Picasso.with(activity).load(info.getPhoto().getMedium()).placeholder(R.drawable.ic_default_pic)
					.into((CircleImageView) root.findViewById(R.id.idol_photo));
		}
		if (info.getBanner() != null && !TextUtils.isEmpty(info.getBanner().getUrl())) {
			Picasso.with(activity).load(info.getBanner().getUrl())
					.into((ImageView) root.findViewById(R.id.idol_banner));
		}
	}

	private Callback<HttpResponse<IdolInfo.Response>> infoCallback = new Callback<HttpResponse<IdolInfo.Response>>() {
		@Override
		public void success(HttpResponse<IdolInfo.Response> response, Response r) {
			info = response.getResult();
			// info must be set before fillHeader, which reads every header field from it.
			fillHeader();
		}

		@Override
		public void failure(RetrofitError error) {
			// On failure info stays null, so the header stays empty and the fans reply has no
			// count to adjust.
			ReRe.logError(error);
		}
	};

	/**
	 * The reply's type sets the state: "fans" adds one fan, "unfans" removes one. Like
	 * IdolSearchAdapter, it tells the right menu to refetch its idols.
	 */
	private Callback<HttpResponse<FansTo.Response>> fansToCallback = new Callback<HttpResponse<FansTo.Response>>() {
		@Override
		public void success(HttpResponse<FansTo.Response> response, Response r) {
			FansTo.Response data = response.getResult();
			if (data != null && info != null) {
				boolean isFans = data.getType().equalsIgnoreCase("fans");
				// The count moves only when the state flips: with 10 fans and no fan state, a
				// "fans" reply gives 11, and the same reply again changes nothing.
				if (isFans != info.isIsfans()) {
					info.setIsfans(isFans);
					info.setFans(info.getFans() + (isFans ? 1 : -1));
				}
				fillHeader();
			}
			// Sent on every success, even when the reply or info is missing.
			Intent i = new Intent("update");
			i.putExtra("filter_update", "update_idol");
			LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
			// progressDialog is the one shown by the fans button click.
			progressDialog.dismiss();
		}

		@Override
		public void failure(RetrofitError error) {
			ReRe.logError(error);
			progressDialog.dismiss();
		}
	};

	private Callback<HttpResponse<Timeline.Response>> timelineCallback = new Callback<HttpResponse<Timeline.Response>>() {
		@Override
		public void success(HttpResponse<Timeline.Response> response, Response r) {
			// The next max id is stored with the page; it is "" when there is none.
			timelineAdapter.setMaxId(nextMaxId(response.getPagination()));
			timelineAdapter.appendData(response.getResult().getData(), false);
			// The list is redrawn here, after the rows are appended.
			timelineAdapter.notifyDataSetChanged();
			resetState();
		}

		@Override
		public void failure(RetrofitError error) {
			ReRe.logError(error);
			// A failed page keeps the old max id, so scrolling to the end retries it.
			resetState();
		}
	};

	private Callback<HttpResponse<Timeline.Response>> musicCallback = new Callback<HttpResponse<Timeline.Response>>() {
		@Override
		public void success(HttpResponse<Timeline.Response> response, Response r) {
			musicAdapter.setMaxId(nextMaxId(response.getPagination()));
			musicAdapter.appendData(response.getResult().getData(), false);
			musicAdapter.notifyDataSetChanged();
			resetState();
		}

		@Override
		public void failure(RetrofitError error) {
			ReRe.logError(error);
			resetState();
		}
	};

	private Callback<HttpResponse<List<FansList.Response>>> fansCallback = new Callback<HttpResponse<List<FansList.Response>>>() {
		@Override
		public void success(HttpResponse<List<FansList.Response>> response, Response r) {
			fansAdapter.setMaxId(nextMaxId(response.getPagination()));
			// The reply's result is the list of fans itself, with no data wrapper.
			fansAdapter.appendData(response.getResult());
			resetState();
		}

		@Override
		public void failure(RetrofitError error) {
			ReRe.logError(error);
			resetState();
		}
	};
}
