/*
 * Offers four canvas buttons and keeps one of them marked selected. The choice is remembered in
 * the static selectedPos: 1 through 4 stand for the ori, 11, 45 and 169 buttons, so a newly built
 * view restores the last choice. Button clicks do nothing until setOnClickListener is called. From
 * then on, each click first calls the caller's listener and only afterwards updates the selection
 * and selectedPos.
 */
package com.sylavo.filmmaker.imovie.maker.widgets;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.sylavo.filmmaker.imovie.maker.R;

public class CropPicScaleBottomView extends FrameLayout {
    private View cOriButton, c11Button, c45Button, c169Button;
    /**
     * Shared by every instance and kept for the life of the process. It starts at 2, so the first
     * view built shows the 11 button selected.
     */
    public static int selectedPos = 2;

    public CropPicScaleBottomView(Context context) {
        super(context);
        iniView();
    }

    private void iniView() {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.view_crop_pic_bottom_scale, this, true);
        cOriButton = findViewById(R.id.btn_canvas_ori);
        c11Button = findViewById(R.id.btn_canvas_11);
        c45Button = findViewById(R.id.btn_canvas_45);
        c169Button = findViewById(R.id.btn_canvas_169);
        selectView(getSelectedView(selectedPos));
    }

    @Override
    public void setOnClickListener(@Nullable final OnClickListener l) {
        super.setOnClickListener(l);
        findViewById(R.id.btn_canvas_ori).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (l != null) l.onClick(v);
                selectView(cOriButton);
                selectedPos = 1;
            }
        });
        findViewById(R.id.btn_canvas_11).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (l != null) l.onClick(v);
                selectView(c11Button);
                selectedPos = 2;
            }
        });
        findViewById(R.id.btn_canvas_45).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (l != null) l.onClick(v);
                selectView(c45Button);
                selectedPos = 3;
            }
        });
        findViewById(R.id.btn_canvas_169).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (l != null) l.onClick(v);
                selectView(c169Button);
                selectedPos = 4;
            }
        });
    }

    /**
     * Clears all four buttons before marking one, so only the given button ends up selected. The
     * view passed in must be non-null.
     */
    private void selectView(View view) {
        cOriButton.setSelected(false);
        c11Button.setSelected(false);
        c45Button.setSelected(false);
        c169Button.setSelected(false);
        view.setSelected(true);
    }

    /**
     * Maps a position to its button. Any value outside 1 to 4, for example 0 or 7, falls back to
     * the ori button, the same as case 1.
     */
    private View getSelectedView(int pos) {
        View view;
        switch (pos) {
            case 1:
                view = cOriButton;
                break;
            case 2:
                view = c11Button;
                break;
            case 3:
                view = c45Button;
                break;
            case 4:
                view = c169Button;
                break;
            default:
                view = cOriButton;
                break;
        }
        return view;
    }

}
