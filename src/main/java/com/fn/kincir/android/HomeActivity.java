package com.fn.kincir.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.fn.kincir.android.view.HomeFragment;
import com.fn.kincir.android.view.LeftFragment;
import com.fn.kincir.android.view.RightFragment;
import com.fn.kincir.android.widget.ArialText;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Main screen: the app's own bar over fragment_container, with the left and right sliding menus.
 */
public class HomeActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * A screen that wants the back key first, such as one with its shout buttons out.
	 */
	public interface BackListener {
		boolean onBack();
	}

	public HomeFragment mainFragment;
	private SlidingMenu slidingMenu;
	private ArialText title;
	private BackListener backListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		slidingMenu = (SlidingMenu) findViewById(R.id.sliding_menu);
		title = (ArialText) findViewById(R.id.action_bar_title);
		findViewById(R.id.action_bar_left_menu).setOnClickListener(this);
		findViewById(R.id.action_bar_right_menu).setOnClickListener(this);

		// Kept in a field so removeBackListener can hand the back key back to the home screen.
		mainFragment = new HomeFragment();
		getSupportFragmentManager().beginTransaction()
				.add(R.id.fragment_container, mainFragment)
				.add(R.id.left_menu, new LeftFragment())
				.add(R.id.right_menu, new RightFragment())
				.commit();
	}

	@Override
	public void onClick(View v) {
		// Any other registered view, which here is only the right menu button, opens the secondary
		// menu instead of toggling.
		if (v.getId() == R.id.action_bar_left_menu) {
			slidingMenu.toggle();
		} else {
			slidingMenu.showSecondaryMenu();
		}
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	public void setActionBarTitle(String text) {
		title.setText(text);
	}

	public void setBackListener(BackListener listener) {
		backListener = listener;
	}

	public void removeBackListener() {
		// the home screen, still under the screen leaving, takes the back key again
		backListener = mainFragment;
	}

	@Override
	public void onBackPressed() {
		// An open menu takes the back key before any listener, so the first back press only closes
		// it.
		if (slidingMenu.isMenuShowing()) {
			slidingMenu.toggle();
		} else if (backListener == null || !backListener.onBack()) {
			// Reached only when no listener is set or it returned false. A listener returns true
			// when it used the key itself.
			super.onBackPressed();
		}
	}
}
