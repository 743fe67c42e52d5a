/*
 * Stand-in for the ActionBar-PullToRefresh library's PullToRefreshLayout, which no registry here
 * serves: a downward drag that starts with the list inside at its top tells the listener once,
 * and a thin progress bar along the top shows until setRefreshComplete.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {

	OnRefreshListener listener;

	private final ProgressBar progress;
	private final int touchSlop;
	private float startY;
	// true while a drag that began with the list at its top has not yet started a refresh
	private boolean pulling;
	private boolean refreshing;

	public PullToRefreshLayout(Context context) {
		this(context, null);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progress.setIndeterminate(true);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			startY = ev.getY();
			View target = findList(this);
			if (target == null) {
				target = getChildAt(0);
			}
			pulling = !refreshing && listener != null && target != null
					&& !target.canScrollVertically(-1);
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && pulling
				&& ev.getY() - startY > touchSlop) {
			// A pull past touch slop starts the refresh at once, where the library needs a longer
			// pull.
			pulling = false;
			refreshing = true;
			// added last, so it is drawn over the list
			if (progress.getParent() == null) {
				addView(progress, new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT, Gravity.TOP));
			}
			progress.setVisibility(VISIBLE);
			listener.onRefreshStarted(this);
		}
		return super.dispatchTouchEvent(ev);
	}

	// the first AbsListView inside the group, null when none
	private static View findList(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			View list = child instanceof AbsListView ? child
					: child instanceof ViewGroup ? findList((ViewGroup) child) : null;
			if (list != null) {
				return list;
			}
		}
		return null;
	}

	public void setRefreshComplete() {
		refreshing = false;
		progress.setVisibility(GONE);
	}

	public boolean isRefreshing() {
		return refreshing;
	}
}
