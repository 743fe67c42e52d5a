/*
 * Runs the home screen: the user's name, a list of idols and an expandable shout menu that opens
 * the post screens. onCreate requests the profile and the home idol list and registers this
 * fragment as HomeActivity's back listener. The profile callback refreshes the name, caches it and
 * broadcasts it locally, while a 401 clears the cached profile and points the user to login. The
 * menu state lives in isOut: setOut lifts the master button and then fans the five shout buttons
 * out, setIn pulls them back and then lowers the master, and each toggle also switches the dimmed
 * background. onBack collapses an open menu before the activity handles back.
 */
package com.fn.kincir.android.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.fn.kincir.android.HomeActivity;
import com.fn.kincir.android.LoginActivity;
import com.fn.kincir.android.R;
import com.fn.kincir.android.ShoutPostActivity;
import com.fn.kincir.android.ShoutPostImage;
import com.fn.kincir.android.ShoutPostMedia;
import com.fn.kincir.android.adapter.IdolSearchAdapter;
import com.fn.kincir.android.db.Sharedpref;
import com.fn.kincir.android.entity.HttpResponse;
import com.fn.kincir.android.entity.Idols;
import com.fn.kincir.android.entity.User;
import com.fn.kincir.android.server.ServerManager;
import com.fn.kincir.android.server.ServerService;
import com.fn.kincir.android.utils.Constans;
import com.fn.kincir.android.utils.DialogUtil;
import com.fn.kincir.android.utils.Logger;
import com.fn.kincir.android.utils.ReRe;
import com.fn.kincir.android.utils.RetrofitUtil;
import com.fn.kincir.android.widget.ArialText;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class HomeFragment extends Fragment implements AdapterView.OnItemClickListener,
		View.OnClickListener, HomeActivity.BackListener {

	private View root; // the view
	private ListView mListView;
	private IdolSearchAdapter mAdapter;
	/**
	 * Set in onAttach and used as the context for preferences, the adapter, intents, dialogs and
	 * local broadcasts.
	 */
	private Activity activity;
	private ArialText name;

	// Shout Button Related - START
	private boolean isOut;
	private ImageButton shoutMaster;
	private ImageButton shoutCamera;
	private ImageButton shoutText;
	private ImageButton shoutVideo;
	private ImageButton shoutLink;
	private ImageButton shoutMusic;

	/**
	 * Built once in onCreateView from the shout button fields: setOut expands and setIn collapses.
	 * After starting either one, callers flip isOut, so isOut follows the direction last played;
	 * it is false, meaning collapsed, until the first tap.
	 */
	private AnimatorSet setOut, setIn;

	private RelativeLayout parentShoutButton;
	// Shout Button Related - END

	private ServerService mService;

	private String token;
	private String uid;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mService = ServerManager.getService();
		token = Sharedpref.read("profile", "token", activity);
		uid = Sharedpref.read("profile", "uid", activity);
		// Both requests go out before onCreateView runs, while their callbacks use name, mAdapter
		// and root, which onCreateView sets up.
		mService.getProfile(token, uid, profileCallback);
		// The back listener registration that follows casts the host, so the host must be a
		// HomeActivity; onDestroy removes the listener again.
		mService.getIdolsHome(token, uid, "0", "10", true,
				callbackIdols);
		((HomeActivity) getActivity()).setBackListener(this);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_home, container, false);
		mListView = (ListView) root.findViewById(R.id.home_listview);
		mAdapter = new IdolSearchAdapter(activity, token);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		name = (ArialText) root.findViewById(R.id.home_name);
		// The cached name shows at once, and the profile callback replaces it when the request
		// succeeds.
		name.setText(Sharedpref.read("profile", "name", activity));
		// initShoutButton must run before the two animation builders, because the animators
		// capture the button fields that it fills.
		initShoutButton();

		initAnimationOut();
		initAnimationIn();
		return root;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		IdolMainFragment mainFragment = new IdolMainFragment();
		Idols.Idol idol = mAdapter.getItem(position);
		// A null idol still opens IdolMainFragment, only without the "uid_idol" and "url_idol"
		// arguments.
		if (idol != null) {
			Bundle bundle = new Bundle();
			bundle.putString("uid_idol", String.valueOf(idol.getId()));
			bundle.putString("url_idol", idol.getUrl());
			mainFragment.setArguments(bundle);
		}
		FragmentManager manager = getActivity().getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		// The idol screen is added over HomeActivity's mainFragment, which is hidden rather than
		// removed, so popping this back stack entry shows it again.
		transaction.add(R.id.fragment_container, mainFragment)
				.hide(((HomeActivity) getActivity()).mainFragment)
				.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * Register button and it's event
	 */
	private void initShoutButton() {
		parentShoutButton = (RelativeLayout) root
				.findViewById(R.id.shout_btn_parent);
		// The parent is made visible here; dimBackground then switches its background colour and
		// clickability.
		parentShoutButton.setVisibility(View.VISIBLE);

		shoutCamera = (ImageButton) root.findViewById(R.id.shout_btn_camera);
		shoutText = (ImageButton) root.findViewById(R.id.shout_btn_text);
		shoutVideo = (ImageButton) root.findViewById(R.id.shout_btn_video);
		shoutLink = (ImageButton) root.findViewById(R.id.shout_btn_link);
		shoutMusic = (ImageButton) root.findViewById(R.id.shout_btn_music);
		shoutMaster = (ImageButton) root.findViewById(R.id.shout_btn_master);

		shoutMaster.setOnClickListener(this);
		shoutCamera.setOnClickListener(this);
		shoutText.setOnClickListener(this);
		shoutVideo.setOnClickListener(this);
		shoutLink.setOnClickListener(this);
		shoutMusic.setOnClickListener(this);

	}

	/**
	 * Setup event here
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shout_btn_camera:
			// Each shout button starts its post screen with a shout_type extra and goes through
			// setIntentMedia, which collapses the menu before the screen opens.
			Intent intent = new Intent(activity, ShoutPostImage.class);
			intent.putExtra("shout_type", Constans.SHOUT_CAMERA);
			setIntentMedia(intent);
			break;
		case R.id.shout_btn_text:
			Intent shoutPostTextActivity = new Intent(activity,
					ShoutPostActivity.class);
			shoutPostTextActivity.putExtra("shout_type", Constans.SHOUT_TEXT);
			setIntentMedia(shoutPostTextActivity);
			break;
		case R.id.shout_btn_video:
			Intent shoutPostVideoActivity = new Intent(activity,
					ShoutPostMedia.class);
			shoutPostVideoActivity.putExtra("shout_type", Constans.SHOUT_VIDEO);
			setIntentMedia(shoutPostVideoActivity);
			break;
		case R.id.shout_btn_link:
			Intent shoutPostLinkActivity = new Intent(activity,
					ShoutPostMedia.class);
			shoutPostLinkActivity.putExtra("shout_type", Constans.SHOUT_LINK);
			setIntentMedia(shoutPostLinkActivity);
			break;
		case R.id.shout_btn_music:
			Intent shoutPostMusicActivity = new Intent(activity,
					ShoutPostMedia.class);
			shoutPostMusicActivity.putExtra("shout_type", Constans.SHOUT_MUSIC);
			setIntentMedia(shoutPostMusicActivity);
			break;
		case R.id.shout_btn_master:
			// dimBackground gets the state before the flip: an open menu clears the overlay as it
			// closes, and a closed one dims it as it opens.
			if (isOut) {
				setIn.start();
			} else {
				setOut.start();
			}
			dimBackground(isOut);
			isOut = !isOut;
			break;
		}
	}

	/**
	 * Always collapses the buttons first. The activity starts after two animation durations, one
	 * for setIn and one for the master button return chained to its end, so the screen opens once
	 * the collapse has finished, unless this fragment has left its activity by then.
	 */
	private void setIntentMedia(final Intent intent) {
		setIn.start();
		dimBackground(isOut);
		isOut = !isOut;

		// The no-argument Handler binds to the calling thread's looper, here the UI thread
		// handling the click, so the delayed start runs there.
		final Handler handler = new Handler();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (isAdded()) startActivity(intent);
			}
		};
		handler.postDelayed(runnable, Constans.ANIMATION_DURATION * 2);
	}

	/**
	 * Clears the background and makes it non-clickable when the shout buttons
	 * are currently out (about to be brought in), otherwise dims it and makes
	 * it clickable.
	 * 
	 * @param status whether the shout buttons are currently out
	 */
	private void dimBackground(boolean status) {
		if (status) {
			parentShoutButton.setBackgroundColor(getResources().getColor(
					R.color.transparant));
			parentShoutButton.setClickable(false);
		} else {
			parentShoutButton.setBackgroundColor(getResources().getColor(
					R.color.black_transparant));
			parentShoutButton.setClickable(true);
		}
	}

	/**
	 * Animation take it's position From view's center going to out with setOut
	 */
	private void initAnimationOut() {
		Resources r = getResources();
		// COMPLEX_UNIT_PX returns the value unchanged and getDimension already yields pixels, so
		// range is the shout_btn_range dimension in pixels.
		final float range = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimension(R.dimen.shout_btn_range),
				r.getDisplayMetrics());
		// With a range of 150 px, halfRange is 100 px. The video and camera buttons then rise by
		// 100 / 2 = 50 px, while the text button rises the full 150.
		final float halfRange = (float) (range / 1.5);

		setOut = new AnimatorSet();
		// The first stage moves only the master button: up by range while it rotates from 0 to
		// Constans.DEGREE.
		setOut.playTogether(

		ObjectAnimator.ofFloat(shoutMaster, "translationY", 0,
				-1 * range) ,
						
		ObjectAnimator.ofFloat(shoutMaster, "rotation",
				0, Constans.DEGREE)
				
		);
		
		setOut.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// The buttons appear only once the master has finished rising, then fan out from
				// their origin. Text goes straight up by range, video right by range, camera left
				// by range, and link and music go down by halfRange to the right and to the left.
				shoutText.setVisibility(View.VISIBLE);
				shoutVideo.setVisibility(View.VISIBLE);
				shoutLink.setVisibility(View.VISIBLE);
				shoutMusic.setVisibility(View.VISIBLE);
				shoutCamera.setVisibility(View.VISIBLE);

				AnimatorSet set2 = new AnimatorSet();
				set2.playTogether(
						ObjectAnimator.ofFloat(shoutText, "translationY", 0,
								-1 * range),
						ObjectAnimator.ofFloat(shoutText, "rotation", 0,
								Constans.DEGREE),

						ObjectAnimator.ofFloat(shoutVideo, "translationY", 0,
								-1 * halfRange / 2),
						ObjectAnimator.ofFloat(shoutVideo, "translationX", 0,
								range),
						ObjectAnimator.ofFloat(shoutVideo, "rotation", 0,
								Constans.DEGREE),

						ObjectAnimator.ofFloat(shoutLink, "translationX", 0,
								halfRange),
						ObjectAnimator.ofFloat(shoutLink, "translationY", 0,
								1 * halfRange),
						ObjectAnimator.ofFloat(shoutLink, "rotation", 0,
								Constans.DEGREE),

						ObjectAnimator.ofFloat(shoutMusic, "translationX", 0,
								-1 * halfRange),
						ObjectAnimator.ofFloat(shoutMusic, "translationY", 0,
								halfRange),
						ObjectAnimator.ofFloat(shoutMusic, "rotation", 0,
								Constans.DEGREE),

						ObjectAnimator.ofFloat(shoutCamera, "translationX", 0,
								-1 * range),
						ObjectAnimator.ofFloat(shoutCamera, "translationY", 0,
								-1 * halfRange / 2),
						ObjectAnimator.ofFloat(shoutCamera, "rotation", 0,
								Constans.DEGREE));
				
				// An overshoot tension of 2.5 makes the buttons pass their end positions and
				// settle back.
				set2.setInterpolator(new OvershootInterpolator(2.5f));
				set2.setDuration(Constans.ANIMATION_DURATION).start();
				
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

		});
		
		// Each stage lasts one ANIMATION_DURATION, so a full expand takes twice that.
		setOut.setDuration(Constans.ANIMATION_DURATION);
	}

	/**
	 * Animation take it's position From setOut's position if facing onClick
	 * event or onBackPressed and brings the shout buttons back in
	 */
	private void initAnimationIn() {
		Resources r = getResources();
		final float range = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimension(R.dimen.shout_btn_range),
				r.getDisplayMetrics());
		final float halfRange = (float) (range / 1.5);

		setIn = new AnimatorSet();
		// Each collapse animator starts from the offset that setOut left that button at and ends
		// at 0, so both builders must compute range and halfRange the same way; rotation again
		// runs from 0 to DEGREE.
		setIn.playTogether(
				ObjectAnimator.ofFloat(shoutText, "translationY", -1 * range,
						0),
				ObjectAnimator.ofFloat(shoutText, "rotation", 0,
						Constans.DEGREE),

				ObjectAnimator.ofFloat(shoutVideo, "translationY", -1
						* halfRange / 2, 0),
				ObjectAnimator.ofFloat(shoutVideo, "translationX", range, 0),
				ObjectAnimator.ofFloat(shoutVideo, "rotation", 0,
						Constans.DEGREE),

				ObjectAnimator.ofFloat(shoutLink, "translationX", halfRange, 0),
				ObjectAnimator.ofFloat(shoutLink, "translationY", halfRange, 0),
				ObjectAnimator.ofFloat(shoutLink, "rotation", 0,
						Constans.DEGREE),

				ObjectAnimator.ofFloat(shoutMusic, "translationX", -1
						* halfRange, 0),
				ObjectAnimator.ofFloat(shoutMusic, "translationY", halfRange, 0),
				ObjectAnimator.ofFloat(shoutMusic, "rotation", 0,
						Constans.DEGREE),

				ObjectAnimator.ofFloat(shoutCamera, "translationX", -1 * range,
						0),
				ObjectAnimator.ofFloat(shoutCamera, "translationY", -1
						* halfRange / 2, 0),
				ObjectAnimator.ofFloat(shoutCamera, "rotation", 0,
						Constans.DEGREE));
		setIn.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// The buttons are hidden only after they are back at their origin; in a second
				// stage the master then drops from -range back to 0.
				shoutText.setVisibility(View.GONE);
				shoutVideo.setVisibility(View.GONE);
				shoutLink.setVisibility(View.GONE);
				shoutMusic.setVisibility(View.GONE);
				shoutCamera.setVisibility(View.GONE);

				AnimatorSet set2 = new AnimatorSet();

				set2.playTogether(ObjectAnimator.ofFloat(shoutMaster,
						"translationY", -1 * range, 0), ObjectAnimator
						.ofFloat(shoutMaster, "rotation", 0, Constans.DEGREE));
				set2.setDuration(Constans.ANIMATION_DURATION).start();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

		});
		// Set on the whole AnimatorSet, so every child uses it. A factor of 3 gives progress t^6:
		// at half time only 1/64 of the way is covered, so the buttons start slowly and speed into
		// the centre.
		setIn.setInterpolator(new AccelerateInterpolator(3.0f));
		
		// The collapse and the master's return each last one ANIMATION_DURATION, which is the
		// two-duration wait that setIntentMedia uses.
		setIn.setDuration(Constans.ANIMATION_DURATION);
	}

	/**
	 * Collapses an open menu the same way onBack does. It returns true when the press was used to
	 * close the menu, and false otherwise or when an exception is caught, so normal back handling
	 * goes on.
	 */
	public boolean onBackPressed() {
		try {
			if (isOut) {
				setIn.start();
				dimBackground(isOut);
				isOut = !isOut;
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			Logger.e("j.doe", "Exception : " + e);
			return false;
		}
	}

	/**
	 * The listener registered in onCreate is removed before destruction; this again requires a
	 * HomeActivity host.
	 */
	@Override
	public void onDestroy() {
		((HomeActivity) getActivity()).removeBackListener();
		super.onDestroy();
	}

	/**
	 * Hook for HomeActivity's back listener; it returns true only when an open menu was collapsed.
	 */
	@Override
	public boolean onBack() {
		try {
			if (isOut) {
				setIn.start();
				dimBackground(isOut);
				isOut = !isOut;
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			Logger.e("j.doe", "Exception : " + e);
			return false;
		}
	}

	/**
	 * The progress view is hidden on success and on failure; a null idol list appends nothing.
	 */
	private Callback<HttpResponse<Idols.Response>> callbackIdols = new Callback<HttpResponse<Idols.Response>>() {
		@Override
		public void failure(RetrofitError re) {
			root.findViewById(R.id.progress).setVisibility(View.GONE);
		}

		@Override
		public void success(HttpResponse<Idols.Response> response, Response re) {
			Idols.Response data = response.getResult();
			List<Idols.Idol> idolList = data.getData();
			if (idolList != null) {
				mAdapter.appendData(idolList);
			}
			root.findViewById(R.id.progress).setVisibility(View.GONE);
		}
	};
	
	/**
	 * A 401 shows an alert with the error body as its message and a LoginActivity intent, then
	 * clears the cached "profile" preferences; other failures are only logged. On success the name
	 * is shown and cached, and a local "broadcast_profile" broadcast carries the name and the
	 * medium photo URL to receivers in this app.
	 */
	private Callback<HttpResponse<User.Response>> profileCallback = new Callback<HttpResponse<User.Response>>() {
		@Override
		public void failure(RetrofitError error) {
			ReRe.logError(error);
			if (RetrofitUtil.errorCode(error) == 401) {
				String message = RetrofitUtil.errorBody(error);
				Intent loginIntent = new Intent(activity, LoginActivity.class);
				DialogUtil.showAlert(activity, message,
						loginIntent);
				Sharedpref.clear(activity, "profile"); // remove cached login
			}
		}

		@Override
		public void success(
				HttpResponse<User.Response> userResponse,
				Response re) {
			ReRe.logResponse(re);

			User.Response response = userResponse.getResult();

			String nama = response.getFullname();
			User.Response.Photo photo = response.getPhoto();
			String urlPhoto = photo.getMedium();
			name.setText(nama);
			// Writing the name keeps the cached value that onCreateView reads current for the next
			// time the view is created.
			Sharedpref.write("profile", "name", nama, activity);
			
			Intent intentBroadcast = new Intent("broadcast_profile");
			intentBroadcast.putExtra("profile_name", nama);
			intentBroadcast.putExtra("profile_IMG_URL", urlPhoto);
			LocalBroadcastManager.getInstance(activity).sendBroadcast(intentBroadcast);
		}
	};
}
