/*
 * Lets the user pick an export resolution and derives the project's output bitrate from it.
 * onCreate styles the title and labels, then chooses the 640 or 720 output size by screen width
 * through showMbps, which writes both the size and a bitrate placed between minMbps and that
 * size's bitRate. The three buttons act as a single-choice group only through setSelectQuality,
 * and their clicks go to whatever listener the host passes to setOnClickListener.
 */
package com.sylavo.filmmaker.imovie.maker.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.activity.SysConfig;
import com.sylavo.filmmaker.imovie.maker.application.RightVideoApplication;

import mobi.alriro.ffplayerlib.core.VideoOutputSize;
import mobi.alriro.ffplayerlib.core.VideoProject;
import mobi.alriro.lib.sysutillib.ScreenInfoUtil;

public class VideoQualityDialog extends Dialog
{
    private RelativeLayout btn640p;
    private RelativeLayout btn720p;
    private RelativeLayout btn1080p;
    private TextView txt640p;
    private TextView txt720p;
    private TextView txt1080p;
    private TextView txt_dialog_quality;
    private VideoProject videoProject;
    private int maxMbps;
    /**
     * Floor of the interpolation in showMbps.
     */
    private int minMbps = 100000;
    private float nowMbps;
    /**
     * Fraction of the way from minMbps to maxMbps. It is still 1 during the first showMbps call in
     * onCreate, so that call writes the full bitRate before onCreate recomputes the bitrate at
     * 0.63.
     */
    private float bitQualityScale = 1;
    public VideoQualityDialog(Context context, VideoProject videoProject, int themeResId) {
        super(context, themeResId);
        this.videoProject = videoProject;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_video_quality);
        btn640p = (RelativeLayout) findViewById(R.id.btn_640p);
        btn720p = (RelativeLayout) findViewById(R.id.btn_720p);
        btn1080p = (RelativeLayout) findViewById(R.id.btn_1080p);
        txt640p = (TextView) findViewById(R.id.btn_640p_txt);
        txt720p = (TextView) findViewById(R.id.btn_720p_txt);
        txt1080p = (TextView) findViewById(R.id.btn_1080p_txt);
        txt_dialog_quality = (TextView) findViewById(R.id.txt_dialog_quality);
        txt640p.setTypeface(RightVideoApplication.TextFont);
        txt720p.setTypeface(RightVideoApplication.TextFont);
        txt1080p.setTypeface(RightVideoApplication.TextFont);
        txt_dialog_quality.setTypeface(RightVideoApplication.TextFont);
        if (SysConfig.isChina)
        {
            txt_dialog_quality.getPaint().setFakeBoldText(true);
        }

        // Screens at most 640 pixels wide start at the 640 size; every wider screen starts at 720.
        int wid = ScreenInfoUtil.screenWidth(getContext());

        if (wid <= 640) {
            showMbps(VideoOutputSize.DPI_640);
        } else {
            showMbps(VideoOutputSize.DPI_720);
        }

        // From here on the bitrate sits 63% of the way up the range, both here and in every later
        // showMbps call. For a size whose bitRate is 2000000: (2000000 - 100000) * 0.63 + 100000 =
        // 1297000.
        bitQualityScale = 0.63f;

        nowMbps = ((float)(maxMbps - minMbps)) * bitQualityScale;
        nowMbps = nowMbps + ((float) minMbps);
        this.videoProject.setOutBitrate(Math.round(nowMbps));

        videoProject.setMediaCodecQuality(4);
    }

    /**
     * The buttons are only looked up in onCreate, so this must be called after the dialog has been
     * created or shown.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        btn640p.setOnClickListener(listener);
        btn720p.setOnClickListener(listener);
        btn1080p.setOnClickListener(listener);
    }

    /**
     * Clears all three buttons before marking the given view, so only the passed view stays
     * selected among them.
     */
    public void setSelectQuality(View view) {
        btn640p.setSelected(false);
        btn720p.setSelected(false);
        btn1080p.setSelected(false);
        view.setSelected(true);
    }


    /**
     * Takes maxMbps from the chosen size, interpolates with the current bitQualityScale and rounds
     * to the nearest integer, then stores both size and bitrate on the project. Button selection
     * is left untouched.
     */
    public void showMbps(VideoOutputSize size){
        maxMbps = size.bitRate;

        nowMbps = ((float)(maxMbps - minMbps)) * bitQualityScale;
        nowMbps = nowMbps + ((float) minMbps);
        this.videoProject.setOutBitrate(Math.round(nowMbps));
        this.videoProject.setOutputSize(size);
    }
}
