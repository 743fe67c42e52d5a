/*
 * Opens screens from HomeActivity's left and right menus, from a user page and from
 * SearchActivity, with the user "Lia" logged in. Data is seeded through Support and the post
 * helper. The helpers open a left-menu row, return the top fragment or a user page's child
 * fragment, scroll a list to reach its next page, and click a row found by its text. Tests check
 * item types and ids, started intents, and the server's friend and fan state. They also check that
 * repeated tab taps or answers that arrive late do not repeat requests or change rows.
 */
package com.fn.kincir.android;

import static com.fn.kincir.android.Support.cool;
import static com.fn.kincir.android.Support.text;
import static com.fn.kincir.android.Support.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.fn.kincir.android.entity.Search;
import com.fn.kincir.android.entity.Timeline;
import com.fn.kincir.android.view.CoolboxFragment;
import com.fn.kincir.android.view.FriendFragment;
import com.fn.kincir.android.view.GalleryFragment;
import com.fn.kincir.android.view.IdolFragment;
import com.fn.kincir.android.view.TimelineFriendFragment;
import com.fn.kincir.android.view.UserMainFragment;
import com.fn.kincir.stub.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Coolbox, gallery, friends, user page and search, from Home's menus. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

	/**
	 * Sent as the media value of every image post below.
	 */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
	/**
	 * Reset in each setUp; tests use it for endpoint, friendState and isFan.
	 */
	private static ApiServer api;
	private String[] me;
	private HomeActivity home;

	@Before
	public void setUp() throws Exception {
		api = Support.api();
		me = Support.logIn("Lia");
	}

	/** Home, then a row of its left menu; returns the screen it opened. */
	private Fragment openLeft(int row) {
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Each left-menu row takes its click on the inner parent_btn view.
		home.findViewById(row).findViewById(R.id.parent_btn).performClick();
		Support.idle(100);
		return top();
	}

	/**
	 * Unlike the IdolTest helper this does not idle, so callers idle or execute transactions
	 * first.
	 */
	private Fragment top() {
		return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/**
	 * Idles first, then reads the user page's child container, which holds the fragment of the
	 * current tab.
	 */
	private static Fragment child(Fragment page) {
		Support.idle(100);
		return page.getChildFragmentManager().findFragmentById(R.id.fragment_main_child_fragment);
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T view(Fragment f, int id) {
		return (T) f.getView().findViewById(id);
	}


	/** Waits for n items, then scrolls to the end and waits for more. */
	private static void page(AbsListView list, int n, int all) throws InterruptedException {
		Support.idleUntil(() -> list.getCount() == n);
		list.setSelection(n - 1);
		Support.idleUntil(() -> list.getCount() == all);
		Support.idle(100);
	}


	private static void click(AbsListView list, String text) {
		View row = row(list, text);
		// getPositionForView needs the row to be a child of the list; otherwise it gives
		// INVALID_POSITION.
		list.performItemClick(row, list.getPositionForView(row), 0);
		Support.idle(100);
	}

	private static String post(String[] user, String typed, String media) throws Exception {
		// Posts on idol 3 with the type as message text and returns the new shout's id from the
		// answer.
		return Support.call("/shout/new_post_media", Support.json("access_token", user[1], "origin_id", "3",
				"origin_value", "idol", "typed_media", typed, "media", media, "message", typed))
				.getAsJsonObject().get("id").getAsString();
	}

	private static String type(AbsListView list, int i) {
		return ((Timeline.Response.Data) list.getItemAtPosition(i)).getShoutType().getType();
	}

	@Test
	public void coolboxFiltersListTheCooledShoutsOfEachTypeAndPageByMaxId() throws Exception {
		String[] poster = Support.signUp("Pengirim");
		// 31 cooled text shouts, one more than a first page of 30; the uncooled one below must not
		// be listed.
		for (int i = 0; i < 31; i++) cool(me, Support.shout(poster[1], 3, "Teks " + i));
		Support.shout(poster[1], 3, "Tidak dicool");
		String[] cooled = {post(poster, "image", PNG), post(poster, "video", api.endpoint() + "/media/video1.mp4"),
				post(poster, "sounds", api.endpoint() + "/media/track1.mp3")};
		for (String id : cooled) cool(me, id);
		// An image shout that is not cooled, so the photo tab must still hold only one row.
		post(poster, "image", PNG);

		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.left_my_coolbox).findViewById(R.id.parent_btn).performClick();
		// Commits the coolbox without idling, so the text tab tap below happens while its first
		// page is still pending.
		home.getSupportFragmentManager().executePendingTransactions();
		Fragment coolbox = top();
		assertTrue(coolbox instanceof CoolboxFragment);
		// a tap on the text tab while its first page is on its way asks for it no second time
		view(coolbox, R.id.coolbox_tab_semua).performClick();
		AbsListView list = view(coolbox, R.id.coolbox_listview);
		page(list, 30, 31);
		for (int i = 0; i < 31; i++) assertEquals("text", type(list, i));
		// Item 30, the last, is the first shout posted, so the list runs newest first.
		assertEquals("Teks 0", ((Timeline.Response.Data) list.getItemAtPosition(30)).getContent());

		int[] tabs = {R.id.coolbox_tab_foto, R.id.coolbox_tab_video, R.id.coolbox_tab_musik};
		// The photo tab's type string is "images", though the posts use "image".
		String[] types = {"images", "video", "sounds"};
		for (int t = 0; t < 3; t++) {
			// left and opened again before its first page comes: still one request
			view(coolbox, tabs[t]).performClick();
			view(coolbox, R.id.coolbox_tab_semua).performClick();
			view(coolbox, tabs[t]).performClick();
			Support.idleUntil(() -> list.getCount() > 0);
			// The extra idle gives a duplicate request time to add rows, which the count of 1
			// would then reveal.
			Support.idle(300);
			assertEquals(1, list.getCount());
			assertEquals(types[t], type(list, 0));
			assertEquals(cooled[t], ((Timeline.Response.Data) list.getItemAtPosition(0)).getShoutid());
		}
	}

	@Test
	public void galleryGridPagesMyPhotoShoutsAndATapOpensTheDetail() throws Exception {
		String newest = null;
		// Keeps the id of the last post, which should be the gallery's first cell.
		for (int i = 0; i < 31; i++) newest = post(me, "image", PNG);
		// A text shout, which the gallery must leave out, so 31 cells remain.
		Support.shout(me[1], 3, "Bukan foto");

		Fragment gallery = openLeft(R.id.left_my_gallery);
		assertTrue(gallery instanceof GalleryFragment);
		AbsListView grid = view(gallery, R.id.gallery_gridview);
		page(grid, 30, 31);
		for (int i = 0; i < 31; i++) assertEquals("images", type(grid, i));

		// Scrolls back so child 0 is position 0, the newest photo.
		grid.setSelection(0);
		Support.idle(100);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(TimelineDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(newest, ((Timeline.Response.Data) open.getSerializableExtra("timeline_item")).getShoutid());
	}

	@Test
	public void friendsGridListsMineAndOnAnotherUsersListPlusAsksAndATapOpensThePage() throws Exception {
		String[] fajar = Support.signUp("Fajar"), gita = Support.signUp("Gita"), hana = Support.signUp("Hana");
		Support.befriend(me, fajar);
		Support.befriend(me, gita);
		Support.befriend(fajar, hana);

		Fragment friends = openLeft(R.id.left_my_friend);
		assertTrue(friends instanceof FriendFragment);
		AbsListView grid = view(friends, R.id.home_grid_friend);
		Support.idleUntil(() -> grid.getCount() == 2);
		Support.idle(100);
		// Gita is already a friend, so her add button is GONE.
		assertEquals(View.GONE, row(grid, "Gita").findViewById(R.id.friend_adapter_add_teman_menunggu).getVisibility());
		click(grid, "Fajar");
		assertTrue(top() instanceof UserMainFragment);
		assertEquals(fajar[0], top().getArguments().getString("uid"));
		// the timeline tab's header is filled before another tab replaces it, as a user sees it
		Support.idleUntil(() -> text(top().getView(), R.id.timeline_profile_name).equals("Fajar"));
		view(top(), R.id.fragment_main_friend).performClick();
		Fragment theirs = child(top());
		AbsListView list = view(theirs, R.id.home_grid_friend);
		// Fajar's friends are Lia and Hana, so two cells.
		Support.idleUntil(() -> list.getCount() == 2);
		Support.idle(100);
		View plus = row(list, "Hana").findViewById(R.id.friend_adapter_add_teman_menunggu);
		// Hana is not Lia's friend, so her cell offers "+".
		assertEquals("+", ((TextView) plus).getText().toString());
		plus.performClick();
		Support.idleUntil(() -> "waiting".equals(api.friendState(me[0], hana[0])));
		// After the request the same cell must switch to "Menunggu".
		Support.idleUntil(() -> text(row(list, "Hana"), R.id.friend_adapter_add_teman_menunggu).equals("Menunggu"));

		click(list, "Hana");
		assertTrue(top() instanceof UserMainFragment);
		assertEquals(hana[0], top().getArguments().getString("uid"));
	}

	@Test
	public void userPageFromANameTapShowsTheHeaderBothPagesAddsAFriendAndOpensEachTab() throws Exception {
		String[] tari = Support.signUp("Tari"), mira = Support.signUp("Mira"), xena = Support.signUp("Xena");
		Support.befriend(tari, mira);
		Support.befriend(tari, xena);
		Support.befriend(me, mira);
		Support.fan(tari[1], 3);
		// Tari's shout on idol 4, cooled by Lia, gives the coolbox its single row with Tari's
		// name.
		cool(me, Support.shout(tari[1], 4, "Halo dari Tari"));

		AbsListView coolbox = view(openLeft(R.id.left_my_coolbox), R.id.coolbox_listview);
		Support.idleUntil(() -> coolbox.getChildCount() == 1);
		coolbox.getChildAt(0).findViewById(R.id.timeline_name).performClick();
		Support.idle(100);
		Fragment page = top();
		assertTrue(page instanceof UserMainFragment);
		assertTrue(child(page) instanceof TimelineFriendFragment);
		View header = page.getView();
		Support.idleUntil(() -> text(header, R.id.timeline_profile_name).equals("Tari"));
		// Tari's friends are Mira and Xena, and Mira is also Lia's friend, hence 2 and 1 mutual.
		assertEquals("2 teman", text(header, R.id.timeline_profile_friends));
		assertEquals("1 teman bersama", text(header, R.id.timeline_profile_mutual_friends));
		assertEquals(": Perempuan", text(header, R.id.timeline_jenis_kelamin));
		assertEquals(": Agustus", text(header, R.id.timeline_tanggal_lahir));
		assertEquals(": Jawa Barat", text(header, R.id.timeline_provinsi));
		AbsListView timeline = view(child(page), R.id.timeline_listview);
		// Position 0 holds another item, so the shout is expected at position 1.
		Support.idleUntil(() -> timeline.getCount() == 1 + 1);
		assertEquals("Halo dari Tari", ((Timeline.Response.Data) timeline.getItemAtPosition(1)).getContent());

		TextView add = (TextView) header.findViewById(R.id.timeline_add_friend);
		assertEquals("+ Jadi teman", add.getText().toString());
		add.performClick();
		Support.idleUntil(() -> "waiting".equals(api.friendState(me[0], tari[0])));
		Support.idleUntil(() -> add.getText().toString().equals("Menunggu persetujuan"));

		header.findViewById(R.id.timeline_right_button).performClick();
		assertEquals(View.VISIBLE, header.findViewById(R.id.timeline_profile_secondpage).getVisibility());
		// The first page becomes INVISIBLE, while going back hides the second page as GONE.
		assertEquals(View.INVISIBLE, header.findViewById(R.id.timeline_profile_firstpage).getVisibility());
		header.findViewById(R.id.timeline_left_button).performClick();
		assertEquals(View.GONE, header.findViewById(R.id.timeline_profile_secondpage).getVisibility());
		assertEquals(View.VISIBLE, header.findViewById(R.id.timeline_profile_firstpage).getVisibility());

		int[] tabs = {R.id.fragment_main_coolbox, R.id.fragment_main_gallery, R.id.fragment_main_friend,
				R.id.fragment_main_idol, R.id.fragment_main_timelime};
		Class<?>[] shown = {CoolboxFragment.class, GalleryFragment.class, FriendFragment.class, IdolFragment.class,
				TimelineFriendFragment.class};
		for (int t = 0; t < tabs.length; t++) {
			view(page, tabs[t]).performClick();
			assertEquals(shown[t], child(page).getClass());
			// Every tab's fragment must get Tari's uid, not Lia's.
			assertEquals(tari[0], child(page).getArguments().getString("uid"));
		}
		// the timeline tab's header is filled before another tab replaces it, as a user sees it
		Support.idleUntil(() -> text(child(page).getView(), R.id.timeline_profile_name).equals("Tari"));
		view(page, R.id.fragment_main_friend).performClick();
		AbsListView friends = view(child(page), R.id.home_grid_friend);
		Support.idleUntil(() -> friends.getCount() == 2);
		Support.idle(100);
		// Looks up the rows of both of Tari's friends by name.
		row(friends, "Mira");
		row(friends, "Xena");
		view(page, R.id.fragment_main_idol).performClick();
		AbsListView idols = view(child(page), R.id.idol_listview);
		// Tari fans only idol 3, so one idol row.
		Support.idleUntil(() -> idols.getChildCount() == 1);
		row(idols, "Nada Pelangi");

		// On Xena's page the answers to the add-friend tap and to the profile come after their tab is left.
		view(page, R.id.fragment_main_friend).performClick();
		AbsListView again = view(child(page), R.id.home_grid_friend);
		Support.idleUntil(() -> again.getCount() == 2);
		Support.idle(100);
		click(again, "Xena");
		Fragment xenaPage = top();
		// Waits for Xena's profile to fill the add button before tapping it.
		Support.idleUntil(() -> text(xenaPage.getView(), R.id.timeline_add_friend).equals("+ Jadi teman"));
		xenaPage.getView().findViewById(R.id.timeline_add_friend).performClick();
		openTabAtOnce(xenaPage, R.id.fragment_main_friend);
		// Waits until the request reached the server and its dialog closed, after the tab was
		// already switched.
		Support.idleUntil(() -> "waiting".equals(api.friendState(me[0], xena[0])) && !ShadowDialog.getLatestDialog().isShowing());
		openTabAtOnce(xenaPage, R.id.fragment_main_timelime);
		openTabAtOnce(xenaPage, R.id.fragment_main_idol);
		Support.settle();
		assertTrue(child(xenaPage) instanceof IdolFragment);
	}

	/** Opens the tab at once, with no answer handled in between. */
	private static void openTabAtOnce(Fragment page, int tab) {
		view(page, tab).performClick();
		// Executing the pending transaction at once, with no idle, puts the tab switch before any
		// pending answer is handled.
		page.getChildFragmentManager().executePendingTransactions();
	}

	@Test
	public void searchFillsItsFourTabsAndActsOnRowsButAnEmptyQuerySendsNothing() throws Exception {
		// nanoTime makes the name unique, so the fans search row found by it belongs to this user.
		String name = "Angin Pencari " + System.nanoTime();
		String[] other = Support.signUp(name);
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		TextView myIdols = (TextView) home.findViewById(R.id.fragment_right_idola_saya);
		// Lets the right menu settle at zero idols before the search screen opens.
		Support.idleUntil(() -> myIdols.getText().toString().equals("Idola saya (0)"));
		home.findViewById(R.id.fragment_right_menu_edit_text_search).performClick();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		EditText field = (EditText) search.findViewById(R.id.search_edit_text);
		AbsListView idols = (AbsListView) search.findViewById(R.id.search_idol_result);

		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Real time for any request to run; no dialog and no rows must follow an empty query.
		Thread.sleep(300);
		Support.idle(300);
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(0, idols.getCount());

		field.setText("angin");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Support.idleUntil(() -> idols.getCount() > 0);
		Support.idle(100);
		View idol = row(idols, "Angin Timur");
		idol.findViewById(R.id.idol_adapter_add_button).performClick();
		// Angin Timur is idol 1, so the add tap must make Lia its fan on the server.
		Support.idleUntil(() -> api.isFan(me[0], 1));
		Support.idleUntil(() -> myIdols.getText().toString().equals("Idola saya (1)"));
		// Once fanned, the add button is INVISIBLE on that row.
		assertEquals(View.INVISIBLE, row(idols, "Angin Timur").findViewById(R.id.idol_adapter_add_button).getVisibility());

		search.findViewById(R.id.search_fans).performClick();
		AbsListView fans = (AbsListView) search.findViewById(R.id.search_fans_result);
		Support.idle(100);
		row(fans, name).findViewById(R.id.idol_adapter_add_button).performClick();
		Support.idleUntil(() -> "waiting".equals(api.friendState(me[0], other[0])));
		Support.idleUntil(() -> text(row(fans, name), R.id.idol_adapter_add_button).equals("Menunggu"));

		search.findViewById(R.id.search_musik).performClick();
		Support.idle(100);
		// The music results are read as a plain ViewGroup, not as an AbsListView.
		row((ViewGroup) search.findViewById(R.id.search_musik_result), "Angin Pulang");

		search.findViewById(R.id.search_video).performClick();
		AbsListView videos = (AbsListView) search.findViewById(R.id.search_video_result);
		Support.idle(100);
		click(videos, "Angin Timur - Pulang (Live)");
		Intent view = shadowOf(search).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// A video tap starts ACTION_VIEW on the video's URL on the server.
		assertEquals(api.endpoint() + "/media/video1.mp4", view.getDataString());

		// A newer search answered before a friend request's answer keeps its own rows as they are.
		String tag = String.valueOf(System.nanoTime());
		String[] asked = Support.signUp("Bayu " + tag);
		Support.signUp("Candra " + tag);
		search.findViewById(R.id.search_fans).performClick();
		field.setText("bayu " + tag);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Support.idleUntil(() -> ((Search.UserSearch) fans.getItemAtPosition(0)).getUser().equals("Bayu " + tag));
		Support.idle(100);
		field.setText("candra " + tag);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// No idle runs between the second search and the tap, so Bayu's row is still the one
		// listed when it is tapped.
		Thread.sleep(500);
		row(fans, "Bayu " + tag).findViewById(R.id.idol_adapter_add_button).performClick();
		Support.idleUntil(() -> "waiting".equals(api.friendState(me[0], asked[0])) && !ShadowDialog.getLatestDialog().isShowing());
		Support.idle(100);
		// Candra's row must keep "+" after the answer to Bayu's request has been handled.
		assertEquals("+", text(row(fans, "Candra " + tag), R.id.idol_adapter_add_button));
	}
}
