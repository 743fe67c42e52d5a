package com.fn.kincir.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fn.kincir.android.db.Sharedpref;
import com.fn.kincir.stub.ApiServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test support: one API stand-in for the whole run (ServerManager keeps the endpoint it first
 * saw), accounts and data made through its HTTP API, and waiting on the main looper.
 */
final class Support {

	private static ApiServer api;
	private static int accounts;

	/**
	 * The server starts once per run, and the property is set before any activity reads it. A
	 * second server would go unseen, since the endpoint first read is kept.
	 */
	static synchronized ApiServer api() throws IOException {
		if (api == null) {
			api = ApiServer.start();
			System.setProperty("kincir.api", api.endpoint());
		}
		return api;
	}

	/** Calls a path of the API (a POST when body is given) and returns the answer's result. */
	static JsonElement call(String pathAndQuery, JsonObject body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(api().endpoint() + pathAndQuery).openConnection();
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		// Any refusal becomes an IOException naming the status, so a setup call that fails stops
		// the test.
		if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode() + " for " + pathAndQuery);
		// Only the "result" member of the envelope is returned, and pagination is dropped.
		return new JsonParser().parse(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))
				.getAsJsonObject().get("result");
	}

	static JsonObject json(String... keysAndValues) {
		JsonObject o = new JsonObject();
		// Takes key, value pairs. An odd count throws on the last key.
		for (int i = 0; i < keysAndValues.length; i += 2) o.addProperty(keysAndValues[i], keysAndValues[i + 1]);
		return o;
	}

	/** A new account, signed up through the API: {uid, token, email}. */
	static String[] signUp(String name) throws IOException {
		// The counter and the nanoTime keep every address new for the server, which refuses one
		// already used.
		String email = "user" + (++accounts) + "." + System.nanoTime() + "@example.com";
		// The password must match the one the login tests type.
		JsonObject r = call("/account/signup", json("fullname", name, "email", email, "password", "rahasia",
				"gender", "f", "birth_date", "1995-08-17", "province", "Jawa Barat")).getAsJsonObject();
		return new String[] {r.get("uid").getAsString(), r.get("token").getAsString(), email};
	}

	/** A new account whose profile is stored as LoginActivity stores it. */
	static String[] logIn(String name) throws IOException {
		String[] u = signUp(name);
		Context c = RuntimeEnvironment.getApplication();
		// Writes the same "profile" keys LoginActivity stores, so screens start as if logged in.
		Sharedpref.write("profile", "token", u[1], c);
		Sharedpref.write("profile", "uid", u[0], c);
		Sharedpref.write("profile", "name", name, c);
		return u;
	}

	static void fan(String token, int idolId) throws IOException {
		call("/user/fans_to/" + idolId, json("access_token", token));
	}

	/** A text shout to an idol; returns its id. */
	static String shout(String token, int idolId, String message) throws IOException {
		return call("/shout/new_post", json("access_token", token, "origin_id", String.valueOf(idolId),
				"origin_value", "idol", "message", message)).getAsJsonObject().get("id").getAsString();
	}

	static void cool(String[] user, String shoutId) throws IOException {
		call("/shout/cool", json("access_token", user[1], "shout_id", shoutId));
	}

	static void befriend(String[] a, String[] b) throws IOException {
		// Order matters: b can approve only a request that a has made.
		call("/user/be_friend/request", json("access_token", a[1], "user_target", b[0]));
		call("/user/be_friend/approve", json("access_token", b[1], "user_target", a[0]));
	}

	/** Runs the main looper until cond holds: Retrofit answers from its own thread. */
	static void idleUntil(BooleanSupplier cond) throws InterruptedException {
		// The condition is checked before any wait, so one already met returns at once. The sleep
		// gives the HTTP thread real time, and idleFor then runs what it posted to the main
		// looper.
		for (long waited = 0; !cond.getAsBoolean(); waited += 10) {
			// Counts the 10 ms steps, so the real time spent can exceed 20 s.
			if (waited > 20000) fail("condition not met within 20 s");
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The shown row of a list holding a text view with this text. */
	static View row(ViewGroup list, String text) {
		// Looks only at children already laid out, not at adapter items off screen.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (holds(list.getChildAt(i), text)) return list.getChildAt(i);
		}
		throw new AssertionError("no row shows " + text);
	}

	private static boolean holds(View v, String text) {
		// Matches the whole text exactly, searching depth first.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (holds(((ViewGroup) v).getChildAt(i), text)) return true;
		}
		return false;
	}

	/** Lets the HTTP thread and the main looper run for a while, for answers that change nothing shown. */
	static void settle() throws InterruptedException {
		// 40 rounds of 10 ms sleep plus 10 ms looper time: about 400 ms of each.
		for (int i = 0; i < 40; i++) {
			Thread.sleep(10);
			idle(10);
		}
	}

	static void idle(long ms) {
		// Advances only the main looper's clock. Work on other threads gets no time from it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
