/*
 * Robolectric tests that drive the shout detail and the cool button on timeline rows against the
 * stub API server, checking both what the views show and what the server stored. Every test posts
 * a shout as the logged-in user to the idol IDOL. It then opens my timeline from Home's left menu
 * or builds the detail activity straight from an intent, and waits on the main looper until the
 * expected rows appear. stored reads counts back from the server, while likeIcon and Support.text
 * read the row itself. setUp resets the local broadcast singleton so that only this test's screens
 * receive broadcasts.
 */
package com.fn.kincir.android;

import static com.fn.kincir.android.Support.cool;
import static com.fn.kincir.android.Support.text;
import static com.fn.kincir.android.Support.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fn.kincir.android.entity.Timeline;
import com.fn.kincir.android.view.TimelineDetailFragment;
import com.fn.kincir.android.view.UserMainFragment;
import com.fn.kincir.stub.ApiServer;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;

/** Cool / uncool from a timeline row and the shout detail, both from my timeline in Home. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

	/**
	 * This is the idol user id that each shout here is posted to, and stored searches only the
	 * shouts sent to it.
	 */
	private static final int IDOL = 2;
	/**
	 * It is static so the static stored can reach it, and setUp replaces it before each test.
	 */
	private static ApiServer api;
	/**
	 * Index 0 is compared with uids and friend states, and index 1 is sent as the access token.
	 */
	private String[] me;
	private HomeActivity home;

	@Before
	public void setUp() throws Exception {
		api = Support.api();
		// Dina is the author name that the detail header is expected to show.
		me = Support.logIn("Dina");
		// Screens of earlier tests in this JVM stay registered in the support library's singleton:
		// a stale timeline would take this test's "broadcast_comment". Start with a fresh one.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// Once the static field is cleared, the next getInstance call builds a new manager with no
		// receivers.
		instance.set(null, null);
	}

	/** Home, the left menu's timeline row, and its list once it shows a row. */
	private ListView myTimeline() throws InterruptedException {
		// The activity is kept in the field so tests can read the activity Home starts when a row
		// is tapped.
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.left_my_timeline).findViewById(R.id.parent_btn).performClick();
		// Gives the menu's screen change time to take place before the container's fragment is
		// read.
		Support.idle(100);
		ListView list = (ListView) top(home).getView().findViewById(R.id.timeline_listview);
		// The first page loads asynchronously, so returning any earlier could hand back an empty
		// list.
		Support.idleUntil(() -> list.getChildCount() > 0);
		return list;
	}

	private static Fragment top(FragmentActivity a) {
		// Returns the fragment currently in the main container, or null if none is there.
		return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}



	/**
	 * Reads one integer field of a stored shout, such as cools or comments, straight from the stub
	 * server. An unknown id fails the test instead of reading as zero.
	 */
	private static int stored(String shoutId, String what) {
		for (Map<String, Object> s : api.shoutsTo(IDOL)) {
			if (s.get("id").equals(shoutId)) return (Integer) s.get(what);
		}
		throw new AssertionError("no shout " + shoutId);
	}

	private static int likeIcon(ListView list) {
		// Row 0 is the newest shout, which is the one the test just posted.
		TextView likes = (TextView) list.getChildAt(0).findViewById(R.id.timeline_num_like);
		// Robolectric's shadow records the resource id the left drawable was created from, which
		// tells the on and off icons apart.
		return shadowOf(likes.getCompoundDrawables()[0]).getCreatedFromResId();
	}

	private void tapLike(ListView list) throws InterruptedException {
		list.getChildAt(0).findViewById(R.id.timeline_num_like).performClick();
		// Waits until the latest dialog is no longer showing, then idles a bit longer so the row
		// has redrawn.
		Support.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		Support.idle(100);
	}

	@Test
	public void coolAndUncoolMoveTheRowsCountIconAndTheStoredCoolsButNeverBelowZero() throws Exception {
		String id = Support.shout(me[1], IDOL, "Keren " + System.nanoTime());
		ListView list = myTimeline();
		assertEquals("0", text(list.getChildAt(0), R.id.timeline_num_like));
		assertEquals(R.drawable.btn_drawable_like_off, likeIcon(list));

		// The first tap raises 0 to 1 and turns the icon on, and the second tap undoes both.
		tapLike(list);
		assertEquals("1", text(list.getChildAt(0), R.id.timeline_num_like));
		assertEquals(R.drawable.btn_drawable_like_on, likeIcon(list));
		assertEquals(1, stored(id, "cools"));

		tapLike(list);
		assertEquals("0", text(list.getChildAt(0), R.id.timeline_num_like));
		assertEquals(R.drawable.btn_drawable_like_off, likeIcon(list));
		assertEquals(0, stored(id, "cools"));

		// Cooled elsewhere while the row still shows 0: the server answers "uncool", the row stays at 0.
		cool(me, id);
		tapLike(list);
		assertEquals(0, stored(id, "cools"));
		assertEquals("0", text(list.getChildAt(0), R.id.timeline_num_like));
	}

	@Test
	public void detailShowsTheHeaderPagesItsLikesAddsAFriendSharesAndOpensTheAuthor() throws Exception {
		String content = "Detail " + System.nanoTime();
		String id = Support.shout(me[1], IDOL, content);
		String[] first = null;
		// Twelve fans cool the shout and the first of them also comments, so the header should
		// read 12 likes and 1 comment.
		for (int i = 0; i < 12; i++) {
			String[] fan = Support.signUp("Penyuka " + i);
			cool(fan, id);
			if (i == 0) first = fan;
		}
		Support.call("/shout/new_comment", Support.json("access_token", first[1], "shout_id", id, "comment", "Hore"));
		ListView timeline = myTimeline();
		// The click only records an intent, and the next line starts it by hand.
		timeline.performItemClick(timeline.getChildAt(0), 0, 0);
		TimelineDetailActivity detail = Robolectric.buildActivity(TimelineDetailActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();

		ListView list = (ListView) detail.findViewById(R.id.timeline_listview);
		View header = list.getChildAt(0);
		assertEquals("Dina", text(header, R.id.timeline_name));
		assertEquals(content, text(header, R.id.timeline_text_content));
		assertEquals("12", text(header, R.id.timeline_num_like));
		assertEquals("1", text(header, R.id.timeline_num_comment));

		// More likes than the five embedded: the first page of ten, then the rest by max_likeid.
		header.findViewById(R.id.timeline_num_like).performClick();
		Support.idleUntil(() -> list.getCount() == 1 + 10);
		// Selecting the last loaded row makes the list fetch the rest, so 1 + 12 is the header
		// plus all the likers.
		list.setSelection(10);
		Support.idleUntil(() -> list.getCount() == 1 + 12);
		Support.idle(100);
		// Once nothing is left to load, the progress view is hidden.
		assertEquals(View.GONE, detail.findViewById(R.id.progress).getVisibility());
		list.setSelection(12);
		Support.idle(100);
		View liker = row(list, "Penyuka 0");
		assertEquals("+ Tambah teman", text(liker, R.id.timeline_comment_btn_add_friend));
		liker.findViewById(R.id.timeline_comment_btn_add_friend).performClick();
		// first is reassigned in the loop above, so the lambda needs this copy that never changes.
		String[] asked = first;
		// The server records a waiting request first, and then the button text changes to
		// Menunggu.
		Support.idleUntil(() -> "waiting".equals(api.friendState(me[0], asked[0])));
		Support.idleUntil(() -> text(row(list, "Penyuka 0"), R.id.timeline_comment_btn_add_friend).equals("Menunggu"));

		header.findViewById(R.id.timeline_share).performClick();
		// Sharing goes through a chooser that wraps an ACTION_SEND whose text ends with the
		// shout's path.
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/shout/" + id));

		header.findViewById(R.id.timeline_name).performClick();
		Support.idle(100);
		// Tapping the author name replaces the detail with that user's page, keyed by my uid.
		assertTrue(top(detail) instanceof UserMainFragment);
		assertEquals(me[0], top(detail).getArguments().getString("uid"));
	}

	@Test
	public void theCommentCountOpensThePagedCommentsAndANewCommentCountsUpThereAndInTheRow() throws Exception {
		String id = Support.shout(me[1], IDOL, "Komentari " + System.nanoTime());
		String[] other = Support.signUp("Pengomentar");
		// Another user posts seventeen comments, numbered 0 to 16 in posting order.
		for (int i = 0; i < 17; i++) {
			Support.call("/shout/new_comment", Support.json("access_token", other[1], "shout_id", id, "comment", "Komentar " + i));
		}
		ListView timeline = myTimeline();
		timeline.getChildAt(0).findViewById(R.id.timeline_num_comment).performClick();
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(TimelineDetailActivity.class.getName(), open.getComponent().getClassName());
		// Tapping the comment count rather than the row sets the comment flag, and the item
		// travels as a serializable extra.
		assertTrue(open.getBooleanExtra("comment", false));
		assertEquals(id, ((Timeline.Response.Data) open.getSerializableExtra("timeline_item")).getShoutid());
		TimelineDetailActivity detail = Robolectric.buildActivity(TimelineDetailActivity.class, open).setup().get();

		// Opened on its comments: five embedded and the next ten by max_id, then the last two on scroll.
		ListView list = (ListView) detail.findViewById(R.id.timeline_listview);
		Support.idleUntil(() -> list.getCount() == 1 + 15);
		// The newest comment comes first, so position 1, right under the header, holds the last
		// one posted.
		assertEquals("Komentar 16", ((Timeline.Response.Comments.Data) list.getItemAtPosition(1)).getContent());
		list.setSelection(15);
		Support.idleUntil(() -> list.getCount() == 1 + 17);
		// After the last page, the oldest comment is at the end in position 17.
		assertEquals("Komentar 0", ((Timeline.Response.Comments.Data) list.getItemAtPosition(17)).getContent());

		TextView count = (TextView) detail.findViewById(R.id.timeline_num_comment);
		assertEquals("17", count.getText().toString());
		((EditText) detail.findViewById(R.id.timeline_comment_edit_text)).setText("Mantap!");
		detail.findViewById(R.id.timeline_comment_button_send).performClick();
		// Sending one more comment raises the count from 17 to 18 and puts it at the top.
		Support.idleUntil(() -> count.getText().toString().equals("18"));
		assertEquals("Mantap!", ((Timeline.Response.Comments.Data) list.getItemAtPosition(1)).getContent());
		assertEquals(18, stored(id, "comments"));

		// The timeline row that opened it follows through "broadcast_comment".
		Support.idleUntil(() -> text(timeline.getChildAt(0), R.id.timeline_num_comment).equals("18"));
	}

	/** The newest shout of my timeline, as the API serves it. */
	private JsonObject newestItem() throws Exception {
		// The item is read through the API instead of the UI so a test can edit the JSON before
		// building a detail from it.
		return Support.call("/me/timeline?access_token=" + me[1], null).getAsJsonObject()
				.getAsJsonArray("data").get(0).getAsJsonObject();
	}

	private static TimelineDetailActivity detailOf(JsonObject item) {
		Intent open = new Intent(RuntimeEnvironment.getApplication(), TimelineDetailActivity.class)
				.putExtra("timeline_item", new Gson().fromJson(item, Timeline.Response.Data.class));
		return Robolectric.buildActivity(TimelineDetailActivity.class, open).setup().get();
	}

	@Test
	public void aCommentAnsweredAfterTheDetailIsGoneIsStillSentOn() throws Exception {
		String id = Support.shout(me[1], IDOL, "Pergi " + System.nanoTime());
		// the detail as the only screen, as when it is restored by itself: no other screen has
		// made the broadcast manager yet
		TimelineDetailActivity detail = detailOf(newestItem());
		((EditText) detail.findViewById(R.id.timeline_comment_edit_text)).setText("Dadah");
		detail.findViewById(R.id.timeline_comment_button_send).performClick();
		// the detail is detached before its answers come
		detail.getSupportFragmentManager().beginTransaction().remove(top(detail)).commit();
		detail.getSupportFragmentManager().executePendingTransactions();
		// Waits for the server to hold the comment, which shows the request still went through.
		Support.idleUntil(() -> stored(id, "comments") == 1);
		Support.settle();
		// Passes when no dialog was ever shown or the last one has been dismissed.
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aDetailWithoutItsItemClosesAndOneWithoutAPostTargetShowsNoViaLink() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// One intent carries no item at all, and the other carries only the comment flag.
		for (Intent open : new Intent[] {new Intent(app, TimelineDetailActivity.class),
				new Intent(app, TimelineDetailActivity.class).putExtra("comment", true)}) {
			TimelineDetailActivity empty = Robolectric.buildActivity(TimelineDetailActivity.class, open).setup().get();
			assertTrue(empty.isFinishing());
			assertNull(top(empty).getView());
		}

		Support.shout(me[1], IDOL, "Tanpa tujuan");
		JsonObject item = newestItem();
		// Removing post_to gives a shout with no target idol.
		item.remove("post_to");
		TimelineDetailActivity detail = detailOf(item);
		View header = ((ListView) detail.findViewById(R.id.timeline_listview)).getChildAt(0);
		assertEquals("Tanpa tujuan", text(header, R.id.timeline_text_content));
		assertEquals(View.GONE, header.findViewById(R.id.timeline_via).getVisibility());
		assertEquals(View.GONE, header.findViewById(R.id.timeline_via_idol).getVisibility());
		// The hidden via link does nothing when tapped, so the detail fragment stays on top.
		header.findViewById(R.id.timeline_via_idol).performClick();
		Support.idle(100);
		assertTrue(top(detail) instanceof TimelineDetailFragment);
	}
}
