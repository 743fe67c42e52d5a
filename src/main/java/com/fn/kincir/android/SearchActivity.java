/*
 * Shows SearchFragment under the app bar with the title R.string.cari; the right menu is hidden
 * and the left menu closes the screen.
 */
package com.fn.kincir.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.fn.kincir.android.view.SearchFragment;
import com.fn.kincir.android.widget.ArialText;

/**
 * Hosts SearchFragment under the app's own bar.
 */
public class SearchActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);
		((ArialText) findViewById(R.id.action_bar_title)).setText(R.string.cari);
		findViewById(R.id.action_bar_right_menu).setVisibility(View.INVISIBLE);
		findViewById(R.id.action_bar_left_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// On recreation the fragment manager restores the fragment from the saved state, so adding
		// it again would stack a second SearchFragment.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, new SearchFragment()).commit();
		}
	}
}
