/*
 * Inflates four direction buttons (left, right, mirror, flip) and routes all of them, plus this
 * view itself, to one click listener supplied by the caller. The view does nothing else on a
 * click, so the listener must tell the buttons apart by the clicked view's id.
 */
package com.sylavo.filmmaker.imovie.maker.widgets;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.sylavo.filmmaker.imovie.maker.R;

public class CropVideoDirectionBottomView extends FrameLayout {

    public CropVideoDirectionBottomView(Context context) {
        super(context);
        iniView();
    }

    private void iniView() {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.view_crop_video_driection_bottom, this, true);
    }

    @Override
    public void setOnClickListener(@Nullable final OnClickListener l) {
        super.setOnClickListener(l);
        findViewById(R.id.btn_direction_left).setOnClickListener(l);
        findViewById(R.id.btn_direction_right).setOnClickListener(l);
        findViewById(R.id.btn_direction_mirror).setOnClickListener(l);
        findViewById(R.id.btn_direction_flip).setOnClickListener(l);
    }
}
