/*
 * Shows a horizontal strip of background resources and reports the one the user taps. The inflated
 * layout's RecyclerView gets a BgAdapter, and the adapter's click callback is relayed to whichever
 * OnItemClickListener was set last. Taps that arrive before any listener is set are dropped.
 * release and the static resetPos only delegate to BgAdapter.
 */
package com.sylavo.filmmaker.imovie.maker.widgets;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.widgets.adapters.BgAdapter;
import com.sylavo.filmmaker.imovie.maker.widgets.adapters.OnClickResListener;

import mobi.alriro.lib.resource.WBRes;

public class CropPicBgBottomView extends FrameLayout {
    public interface OnItemClickListener {
        void itemClick(WBRes res);
    }

    private OnItemClickListener listener;
    private BgAdapter bgAdapter;
    private RecyclerView bgRecyclerView;

    public CropPicBgBottomView(Context context) {
        super(context);
        iniView();
    }

    private void iniView() {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.view_crop_pic_bottom_bg, this, true);
        bgRecyclerView = (RecyclerView) findViewById(R.id.bg_recyclerview);
        bgAdapter = new BgAdapter(getContext());

        bgRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        bgRecyclerView.setAdapter(bgAdapter);
        // The adapter keeps this single relay, so replacing the listener through
        // setOnItemClickListener later needs no rewiring of the adapter.
        bgAdapter.setBgListener(new OnClickResListener() {
            @Override
            public void onClick(WBRes res) {
                if (listener != null) {
                    listener.itemClick(res);
                }
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void release() {
        bgAdapter.release();
    }

    /**
     * Static, so it can be called with no instance. It acts on BgAdapter through a static call,
     * not on this view's adapter instance.
     */
    public static void resetPos() {
        BgAdapter.resetPos();
    }

}
