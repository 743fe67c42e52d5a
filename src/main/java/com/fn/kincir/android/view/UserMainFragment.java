/*
 * Hosts a five-tab bar (timeline, coolbox, gallery, friends, idols) above a child fragment
 * container, all for one user. A tab click highlights that tab through viewTab, records its
 * action-bar title, and replaces the child with a new fragment given the same "uid" argument. The
 * timeline tab is loaded each time the view is created. The uid comes from the arguments, or from
 * stored preferences when there are none, and onHiddenChanged reapplies the last recorded title
 * when this fragment is shown again.
 */
package com.fn.kincir.android.view;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fn.kincir.android.HomeActivity;
import com.fn.kincir.android.R;
import com.fn.kincir.android.TimelineDetailActivity;
import com.fn.kincir.android.db.Sharedpref;
import com.fn.kincir.android.widget.ArialText;

public class UserMainFragment extends Fragment implements View.OnClickListener{
	private FragmentActivity activity;
	/**
	 * Must equal both the number of rows in selector and the length of views, since viewTab
	 * indexes both from 0 to 4.
	 */
	private static final int NUM_SELECTOR = 5;
	private String uid;

	private View root;
	/**
	 * One row per tab in tab order, holding the [off, on] icon; viewTab picks column 1 for the
	 * selected tab.
	 */
	private int selector[][]={
			{R.drawable.ic_main_timeline_off, R.drawable.ic_main_timeline_on},
			{R.drawable.ic_main_coolbox_off, R.drawable.ic_main_coolbox_on},
			{R.drawable.ic_main_gallery_off, R.drawable.ic_main_gallery_on},
			{R.drawable.ic_main_friend_off, R.drawable.ic_main_friend_on},
			{R.drawable.ic_main_idol_off, R.drawable.ic_main_idol_on},
	};
	
	private View[] views = new View[NUM_SELECTOR];
	/**
	 * Last selected tab's title; the action bar only receives it in onHiddenChanged.
	 */
	private String title;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity= (FragmentActivity) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		activity= null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getArguments();
		// With arguments, the uid comes from the bundle and is null if the key is missing. Without
		// arguments it falls back to the stored uid, reading through the activity set in onAttach.
		if(bundle != null){
			uid = bundle.getString("uid");
		} else{
			uid = Sharedpref.read("profile", "uid", activity);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_main, container, false);
		ArialText timeline = (ArialText) root.findViewById(R.id.fragment_main_timelime);
		ArialText coolbox = (ArialText) root.findViewById(R.id.fragment_main_coolbox);
		ArialText gallery = (ArialText) root.findViewById(R.id.fragment_main_gallery);
		ArialText friend = (ArialText) root.findViewById(R.id.fragment_main_friend);
		ArialText idol = (ArialText) root.findViewById(R.id.fragment_main_idol);

		timeline.setOnClickListener(this);
		coolbox.setOnClickListener(this);
		gallery.setOnClickListener(this);
		friend.setOnClickListener(this);
		idol.setOnClickListener(this);

		// Order must match the rows of selector.
		views[0]=timeline; views[1]=coolbox; views[2]=gallery; views[3]=friend; views[4]=idol;
		// Every view creation replaces the child with a fresh timeline.
		initViewTimeline();
		return root;
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// The title is only pushed when this fragment becomes visible.
		if(!hidden){
			if (activity instanceof HomeActivity) {
				((HomeActivity) activity).setActionBarTitle(title);
			}else if (activity instanceof TimelineDetailActivity) {
				((TimelineDetailActivity) activity).setActionBarTitle(title);
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		FragmentTransaction ft;
		switch (view.getId()) {
		case R.id.fragment_main_coolbox:
			viewTab(1);
			title = getResources().getString(R.string.coolbox);
			
			CoolboxFragment fragment = new CoolboxFragment();
			Bundle bundle = new Bundle();
			bundle.putString("uid", uid);
			fragment.setArguments(bundle);
			ft = getChildFragmentManager().beginTransaction();
			ft.replace(R.id.fragment_main_child_fragment, fragment).commit();
			break;
		case R.id.fragment_main_gallery:
			viewTab(2);
			title = getResources().getString(R.string.galeri);
			
			GalleryFragment galleryFragment = new GalleryFragment();
			Bundle bundleGallery = new Bundle();
			bundleGallery.putString("uid", uid);
			galleryFragment.setArguments(bundleGallery);
			FragmentTransaction ftGallery = getChildFragmentManager().beginTransaction();
			ftGallery.replace(R.id.fragment_main_child_fragment, galleryFragment).commit();
			break;
		case R.id.fragment_main_friend:
			viewTab(3);
			title = getResources().getString(R.string.teman);
			
			FriendFragment friendFragment = new FriendFragment();
			Bundle bundleFriend = new Bundle();
			bundleFriend.putString("uid", uid);
			friendFragment.setArguments(bundleFriend);
			FragmentTransaction ftFriend = getChildFragmentManager().beginTransaction();
			ftFriend.replace(R.id.fragment_main_child_fragment, friendFragment).commit();
			break;
		case R.id.fragment_main_idol:
			viewTab(4);
			title = getResources().getString(R.string.idola);
			
			IdolFragment idolFragment = new IdolFragment();
			Bundle bundleIdol = new Bundle();
			bundleIdol.putString("uid", uid);
			idolFragment.setArguments(bundleIdol);
			FragmentTransaction ftIdol = getChildFragmentManager().beginTransaction();
			ftIdol.replace(R.id.fragment_main_child_fragment, idolFragment).commit();
			break;			
		// The timeline tab has no case of its own; it and any other id fall through to here and
		// reload the timeline.
		default:
			initViewTimeline();
			break;
		}
	}

	private void initViewTimeline(){
		viewTab(0);
		title = getResources().getString(R.string.timeline);
		
		TimelineFriendFragment fragmentTimeline = new TimelineFriendFragment();
		Bundle nBundle = new Bundle();
		nBundle.putString("uid", uid);
		fragmentTimeline.setArguments(nBundle);
		// A fresh TimelineFriendFragment each time. With a null uid it loads nothing on create,
		// because it only loads when a uid argument is present.
		getChildFragmentManager().beginTransaction().replace(R.id.fragment_main_child_fragment, fragmentTimeline).commit();
	}
	
	/**
	 * Loops over all five tabs: the selected index gets its "on" icon and black text, and the
	 * others get "off" icons and white text. For example, viewTab(2) highlights only the gallery
	 * tab. Icons are set as top compound drawables.
	 */
	private void viewTab(int i){
		Drawable d;
		for(int j=0; j<NUM_SELECTOR; j++){
			if(i==j){
				d = getResources().getDrawable(selector[i][1]);
				((ArialText)views[i]).setTextColor(getResources().getColor(android.R.color.black));
				((ArialText)views[i]).setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
			}else{
				d = getResources().getDrawable(selector[j][0]);
				((ArialText)views[j]).setTextColor(getResources().getColor(android.R.color.white));
				((ArialText)views[j]).setCompoundDrawablesWithIntrinsicBounds(null, d, null, null); 
			}
		}
	}
}
