/*
 * Playback bar inflated from view_video_control. It shows the current and total time as text and
 * routes clicks on its play button to a caller-supplied listener.
 */
package com.sylavo.filmmaker.imovie.maker.widgets;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sylavo.filmmaker.imovie.maker.R;

public class VideoControlView extends FrameLayout {
    private TextView nowTime;
    private TextView totalTime;
    /**
     * This keeps the last string passed to setNowTime, so getNowTime returns it without reading
     * the TextView.
     */
    private String nowTimeStr;
    public VideoControlView(@NonNull Context context) {
        super(context);
        iniView();
    }

    public VideoControlView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        iniView();
    }

    private void iniView(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_video_control, this, true);
        nowTime = (TextView) findViewById(R.id.txt_now_time);
        totalTime = (TextView) findViewById(R.id.txt_total_time);
    }
    public void setNowTime(String time){
        nowTimeStr = time;
        nowTime.setText(time);
    }

    public void setTotalTime(String time){
        totalTime.setText(time);
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        // Only the play button receives the listener; super is not called, so the container itself
        // gets none.
        findViewById(R.id.btn_play_back).setOnClickListener(l);
    }

    /**
     * This returns null until setNowTime has been called.
     */
    public String getNowTime() {
        return nowTimeStr;
    }
}
