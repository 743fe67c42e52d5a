/*
 * Starts the session. With a stored token it goes straight to HomeActivity; otherwise it shows the
 * login and sign-up fields. Both buttons need an email and a password, and sign-up also needs a
 * name, birth date and province; a successful sign-up then logs in with the same credentials. A
 * successful login stores token, uid and name under "profile", opens HomeActivity and finishes
 * this screen. Any failure closes the progress dialog and shows RetrofitUtil's error body in an
 * alert.
 */
package com.fn.kincir.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.fn.kincir.android.db.Sharedpref;
import com.fn.kincir.android.entity.HttpResponse;
import com.fn.kincir.android.entity.Login;
import com.fn.kincir.android.entity.Register;
import com.fn.kincir.android.server.ServerManager;
import com.fn.kincir.android.server.ServerService;
import com.fn.kincir.android.utils.ProgressUtil;
import com.fn.kincir.android.utils.RetrofitUtil;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Launcher: log in with email and password, or sign up with the details the user page shows and
 * then log in. The profile (token, uid, name) is stored in the "profile" preferences.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

	private EditText email, password, name, birthDate, province;
	private RadioGroup gender;
	private ServerService mService;
	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A stored token goes straight home; a rejected one is cleared there and leads back here.
		if (!TextUtils.isEmpty(Sharedpref.read("profile", "token", this))) {
			openHome();
			return;
		}
		setContentView(R.layout.activity_login);
		mService = ServerManager.getService();
		email = (EditText) findViewById(R.id.login_email);
		password = (EditText) findViewById(R.id.login_password);
		name = (EditText) findViewById(R.id.signup_name);
		gender = (RadioGroup) findViewById(R.id.signup_gender);
		birthDate = (EditText) findViewById(R.id.signup_birth_date);
		province = (EditText) findViewById(R.id.signup_province);
		findViewById(R.id.login_button).setOnClickListener(this);
		findViewById(R.id.signup_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String mail = email.getText().toString();
		String pass = password.getText().toString();
		// An empty email or password makes either button do nothing, and no message is shown.
		if (TextUtils.isEmpty(mail) || TextUtils.isEmpty(pass)) {
			return;
		}
		if (v.getId() == R.id.login_button) {
			login(mail, pass);
			return;
		}
		// On the sign-up path, any of these three being empty also returns silently; gender needs
		// no check because every choice maps to a value.
		if (TextUtils.isEmpty(name.getText()) || TextUtils.isEmpty(birthDate.getText())
				|| TextUtils.isEmpty(province.getText())) {
			return;
		}
		Register.Request request = new Register.Request();
		request.setFullname(name.getText().toString());
		request.setEmail(mail);
		request.setPassword(pass);
		// Any checked button other than signup_female, including none at all (-1), sends "m".
		request.setGender(gender.getCheckedRadioButtonId() == R.id.signup_female ? "f" : "m");
		request.setBirthDate(birthDate.getText().toString());
		request.setProvince(province.getText().toString());
		dialog = ProgressUtil.show(this);
		mService.register(request, registerCallback);
	}

	private void login(String mail, String pass) {
		Login.Request request = new Login.Request();
		request.setEmail(mail);
		request.setPassword(pass);
		dialog = ProgressUtil.show(this);
		mService.doLogin(request, loginCallback);
	}

	private void openHome() {
		startActivity(new Intent(this, HomeActivity.class));
		finish();
	}

	private void refused(RetrofitError error) {
		// The dialog was set by the request that failed, so it exists here.
		dialog.dismiss();
		new AlertDialog.Builder(this).setMessage(RetrofitUtil.errorBody(error))
				.setPositiveButton(android.R.string.ok, null).show();
	}

	private Callback<HttpResponse<Register.Response>> registerCallback = new Callback<HttpResponse<Register.Response>>() {
		@Override
		public void success(HttpResponse<Register.Response> result, Response response) {
			dialog.dismiss();
			// The fields are read again, so an edit made while the register call was running goes
			// into the login.
			login(email.getText().toString(), password.getText().toString());
		}

		@Override
		public void failure(RetrofitError error) {
			refused(error);
		}
	};

	private Callback<HttpResponse<Login.Response>> loginCallback = new Callback<HttpResponse<Login.Response>>() {
		@Override
		public void success(HttpResponse<Login.Response> result, Response response) {
			dialog.dismiss();
			Login.Response profile = result.getResult();
			// openHome runs only after these writes, so the token that onCreate checks on the next
			// start is already stored.
			Sharedpref.write("profile", "token", profile.getToken(), LoginActivity.this);
			Sharedpref.write("profile", "uid", profile.getUid(), LoginActivity.this);
			Sharedpref.write("profile", "name", profile.getName(), LoginActivity.this);
			openHome();
		}

		@Override
		public void failure(RetrofitError error) {
			refused(error);
		}
	};
}
