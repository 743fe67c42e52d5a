/*
 * Robolectric tests that drive LoginActivity against the shared API server that Support starts.
 * Each test types into the form, taps a button and waits on the main looper for the HTTP answer.
 * The sign-up and log-in tests then check the profile the activity stored in shared preferences,
 * and the sign-up test also checks the server's copy. The third test checks that a refused log-in
 * shows the server's message and stores nothing.
 */
package com.fn.kincir.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import com.fn.kincir.android.db.Sharedpref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign up and log in, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * A fresh LoginActivity is built for each test by setUp.
	 */
	private LoginActivity activity;

	@Before
	public void setUp() throws Exception {
		// Starts the shared API server (once per run) and sets the kincir.api property, so it has
		// to run before the activity is built.
		Support.api();
		activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private String profile(String key) {
		// Reads the "profile" preferences, under the same keys that Support.logIn writes.
		return Sharedpref.read("profile", key, RuntimeEnvironment.getApplication());
	}


	@Test
	public void signUpStoresTheProfileTheUserPageShowsAndOpensHome() throws Exception {
		// The server refuses an email that is already registered, so nanoTime keeps this address
		// new across tests sharing the server.
		String email = "ani" + System.nanoTime() + "@example.com";
		type(R.id.login_email, email);
		type(R.id.login_password, "rahasia");
		type(R.id.signup_name, "Ani Lestari");
		type(R.id.signup_birth_date, "1996-03-09");
		type(R.id.signup_province, "Bali");
		activity.findViewById(R.id.signup_female).performClick();
		activity.findViewById(R.id.signup_button).performClick();

		// The answer comes back on another thread; the activity finishes only once the looper has
		// delivered it.
		Support.idleUntil(activity::isFinishing);
		assertEquals("Ani Lestari", profile("name"));
		assertEquals(Support.api().uidOf(email), profile("uid"));
		// /user/info needs an access token, so a second account is made to read Ani's profile from
		// the server.
		String[] other = Support.signUp("Budi");
		com.google.gson.JsonObject info = Support.call("/user/info?access_token=" + other[1] + "&user_id="
				+ profile("uid"), null).getAsJsonObject();
		// Tapping the female option is expected to send the gender code "f".
		assertEquals("f", info.get("gender").getAsString());
		assertEquals("1996-03-09", info.get("birth_date").getAsString());
		assertEquals("Bali", info.get("province").getAsString());
	}

	@Test
	public void logInStoresTokenUidAndNameThenOpensHome() throws Exception {
		String[] user = Support.signUp("Citra");
		type(R.id.login_email, user[2]);
		type(R.id.login_password, "rahasia");
		activity.findViewById(R.id.login_button).performClick();

		Support.idleUntil(activity::isFinishing);
		// Robolectric records started activities instead of launching them, so the Home intent is
		// read back here.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(user[0], profile("uid"));
		assertEquals("Citra", profile("name"));
		assertTrue(profile("token").length() > 0);
	}

	@Test
	public void aRefusedLogInShowsTheServersMessageAndEmptyFieldsSendNothing() throws Exception {
		// With both fields empty, tapping log in sends no request, so no dialog appears.
		activity.findViewById(R.id.login_button).performClick();
		assertNull(ShadowAlertDialog.getLatestDialog());

		type(R.id.login_email, "nobody@example.com");
		type(R.id.login_password, "salah");
		activity.findViewById(R.id.login_button).performClick();
		// Waits until the progress dialog has been replaced by the alert that carries the answer.
		Support.idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// The text is the plain-text body of the server's 403 refusal.
		assertEquals("Wrong email or password",
				Support.text(alert.getWindow().getDecorView(), android.R.id.message));
		// A refused log-in leaves the stored token empty.
		assertTrue(profile("token").isEmpty());
		assertNotNull(activity.findViewById(R.id.login_email));
	}
}
