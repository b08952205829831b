/*
 * Shows one tappable icon per page of a ViewPager in a horizontally scrolling row and keeps the
 * highlight on the shown page. setViewPager rebuilds the row from the adapter, taking icons from
 * it when it implements IconTabProvider, and registers a page listener that moves the highlight. A
 * tap sets the pager's current item, which in turn fires that listener. The icons it receives are
 * kept and recycled when the row is rebuilt or release is called.
 */
package com.sylavo.filmmaker.imovie.maker.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.lib.sysutillib.ScreenInfoUtil;

/**
 * A row of icon tabs, one per page of a ViewPager. Tapping a tab shows its page, and the tab of
 * the shown page is highlighted.
 */
public class StickerPagerTabStrip extends HorizontalScrollView {

    /**
     * Implemented by the pager's adapter to give each tab its icon. The strip recycles the
     * bitmaps in release.
     */
    public interface IconTabProvider {
        /**
         * May return null, which leaves the tab without an icon and keeps nothing for recycling.
         */
        Bitmap getPageIconResBitmap(int position);
    }

    private static final int SELECTED_COLOR = Color.parseColor("#33000000");

    private LinearLayout tabsContainer;
    private ViewPager pager;
    private List<Bitmap> iconBitmaps = new ArrayList<>();
    private int tabWidth;
    private int tabPadding;

    /**
     * Tapping a tab reaches this listener too, through setCurrentItem, so both swipes and taps
     * move the highlight.
     */
    private ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            selectTab(position);
        }
    };

    public StickerPagerTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets the tab row stretch to the strip's width when the tabs are fewer than fit; with
        // more, the row scrolls.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        tabWidth = ScreenInfoUtil.dip2px(context, 52);
        tabPadding = ScreenInfoUtil.dip2px(context, 8);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Call after the pager has its adapter.
     */
    public void setViewPager(ViewPager pager) {
        // Unhooks the earlier pager so it no longer moves this strip's highlight.
        if (this.pager != null) {
            this.pager.removeOnPageChangeListener(pageListener);
        }
        this.pager = pager;
        pager.addOnPageChangeListener(pageListener);

        // Runs while the old tabs are still children, so each is cleared of its bitmap before the
        // bitmaps are recycled.
        recycleIcons();
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            ImageView tab = new ImageView(getContext());
            tab.setScaleType(ImageView.ScaleType.FIT_CENTER);
            tab.setPadding(tabPadding, tabPadding, tabPadding, tabPadding);
            if (adapter instanceof IconTabProvider) {
                Bitmap bmp = ((IconTabProvider) adapter).getPageIconResBitmap(i);
                if (bmp != null) {
                    iconBitmaps.add(bmp);
                }
                tab.setImageBitmap(bmp);
            }
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pager != null) {
                        pager.setCurrentItem(position);
                    }
                }
            });
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(tabWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // The page listener fires only on a change, so the current page is highlighted here once.
        selectTab(pager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            View tab = tabsContainer.getChildAt(i);
            tab.setSelected(i == position);
            tab.setBackgroundColor(i == position ? SELECTED_COLOR : Color.TRANSPARENT);
        }
        // getChildAt gives null for a position outside the row, for example with an empty adapter.
        View tab = tabsContainer.getChildAt(position);
        if (tab != null) {
            // Centres the tab in the strip: with a 360 px strip and a 52 px tab at left 260, the
            // target is 260 - (360 - 52) / 2 = 106.
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }

    /**
     * Detaches from the pager and recycles the tab icons.
     */
    public void release() {
        if (pager != null) {
            pager.removeOnPageChangeListener(pageListener);
            pager = null;
        }
        recycleIcons();
    }

    private void recycleIcons() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            ((ImageView) tabsContainer.getChildAt(i)).setImageBitmap(null);
        }
        for (Bitmap bmp : iconBitmaps) {
            if (!bmp.isRecycled()) {
                bmp.recycle();
            }
        }
        iconBitmaps.clear();
    }
}
