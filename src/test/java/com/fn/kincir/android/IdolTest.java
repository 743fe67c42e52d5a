/*
 * Drives HomeActivity under Robolectric with the user "Tari" logged in by setUp. Each test seeds
 * server data through Support (fans, shouts, media posts), then builds the activity and moves
 * through fragments stacked in fragment_container by clicking views. It asserts on row texts, on
 * the started activity or service intents, and on the server's own state. The helpers read rows
 * through the adapter, wait for and return the top fragment, or push a fragment over a hidden one
 * with a back-stack entry. The music test then feeds the recorded play intents to MediaService and
 * checks each shadow player it creates.
 */
package com.fn.kincir.android;

import static com.fn.kincir.android.Support.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fn.kincir.android.entity.Idols;
import com.fn.kincir.android.entity.Timeline;
import com.fn.kincir.android.media.MediaService;
import com.fn.kincir.android.utils.Constans;
import com.fn.kincir.android.view.IdolFragment;
import com.fn.kincir.android.view.IdolMainFragment;
import com.fn.kincir.android.view.UserMainFragment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Idol list, idol page and music playing, in HomeActivity against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IdolTest {

	/**
	 * Index 0 is the user id and index 1 the access token, as the calls below pass them
	 * (user_id=me[0], access_token=me[1]).
	 */
	private String[] me;
	/**
	 * Set by each test before top() or show() is used, since both read its fragment manager.
	 */
	private HomeActivity home;

	@Before
	public void setUp() throws Exception {
		// Runs before logIn so the login goes to this server; later calls to Support.api() reach
		// the same one for isFan and endpoint.
		Support.api();
		me = Support.logIn("Tari");
	}


	/**
	 * Asks the adapter for a new row with no convertView, rather than reading a laid-out child, so
	 * any position can be read whether or not it is on screen.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Collects the text of view id from every row, 0 to getCount()-1; an empty list gives an empty
	 * result.
	 */
	private static List<String> names(ListView list, int id) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) out.add(text(row(list, i), id));
		return out;
	}

	/**
	 * Idles first so pending transactions are committed; findFragmentById then returns the last
	 * fragment added to the container, which is the one on top.
	 */
	private Fragment top() {
		Support.idle(10);
		return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/**
	 * The back-stack entry lets onBackPressed pop the new fragment and show the hidden one again.
	 */
	private void show(Fragment fragment, Fragment hidden) {
		home.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).hide(hidden)
				.addToBackStack(null).commit();
		Support.idle(10);
	}

	/** Home with my one idol; a tap on it opens its page, returned once its header is filled. */
	private View openIdolFromHome(String title) throws Exception {
		// Expects exactly one idol row, so the caller must have made the user a fan of one idol
		// beforehand.
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView idols = home.findViewById(R.id.home_listview);
		Support.idleUntil(() -> idols.getCount() == 1);
		idols.performItemClick(row(idols, 0), 0, 0);
		View page = top().getView();
		// Waiting on the title makes sure the info answer has been applied before the caller reads
		// fans or buttons.
		Support.idleUntil(() -> title.equals(text(page, R.id.idol_title)));
		return page;
	}

	/**
	 * Reads the live fans count from /idol/info, so the assertions compare the screen with the
	 * server and not with a fixed number.
	 */
	private static int fansOf(int idol) throws Exception {
		return Support.call("/idol/info?idol_id=" + idol, null).getAsJsonObject().get("fans").getAsInt();
	}

	/**
	 * Each call consumes one recorded service start, so calls must follow the order of the plays.
	 */
	private Intent nextService() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	@Test
	public void seeMoreShowsTheFetchedIdolsAndTheListPagesOnScrollByTheNextOffset() throws Exception {
		// Three fanned idols, so the right menu should read "(3)" and the see-more list should
		// hold three rows.
		for (int idol : new int[] {3, 6, 7}) Support.fan(me[1], idol);
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		TextView count = home.findViewById(R.id.fragment_right_idola_saya);
		Support.idleUntil(() -> count.getText().toString().equals("Idola saya (3)"));
		home.findViewById(R.id.fragment_right_menu_plus_seemore).performClick();
		Fragment seeMore = top();
		assertTrue(seeMore instanceof IdolFragment);
		// The main fragment is hidden, not removed, which is what lets a back press return to it.
		assertTrue(home.mainFragment.isHidden());
		assertEquals("Idola", text(home.getWindow().getDecorView(), R.id.action_bar_title));
		List<String> all = Arrays.asList("Nada Pelangi", "Sinar Senja", "Trio Kopi Pagi");
		assertEquals(all, names(seeMore.getView().findViewById(R.id.idol_listview), R.id.idol_adapter_name));

		// A list longer than a page: the right menu hands over its first page and the next link's offset.
		List<Idols.Idol> first = new Gson().fromJson(Support.call("/user/idol?access_token=" + me[1] + "&user_id="
				+ me[0] + "&offset=0&limit=2", null).getAsJsonObject().get("data"),
				new TypeToken<ArrayList<Idols.Idol>>() {}.getType());
		// The first page of two is passed in with offset "2"; the fragment must fetch from offset
		// 2 itself, and that request returns the one remaining idol, giving 2 + 1 = 3 rows.
		IdolFragment paged = new IdolFragment();
		Bundle args = new Bundle();
		args.putString("offset", "2");
		// The cast holds because the TypeToken makes Gson return an ArrayList.
		args.putSerializable("friend_req_item", (Serializable) first);
		paged.setArguments(args);
		show(paged, seeMore);
		ListView list = paged.getView().findViewById(R.id.idol_listview);
		Support.idleUntil(() -> list.getCount() == 3);
		assertEquals(all, names(list, R.id.idol_adapter_name));
	}

	@Test
	public void aUserPagesIdolTabFetchesThatUsersIdolsAndATapOpensTheIdolPage() throws Exception {
		String[] other = Support.signUp("Gilang");
		// Fans idol 4, then idol 1; the list is expected in that order, so row 1 is idol 1.
		Support.fan(other[1], 4);
		Support.fan(other[1], 1);
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		UserMainFragment user = new UserMainFragment();
		Bundle args = new Bundle();
		args.putString("uid", other[0]);
		user.setArguments(args);
		show(user, home.mainFragment);
		// the timeline tab's header is filled before another tab replaces it, as a user sees it
		Support.idleUntil(() -> "Gilang".equals(text(user.getView(), R.id.timeline_profile_name)));
		user.getView().findViewById(R.id.fragment_main_idol).performClick();
		// Lets the tab's child fragment swap in before the list is looked up.
		Support.idle(10);
		ListView list = user.getView().findViewById(R.id.idol_listview);
		Support.idleUntil(() -> list.getCount() == 2);
		assertEquals(Arrays.asList("Raka Samudra", "Angin Timur"), names(list, R.id.idol_adapter_name));

		// Row 1 is "Angin Timur", so the idol page's arguments must carry its url "angin-timur".
		list.performItemClick(row(list, 1), 1, 0);
		Fragment idol = top();
		assertTrue(idol instanceof IdolMainFragment);
		assertTrue(user.isHidden());
		assertEquals("angin-timur", idol.getArguments().getString("url_idol"));
		Support.idleUntil(() -> "Angin Timur".equals(text(idol.getView(), R.id.idol_title)));
	}

	@Test
	public void idolPageShowsHeaderTimelineAndFansAndItsFansAndShoutButtonsWork() throws Exception {
		String[] other = Support.signUp("Wulan Sari");
		Support.fan(me[1], 4);
		Support.fan(other[1], 4);
		String shoutId = Support.shout(other[1], 4, "Raka juara");
		// Read after both fan calls, so the count includes this user and Wulan Sari.
		int fans = fansOf(4);
		View page = openIdolFromHome("Raka Samudra");
		assertEquals(fans + " fans", text(page, R.id.idol_fans));
		// The logged-in user is already a fan, so the button offers "Unfans".
		assertEquals("Unfans", text(page, R.id.idol_fans_button));

		ListView list = page.findViewById(R.id.idol_listview);
		Support.idleUntil(() -> list.getCount() > 0);
		assertEquals("Raka juara", text(row(list, 0), R.id.timeline_text_content));
		list.performItemClick(row(list, 0), 0, 0);
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(TimelineDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail intent marks this as an idol timeline with a boolean extra and carries the
		// tapped shout itself.
		assertTrue(detail.getBooleanExtra("uid_idol", false));
		assertEquals(shoutId, ((Timeline.Response.Data) detail.getSerializableExtra("timeline_item")).getShoutid());

		page.findViewById(R.id.idol_tab_fans).performClick();
		// Uses ">= 2" because the idol may have other fans; only the first two rows are checked.
		Support.idleUntil(() -> list.getAdapter().getCount() >= 2);
		assertEquals(Arrays.asList("Wulan Sari", "Tari"), names(list, R.id.friend_adapter_name).subList(0, 2));

		// Unfans then fans again: the stand-in, the button, the count and the right menu follow.
		TextView rightCount = home.findViewById(R.id.fragment_right_idola_saya);
		// i = 0 unfans: the button reads "+ Fans", the server says not a fan, the count drops to
		// fans - 1 and the right menu shows 0. i = 1 fans again: "Unfans", back to fans, and a
		// menu count of 1.
		for (int i = 0; i < 2; i++) {
			boolean fan = i == 1;
			page.findViewById(R.id.idol_fans_button).performClick();
			Support.idleUntil(() -> text(page, R.id.idol_fans_button).equals(fan ? "Unfans" : "+ Fans"));
			assertEquals(fan, Support.api().isFan(me[0], 4));
			assertEquals((fan ? fans : fans - 1) + " fans", text(page, R.id.idol_fans));
			Support.idleUntil(() -> rightCount.getText().toString().equals("Idola saya (" + (fan ? 1 : 0) + ")"));
		}

		page.findViewById(R.id.idol_shout_button).performClick();
		Intent shout = shadowOf(home).getNextStartedActivity();
		assertEquals(ShoutPostActivity.class.getName(), shout.getComponent().getClassName());
		// Here the idol id travels as the string "4", unlike the boolean uid_idol of the detail
		// intent.
		assertEquals("4", shout.getStringExtra("uid_idol"));
		assertEquals(Constans.SHOUT_TEXT, shout.getIntExtra("shout_type", 0));

		// Opened again and left before its info comes: the late answer fills nothing.
		home.onBackPressed();
		ListView idols = home.findViewById(R.id.home_listview);
		idols.performItemClick(row(idols, 0), 0, 0);
		// Commits the add without idling, so the idol info request has not been answered yet when
		// the page is left.
		home.getSupportFragmentManager().executePendingTransactions();
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof IdolMainFragment);
		home.onBackPressed();
		// Runs the pending work, including the late answer, before checking that home's main
		// fragment is shown again.
		Support.settle();
		assertTrue(home.mainFragment.isVisible());
	}

	@Test
	public void musicRowsAndTheDetailsSoundBlockPlayThroughMediaServiceOneSourceAtATime() throws Exception {
		// Idol 5 is the one page that openIdolFromHome later expects under the title "Lintang
		// Biru".
		Support.fan(me[1], 5);
		String[] tracks = {Support.api().endpoint() + "/media/track1.mp3", Support.api().endpoint() + "/media/track2.mp3"};
		for (String track : tracks) {
			// Posted in order, so tracks[1] is the newest sound shout on idol 5.
			Support.call("/shout/new_post_media", Support.json("access_token", me[1], "origin_id", "5",
					"origin_value", "idol", "typed_media", "sounds", "media", track, "message", ""));
		}
		View page = openIdolFromHome("Lintang Biru");
		ListView list = page.findViewById(R.id.idol_listview);
		page.findViewById(R.id.idol_tab_music).performClick();
		Support.idleUntil(() -> list.getCount() >= 2);
		assertEquals(Arrays.asList("Ombak Kecil", "Pelangi Sore"), names(list, R.id.video_search_title).subList(0, 2));
		// Music row 1 maps to tracks[0], which the play intent's media_uri must carry.
		list.performItemClick(row(list, 1), 1, 0);
		Intent play1 = nextService();
		assertEquals(MediaService.class.getName(), play1.getComponent().getClassName());
		assertEquals("play", play1.getAction());
		assertEquals(tracks[0], play1.getStringExtra("media_uri"));

		// The newest shout on the idol's timeline is the second track: its detail's sound block plays it.
		page.findViewById(R.id.idol_tab_timeline).performClick();
		list.performItemClick(row(list, 0), 0, 0);
		// Builds the detail screen from the intent home started, so it gets the same extras.
		TimelineDetailActivity detail = Robolectric.buildActivity(TimelineDetailActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		assertEquals("Ombak Kecil", text(detail.getWindow().getDecorView(), R.id.timeline_sound_title));
		detail.findViewById(R.id.timeline_group_sound_content).performClick();
		Intent play2 = nextService();
		assertEquals(MediaService.class.getName(), play2.getComponent().getClassName());
		assertEquals("play", play2.getAction());
		assertEquals(tracks[1], play2.getStringExtra("media_uri"));

		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Registered before the service is built, so every player the service creates is recorded
		// in order.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			// a call in a state that doesn't allow it throws, as on a device
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
			players.add(shadow);
		});
		for (String track : tracks) {
			// Gives both tracks a 5000 ms duration and no preparation delay; none.mp3 below gets
			// no entry.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(5000, 0));
		}
		// startCommand(0, 1) passes flags 0 and start id 1; later starts use ids 2 to 4.
		ServiceController<MediaService> service = Robolectric.buildService(MediaService.class, play1).create()
				.startCommand(0, 1);
		Support.idle(10);
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertEquals(DataSource.toDataSource(tracks[0]), players.get(0).getDataSource());
		// The same service instance gets the second play: its old player must reach END and a new
		// one must start.
		service.withIntent(play2).startCommand(0, 2);
		Support.idle(10);
		assertEquals(2, players.size());
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
		assertEquals(DataSource.toDataSource(tracks[1]), players.get(1).getDataSource());

		// A source whose setup fails leaves an unprepared player; the next play still replaces it.
		service.withIntent(new Intent(play1).putExtra("media_uri", Support.api().endpoint() + "/media/none.mp3"))
				.startCommand(0, 3);
		service.withIntent(play1).startCommand(0, 4);
		Support.idle(10);
		assertEquals(4, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(3).getState());
	}
}
