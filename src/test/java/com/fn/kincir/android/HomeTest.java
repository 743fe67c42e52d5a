/*
 * Robolectric tests that log a user in, start HomeActivity against the stub API server, and then
 * drive its sliding menus, friend request slots, my timeline and shout buttons. Most tests first
 * seed the server with fans, friend requests or shouts, then call start to build Home. They then
 * wait on the main looper until the expected text or counts appear. Results are checked both in
 * the views and in server or cached profile state read back through Support and Sharedpref. Left
 * menu rows are tapped through their parent_btn, and screens in the main container are read
 * through top.
 */
package com.fn.kincir.android;

import static com.fn.kincir.android.Support.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.fn.kincir.android.adapter.TimelineAdapter;
import com.fn.kincir.android.db.Sharedpref;
import com.fn.kincir.android.entity.Idols;
import com.fn.kincir.android.entity.Timeline;
import com.fn.kincir.android.view.CoolboxFragment;
import com.fn.kincir.android.view.FriendFragment;
import com.fn.kincir.android.view.GalleryFragment;
import com.fn.kincir.android.view.IdolFragment;
import com.fn.kincir.android.view.IdolMainFragment;
import com.fn.kincir.android.view.TimelineFragment;
import com.fn.kincir.stub.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Home, left menu, friend requests, right menu and my timeline, from HomeActivity. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * These are the five post buttons that stay hidden until shout_btn_master opens them.
	 */
	private static final int[] POST_BUTTONS = {R.id.shout_btn_camera, R.id.shout_btn_text, R.id.shout_btn_video,
			R.id.shout_btn_link, R.id.shout_btn_music};

	/**
	 * start sets this after the test has seeded the server, so Home loads that data.
	 */
	private HomeActivity home;

	@Before
	public void setUp() throws Exception {
		Support.api();
	}

	private void start() {
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	private Fragment top() {
		// Returns the fragment in the main container, where menu rows and idol taps put their
		// screens.
		return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private String homeText(int id) {
		// Searches the whole window instead of only the content view, so text inside the sliding
		// menus is found.
		return text(home.getWindow().getDecorView(), id);
	}

	private static int visibility(View root, int id) {
		return root.findViewById(id).getVisibility();
	}

	private String profile(String key) {
		// Reads one key of the profile cached on the device through the application context.
		return Sharedpref.read("profile", key, RuntimeEnvironment.getApplication());
	}

	/** Taps a left menu row (its clickable parent_btn) after opening the menu from the bar. */
	private void leftRow(int row) {
		home.findViewById(R.id.action_bar_left_menu).performClick();
		// The menu is checked before the tap so that a failure points at the menu not opening.
		assertTrue(home.getSlidingMenu().isMenuShowing());
		home.findViewById(row).findViewById(R.id.parent_btn).performClick();
		Support.idle(100);
	}

	private static void tap(ListView list, int position) {
		// A fresh row view is built from the adapter, so any position can be tapped whether or not
		// it is laid out.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
	}

	@Test
	public void homeShowsMyNameAndIdolsAndATapOpensTheIdolPage() throws Exception {
		String[] me = Support.logIn("Dewi Rumah");
		// Fans three idols, so the home list should show exactly these three.
		for (int idol : new int[] {2, 4, 7}) Support.fan(me[1], idol);
		// a stale cached name: the profile call brings the server's
		Sharedpref.write("profile", "name", "Nama Lama", RuntimeEnvironment.getApplication());
		start();

		ListView list = (ListView) home.findViewById(R.id.home_listview);
		Support.idleUntil(() -> list.getAdapter().getCount() == 3 && homeText(R.id.home_name).equals("Dewi Rumah"));
		assertEquals("Dewi Rumah", profile("name"));
		Set<String> shown = new HashSet<>();
		// The names go into a set because only which names show is checked, not their order.
		for (int i = 0; i < 3; i++) shown.add(text(list.getAdapter().getView(i, null, list), R.id.idol_adapter_name));
		assertEquals(new HashSet<>(Arrays.asList("Dewi Kincir", "Raka Samudra", "Trio Kopi Pagi")), shown);

		// The idol is captured before the tap so it can be compared with the page's arguments.
		Idols.Idol idol = (Idols.Idol) list.getAdapter().getItem(1);
		tap(list, 1);
		Support.idle(100);
		IdolMainFragment page = (IdolMainFragment) top();
		// The idol page receives the id as a string along with the url slug.
		assertEquals(String.valueOf(idol.getId()), page.getArguments().getString("uid_idol"));
		assertEquals(idol.getUrl(), page.getArguments().getString("url_idol"));
		assertTrue(home.mainFragment.isHidden());
		Support.idleUntil(() -> idol.getName().equals(text(page.getView(), R.id.idol_title)));
	}

	@Test
	public void aRejectedTokenShowsTheServersMessageClearsTheProfileAndLeadsToLogin() throws Exception {
		Support.logIn("Eko Kadaluarsa");
		// The server never issued this token, so the first authenticated call is rejected.
		Sharedpref.write("profile", "token", "token-the-server-never-gave", RuntimeEnvironment.getApplication());
		start();

		Support.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your session has ended. Please log in again.", text(alert.getWindow().getDecorView(), android.R.id.message));
		// All three cached fields are already empty strings before the user confirms the dialog.
		assertEquals("", profile("token"));
		assertEquals("", profile("uid"));
		assertEquals("", profile("name"));
		// Home stays open until the dialog's button is pressed.
		assertFalse(home.isFinishing());

		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Support.idle(100);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(home.isFinishing());
	}

	@Test
	public void leftMenuShowsTheBroadcastProfileAndItsRowsOpenTheirScreens() throws Exception {
		Support.logIn("Lia Kiri");
		start();
		Support.idleUntil(() -> homeText(R.id.profile_name).equals("Lia Kiri"));

		// These are parallel arrays: row i must open a fragment of type screens[i].
		int[] rows = {R.id.left_my_timeline, R.id.left_my_coolbox, R.id.left_my_gallery, R.id.left_my_friend};
		Class<?>[] screens = {TimelineFragment.class, CoolboxFragment.class, GalleryFragment.class, FriendFragment.class};
		Fragment before = null;
		for (int i = 0; i < rows.length; i++) {
			leftRow(rows[i]);
			Fragment shown = top();
			assertTrue(screens[i].getSimpleName() + " expected, got " + shown, screens[i].isInstance(shown));
			assertFalse(home.getSlidingMenu().isMenuShowing());
			assertTrue(home.mainFragment.isHidden());
			// one menu screen at a time: the one before is gone
			if (before != null) assertFalse(before.isAdded());
			before = shown;
			// Lets pending work finish before the next row is tapped.
			Support.settle();
		}
	}

	@Test
	public void friendRequestSlotsFollowTheCountAndApproveOrRejectRefetch() throws Exception {
		String[] me = Support.logIn("Mira Menunggu");
		String[][] askers = new String[4][];
		for (int i = 0; i < 4; i++) {
			askers[i] = Support.signUp("Peminta " + i);
			// Each asker sends me a request, and the last one sent, Peminta 3, is the newest.
			Support.call("/user/be_friend/request", Support.json("access_token", askers[i][1], "user_target", me[0]));
		}
		start();
		View menu = home.findViewById(R.id.left_menu);
		View row = menu.findViewById(R.id.left_friend_request);
		View list = menu.findViewById(R.id.lv_friend_request);
		int[] slots = {R.id.friend_request_1, R.id.friend_request_2, R.id.friend_request_3};

		// four pending: the badge counts four, three slots show the newest three
		Support.idleUntil(() -> text(row, R.id.text_notification_number).equals("4"));
		assertEquals(View.VISIBLE, visibility(row, R.id.group_notifications));
		assertSlots(list, slots, "Peminta 3", "Peminta 2", "Peminta 1");
		row.findViewById(R.id.parent_btn).performClick();
		assertEquals(View.VISIBLE, list.getVisibility());

		// approve the first slot: three left
		list.findViewById(slots[0]).findViewById(R.id.friend_request_terima).performClick();
		Support.idleUntil(() -> text(row, R.id.text_notification_number).equals("3"));
		// Approving slot 1 makes askers[3], the asker it showed, a friend.
		assertEquals("friend", Support.api().friendState(me[0], askers[3][0]));
		assertSlots(list, slots, "Peminta 2", "Peminta 1", "Peminta 0");

		// reject the second slot: two left
		list.findViewById(slots[1]).findViewById(R.id.friend_request_tolak).performClick();
		Support.idleUntil(() -> text(row, R.id.text_notification_number).equals("2"));
		// A rejected request leaves no friend state at all.
		assertNull(Support.api().friendState(me[0], askers[1][0]));
		assertSlots(list, slots, "Peminta 2", "Peminta 0");

		// approve the second slot: one left
		list.findViewById(slots[1]).findViewById(R.id.friend_request_terima).performClick();
		Support.idleUntil(() -> text(row, R.id.text_notification_number).equals("1"));
		assertEquals("friend", Support.api().friendState(me[0], askers[0][0]));
		assertSlots(list, slots, "Peminta 2");

		// reject the last: none left, the list folds and the badge hides; a tap on the row shows no slot
		list.findViewById(slots[0]).findViewById(R.id.friend_request_tolak).performClick();
		Support.idleUntil(() -> list.getVisibility() == View.GONE);
		assertNull(Support.api().friendState(me[0], askers[2][0]));
		assertEquals(View.GONE, visibility(row, R.id.group_notifications));
		row.findViewById(R.id.parent_btn).performClick();
		assertEquals(View.VISIBLE, list.getVisibility());
		// With no names given, every slot must be hidden while the see more link still shows.
		assertSlots(list, slots);
		assertEquals(View.VISIBLE, visibility(list, R.id.friend_request_see_more));
	}

	/** The slots show exactly these names, in order; the rest are hidden. */
	private static void assertSlots(View list, int[] slots, String... names) {
		for (int i = 0; i < slots.length; i++) {
			View slot = list.findViewById(slots[i]);
			// Slot i is visible exactly when a name is given for it. With only Peminta 2 given,
			// slot 1 shows while slots 2 and 3 are GONE.
			assertEquals("slot " + (i + 1), i < names.length ? View.VISIBLE : View.GONE, slot.getVisibility());
			// Names are compared only for the visible slots.
			if (i < names.length) assertEquals(names[i], text(slot, R.id.friend_request_name));
		}
	}

	@Test
	public void rightMenuShowsFiveOfMyIdolsOpensPagesAndSearchAndRefetchesOnUpdate() throws Exception {
		String[] me = Support.logIn("Rina Kanan");
		// With six idols, the header counts six while the menu lists only five.
		for (int idol = 1; idol <= 6; idol++) Support.fan(me[1], idol);
		start();
		ListView list = (ListView) home.findViewById(R.id.fragment_right_menu_listview);
		Support.idleUntil(() -> homeText(R.id.fragment_right_idola_saya).equals("Idola saya (6)"));
		assertEquals(5, list.getAdapter().getCount());

		home.findViewById(R.id.action_bar_right_menu).performClick();
		assertTrue(home.getSlidingMenu().isMenuShowing());
		// The third row is idol 3, whose page title comes from the server.
		tap(list, 2);
		Support.idle(100);
		Fragment page = top();
		assertEquals("3", page.getArguments().getString("uid_idol"));
		assertEquals("nada-pelangi", page.getArguments().getString("url_idol"));
		assertFalse(home.getSlidingMenu().isMenuShowing());
		Support.idleUntil(() -> text(page.getView(), R.id.idol_title).equals("Nada Pelangi"));

		home.findViewById(R.id.action_bar_right_menu).performClick();
		home.findViewById(R.id.fragment_right_menu_plus_seemore).performClick();
		Support.idle(100);
		IdolFragment idols = (IdolFragment) top();
		// Opening the full list removes the idol page instead of stacking on top of it.
		assertFalse(page.isAdded());
		assertFalse(home.getSlidingMenu().isMenuShowing());
		ListView all = (ListView) idols.getView().findViewById(R.id.idol_listview);
		assertEquals(6, all.getAdapter().getCount());
		// The full list holds all six idols, and position 5 is the last one.
		assertEquals("Sinar Senja", text(all.getAdapter().getView(5, null, all), R.id.idol_adapter_name));

		// The search box starts SearchActivity instead of filtering in place.
		home.findViewById(R.id.fragment_right_menu_edit_text_search).performClick();
		assertEquals(SearchActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// The seventh fan only shows up after the update broadcast with filter_update set to
		// update_idol.
		Support.fan(me[1], 7);
		LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("update").putExtra("filter_update", "update_idol"));
		Support.idleUntil(() -> homeText(R.id.fragment_right_idola_saya).equals("Idola saya (7)"));
		// The menu is still capped at five rows even though the header says seven.
		assertEquals(5, list.getAdapter().getCount());
		// the refetched first page replaces the list: "see more" lists each idol once
		home.findViewById(R.id.action_bar_right_menu).performClick();
		home.findViewById(R.id.fragment_right_menu_plus_seemore).performClick();
		Support.idle(100);
		ListView seven = (ListView) top().getView().findViewById(R.id.idol_listview);
		Set<String> names = new HashSet<>();
		for (int i = 0; i < seven.getAdapter().getCount(); i++) {
			names.add(text(seven.getAdapter().getView(i, null, seven), R.id.idol_adapter_name));
		}
		assertEquals(7, seven.getAdapter().getCount());
		assertEquals(7, names.size());

		// down to four idols: the menu shows the four, no longer five rows
		for (int idol = 1; idol <= 3; idol++) Support.fan(me[1], idol);
		LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("update").putExtra("filter_update", "update_idol"));
		Support.idleUntil(() -> homeText(R.id.fragment_right_idola_saya).equals("Idola saya (4)"));
		assertEquals(4, list.getAdapter().getCount());
	}

	@Test
	public void menusDetachedBeforeTheirAnswersArriveLeaveThemUnshown() throws Exception {
		String[] me = Support.logIn("Nina Pergi");
		Support.fan(me[1], 1);
		String[][] askers = {Support.signUp("Peminta Pergi"), Support.signUp("Peminta Kedua")};
		for (String[] asker : askers) {
			Support.call("/user/be_friend/request", Support.json("access_token", asker[1], "user_target", me[0]));
		}
		start();
		View row = home.findViewById(R.id.left_friend_request);
		View newest = home.findViewById(R.id.lv_friend_request).findViewById(R.id.friend_request_1);
		// Both menus have loaded at this point, with two requests on the left and one idol on the
		// right.
		Support.idleUntil(() -> text(row, R.id.text_notification_number).equals("2")
				&& homeText(R.id.fragment_right_idola_saya).equals("Idola saya (1)"));

		// the right menu refetches on "update", the left one after an approve; both leave first
		LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("update").putExtra("filter_update", "update_idol"));
		// Runs the work already queued so the broadcast is delivered before the menus are removed.
		Support.idle(0);
		newest.findViewById(R.id.friend_request_terima).performClick();
		FragmentManager fm = home.getSupportFragmentManager();
		// Both menu fragments are removed while their requests are still pending.
		fm.beginTransaction().remove(fm.findFragmentById(R.id.right_menu)).remove(fm.findFragmentById(R.id.left_menu)).commit();
		fm.executePendingTransactions();
		ApiServer api = Support.api();
		// Waits for the approval to reach the server: askers[1] was the newest request, shown in
		// slot 1.
		Support.idleUntil(() -> "friend".equals(api.friendState(me[0], askers[1][0])));
		Support.settle();
		// The badge still reads 2, because answers arriving after removal do not touch the
		// detached menu.
		assertEquals("2", text(row, R.id.text_notification_number));
	}

	@Test
	public void myTimelinePagesByMaxIdStopsOnTheLastPageRefreshesAndOpensTheDetail() throws Exception {
		String[] me = Support.logIn("Tono Linimasa");
		String[] ids = new String[23];
		// There are 23 shouts, from Shout 0 (oldest) to Shout 22 (newest), which fill pages of 10,
		// 10 and 3.
		for (int i = 0; i < ids.length; i++) ids[i] = Support.shout(me[1], 1, "Shout " + i);
		start();
		leftRow(R.id.left_my_timeline);
		View root = top().getView();
		ListView list = (ListView) root.findViewById(R.id.timeline_listview);
		TimelineAdapter adapter = (TimelineAdapter) list.getAdapter();

		// newest first, ten a page; the next link's max_id is the last one shown
		Support.idleUntil(() -> adapter.getCount() == 10);
		assertEquals("Shout 22", adapter.getItem(0).getContent());
		// The first page runs from Shout 22 down to Shout 13, so max_id is ids[13].
		assertEquals(ids[13], adapter.getMaxId());
		assertEquals("baru saja", text(adapter.getView(0, null, list), R.id.timeline_time));
		// No further page is fetched without a scroll.
		Support.settle();
		assertEquals(10, adapter.getCount());

		// Selecting the last loaded row triggers the next page.
		list.setSelection(9);
		Support.idleUntil(() -> adapter.getCount() == 20);
		assertEquals("Shout 12", adapter.getItem(10).getContent());
		// The second page runs from Shout 12 down to Shout 3.
		assertEquals(ids[3], adapter.getMaxId());

		list.setSelection(19);
		Support.idleUntil(() -> adapter.getCount() == 23);
		assertEquals("Shout 0", adapter.getItem(22).getContent());
		// An empty max id marks the last page.
		assertEquals("", adapter.getMaxId());
		// the last page has no next link: scrolling to the end asks for nothing more
		list.setSelection(22);
		Support.settle();
		assertEquals(23, adapter.getCount());
		assertEquals(View.GONE, visibility(root, R.id.progress));

		// pull down at the top: the first page replaces the list
		Support.shout(me[1], 2, "Fresh");
		list.setSelection(0);
		Support.idle(100);
		View ptr = root.findViewById(R.id.ptr_layout);
		long t = SystemClock.uptimeMillis();
		// The refresh is a 200 pixel downward drag from near the top, from y 20 to y 220.
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 220, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 220, 0));
		Support.idleUntil(() -> adapter.getCount() == 10 && "Fresh".equals(adapter.getItem(0).getContent()));
		// Fresh plus Shout 22 down to Shout 14 fill the new page, so max_id is ids[14].
		assertEquals(ids[14], adapter.getMaxId());

		// Position 1 holds Shout 22, just under Fresh.
		tap(list, 1);
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(TimelineDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("Shout 22", ((Timeline.Response.Data) detail.getSerializableExtra("timeline_item")).getContent());
	}

	@Test
	public void backClosesTheShoutButtonsWithoutLeavingTheScreen() throws Exception {
		Support.logIn("Bima Tombol");
		start();
		// The buttons are checked on home first, then on the timeline screen, which has its own
		// set.
		shoutButtonsCloseOnBack(home.mainFragment.getView());

		leftRow(R.id.left_my_timeline);
		Fragment timeline = top();
		shoutButtonsCloseOnBack(timeline.getView());
		// Back closed only the buttons, so the same timeline stays on top and visible.
		assertSame(timeline, top());
		assertTrue(timeline.isVisible());

		// with the buttons closed, back leaves the timeline for home
		home.onBackPressed();
		Support.idle(100);
		assertFalse(timeline.isAdded());
		assertSame(home.mainFragment, top());
		// Home's main fragment is shown again once the timeline leaves.
		assertFalse(home.mainFragment.isHidden());
		// home's buttons answer back again
		shoutButtonsCloseOnBack(home.mainFragment.getView());
	}

	private void shoutButtonsCloseOnBack(View root) {
		// The buttons are all hidden before the master button is pressed.
		for (int id : POST_BUTTONS) assertEquals(View.GONE, visibility(root, id));
		root.findViewById(R.id.shout_btn_master).performClick();
		// Idles for a second so the opening can complete before visibility is checked.
		Support.idle(1000);
		for (int id : POST_BUTTONS) assertEquals(View.VISIBLE, visibility(root, id));
		// The parent layer takes clicks while the buttons are open and stops once they close.
		assertTrue(root.findViewById(R.id.shout_btn_parent).isClickable());

		home.onBackPressed();
		Support.idle(1000);
		for (int id : POST_BUTTONS) assertEquals(View.GONE, visibility(root, id));
		assertFalse(root.findViewById(R.id.shout_btn_parent).isClickable());
		// Back only closed the buttons, and the activity keeps running.
		assertFalse(home.isFinishing());
	}
}
