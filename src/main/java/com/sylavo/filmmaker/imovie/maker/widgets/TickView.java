/*
 * Draws a time ruler: short ticks at fixed spacing, a long tick at every fourth, and an mm:ss
 * label at each long tick that gives its share of totalTime. Sizes are written in dp and converted
 * to pixels in the constructor. onDraw reads only viewWidth and totalTime, so the caller supplies
 * them through setViewWidth and setTotalTime before the next draw.
 */
package com.sylavo.filmmaker.imovie.maker.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import mobi.alriro.lib.sysutillib.ScreenInfoUtil;

public class TickView extends View {

        private int tickWidth = 30;//刻度间隔距离
        private int smallTick = 3;//短刻度长度
        private int bigTick = 10;//长刻度长度
        private int strokeWidth = 1;//刻度宽度
        private int textSize = 9;//刻度描述文字size
        private int textBase = 8;//刻度文字基准线
        /**
         * In milliseconds, since its fractions are passed to SimpleDateFormat as time values.
         */
        private long totalTime;//总时长
        private int textOutWidth = 36;//刻度描述文字所占的预留宽度
        private int textOffset = 3;//刻度文字偏移修正距离
        private int viewWidth;
        private Paint paint, textPaint;
        private SimpleDateFormat formatter;

        public TickView(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
            tickWidth = ScreenInfoUtil.dip2px(getContext(), tickWidth);
            smallTick = ScreenInfoUtil.dip2px(getContext(), smallTick);
            bigTick = ScreenInfoUtil.dip2px(getContext(), bigTick);
            strokeWidth = ScreenInfoUtil.dip2px(getContext(), strokeWidth);
            textSize = ScreenInfoUtil.dip2px(getContext(), textSize);
            textBase = ScreenInfoUtil.dip2px(getContext(), textBase);
            textOutWidth = ScreenInfoUtil.dip2px(getContext(), textOutWidth);
            textOffset = ScreenInfoUtil.dip2px(getContext(), textOffset);
            paint = new Paint();
            paint.setStrokeWidth(strokeWidth);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.parseColor("#979797"));

            formatter = new SimpleDateFormat("mm:ss");

            // With the GMT zone a millisecond count formats as elapsed minutes and seconds, so
            // 75000 gives 01:15; only mm:ss is shown, so whole hours do not appear.
            formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));

            textPaint = new Paint();
            textPaint.setTextSize(textSize);
            textPaint.setColor(Color.parseColor("#979797"));
            textPaint.setAntiAlias(true);

        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int viewwidth = viewWidth;
            // A view 900 px wide with a tickWidth of 90 px gives a tickcount of 10, so ticks 0 to
            // 10 are drawn and ticks 0, 4 and 8 are long.
            int tickcount = viewwidth / tickWidth;
                for (int i = 0; i <= tickcount; i++) {
                    int xpos = i * tickWidth;
                    // every fourth tick is a long one
                    if (((i % 4 == 0))) {
                        canvas.drawLine(xpos, 0, xpos, bigTick, paint);
                    } else {
                        canvas.drawLine(xpos, 0, xpos, smallTick, paint);
                    }
                }
                for (int i = 0; i <= tickcount; i += 4) {
                    int xpos = i * tickWidth + textOffset;
                    // Label time is proportional to the tick index: with totalTime 20000 and
                    // tickcount 10, ticks 4 and 8 read 00:08s and 00:16s. When tickcount is 0, the
                    // float division gives NaN, which casts to 0.
                    long nowTime = (long)((float) totalTime * i/tickcount);
                    canvas.drawText(formatter.format(nowTime) + "s", xpos, textBase, textPaint);
                }

        }


    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public int getTextOutWidth() {
        return textOutWidth;
    }

    /**
     * Takes pixels directly; unlike the constructor defaults, the value is not converted from dp.
     */
    public void setTickWidth(int tickWidth) {
        this.tickWidth = tickWidth;

    }

    public void setViewWidth(int vw) {
        viewWidth=vw;
    }
}
