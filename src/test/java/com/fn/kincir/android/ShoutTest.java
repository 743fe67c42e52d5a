/*
 * Robolectric tests for each kind of shout, sent either to an idol passed in the intent or to one
 * picked in IdolChooseActivity. Each test logs in a fresh account that is a fan of idols 2 and 3,
 * drives the posting screen, and waits for and accepts the confirmation dialog. It then reads the
 * newest shout for that idol straight from the API server. A local HTTP server supplies the page
 * that the link shout reads. When no idol is given, chooseNadaPelangi passes the chooser's result
 * back to the parent by hand.
 */
package com.fn.kincir.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.fn.kincir.android.entity.Idols;
import com.fn.kincir.android.utils.Constans;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

/** Text, photo, video, music and link shouts, sent to an idol given or chosen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShoutTest {

	/** A web page on this machine for the link shout, with a title and an og:image. */
	private static HttpServer site;
	/**
	 * The logged-in account for the current test: {uid, token, email}.
	 */
	private String[] me;

	@BeforeClass
	public static void startSite() throws Exception {
		// Port 0 lets the OS pick a free port, which is read back later through site.getAddress().
		site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", ex -> {
			// Paths ending in .png get a 40x30 PNG; any other path gets the page, whose og:image
			// is the relative path /pic.png.
			byte[] b = ex.getRequestURI().getPath().endsWith(".png") ? png(40, 30)
					: "<html><head><title>Berita Kincir</title><meta property=\"og:image\" content=\"/pic.png\"></head></html>".getBytes();
			// The body length is known, so the response is sent with a fixed length and the
			// exchange is closed right after.
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		site.start();
	}

	@AfterClass
	public static void stopSite() {
		site.stop(0);
	}

	@Before
	public void setUp() throws Exception {
		Support.api();
		// The idol list on Home and the idol chooser each show these two idols, so the later
		// counts wait for 2.
		me = Support.logIn("Sekar");
		Support.fan(me[1], 2);
		Support.fan(me[1], 3);
	}

	private static byte[] png(int width, int height) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// A blank picture is enough, because the tests check only its width and height.
			ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
			return out.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String text(Activity a, int id) {
		return Support.text(a.getWindow().getDecorView(), id);
	}

	private static Map<String, Object> newest(int idol) throws Exception {
		// shoutsTo lists newest first, so index 0 is the shout just sent.
		return Support.api().shoutsTo(idol).get(0);
	}

	@SuppressWarnings("unchecked")
	private static String preview(Map<String, Object> shout, String key) {
		return ((Map<String, String>) shout.get("preview")).get(key);
	}

	/** Waits for the confirmation, checks it names the idol and taps OK. */
	private static void confirm(String idol) throws Exception {
		Support.idleUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && !(d instanceof ProgressDialog) && d.isShowing();
		});
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The whole message is compared exactly, spacing included.
		assertEquals("Success shout  to " + idol, shadowOf(d).getMessage().toString());
		// The button that closes this confirmation is the dialog's negative button.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Lets the click's handlers run on the main looper.
		Support.idle(10);
	}

	/** The screen handed its shout to IdolChooseActivity: a tap on Nada Pelangi (idol 3) sends it, and both close. */
	private static void chooseNadaPelangi(Activity parent) throws Exception {
		ShadowActivity.IntentForResult asked = shadowOf(parent).getNextStartedActivityForResult();
		assertEquals(IdolChooseActivity.class.getName(), asked.intent.getComponent().getClassName());
		IdolChooseActivity chooser = Robolectric.buildActivity(IdolChooseActivity.class, asked.intent).setup().get();
		ListView list = chooser.findViewById(R.id.idol_choose_list);
		// The chooser lists the two idols Sekar follows; the test expects idol 3 at position 1.
		Support.idleUntil(() -> list.getCount() == 2);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Nada Pelangi", Support.text(row, R.id.idol_adapter_name));
		list.performItemClick(row, 1, 0);
		confirm("Nada Pelangi");
		assertTrue(chooser.isFinishing());
		// Robolectric does not deliver results between activities, so the chooser's result code is
		// handed to the parent's onActivityResult here.
		shadowOf(parent).receiveResult(asked.intent, shadowOf(chooser).getResultCode(), null);
		assertTrue(parent.isFinishing());
	}

	@Test
	public void textShoutCountsCharactersLeftAndGoesToTheIdolPagesIdolOrToTheOneChosen() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView idols = home.findViewById(R.id.home_listview);
		Support.idleUntil(() -> idols.getCount() == 2);
		// The order of the two idols on Home is not fixed, so the row of idol 2 is found by id:
		// position 0 if the first item has id 2, otherwise 1.
		int dewi = ((Idols.Idol) idols.getItemAtPosition(0)).getId() == 2 ? 0 : 1;
		idols.performItemClick(idols.getAdapter().getView(dewi, null, idols), dewi, 0);
		Support.idle(10);
		home.findViewById(R.id.idol_shout_button).performClick();
		// The idol page's shout button starts ShoutPostActivity with that idol in the intent,
		// which is reused below.
		Intent fromIdolPage = shadowOf(home).getNextStartedActivity();

		ShoutPostActivity a = Robolectric.buildActivity(ShoutPostActivity.class, fromIdolPage).setup().get();
		// an empty message sends nothing and leaves no dialog showing
		int sent = Support.api().shoutsTo(2).size();
		a.findViewById(R.id.action_bar_right_menu).performClick();
		// The sleep gives a request, if one were sent, time to reach the server before the shout
		// count is compared.
		Thread.sleep(300);
		Support.idle(100);
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown == null || !shown.isShowing());
		assertEquals(sent, Support.api().shoutsTo(2).size());
		EditText edit = a.findViewById(R.id.post_shout_edit_text);
		// The limit is 140: 150 characters leave 140 - 150 = -10, and "halo dewi" (9 characters)
		// leaves 131.
		assertEquals("140", text(a, R.id.post_shout_text_remaining));
		// A new char[150] holds 150 '\0' characters; replacing them gives 150 'a'.
		edit.setText(new String(new char[150]).replace('\0', 'a'));
		assertEquals("-10", text(a, R.id.post_shout_text_remaining));
		edit.setText("halo dewi");
		assertEquals("131", text(a, R.id.post_shout_text_remaining));
		a.findViewById(R.id.action_bar_right_menu).performClick();
		confirm("Dewi Kincir");
		assertTrue(a.isFinishing());
		// With an idol in the intent, no chooser is started.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals("halo dewi", newest(2).get("content"));
		assertEquals("text", newest(2).get("type"));
		assertEquals(me[0], newest(2).get("uid"));

		// This intent has no uid_idol extra, so tapping send has to ask for an idol through
		// IdolChooseActivity.
		Intent noIdol = new Intent(home, ShoutPostActivity.class).putExtra("shout_type", Constans.SHOUT_TEXT);
		a = Robolectric.buildActivity(ShoutPostActivity.class, noIdol).setup().get();
		((EditText) a.findViewById(R.id.post_shout_edit_text)).setText("halo nada");
		a.findViewById(R.id.action_bar_right_menu).performClick();
		// back in the chooser sends nothing and cancels: the shout being written stays
		ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		IdolChooseActivity chooser = Robolectric.buildActivity(IdolChooseActivity.class, asked.intent).setup().get();
		// Backing out gives RESULT_CANCELED, which must leave the shout screen open with its text.
		chooser.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
		shadowOf(a).receiveResult(asked.intent, shadowOf(chooser).getResultCode(), null);
		assertFalse(a.isFinishing());
		assertEquals("halo nada", text(a, R.id.post_shout_edit_text));
		a.findViewById(R.id.action_bar_right_menu).performClick();
		chooseNadaPelangi(a);
		assertEquals("halo nada", newest(3).get("content"));
		assertEquals("text", newest(3).get("type"));
	}

	/**
	 * A picture taken with the camera (written behind the capture's output Uri) or picked in the
	 * gallery opens ShoutPostActivity with it; the shout is sent with the message.
	 */
	private ShoutPostActivity pickAndSend(String idol, String message, boolean camera) throws Exception {
		// The intent always carries the SHOUT_CAMERA type; the camera flag only picks which button
		// is tapped.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ShoutPostImage.class)
				.putExtra("shout_type", Constans.SHOUT_CAMERA);
		if (idol != null) i.putExtra("uid_idol", idol);
		ShoutPostImage picker = Robolectric.buildActivity(ShoutPostImage.class, i).setup().get();
		picker.findViewById(camera ? R.id.shout_image_camera : R.id.shout_image_gallery).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(picker).getNextStartedActivityForResult();
		Uri photo;
		if (camera) {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
			// A capture result carries no data, so the picture is written behind the EXTRA_OUTPUT
			// Uri before RESULT_OK is delivered, as a camera app would do.
			photo = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			try (OutputStream out = picker.getContentResolver().openOutputStream(photo)) {
				out.write(png(300, 200));
			}
			shadowOf(picker).receiveResult(asked.intent, Activity.RESULT_OK, null);
		} else {
			assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
			// The gallery path returns its picture as the data Uri of the result, here a file in
			// the cache directory.
			File file = new File(picker.getCacheDir(), "galeri.png");
			Files.write(file.toPath(), png(300, 200));
			photo = Uri.fromFile(file);
			shadowOf(picker).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(photo));
		}
		assertTrue(picker.isFinishing());
		Intent next = shadowOf(picker).getNextStartedActivity();
		assertEquals(ShoutPostActivity.class.getName(), next.getComponent().getClassName());
		// The picker closes and forwards the picture's Uri as the string extra photo_uri.
		assertEquals(photo.toString(), next.getStringExtra("photo_uri"));

		ShoutPostActivity a = Robolectric.buildActivity(ShoutPostActivity.class, next).setup().get();
		// Waits for the dialog shown while the picture is resized to close.
		Support.idleUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing()); // the resize
		ImageView preview = a.findViewById(R.id.post_shout_image);
		assertEquals(View.VISIBLE, preview.getVisibility());
		// The preview drawable is set asynchronously.
		Support.idleUntil(() -> preview.getDrawable() != null);
		((EditText) a.findViewById(R.id.post_shout_edit_text)).setText(message);
		a.findViewById(R.id.action_bar_right_menu).performClick();
		return a;
	}

	private static void assertPhoto(Map<String, Object> shout, String message) throws Exception {
		assertEquals("images", shout.get("type"));
		assertEquals(message, shout.get("content"));
		// The picture is fetched back from the server's preview URL; a 300x200 size shows it is
		// the picture pickAndSend wrote.
		BufferedImage served = ImageIO.read(new URL(preview(shout, "url")));
		assertEquals(300, served.getWidth());
		assertEquals(200, served.getHeight());
	}

	@Test
	public void photoShoutSendsTheTakenOrPickedPictureToTheIdolGivenOrChosen() throws Exception {
		// Three cases in turn: gallery to idol 2, gallery through the chooser to idol 3, and
		// camera to idol 2.
		ShoutPostActivity a = pickAndSend("2", "foto dewi", false);
		confirm("Dewi Kincir");
		assertTrue(a.isFinishing());
		assertPhoto(newest(2), "foto dewi");

		chooseNadaPelangi(pickAndSend(null, "foto nada", false));
		assertPhoto(newest(3), "foto nada");

		a = pickAndSend("2", "kamera dewi", true);
		confirm("Dewi Kincir");
		assertTrue(a.isFinishing());
		assertPhoto(newest(2), "kamera dewi");
	}

	/** ShoutPostMedia of the type: the query is searched (or the link read) and the first item tapped. */
	private ShoutPostMedia searchAndPick(int type, String idol, String query, String message) throws Exception {
		// The shout type decides what the search does: a catalogue search for video or music, or
		// reading the page at the link.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ShoutPostMedia.class).putExtra("shout_type", type);
		if (idol != null) i.putExtra("uid_idol", idol);
		ShoutPostMedia a = Robolectric.buildActivity(ShoutPostMedia.class, i).setup().get();
		((EditText) a.findViewById(R.id.shout_media_message)).setText(message);
		((EditText) a.findViewById(R.id.shout_media_query)).setText(query);
		a.findViewById(R.id.shout_media_search).performClick();
		// For a link, the query is the page URL; the screen shows a card with the page title, and
		// tapping it sends the shout.
		if (type == Constans.SHOUT_LINK) {
			View link = a.findViewById(R.id.shout_media_link);
			Support.idleUntil(() -> link.getVisibility() == View.VISIBLE);
			assertEquals("Berita Kincir", text(a, R.id.shout_media_link_title));
			link.performClick();
		} else {
			ListView list = a.findViewById(R.id.shout_media_list);
			// The query is expected to match exactly one catalogue item, whose title contains it.
			Support.idleUntil(() -> list.getCount() == 1);
			View row = list.getAdapter().getView(0, null, list);
			assertTrue(Support.text(row, R.id.video_search_title).contains(query));
			list.performItemClick(row, 0, 0);
		}
		return a;
	}

	@Test
	public void videoMusicAndLinkShoutsReachTheIdolGivenOrChosen() throws Exception {
		// The server gives catalogue URLs as absolute URLs under its endpoint, so the expected
		// URLs are built from it.
		String endpoint = Support.api().endpoint();
		ShoutPostMedia a = searchAndPick(Constans.SHOUT_VIDEO, "2", "Senandung", "lihat ini");
		confirm("Dewi Kincir");
		assertTrue(a.isFinishing());
		assertEquals("video", newest(2).get("type"));
		assertEquals("lihat ini", newest(2).get("content"));
		assertEquals(endpoint + "/media/video2.mp4", preview(newest(2), "url"));

		chooseNadaPelangi(searchAndPick(Constans.SHOUT_MUSIC, null, "Ombak", "dengar"));
		assertEquals("sounds", newest(3).get("type"));
		assertEquals("dengar", newest(3).get("content"));
		assertEquals(endpoint + "/media/track2.mp3", preview(newest(3), "url"));

		// The page comes from the local site started in startSite.
		String page = "http://127.0.0.1:" + site.getAddress().getPort() + "/berita";
		a = searchAndPick(Constans.SHOUT_LINK, "2", page, "baca");
		confirm("Dewi Kincir");
		assertTrue(a.isFinishing());
		assertEquals("pages", newest(2).get("type"));
		assertEquals(page, preview(newest(2), "url"));
		assertEquals("Berita Kincir", preview(newest(2), "title"));
		// The page's relative og:image, /pic.png, is expected to be resolved against the page's
		// own URL.
		assertEquals("http://127.0.0.1:" + site.getAddress().getPort() + "/pic.png", preview(newest(2), "preview"));
	}
}
