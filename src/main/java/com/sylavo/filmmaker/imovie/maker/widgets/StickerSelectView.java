/*
 * Shows stickers in a ViewPager with a tab strip and a hide button. Construction inflates the
 * layout and builds a StickerPagerAdapter from the host activity's fragment manager, so the view's
 * context must be a FragmentActivityTemplate. The click listener is kept in a field and is pushed
 * into the adapter whenever one exists, so it can be set before or after the adapter is built.
 * dispose releases the tab strip and drops the adapter.
 */
package com.sylavo.filmmaker.imovie.maker.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.widgets.adapters.StickerPagerAdapter;

import mobi.alriro.lib.activity.FragmentActivityTemplate;

public class StickerSelectView extends FrameLayout {

    private static final String SELECT_STICKER_KEY = "sticker_select_view_key";
    private static final int SELECT_STICKER_CODE = 3;
    Context mContext;
    ViewPager mPager;
    StickerPagerAdapter mStickerAdapter;

    private ImageView stickerPathBtn;
    private StickerSelectGridFragment.OnStickerIconItemClickListener listener;
    private StickerPagerTabStrip tab;
    private View btnHide;

    public StickerSelectView(Context context) {
        super(context);
        iniView(context);
    }

    public StickerSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        iniView(context);
    }

    private void iniView(Context context) {
        ((LayoutInflater) getContext().getSystemService("layout_inflater")).inflate(R.layout.view_selector_sticker, this, true);

        mPager = (ViewPager) findViewById(R.id.pager);
        tab = (StickerPagerTabStrip) findViewById(R.id.indicator);
        btnHide = findViewById(R.id.btn_sticker_hide);

        mContext = context;

        setStickerAdapter();
    }

    /**
     * The cast throws ClassCastException if the view was created with any other kind of context.
     */
    private FragmentActivityTemplate getMyContext() {
        return (FragmentActivityTemplate) getContext();
    }

    /**
     * After dispose, setStickerOnClickListener only stores the listener, since mStickerAdapter is
     * then null.
     */
    public void dispose() {
        tab.release();
        if (mStickerAdapter != null) {
            mStickerAdapter.setOnStickerItemClickListener(null);
            mStickerAdapter.clearAll();
            mStickerAdapter = null;
        }
    }

    private void setStickerAdapter() {
        // Clears any previous adapter before replacing it. During construction listener is still
        // null, so the real listener arrives later through setStickerOnClickListener.
        if (mStickerAdapter != null) {
            mStickerAdapter.clearAll();
            mStickerAdapter = null;
        }
        mStickerAdapter = new StickerPagerAdapter(getMyContext().getSupportFragmentManager(), getMyContext());
        mStickerAdapter.setOnStickerItemClickListener(listener);
        mPager.setAdapter(mStickerAdapter);
        // The tab strip is bound only after the pager has its adapter.
        tab.setViewPager(mPager);
    }


    public void setStickerOnClickListener(StickerSelectGridFragment.OnStickerIconItemClickListener listener) {
        this.listener = listener;
        if (mStickerAdapter != null){
            mStickerAdapter.setOnStickerItemClickListener(listener);
        }
    }

    public void setHideClickListener(OnClickListener listener) {
        btnHide.setOnClickListener(listener);
    }
}
