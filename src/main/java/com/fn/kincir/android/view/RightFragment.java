/*
 * Shows the signed-in user's idols in a side menu and opens idol screens from it. onCreate reads
 * the stored token and uid, requests the first page of idols and listens for local "update"
 * broadcasts that repeat that request. callbackIdols puts the reply into the adapter, keeps the
 * next-page offset and writes the total into the header label. "See more" and item clicks clear
 * the back stack, add an idol fragment over HomeActivity's main fragment and toggle the sliding
 * menu.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fn.kincir.android.HomeActivity;
import com.fn.kincir.android.R;
import com.fn.kincir.android.SearchActivity;
import com.fn.kincir.android.adapter.IdolSearchAdapter;
import com.fn.kincir.android.db.Sharedpref;
import com.fn.kincir.android.entity.HttpResponse;
import com.fn.kincir.android.entity.Idols;
import com.fn.kincir.android.server.ServerManager;
import com.fn.kincir.android.server.ServerService;
import com.fn.kincir.android.utils.Logger;
import com.fn.kincir.android.utils.PaginationUtil;
import com.fn.kincir.android.utils.ReRe;
import com.fn.kincir.android.widget.ArialText;

import java.io.Serializable;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RightFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private View root;
    private IdolSearchAdapter idolAdapter;
    private ServerService mService;
    private String token;
    private String userId;
    /**
     * Header label that shows the server's total idol count.
     */
    private ArialText numIdola;
    /**
     * Passed as text to every getIdols call here, so each fetch asks for the first page of at most
     * 30 idols.
     */
    public static final String LIMIT = "30";
    public static final String OFFSET = "0";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Token and uid are read once and reused for the first fetch, each "update" refetch and
        // the adapter.
        token = Sharedpref.read("profile", "token", getActivity());
        userId = Sharedpref.read("profile", "uid", getActivity());

        mService = ServerManager.getService();
        // Runs before onCreateView, so the reply may arrive before or after the adapter and views
        // exist; success() dereferences idolAdapter, idolListView and numIdola without checking,
        // and does nothing once the fragment is detached.
        mService.getIdols(token, userId, OFFSET, LIMIT, null, callbackIdols);

        // Registered in onCreate and removed in onDestroy, so refetches follow the fragment's
        // lifetime rather than its view's.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver,
                new IntentFilter("update"));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_right_menu, container, false);

        numIdola = (ArialText) root.findViewById(R.id.fragment_right_idola_saya);

        idolListView = (ListView) root.findViewById(R.id.fragment_right_menu_listview);
        // The adapter is rebuilt each time the view is created, so a recreated view starts empty
        // until the next successful fetch.
        idolAdapter = new IdolSearchAdapter(getActivity(), token);
        idolListView.setAdapter(idolAdapter);
        idolListView.setOnItemClickListener(this);

        LinearLayout seeMore = (LinearLayout) root.findViewById(R.id.fragment_right_menu_plus_seemore);
        seeMore.setOnClickListener(this);

        root.findViewById(R.id.fragment_right_menu_edit_text_search).setOnClickListener(this);
        return root;
    }

    /**
     * Shared by the first request and every broadcast refetch; its replies all write into the same
     * adapter and views.
     */
    private Callback<HttpResponse<Idols.Response>> callbackIdols = new Callback<HttpResponse<Idols.Response>>() {
        @Override
        public void failure(RetrofitError re) {
            ReRe.logError(re);
        }

        @Override
        public void success(HttpResponse<Idols.Response> response, Response r) {
            // A menu already detached has nothing left to fill.
            if (getActivity() == null) return;
            Idols.Response data = response.getResult();
            List<Idols.Idol> idolList = data.getData();

            HttpResponse.Pagination pagination = response.getPagination();
            // Stays empty when the reply has no next link, which means no further page; "see more"
            // passes it on as it is.
            String offset = "";
            if (pagination != null && pagination.getNext() != null)
                offset = PaginationUtil.extractOffset(pagination.getNext());

            // hanya tampilkan 5 idola
            if(data.getCount() > 5){
                idolAdapter.setSize(5);
            }

            idolAdapter.setOffset(offset);
            // Replaces the held list, so an "update" refetch of the first page shows each idol once.
            idolAdapter.setData(idolList);
            idolListView.invalidate();

            // The label shows the server's total, not the list size: 42 idols give "42" even
            // though one page holds at most 30.
            String count = String.valueOf(data.getCount());
            String val = String.format(getActivity().getResources().getString(R.string.idola_saya), count);
            numIdola.setText(val);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_right_menu_plus_seemore:

                // The list is cast to Serializable for the bundle, so the adapter's list must be a
                // serializable List implementation or this cast throws.
                List<Idols.Idol> idolList = idolAdapter.getData();
                IdolFragment mainFragment = new IdolFragment();
                Bundle bundle = new Bundle();
                Logger.e("f.ninaber", "Scroll right fragment : " + idolAdapter.getOffset());
                bundle.putString("offset", idolAdapter.getOffset());
                bundle.putSerializable("friend_req_item", (Serializable) idolList);
                mainFragment.setArguments(bundle);

                FragmentManager manager = getActivity().getSupportFragmentManager();
                // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so only one
                // menu-opened screen sits above the main fragment.
                manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                FragmentTransaction transaction = manager.beginTransaction();
                // Adding instead of replacing keeps HomeActivity's main fragment alive but hidden,
                // and the back-stack entry shows it again when popped.
                transaction.add(R.id.fragment_container, mainFragment)
                        .hide(((HomeActivity) getActivity()).mainFragment)
                        .addToBackStack(null);

                transaction.commit();

                ((HomeActivity) getActivity()).getSlidingMenu().toggle();
                break;
            case R.id.fragment_right_menu_edit_text_search:
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        IdolMainFragment mainFragment = new IdolMainFragment();
        Idols.Idol idol = idolAdapter.getItem(position);
        // A null item still opens IdolMainFragment, only without arguments.
        if(idol!=null){
            Bundle bundle = new Bundle();
            bundle.putString("uid_idol", String.valueOf(idol.getId()));
            bundle.putString("url_idol", idol.getUrl());
            mainFragment.setArguments(bundle);
        }

        FragmentManager manager = getActivity().getSupportFragmentManager();
        manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(R.id.fragment_container, mainFragment)
                .hide(((HomeActivity) getActivity()).mainFragment)
                .addToBackStack(null);

        transaction.commit();
        ((HomeActivity) getActivity()).getSlidingMenu().toggle();
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String filter = intent.getStringExtra("filter_update");

            // A broadcast without "filter_update" makes filter null and throws here.
            if (filter.contentEquals("update_idol")) {
                // update data Idola saya
                mService.getIdols(token, userId, OFFSET, LIMIT, null, callbackIdols);
            }
        }
    };

    /**
     * Set in onCreateView and read by the success callback to redraw the list.
     */
    private ListView idolListView;
}
