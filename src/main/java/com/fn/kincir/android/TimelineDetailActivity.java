package com.fn.kincir.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.fn.kincir.android.view.TimelineDetailFragment;
import com.fn.kincir.android.widget.ArialText;

/**
 * Shout detail: TimelineDetailFragment, which reads this activity's extras, in fragment_container
 * under the app's own bar. User and idol pages opened from it are added over it.
 */
public class TimelineDetailActivity extends FragmentActivity {

	private ArialText title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);
		title = (ArialText) findViewById(R.id.action_bar_title);
		findViewById(R.id.action_bar_right_menu).setVisibility(View.INVISIBLE);
		findViewById(R.id.action_bar_left_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes through onBackPressed rather than finish, so pages added over the detail
				// are popped first, as with the back key.
				onBackPressed();
			}
		});
		// After a restore, the fragment manager re-adds the fragment itself. Adding it here again
		// would stack a copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, new TimelineDetailFragment()).commit();
		}
	}

	/**
	 * Lets the hosted fragments set the bar title.
	 */
	public void setActionBarTitle(String text) {
		title.setText(text);
	}
}
