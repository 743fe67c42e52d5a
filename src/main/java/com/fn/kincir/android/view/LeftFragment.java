/*
 * Builds the slide-out left menu of the home screen, with profile header, navigation rows and an
 * inline friend-request panel. onCreate reads the stored token, listens for a local profile
 * broadcast and requests pending friend requests. onCreateView inflates the layout and setLeftMenu
 * wires nine rows that share one row layout. onClick either swaps a screen into HomeActivity's
 * fragment container or expands the friend-request panel. friendRequestCallback fills the badge
 * and up to three request slots through calculateFriendRequestView, and each accept or reject goes
 * through beFriendCallback, which fetches the list again.
 */
package com.fn.kincir.android.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fn.kincir.android.HomeActivity;
import com.fn.kincir.android.R;
import com.fn.kincir.android.adapter.FriendRequestAdapter;
import com.fn.kincir.android.db.Sharedpref;
import com.fn.kincir.android.entity.BeFriend;
import com.fn.kincir.android.entity.FriendRequest;
import com.fn.kincir.android.entity.HttpResponse;
import com.fn.kincir.android.server.ServerManager;
import com.fn.kincir.android.server.ServerService;
import com.fn.kincir.android.utils.Enums;
import com.fn.kincir.android.utils.ReRe;
import com.fn.kincir.android.widget.ArialText;
import com.fn.kincir.android.widget.CircleImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Acts as the click listener for every menu row itself, so onClick tells the rows apart by
 * comparing the clicked view with the stored row fields.
 */
public class LeftFragment extends Fragment implements View.OnClickListener {

	/**
	 * Inflated layout; setLeftMenu and onCreateView look up every child view from it, so it must
	 * be set before setLeftMenu runs.
	 */
	private View root;
	/**
	 * Both read from the "profile" preferences in onCreate; token is attached to every server
	 * request made here.
	 */
	private String token,userId;

	// Profile Photo
	private CircleImageView photo;
	private ArialText name;

	// MY MENU VIEW
	private LinearLayout myTimeline, myCoolbox,
	myGallery, myFriend, inviteFriend,
	notification, friendRequest,
	message, events;

	/**
	 * Badge containers inside the notification-style rows; only groupFriendRequest is shown or
	 * hidden by this class, from the friend-request count.
	 */
	private RelativeLayout groupNotifications, groupFriendRequest, groupMessage, groupEvent;
	/**
	 * Number text shown inside each badge; numFriendRequest receives the friend-request count as a
	 * decimal string.
	 */
	private TextView numNotification, numFriendRequest, numMessage, numEvents;
	private ImageView arrowInviteFriend, arrowNotification, arrowFriendRequest, arrowMessage, arrowEvents;

	private FriendRequestAdapter adapterFriendRequest = null;
	
	/**
	 * Panel holding three fixed request slots and a see-more row; onClick toggles it open and
	 * closed.
	 */
	private LinearLayout lvFriendsRequest;
	
	/**
	 * Last friend-request result received, replaced on every successful fetch.
	 */
	private FriendRequest.response friendRequestResponse;
	/**
	 * Service used for the friend-request list and for approve or remove calls.
	 */
	private ServerService mService;
	
	/**
	 * Pending request count from the latest successful fetch; stays 0 until a response arrives,
	 * and onClick reads it to decide whether to clear the panel.
	 */
	private int countBeFriend;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both values are read once per fragment instance, so a token changed later is not picked
		// up until the fragment is recreated.
		token = Sharedpref.read("profile", "token", getActivity());
		userId = Sharedpref.read("profile", "uid", getActivity());
		
		// The receiver fills the name and photo views, which exist only after onCreateView, so a
		// broadcast is expected to arrive after the view is built.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				profileUpdater, new IntentFilter("broadcast_profile"));
		
		// The service must be obtained before the request below and before any accept or reject
		// click uses it.
		mService = ServerManager.getService();
		
		// Fired in onCreate, before onCreateView has run. friendRequestCallback writes to
		// groupFriendRequest, numFriendRequest and lvFriendsRequest, which are assigned only in
		// setLeftMenu and onCreateView.
		mService.getFriendsRequest(token, friendRequestCallback);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToParent is false because the fragment framework adds the returned view to the
		// container itself.
		root = inflater.inflate(R.layout.fragment_left_menu, container, false);

		photo = (CircleImageView)root.findViewById(R.id.profile_pic);
		name = (ArialText)root.findViewById(R.id.profile_name);

		// Shows the default picture until profileUpdater loads the real photo.
		Picasso.with(getActivity()).load(R.drawable.ic_default_pic).into(photo);

		// Must be looked up here, before any friend-request response or click can reach
		// calculateFriendRequestView.
		lvFriendsRequest = (LinearLayout)root.findViewById(R.id.lv_friend_request);
		
		// Reads root, so it runs only after root has been inflated above.
		setLeftMenu();

		return root;

	}

	@Override
	public void onDestroy() {
		// Balances the registration made in onCreate; profileUpdater may already have unregistered
		// itself after its first broadcast.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(profileUpdater);
		super.onDestroy();
	}

	/**
	 * Each row is an included copy of the same layout, so ids such as parent_btn, right_icon and
	 * text repeat; each lookup is scoped to its row container to get the right copy.
	 */
	private void setLeftMenu(){

		LinearLayout layoutmyTimeline = (LinearLayout)root.findViewById(R.id.left_my_timeline);
		LinearLayout layoutmyCoolbox = (LinearLayout)root.findViewById(R.id.left_my_coolbox);
		LinearLayout layoutmyGallery = (LinearLayout)root.findViewById(R.id.left_my_gallery);
		LinearLayout layoutmyFriend = (LinearLayout)root.findViewById(R.id.left_my_friend);
		LinearLayout layoutinviteFriend = (LinearLayout)root.findViewById(R.id.left_invite_friend);
		LinearLayout layoutnotification = (LinearLayout)root.findViewById(R.id.left_notification);
		LinearLayout layoutfriendRequest = (LinearLayout)root.findViewById(R.id.left_friend_request);
		LinearLayout layoutmessage = (LinearLayout)root.findViewById(R.id.left_message);
		LinearLayout layoutevents = (LinearLayout)root.findViewById(R.id.left_event);


		// parent_btn is the clickable part of each row, and these nine fields are what onClick
		// compares against.
		myTimeline = (LinearLayout)layoutmyTimeline.findViewById(R.id.parent_btn);
		myCoolbox = (LinearLayout)layoutmyCoolbox.findViewById(R.id.parent_btn);
		myGallery = (LinearLayout)layoutmyGallery.findViewById(R.id.parent_btn);
		myFriend = (LinearLayout)layoutmyFriend.findViewById(R.id.parent_btn);
		inviteFriend = (LinearLayout)layoutinviteFriend.findViewById(R.id.parent_btn);
		notification = (LinearLayout)layoutnotification.findViewById(R.id.parent_btn);
		friendRequest = (LinearLayout)layoutfriendRequest.findViewById(R.id.parent_btn);
		message = (LinearLayout)layoutmessage.findViewById(R.id.parent_btn);
		events = (LinearLayout)layoutevents.findViewById(R.id.parent_btn);

		// Only the invite, notification, friend-request, message and event rows show the
		// right-hand arrow; the other four keep the layout's default visibility.
		arrowInviteFriend = (ImageView)layoutinviteFriend.findViewById(R.id.right_icon);
		arrowNotification = (ImageView)layoutnotification.findViewById(R.id.right_icon);
		arrowFriendRequest = (ImageView)layoutfriendRequest.findViewById(R.id.right_icon);
		arrowMessage = (ImageView)layoutmessage.findViewById(R.id.right_icon);
		arrowEvents = (ImageView)layoutevents.findViewById(R.id.right_icon);

		arrowInviteFriend.setVisibility(View.VISIBLE);
		arrowNotification.setVisibility(View.VISIBLE);
		arrowFriendRequest.setVisibility(View.VISIBLE);
		arrowMessage.setVisibility(View.VISIBLE);
		arrowEvents.setVisibility(View.VISIBLE);


		// All nine rows share this fragment as listener; rows without a branch in onClick do
		// nothing when tapped.
		myTimeline.setOnClickListener(this);
		myCoolbox.setOnClickListener(this);
		myGallery.setOnClickListener(this);
		myFriend.setOnClickListener(this);
		inviteFriend.setOnClickListener(this);
		notification.setOnClickListener(this);
		friendRequest.setOnClickListener(this);
		message.setOnClickListener(this);
		events.setOnClickListener(this);

		// Row labels and icons are set in code because the rows share one layout with no text of
		// their own.
		ArialText tvTimeline = (ArialText)layoutmyTimeline.findViewById(R.id.text);
		ArialText tvCoolbox = (ArialText)layoutmyCoolbox.findViewById(R.id.text);
		ArialText tvGallery = (ArialText)layoutmyGallery.findViewById(R.id.text);
		ArialText tvFriend = (ArialText)layoutmyFriend.findViewById(R.id.text);
		ArialText tvInviteFriend = (ArialText)layoutinviteFriend.findViewById(R.id.text);
		ArialText tvNotification = (ArialText)layoutnotification.findViewById(R.id.text);
		ArialText tvFriendRequest = (ArialText)layoutfriendRequest.findViewById(R.id.text);
		ArialText tvMessage = (ArialText)layoutmessage.findViewById(R.id.text);
		ArialText tvEvents = (ArialText)layoutevents.findViewById(R.id.text);


		tvTimeline.setText(getString(R.string.timeline_saya));
		tvCoolbox.setText(getString(R.string.coolbox_saya));
		tvGallery.setText(getString(R.string.galeri_saya));
		tvFriend.setText(getString(R.string.teman_saya));
		tvInviteFriend.setText(getString(R.string.undang_temanmu));
		tvNotification.setText(getString(R.string.notifikasi));
		tvFriendRequest.setText(getString(R.string.permintaan_teman));
		tvMessage.setText(getString(R.string.pesan));
		tvEvents.setText(getString(R.string.events));


		// Looked up under the parent_btn view rather than the row container, so
		// group_notifications has to sit inside parent_btn in the row layout.
		groupNotifications = (RelativeLayout)notification.findViewById(R.id.group_notifications);
		groupFriendRequest = (RelativeLayout)friendRequest.findViewById(R.id.group_notifications);
		groupMessage = (RelativeLayout)message.findViewById(R.id.group_notifications);
		groupEvent = (RelativeLayout)events.findViewById(R.id.group_notifications);

		// These lookups use the outer row containers instead, so the number text may sit anywhere
		// inside the row.
		numNotification = (ArialText)layoutnotification.findViewById(R.id.text_notification_number);
		numFriendRequest = (ArialText)layoutfriendRequest.findViewById(R.id.text_notification_number);
		numMessage = (ArialText)layoutmessage.findViewById(R.id.text_notification_number);
		numEvents = (ArialText)layoutevents.findViewById(R.id.text_notification_number);

		// The icon goes in the left drawable slot; the other three slots are cleared with null.
		tvTimeline.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.btn_drawable_timeline), null, null, null);
		tvCoolbox.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.btn_drawable_coolbox), null, null, null);
		tvGallery.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.btn_drawable_gallery), null, null, null);
		tvFriend.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.btn_drawable_my_friend), null, null, null);
		tvInviteFriend.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.btn_drawable_inv_friend), null, null, null);
		tvNotification.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.btn_drawable_notification), null, null, null);
		tvFriendRequest.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.btn_drawable_friend_request), null, null, null);
		tvMessage.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.btn_drawable_message), null, null, null);
		tvEvents.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.btn_drawable_event), null, null, null);

	}



	@Override
	public void onClick(View v) {
		// All rows share the id parent_btn, so the id check alone cannot pick a row; the equals
		// test against the stored field is what selects the branch.
		if(v.equals(myTimeline) && v.getId() == R.id.parent_btn){
			TimelineFragment mainFragment = new TimelineFragment();
			Bundle bundle = new Bundle();
			// fragment_type is set to false for the menu entry; TimelineFragment does not read it.
			bundle.putBoolean("fragment_type", false);
			mainFragment.setArguments(bundle);
			FragmentManager manager = getActivity().getSupportFragmentManager();
			// Popping every back-stack entry first keeps only one menu screen above HomeActivity's
			// mainFragment at a time.
			manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			FragmentTransaction transaction = manager.beginTransaction();
			// The new screen is added and mainFragment is only hidden, not removed, so going back
			// reveals mainFragment as it was; after commit the sliding menu is toggled.
			transaction.add(R.id.fragment_container, mainFragment).hide(((HomeActivity)getActivity()).mainFragment).addToBackStack(null);
			transaction.commit();

			((HomeActivity)getActivity()).getSlidingMenu().toggle();
		}

		// Same add-and-hide sequence as the timeline branch, without arguments.
		if(v.equals(myCoolbox) && v.getId() == R.id.parent_btn){
			CoolboxFragment mainFragment = new CoolboxFragment();
			FragmentManager manager = getActivity().getSupportFragmentManager();
			manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.add(R.id.fragment_container, mainFragment).hide(((HomeActivity)getActivity()).mainFragment).addToBackStack(null);
			transaction.commit();

			((HomeActivity)getActivity()).getSlidingMenu().toggle();
		}
		
		if(v.equals(friendRequest) && v.getId() == R.id.parent_btn){
			// With no pending requests, calculateFriendRequestView(0, null) takes the default
			// case, so the null list is never read: all three slots are hidden and only see-more
			// stays visible.
			if(countBeFriend==0){
				groupFriendRequest.setVisibility(View.GONE);
				calculateFriendRequestView(0,null);
			}
			
			// Each tap flips the panel between shown and gone, whatever the count.
			if(lvFriendsRequest.getVisibility()==View.VISIBLE){
				lvFriendsRequest.setVisibility(View.GONE);
			}else{
				lvFriendsRequest.setVisibility(View.VISIBLE);
			}
		}

		// Same back-stack clearing and add-and-hide sequence as the other screen rows.
		if(v.equals(myFriend) && v.getId() == R.id.parent_btn){
			FriendFragment mainFragment = new FriendFragment();			
			FragmentManager manager = getActivity().getSupportFragmentManager();
			manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.add(R.id.fragment_container, mainFragment).hide(((HomeActivity)getActivity()).mainFragment).addToBackStack(null);
			transaction.commit();
			((HomeActivity)getActivity()).getSlidingMenu().toggle();
		}

		// Same add-and-hide sequence; gallery is the last row that changes screens.
		if(v.equals(myGallery) && v.getId() == R.id.parent_btn){
			GalleryFragment mainFragment = new GalleryFragment();
			FragmentManager manager = getActivity().getSupportFragmentManager();
			manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.add(R.id.fragment_container, mainFragment).hide(((HomeActivity)getActivity()).mainFragment).addToBackStack(null);
			transaction.commit();
			((HomeActivity)getActivity()).getSlidingMenu().toggle();
		}
	}

	/**
	 * Runs each time the friend-request list is fetched, both from onCreate and after every accept
	 * or reject.
	 */
	private Callback<HttpResponse<FriendRequest.response>> friendRequestCallback = 
		new Callback<HttpResponse<FriendRequest.response>>() {


		@Override
		public void failure(RetrofitError error) {
			// A failed fetch only logs; badge, count and slots keep their previous state.
			ReRe.logError(error);
		}

		@Override
		public void success(HttpResponse<FriendRequest.response> response,
				Response rawResponse) {
			// A menu already detached has nothing left to fill.
			if (getActivity() == null) return;
			// countBeFriend is updated here so that later friend-request taps see the newest
			// count.
			friendRequestResponse = response.getResult();
			countBeFriend = friendRequestResponse.getCount();
			
			// The badge and slots are filled only for a positive count. Otherwise the badge is
			// hidden and the inline list is collapsed.
			if(countBeFriend > 0){
				groupFriendRequest.setVisibility(View.VISIBLE);
				numFriendRequest.setText(String.valueOf(countBeFriend));
				List<FriendRequest.FriendRequestData> friendReqData = friendRequestResponse.getData();
				calculateFriendRequestView(countBeFriend,friendReqData);
			}else{
				groupFriendRequest.setVisibility(View.GONE);
				lvFriendsRequest.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Receives the result of an approve or remove call made from a request slot.
	 */
	private Callback<HttpResponse<BeFriend.Response>> beFriendCallback = 
		new Callback<HttpResponse<BeFriend.Response>>() {

		@Override
		public void failure(RetrofitError error) {
			ReRe.logError(error);
		}

		@Override
		public void success(HttpResponse<BeFriend.Response> response,
				Response rawResponse) {
			BeFriend.Response be = response.getResult();
			be.getData();
			// Fetching the list again updates the badge and slots so the handled request drops
			// out.
			mService.getFriendsRequest(token, friendRequestCallback);
		}
	};

	/**
	 * Fills the header name and photo from the profile broadcast extras.
	 */
	private BroadcastReceiver profileUpdater = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Extras are read by these exact keys; a missing extra comes back as null.
			String nm = intent.getStringExtra("profile_name");
			String img = intent.getStringExtra("profile_IMG_URL");

			name.setText(nm);
			Picasso.with(getActivity()).load(img)
			.placeholder(R.drawable.ic_default_pic)
			.into(photo);

			// After the first broadcast the receiver removes itself, so later profile broadcasts
			// leave the header unchanged.
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(profileUpdater);
		}
	};
	
	/**
	 * Precondition: friendReqData has at least min(count, 3) entries, since each filled slot calls
	 * get on its index; slot posN shows list item N.
	 */
	private void calculateFriendRequestView(int count, final List<FriendRequest.FriendRequestData> friendReqData){
		
		// Slot views are looked up under the panel each time, so the method can run again and
		// again on the same views.
		RelativeLayout pos0 = (RelativeLayout)lvFriendsRequest.findViewById(R.id.friend_request_1);
		RelativeLayout pos1 = (RelativeLayout)lvFriendsRequest.findViewById(R.id.friend_request_2);
		RelativeLayout pos2 = (RelativeLayout)lvFriendsRequest.findViewById(R.id.friend_request_3);
		RelativeLayout seeMore = (RelativeLayout)lvFriendsRequest.findViewById(R.id.friend_request_see_more);
		
		// Resetting all slots first means a smaller count than last time leaves no stale slot on
		// screen; see-more is shown for every count, including 0.
		pos0.setVisibility(View.GONE);
		pos1.setVisibility(View.GONE);
		pos2.setVisibility(View.GONE);
		seeMore.setVisibility(View.VISIBLE);
		
		// Cases fall through so that every slot up to count gets filled
		switch(Math.min(count, 3)){
		
		// Example: count 5 gives min 3, so case 3 fills pos2 from item 2, then falls into case 2
		// for pos1 and case 1 for pos0 before the break; count 2 enters at case 2 and pos2 stays
		// hidden.
		case 3: {
			// The braces give each case its own scope, so every case can declare its own final
			// data for its click listeners.
			final FriendRequest.FriendRequestData data = friendReqData.get(2);
			
			String friends = "null";
			String mutuals = String.valueOf(data.getMutualCount());
			String friends_mutuals = String.format(getActivity().getResources().getString(R.string.friends_mutual), friends, mutuals);

			((TextView)pos2.findViewById(R.id.friend_request_name)).setText(data.getFullname());
			((TextView)pos2.findViewById(R.id.friend_request_friend_mutual_friend)).setText(friends_mutuals);
			
			// The friend_request_terima button sends APPROVE, lowercased, as the action for this
			// slot's user id.
			pos2.findViewById(R.id.friend_request_terima).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							BeFriend.Request request = new BeFriend.Request();
							request.setAccessToken(token);
							request.setUserTarget(data.getId());
							mService.beFriend(Enums.Friends.APPROVE.toString().toLowerCase(), request, 
									beFriendCallback);
						}
			});
			
			// The friend_request_tolak button sends REMOVE, lowercased, for the same user id; both
			// results go through beFriendCallback.
			pos2.findViewById(R.id.friend_request_tolak).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							BeFriend.Request request = new BeFriend.Request();
							request.setAccessToken(token);
							request.setUserTarget(data.getId());
							mService.beFriend(Enums.Friends.REMOVE.toString().toLowerCase(), request, 
									beFriendCallback);
						}
					});
			
			// With no photo object, the slot shows the default picture, which is also Picasso's
			// placeholder while a photo loads.
			if(data.getPhoto()!=null){
				Picasso.with(getActivity()).load(data.getPhoto().getMedium()).
				placeholder(R.drawable.ic_default_pic).into(((ImageView)pos2.findViewById(R.id.friend_request_image)));
			}else{
				Picasso.with(getActivity()).load(R.drawable.ic_default_pic).into(((ImageView)pos2.findViewById(R.id.friend_request_image)));
			}

			// The slot becomes visible only after its text, listeners and image are set.
			pos2.setVisibility(View.VISIBLE);
		}
			
		// Reached directly for count 2, or by fall-through from case 3; fills pos1 from item 1 in
		// the same way.
		case 2: {
			final FriendRequest.FriendRequestData data = friendReqData.get(1);
			
			String friends = "null";
			String mutuals = String.valueOf(data.getMutualCount());
			String friends_mutuals = String.format(getActivity().getResources().getString(R.string.friends_mutual), friends, mutuals);

			((TextView)pos1.findViewById(R.id.friend_request_name)).setText(data.getFullname());
			((TextView)pos1.findViewById(R.id.friend_request_friend_mutual_friend)).setText(friends_mutuals);
			
			pos1.findViewById(R.id.friend_request_terima).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							BeFriend.Request request = new BeFriend.Request();
							request.setAccessToken(token);
							request.setUserTarget(data.getId());
							mService.beFriend(Enums.Friends.APPROVE.toString().toLowerCase(), request, 
									beFriendCallback);
						}
			});
			
			pos1.findViewById(R.id.friend_request_tolak).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							BeFriend.Request request = new BeFriend.Request();
							request.setAccessToken(token);
							request.setUserTarget(data.getId());
							mService.beFriend(Enums.Friends.REMOVE.toString().toLowerCase(), request, 
									beFriendCallback);
						}
					});

			if(data.getPhoto()!=null){
				Picasso.with(getActivity()).load(data.getPhoto().getMedium()).
				placeholder(R.drawable.ic_default_pic).into(((ImageView)pos1.findViewById(R.id.friend_request_image)));
			}else{
				Picasso.with(getActivity()).load(R.drawable.ic_default_pic).into(((ImageView)pos1.findViewById(R.id.friend_request_image)));
			}

			pos1.setVisibility(View.VISIBLE);
		}
			
		// Reached for count 1 or by fall-through from the higher cases; fills pos0 from item 0.
		case 1: {
			final FriendRequest.FriendRequestData data = friendReqData.get(0);
			
			String friends = "null";
			String mutuals = String.valueOf(data.getMutualCount());
			String friends_mutuals = String.format(getActivity().getResources().getString(R.string.friends_mutual), friends, mutuals);

			((TextView)pos0.findViewById(R.id.friend_request_name)).setText(data.getFullname());
			((TextView)pos0.findViewById(R.id.friend_request_friend_mutual_friend)).setText(friends_mutuals);
			
			pos0.findViewById(R.id.friend_request_terima).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							BeFriend.Request request = new BeFriend.Request();
							request.setAccessToken(token);
							request.setUserTarget(data.getId());
							mService.beFriend(Enums.Friends.APPROVE.toString().toLowerCase(), request, 
									beFriendCallback);
						}
			});
			
			pos0.findViewById(R.id.friend_request_tolak).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							BeFriend.Request request = new BeFriend.Request();
							request.setAccessToken(token);
							request.setUserTarget(data.getId());
							mService.beFriend(Enums.Friends.REMOVE.toString().toLowerCase(), request, 
									beFriendCallback);
						}
					});
			
			if(data.getPhoto()!=null){
				Picasso.with(getActivity()).load(data.getPhoto().getMedium()).
				placeholder(R.drawable.ic_default_pic).into(((ImageView)pos0.findViewById(R.id.friend_request_image)));
			}else{
				Picasso.with(getActivity()).load(R.drawable.ic_default_pic).into(((ImageView)pos0.findViewById(R.id.friend_request_image)));
			}
			
			pos0.setVisibility(View.VISIBLE);
			
			// The only break among the filled cases, so the fall-through from case 3 and case 2
			// ends here.
			break;
		}
			
		// Count 0 or a negative count lands here and fills nothing, leaving only see-more visible.
		default:
			break;
		}
		
	}
}
