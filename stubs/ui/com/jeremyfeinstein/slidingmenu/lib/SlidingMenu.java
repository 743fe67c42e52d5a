/*
 * Stand-in for the SlidingMenu library's SlidingMenu, which no registry here serves: a
 * DrawerLayout with the content as first child, a left menu (layout_gravity="left") and a right
 * menu (layout_gravity="right"), with the members the app calls.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

/**
 * Menus slide over the content here; the library moves the content aside instead.
 */
public class SlidingMenu extends DrawerLayout {

	// Gravity of the open menu, 0 when none. DrawerLayout itself reports a drawer open only once
	// its slide has settled, so toggle sets this at once and the listener follows user swipes.
	private int open;

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDrawerListener(new SimpleDrawerListener() {
			@Override
			public void onDrawerOpened(View drawer) {
				open = ((LayoutParams) drawer.getLayoutParams()).gravity;
			}

			@Override
			public void onDrawerClosed(View drawer) {
				if (open == ((LayoutParams) drawer.getLayoutParams()).gravity) {
					open = 0;
				}
			}
		});
	}

	/**
	 * Closes the open menu, or opens the left menu when none is open.
	 */
	public void toggle() {
		if (open != 0) {
			closeDrawer(open);
			open = 0;
		} else {
			openDrawer(Gravity.LEFT);
			open = Gravity.LEFT;
		}
	}

	public void showSecondaryMenu() {
		openDrawer(Gravity.RIGHT);
		open = Gravity.RIGHT;
	}

	public boolean isMenuShowing() {
		return open != 0;
	}
}
