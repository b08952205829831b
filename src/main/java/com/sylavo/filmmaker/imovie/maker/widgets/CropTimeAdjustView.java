/*
 * Wraps a duration seek bar, its value label and a title, all drawn with the application's shared
 * text font. Every progress change of the bar, whether dragged by the user or set through
 * setDurSeekbarProgress, is forwarded at once to the registered OnSeekBarListener as onStopTouch.
 * The start and stop tracking callbacks do nothing. The view formats no times itself; the label
 * changes only through setDurTimeTxt.
 */
package com.sylavo.filmmaker.imovie.maker.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sylavo.filmmaker.imovie.maker.R;
import com.sylavo.filmmaker.imovie.maker.application.RightVideoApplication;

public class CropTimeAdjustView extends FrameLayout {
    private SeekBar durSeekbar;
    private TextView durTimeTxt;
    private TextView titleTxt;

    private OnSeekBarListener listener;

    public interface OnSeekBarListener {
        void onStopTouch(int progress);
    }

    public void setOnSeekBarListener(OnSeekBarListener listener) {
        this.listener = listener;
    }

    public CropTimeAdjustView(Context context) {
        super(context);
        iniView();
    }

    private void iniView() {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.view_time_seek_bar, this, true);
        durSeekbar = (SeekBar) findViewById(R.id.pic_duration_seek_bar);
        durSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires on each step of a drag, not only on release, so the listener gets a stream
                // of intermediate values. fromUser is ignored, and the value passed on is read
                // back from the bar.
                if (listener != null) {
                    listener.onStopTouch(seekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        durTimeTxt = (TextView) findViewById(R.id.pic_dur_time_txt);
        titleTxt = (TextView) findViewById(R.id.seek_title_txt);
        setTextface(R.id.txt_01s);
        setTextface(R.id.txt_5s);
        setTextface(R.id.txt_10s);
        durTimeTxt.setTypeface(RightVideoApplication.TextFont);
        titleTxt.setTypeface(RightVideoApplication.TextFont);
    }

    /**
     * A change made here also reaches the listener through onProgressChanged when the value
     * differs from the current one. Setting the same value again reports nothing.
     */
    public void setDurSeekbarProgress(int progress) {
        durSeekbar.setProgress(progress);
    }

    public void setDurTimeTxt(String s) {
        durTimeTxt.setText(s);
    }

    /**
     * Takes a string resource id, not literal text.
     */
    public void setTitle(int title) {
        titleTxt.setText(title);
    }

    /**
     * The id must exist in the inflated layout; otherwise findViewById returns null and
     * setTypeface throws a NullPointerException.
     */
    private void setTextface(int id) {
        TextView text = (TextView) findViewById(id);
        text.setTypeface(RightVideoApplication.TextFont);
    }

}
