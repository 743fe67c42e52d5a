/*
 * Stand-in for the ActionBar-PullToRefresh library's OnRefreshListener, which no registry here
 * serves.
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {

	/**
	 * Called once a pull has started a refresh; view is the PullToRefreshLayout.
	 */
	void onRefreshStarted(View view);
}
