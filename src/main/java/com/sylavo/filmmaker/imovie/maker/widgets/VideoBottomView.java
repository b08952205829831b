/*
 * Bottom toolbar of five buttons inflated from view_video_bottom. When SysConfig.isChina is false,
 * the five labels switch to the application-wide typeface held in RightVideoApplication.TextFont.
 * One click listener is fanned out to every button.
 */
package com.sylavo.filmmaker.imovie.maker.widgets;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.activity.SysConfig;
import com.sylavo.filmmaker.imovie.maker.application.RightVideoApplication;

public class VideoBottomView extends FrameLayout{
    public VideoBottomView(Context context) {
        super(context);
        iniView();
    }


    private void iniView(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_video_bottom, this, true);
        // The label TextViews are looked up by id after inflation, so the layout must contain all
        // five ids.
        if (!SysConfig.isChina){
            ((TextView)findViewById(R.id.txt_touch)).setTypeface(RightVideoApplication.TextFont);
            ((TextView)findViewById(R.id.txt_sticker)).setTypeface(RightVideoApplication.TextFont);
            ((TextView)findViewById(R.id.txt_effect)).setTypeface(RightVideoApplication.TextFont);
            ((TextView)findViewById(R.id.txt_frame)).setTypeface(RightVideoApplication.TextFont);
            ((TextView)findViewById(R.id.txt_music)).setTypeface(RightVideoApplication.TextFont);
        }
    }


    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        // The same listener goes on the container and on each of the five buttons, so callers tell
        // the source apart by the clicked view's id.
        super.setOnClickListener(l);
        findViewById(R.id.btn_touch).setOnClickListener(l);
        findViewById(R.id.btn_sticker).setOnClickListener(l);
        findViewById(R.id.btn_effect).setOnClickListener(l);
        findViewById(R.id.btn_frame).setOnClickListener(l);
        findViewById(R.id.btn_music).setOnClickListener(l);
    }
}
