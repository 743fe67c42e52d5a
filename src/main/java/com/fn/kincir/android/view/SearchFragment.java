/*
 * Runs a text search and shows the results for idols, fans, music and video, one list at a time.
 * Pressing the keyboard's search action with non-empty text shows a progress dialog and sends the
 * query. One reply fills all four adapters, and either callback closes the dialog. Tapping a tab
 * header calls setLine, which shows that tab's list and underline and hides the rest. Only the
 * video list reacts to taps, opening the video's URL.
 */
package com.fn.kincir.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fn.kincir.android.R;
import com.fn.kincir.android.adapter.FansSearchAdapter;
import com.fn.kincir.android.adapter.IdolSearchAdapter;
import com.fn.kincir.android.adapter.MusicSearchAdapter;
import com.fn.kincir.android.adapter.VideoSearchAdapter;
import com.fn.kincir.android.db.Sharedpref;
import com.fn.kincir.android.entity.HttpResponse;
import com.fn.kincir.android.entity.Idols;
import com.fn.kincir.android.entity.Search;
import com.fn.kincir.android.server.ServerManager;
import com.fn.kincir.android.server.ServerService;
import com.fn.kincir.android.utils.ProgressUtil;
import com.fn.kincir.android.utils.ReRe;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SearchFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    private View root;
    private EditText mSearch;
    private ListView mIdolListView, mFansListView,
            mMusikListView,
            mVideoListView;
    private ServerService mService;
    private IdolSearchAdapter idolAdapter;
    private FansSearchAdapter fansAdapter;
    private VideoSearchAdapter videoAdapter;
    private MusicSearchAdapter musicAdapter;
    private String token;
    /**
     * Set in onAttach and cleared in onDetach; onCreate and onCreateView use it to read the token
     * and build adapters, and both run while attached.
     */
    private Activity activity;
    /**
     * Replaced on every search and closed by dismiss() from either callback.
     */
    private Dialog progressDialog;

    /**
     * Parallel arrays indexed by tab: 0 idol, 1 fans, 2 music, 3 video. setLine and onClick rely
     * on this same order in both.
     */
    private View[] lines = new View[4];
    private ListView[] lists = new ListView[4];

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mService = ServerManager.getService();
        // onAttach has already run, so activity is set when the token is read here.
        token = Sharedpref.read("profile", "token", activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_search, container, false);

        RelativeLayout parentIdola = (RelativeLayout) root.findViewById(R.id.search_idola);
        RelativeLayout parentFans = (RelativeLayout) root.findViewById(R.id.search_fans);
        RelativeLayout parentMusik = (RelativeLayout) root.findViewById(R.id.search_musik);
        RelativeLayout parentVideo = (RelativeLayout) root.findViewById(R.id.search_video);

        ((TextView) parentIdola.findViewById(R.id.text_2)).setText(getResources().getString(R.string.idola));
        ((TextView) parentFans.findViewById(R.id.text_2)).setText(getResources().getString(R.string.fansatauteman));
        ((TextView) parentMusik.findViewById(R.id.text_2)).setText(getResources().getString(R.string.musik));
        ((TextView) parentVideo.findViewById(R.id.text_2)).setText(getResources().getString(R.string.video));

        lines[0] = parentIdola.findViewById(R.id.line);
        lines[1] = parentFans.findViewById(R.id.line);
        lines[2] = parentMusik.findViewById(R.id.line);
        lines[3] = parentVideo.findViewById(R.id.line);

        // Only the idol underline starts visible, matching tab 0.
        lines[0].setVisibility(View.VISIBLE);

        parentIdola.setOnClickListener(this);
        parentFans.setOnClickListener(this);
        parentMusik.setOnClickListener(this);
        parentVideo.setOnClickListener(this);

        mSearch = (EditText) root.findViewById(R.id.search_edit_text);
        mIdolListView = (ListView) root.findViewById(R.id.search_idol_result);
        mFansListView = (ListView) root.findViewById(R.id.search_fans_result);
        mMusikListView = (ListView) root.findViewById(R.id.search_musik_result);
        mVideoListView = (ListView) root.findViewById(R.id.search_video_result);

        lists[0] = mIdolListView;
        lists[1] = mFansListView;
        lists[2] = mMusikListView;
        lists[3] = mVideoListView;

        idolAdapter = new IdolSearchAdapter(activity, token);
        fansAdapter = new FansSearchAdapter(activity, token);
        videoAdapter = new VideoSearchAdapter(activity, token);
        musicAdapter = new MusicSearchAdapter(activity, token);

        mIdolListView.setAdapter(idolAdapter);
        mFansListView.setAdapter(fansAdapter);
        mVideoListView.setAdapter(videoAdapter);
        mMusikListView.setAdapter(musicAdapter);

        // Only the video list gets a listener, so taps on idol, fan or music rows do nothing here.
        mVideoListView.setOnItemClickListener(this);

        mSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Empty or missing text sends no request, yet the search action is still
                    // reported as handled; other actions return false and keep their default
                    // handling.
                    if (mSearch.getText() != null && !TextUtils.isEmpty(mSearch.getText().toString())) {
                        // A new dialog is stored before the request so the callback can close it.
                        progressDialog = ProgressUtil.show(activity);
                        String input = mSearch.getText().toString();
                        mService.search(token, input, callbackSearch);
                    }
                    handled = true;
                }
                return handled;
            }
        });

        return root;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Both branches open the video URL with ACTION_VIEW, so the system picks an app for either
        // source.
        Search.VideoSearch video = videoAdapter.getItem(position);
        if (video.getVideoSource().contains("youtube")) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(video.getVideoUrl()));
            startActivity(i);

        } else {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(video.getVideoUrl()));
            startActivity(i);
        }
    }

    // Callback area

    private Callback<HttpResponse<Search.Response>> callbackSearch = new Callback<HttpResponse<Search.Response>>() {
        @Override
        public void failure(RetrofitError re) {
            ReRe.logError(re);
            // Closing the dialog on failure keeps the screen from staying blocked when the request
            // fails.
            dismiss();
        }

        @Override
        public void success(HttpResponse<Search.Response> response, Response r) {
            // One reply carries all four result kinds, and each adapter's data is replaced by it,
            // so results from an earlier search do not stay in any list.
            Search.Response d = response.getResult();
            Search.Data data = d.getData();
            List<Idols.Idol> idols = data.getIdols();
            idolAdapter.setData(idols);
            mIdolListView.invalidate();

            List<Search.UserSearch> users = data.getUsers();
            fansAdapter.setData(users);
            mFansListView.invalidate();

            List<Search.VideoSearch> videos = data.getVideos();
            videoAdapter.setData(videos);
            mVideoListView.invalidate();

            List<Search.MusicSearch> music = data.getSounds();
            musicAdapter.setData(music);
            mMusikListView.invalidate();

            // Dismissed only after all four adapters hold the new data.
            dismiss();

        }
    };

    private void dismiss() {
        // The null check covers a callback with no dialog stored, and isShowing skips a dialog
        // that is already closed.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        // Maps each header's id to its index in lines and lists.
        switch (v.getId()) {
            case R.id.search_idola:
                setLine(0);
                break;
            case R.id.search_fans:
                setLine(1);
                break;
            case R.id.search_musik:
                setLine(2);
                break;
            case R.id.search_video:
                setLine(3);
                break;
        }
    }

    private void setLine(int position) {
        // For position 2, lines[2] and lists[2] become visible, while the other three underlines
        // turn INVISIBLE, keeping their space, and their lists turn GONE, giving up their space in
        // the layout.
        for (int i = 0; i < lines.length; i++) {
            if (i == position) {
                lines[i].setVisibility(View.VISIBLE);
                lists[i].setVisibility(View.VISIBLE);
            } else {
                lines[i].setVisibility(View.INVISIBLE);
                lists[i].setVisibility(View.GONE);
            }
        }
    }
}
