/*
 * Backs a list of idol rows, each with a picture, name, fan count and a plus button, from a list
 * of Idols.Idol held by reference. getView recycles row views through a holder kept in each view's
 * tag, clears the row in resetView and then binds the item at that position. Tapping the plus
 * button shows a progress dialog and sends a fansTo request with the stored token. The callback
 * updates that idol's fan flag from the reply type, refreshes the list, sends a local "update"
 * broadcast and closes the dialog. size caps the visible rows, while maxId and offset are only
 * stored for callers to page with.
 */
package com.fn.kincir.android.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.fn.kincir.android.R;
import com.fn.kincir.android.entity.FansTo;
import com.fn.kincir.android.entity.HttpResponse;
import com.fn.kincir.android.entity.Idols;
import com.fn.kincir.android.entity.User;
import com.fn.kincir.android.server.ServerManager;
import com.fn.kincir.android.server.ServerService;
import com.fn.kincir.android.utils.ProgressUtil;
import com.fn.kincir.android.utils.ReRe;
import com.fn.kincir.android.widget.ArialText;
import com.fn.kincir.android.widget.CircleImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class IdolSearchAdapter extends BaseAdapter {

    /**
     * Holder of the row being bound; getView sets it before resetView and the binding code read
     * it.
     */
    private IdolHolder mHolder;
    private Context context;
    private List<Idols.Idol> idolList;
    private String token;
    private ServerService mService;
    private Dialog progressDialog;

    private String maxId;

    /**
     * 0 shows the whole list, and a positive value caps getCount; for example, size 5 with 12
     * idols gives 5 rows, and with 3 idols gives 3.
     */
    private int size;


    public IdolSearchAdapter(Context context, String token) {
        super();
        this.context = context;
        this.token = token;
        mService = ServerManager.getService();
    }
    public void setSize(int size) {
        this.size = size;
    }

    public void setMaxId(String maxId) {
        this.maxId = maxId;
    }

    public String getMaxId() {
        return maxId;
    }

    /**
     * Offset of the next page, for the right menu's "see more".
     */
    private String offset;

    public void setOffset(String offset) {
        this.offset = offset;
    }

    public String getOffset() {
        return offset;
    }

    @Override
    public int getCount() {
        // With size set, the count is size, or the list length when the list is shorter.
        return (size==0) ? (idolList != null ? idolList.size() : 0)
                : (idolList != null ? Math.min(size, idolList.size()) : 0);
    }

    @Override
    public Idols.Idol getItem(int position) {
        // Reads the list directly, so a null list or an out-of-range position throws.
        return idolList.get(position);
    }

    public void setData(List<Idols.Idol> idolList) {
        this.idolList = idolList;
        notifyDataSetChanged();
    }

    public List<Idols.Idol> getData() {
        return idolList;
    }

    /**
     * When either list is null the incoming one is kept as is. A first append therefore adopts the
     * caller's list object, and later appends add into that same object. Appending null clears the
     * data.
     */
    public void appendData(List<Idols.Idol> idolList) {
        if (this.idolList != null && idolList != null) {
            this.idolList.addAll(idolList);
        }
        else {
            this.idolList = idolList;
        }

        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable ids; every position reports 0.
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {

            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.adapter_idol_search_item, null);

            mHolder = new IdolHolder();
            mHolder.foto                = (CircleImageView) v
                    .findViewById(R.id.idol_adapter_picture);
            mHolder.name                = (ArialText) v.findViewById(R.id.idol_adapter_name);
            mHolder.fans                = (ArialText) v.findViewById(R.id.idol_adapter_fans);
            mHolder.button              = (Button) v
                    .findViewById(R.id.idol_adapter_add_button);


            v.setTag(mHolder);

        }

        else {

            mHolder = (IdolHolder) v.getTag();

        }

        // Clears the text, the image and any pending Picasso load left by the item this view
        // showed before, so a late image cannot land on this row.
        resetView();

        final Idols.Idol idol = idolList.get(position);
        String name                             = idol.getName();

        String fans                             = String.valueOf(idol.getFans());
        // The fan count fills the R.string.fans format template.
        String strFans                          = String.format(context.getResources()
                .getString(R.string.fans), fans);

        final User.Response.Photo photo        = idol.getPhoto();

        // With no photo or an empty medium URL, the picture stays blank, because resetView cleared
        // it and no placeholder load runs.
        if(photo != null) {
            if (!TextUtils.isEmpty(photo.getMedium())) {
                Picasso.with(context)
                        .load(photo.getMedium())
                        .placeholder(R.drawable.ic_default_pic)
                        .into(mHolder.foto);
            }
        }

        mHolder.name.setText(name);
        mHolder.fans.setText(strFans);

        // The listener is replaced on every bind, so it captures this row's idol rather than the
        // idol the recycled view first showed.
        mHolder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                progressDialog  = ProgressUtil.show(context);

                FansTo.Request request = new FansTo.Request();

                request.setAccessToken(token);

                mService.fansTo(String.valueOf(idol.getId()), request, fansToCallback(idol));


            }

        });

        // When the user is already a fan, the button gets the Unfans text but is hidden while
        // keeping its layout space; otherwise it shows the plus text.
        if (idol.isIsfans()) {
            mHolder.button.setText("Unfans");
            mHolder.button.setVisibility(View.INVISIBLE);
        } else {
            mHolder.button.setText(context.getResources().getString(R.string.plus));
            mHolder.button.setVisibility(View.VISIBLE);
        }

        return v;

    }

    private static class IdolHolder {

        CircleImageView foto;
        ArialText name;
        ArialText fans;
        Button button;

    }

    private void resetView() {

        mHolder.name.setVisibility(View.VISIBLE);
        mHolder.foto.setVisibility(View.VISIBLE);

        mHolder.foto.setImageBitmap(null);
        Picasso.with(context).cancelRequest(mHolder.foto);
        mHolder.name.setText("");
        mHolder.fans.setText("");

    }

    /**
     * Built per tap and bound to the tapped idol, so the reply updates that object even if rows
     * were recycled meanwhile.
     */
    private Callback<HttpResponse<FansTo.Response>> fansToCallback(final Idols.Idol idol) {
        return new Callback<HttpResponse<FansTo.Response>>() {
            @Override
            public void failure(RetrofitError error) {
                ReRe.logError(error);
                dismiss();
            }

            @Override
            public void success(HttpResponse<FansTo.Response> args, Response response) {

                FansTo.Response data = args.getResult();

                // A "fans" reply marks the idol as followed and an "unfans" reply clears the flag.
                // Any other type, or a null result, changes nothing but still broadcasts below.
                if (data != null && data.getType().equalsIgnoreCase("fans")) {
                    idol.setIsfans(true);
                    notifyDataSetChanged();
                }

                if (data != null && data.getType().equalsIgnoreCase("unfans")) {
                    idol.setIsfans(false);
                    notifyDataSetChanged();
                }

                // Sent after every successful reply with action "update" and extra
                // filter_update=update_idol, so receivers registered for that action can reload.
                Intent i = new Intent("update");
                i.putExtra("filter_update", "update_idol");

                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                dismiss();

            }
        };
    }

    /**
     * Covers the case where no tap has created a dialog yet, or the dialog was already closed.
     */
    private void dismiss() {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }

}
