/*
 * Timeline strip that draws each part in the list as a full-height translucent block. Block edges
 * are placed by start and end time as fractions of totalTime across the view width. A part whose
 * end is Long.MAX_VALUE is still open and stretches to playTime, and setPlayTime redraws so it
 * grows. Colours cycle through five entries and are remembered per hash code, so a part keeps its
 * colour across redraws.
 */
package com.sylavo.filmmaker.imovie.maker.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import mobi.alriro.ffplayerlib.core.PartInterface;

public class ShowPartTimeView extends View {
    private Paint paint;
    private long totalTime;
    private RectF rect;
    private long playTime;
    /**
     * Maps a part's hashCode to the colour it got the first time it was drawn.
     */
    private HashMap<Integer, Integer> colorMap;

    public ShowPartTimeView(Context context) {
        super(context);
        iniView();
    }

    public ShowPartTimeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        iniView();
    }

    private void iniView() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        rect = new RectF();

        colorMap = new HashMap<>();
    }

    /**
     * E2 alpha makes these about 89% opaque.
     */
    private int[] acolors = {Color.parseColor("#E2FFFC00") //黄
            , Color.parseColor("#E200FFC6") //蓝
            , Color.parseColor("#E2D400FF") //紫
            , Color.parseColor("#E2FF75BA") //粉
            , Color.parseColor("#E200EDFF")};//天蓝
    private int[] colors = {Color.parseColor("#FFFC00") //黄
            , Color.parseColor("#00FFC6") //蓝
            , Color.parseColor("#D400FF") //紫
            , Color.parseColor("#FF75BA") //粉
            , Color.parseColor("#00EDFF")};//天蓝

    private List<? extends PartInterface> partList;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (partList != null) {
            int i = 0;
            for (PartInterface partInterface : partList) {
                // Cycles the palette by list position: the sixth part starts again at the first
                // colour.
                if (i >= acolors.length) {
                    i = 0;
                }
                // A colour is assigned only the first time a hash code is seen, so later
                // reordering or removals do not recolour existing parts.
                Integer c = colorMap.get(partInterface.hashCode());
                if (c == null) {
                    colorMap.put(partInterface.hashCode(), acolors[i]);
                    paint.setColor(acolors[i]);
                } else {
                    paint.setColor(c);
                }
                // Time-to-pixel scaling: with totalTime 10000 and a 500 px width, a start of 2000
                // gives 100 px. totalTime must be set before parts are drawn.
                float s = (float) (partInterface.getStartTime() / (double) totalTime) * getWidth();
                float e;
                // Long.MAX_VALUE marks a part with no end yet, so its block ends at the current
                // play time.
                if (partInterface.getEndTime() == Long.MAX_VALUE) {
                    e = (float) (playTime / (double) totalTime) * getWidth();
                } else {
                    e = (float) (partInterface.getEndTime() / (double) totalTime) * getWidth();
                }
                rect.set(s, 0, e, getHeight());

                canvas.drawRect(rect, paint);
                i++;
            }
        }
    }

    private Comparator<PartInterface> comparator = new Comparator<PartInterface>() {
        @Override
        public int compare(PartInterface o1, PartInterface o2) {
            long d1 = o1.getEndTime() - o1.getStartTime();
            long d2 = o2.getEndTime() - o2.getStartTime();
            return d1 > d2 ? -1 : d1 < d2 ? 1 : 0;
        }
    };

    /**
     * Stores only; the new scale shows on the next redraw.
     */
    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public void setPlayTime(long playTime) {
        this.playTime = playTime;
        if (partList != null) {
            invalidate();
        }
    }

    /**
     * The last element of the list is treated as the selected part; an empty or missing list gives
     * null.
     */
    public PartInterface getSelectPart() {//获取列表中最后一个
        if (partList != null && partList.size() > 0) {
            return partList.get(partList.size() - 1);
        }
        return null;
    }

    /**
     * The list is kept by reference, so later changes to it by the caller appear on the next
     * redraw.
     */
    public void setPartList(List<? extends PartInterface> partList) {
        this.partList = partList;
        invalidate();
    }
}
