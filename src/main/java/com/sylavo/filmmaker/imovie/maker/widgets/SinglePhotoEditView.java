/*
 * Hosts a bottom bar of six photo-edit buttons inside a horizontal scroll view, made wider than
 * the screen so that it can scroll. Initialisation inflates the layout, gives both the scroller
 * and the button row a minimum width, and applies the app font to the six labels. onSizeChanged
 * then fixes the row width. The first time any instance in the process is sized, it also scrolls
 * the bar right and back, which shows that more buttons lie off screen. One listener, set through
 * setOnClickListener, serves the container and every button.
 */
package com.sylavo.filmmaker.imovie.maker.widgets;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.application.RightVideoApplication;

import mobi.alriro.lib.sysutillib.ScreenInfoUtil;

public class SinglePhotoEditView extends FrameLayout {

    /**
     * Static, so the scroll hint plays once per process across all instances, not once per view.
     */
    private static boolean isScroll;
    private View buttonsLayout;
    private int buttonWidth;
    private Handler handler;
    private HorizontalScrollView bottomScroll;

    public SinglePhotoEditView(Context context) {
        super(context);
        handler = new Handler();
        iniView();
    }

    static {
        isScroll = true;
    }

    private void iniView() {
        ((LayoutInflater) getContext().getSystemService("layout_inflater")).inflate(R.layout.view_single_photo_edit, this, true);
        // The division happens first: a 1080 px screen gives 1080 / 5 = 216, and 216 * 6 = 1296
        // px, about six fifths of the screen.
        buttonWidth = (ScreenInfoUtil.screenWidth(getContext()) / 5) * 6;
        bottomScroll = (HorizontalScrollView) findViewById(R.id.hor_scroll_view);
        bottomScroll.setMinimumWidth(buttonWidth);
        buttonsLayout = findViewById(R.id.crop_pic_bottom_btn_ll);
        buttonsLayout.setMinimumWidth(buttonWidth);
        setTextface(R.id.txt_ok_bottom);
        setTextface(R.id.txt_time_bottom);
        setTextface(R.id.txt_mirror_bottom);
        setTextface(R.id.txt_filp_bottom);
        setTextface(R.id.txt_rotate_bottom);
        setTextface(R.id.txt_copy_bottom);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The row is never narrower than the screen: it takes buttonWidth when that is wider,
        // otherwise the full screen width.
        if (ScreenInfoUtil.screenWidth(getContext()) < buttonWidth) {
            buttonsLayout.getLayoutParams().width = buttonWidth;
            buttonsLayout.requestLayout();
        } else {
            buttonsLayout.getLayoutParams().width = ScreenInfoUtil.screenWidth(getContext());
            buttonsLayout.requestLayout();
        }
        if (isScroll) {
            isScroll = false;
            // Scrolls right one second after the first size change, then back at 2300 ms; the
            // distance is buttonWidth passed through dip2px.
            this.handler.postDelayed(new Runnable() {
                public void run() {
                    bottomScroll.smoothScrollBy(ScreenInfoUtil.dip2px(getContext(), (float) buttonWidth), 0);
                }
            }, 1000);
            this.handler.postDelayed(new Runnable() {
                public void run() {
                    bottomScroll.smoothScrollBy(-ScreenInfoUtil.dip2px(getContext(), (float) buttonWidth), 0);
                }
            }, 2300);
        }
    }

    /**
     * The same listener gets clicks from this view and from all six buttons, so it has to tell
     * them apart by the clicked view's id.
     */
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        super.setOnClickListener(l);
        findViewById(R.id.crop_selected_time_btn).setOnClickListener(l);
        findViewById(R.id.crop_selected_mirror_btn).setOnClickListener(l);
        findViewById(R.id.crop_selected_filp_btn).setOnClickListener(l);
        findViewById(R.id.crop_selected_rotate_btn).setOnClickListener(l);
        findViewById(R.id.crop_selected_copy_btn).setOnClickListener(l);
        findViewById(R.id.crop_selected_ok_btn).setOnClickListener(l);
    }

    private void setTextface(int id) {
        TextView text = (TextView) findViewById(id);
        text.setTypeface(RightVideoApplication.TextFont);
    }
}
