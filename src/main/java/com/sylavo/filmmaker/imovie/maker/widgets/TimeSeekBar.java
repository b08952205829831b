/*
 * Draws a horizontal seek bar with eleven tick marks and a rounded handle, which the user drags
 * across 101 snap positions, 0 to 100. Each touch move maps the finger to the nearest position and
 * stores it in nowPosition. The handle's x, handleMove, is then animated toward that position with
 * a cubic ease-out driven by handler posts. The listener is told the position on every move and
 * again on release. setNowPosition jumps the handle with no animation. All drawing sits inside the
 * horizontal padding, so bar coordinates begin at padding.
 */
package com.sylavo.filmmaker.imovie.maker.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sylavo.filmmaker.imovie.maker.R;

import it.sephiroth.android.library.imagezoom.easing.Cubic;
import it.sephiroth.android.library.imagezoom.easing.Easing;

import mobi.alriro.lib.sysutillib.ScreenInfoUtil;

public class TimeSeekBar extends View {

    private Handler mHandler = new Handler();
    private Easing mEasing = new Cubic();
    /**
     * Number of snap positions; the bar is split into lineSum - 1 equal steps.
     */
    private int lineSum = 101;
    private int handleWidth = 3;
    private int handleHeight = 30;
    private int tickMarkHeight = 15;
    private int tickMarkWidth = 1;
    private int barWidth = 2;
    private int barMaxHeight = 40;
    private Paint paint;
    private Paint handlePaint;
    /**
     * The position found by the latest move. nowPosition is the committed target, and handleMove
     * is the handle's current x in bar pixels.
     */
    private int position = 0;
    private int nowPosition = 0;
    private int handleMove = 0;
    private int padding = 30;
    /**
     * True while an animation runs; it keeps a second animation from starting on top of it.
     */
    private boolean isScrollBy;
    private boolean isTouch;
    private PointF pointStart;
    private PointF pointEnd;
    private RectF handleRect;
    private int slideOffset;
    private onSeekBarListener listener;

    public TimeSeekBar(Context context) {
        this(context, null);
    }

    public TimeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        iniView();
    }

    private void iniView() {
        handleWidth = ScreenInfoUtil.dip2px(getContext(), handleWidth);
        handleHeight = ScreenInfoUtil.dip2px(getContext(), handleHeight);
        tickMarkHeight = ScreenInfoUtil.dip2px(getContext(), tickMarkHeight);
        tickMarkWidth = ScreenInfoUtil.dip2px(getContext(), tickMarkWidth);
        barWidth = ScreenInfoUtil.dip2px(getContext(), barWidth);
        barMaxHeight = ScreenInfoUtil.dip2px(getContext(), barMaxHeight);
        padding = ScreenInfoUtil.dip2px(getContext(), padding);

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#666666"));

        handlePaint = new Paint();
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setColor(getContext().getResources().getColor(R.color.app_pink_color));

        pointStart = new PointF();
        pointEnd = new PointF();

        handleRect = new RectF();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Shifts the origin so that x = 0 is the bar's left end, matching handleMove and the touch
        // math, which subtracts padding.
        canvas.translate(padding, 0);
        pointStart.x = 0;
        pointStart.y = barMaxHeight / 2.0f;
        pointEnd.x = getBarWidth();
        pointEnd.y = barMaxHeight / 2.0f;
        paint.setStrokeWidth(barWidth);
        canvas.drawLine(pointStart.x, pointStart.y, pointEnd.x, pointEnd.y, paint);

        paint.setStrokeWidth(tickMarkWidth);
        // Eleven marks split the bar into tenths, each centred vertically on the bar.
        for (int i = 0; i < 11; i++) {
            float x = getBarWidth() / 10f * i;
            pointStart.y = (barMaxHeight - tickMarkHeight) / 2f;
            pointEnd.y = pointStart.y + tickMarkHeight;
            pointStart.x = x;
            pointEnd.x = x;
            canvas.drawLine(pointStart.x, pointStart.y, pointEnd.x, pointEnd.y, paint);
        }

        // The handle rectangle is centred horizontally on handleMove and vertically on the bar.
        handleRect.set(handleMove - handleWidth / 2f, (barMaxHeight - handleHeight) / 2f, handleMove + handleWidth / 2f, (barMaxHeight - handleHeight) / 2f + handleHeight);
        canvas.drawRoundRect(handleRect, handleWidth / 2f, handleWidth / 2f, handlePaint);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning isTouch makes DOWN return true, so the later events of the gesture are
        // delivered; UP returns false.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            isTouch = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            isTouch = false;
            // On release the final nowPosition is reported once more, after the moves.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onChanged(nowPosition);
                    }
                }
            });

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            slideOffset = Math.round(event.getX() - padding);
            float offset = 0;
            position = 0;
            // A finger left of the bar leaves position and offset at 0. A finger right of it pins
            // them to the last position and the bar's end.
            if (slideOffset >= 0) {
                if (slideOffset <= getBarWidth()) {
                    // snap to the nearest of the lineSum positions
                    for (int i = 0; i < lineSum; i++) {
                        // On a 1000 px bar the step is 10 and the tolerance 5: an offset of 237
                        // misses 230 and matches 240, giving position 24.
                        float moveOffset = (float) getBarWidth() / (float) (lineSum - 1) * i;
                        float compare = (float) getBarWidth() / (float) (lineSum - 1) / 2.0f;
                        if (Math.abs(slideOffset - moveOffset) <= compare) {
                            offset = moveOffset;
                            break;
                        }
                        position++;
                    }
                } else {
                    position = lineSum - 1;
                    offset = getBarWidth();
                }
            }

            // While an animation runs, moves update nowPosition only, and the handle catches up
            // when that animation ends.
            if (position != nowPosition) {
                nowPosition = position;
                if (!isScrollBy) {
                    scrollBy(offset - handleMove, 0, 80, Math.round(offset));
                }
            }

            // Posted on every move, even when the position has not changed, so the listener can
            // receive the same value several times.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onChanged(nowPosition);
                    }
                }
            });
        }


        return isTouch;
    }

    public void setNowPosition(int nowPosition) {
        this.nowPosition = nowPosition;
        // Pixel x of the position: position 50 on a 1000 px bar gives 500.
        handleMove = Math.round((float) getBarWidth() / (float) (lineSum - 1) * nowPosition);
        invalidate();
    }

    /**
     * 动画处理
     *
     * @param distanceX
     * @param distanceY
     */
    protected void scrollBy(final float distanceX, final float distanceY, final double durationMs, final int target) {

        // Moves handleMove by distanceX over durationMs and ends exactly at target. distanceY is
        // eased as well, but panBy ignores it.
        final double dx = distanceX;
        final double dy = distanceY;
        final long startTime = System.currentTimeMillis();
        isScrollBy = true;
        mHandler.post(new Runnable() {
            double old_x = 0;
            double old_y = 0;

            @Override
            public void run() {
                long now = System.currentTimeMillis();
                // Clamping to durationMs makes the last step land on the full distance.
                double currentMs = Math.min(durationMs, now - startTime);
                double x = mEasing.easeOut(currentMs, 0, dx, durationMs);
                double y = mEasing.easeOut(currentMs, 0, dy, durationMs);
                // Applies only the change since the previous step, so the eased steps add up to
                // dx.
                panBy((x - old_x), (y - old_y));
                old_x = x;
                old_y = y;
                if (currentMs < durationMs) {
                    mHandler.post(this);
                } else {
                    isScrollBy = false;
                    // panBy adds doubles to an int field and drops the fraction at each step, so
                    // the handle is set to target to remove the drift.
                    handleMove = target;
                    invalidate();
                    // If moves changed nowPosition while this animation ran, a follow-up animation
                    // of the same length carries the handle there.
                    int latest = Math.round((float) getBarWidth() / (float) (lineSum - 1) * nowPosition);
                    if (latest != target) {
                        scrollBy(latest - handleMove, 0, durationMs, latest);
                    }
                }

            }

        });

    }

    private void panBy(double dx, double dy) {
        handleMove += dx;
        invalidate();
    }

    private int getBarWidth() {
        // Bar length without the padding on both sides; it is zero or negative until the view is
        // wider than twice the padding.
        return getWidth() - padding * 2;
    }

    public void setListener(onSeekBarListener listener) {
        this.listener = listener;
    }

    public interface onSeekBarListener {
        void onChanged(int position);
    }

}
