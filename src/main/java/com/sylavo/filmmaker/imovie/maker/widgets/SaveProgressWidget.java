/*
 * Circular progress spinner: draws an arc whose sweep is progress out of 1000 of a full circle.
 * While running, it rotates the whole canvas by canvasAngle. start launches a background thread
 * that, every 20 ms, posts a step to the Handler; the step adds 2 degrees and redraws. stop clears
 * the flag so the loop exits.
 */
package com.sylavo.filmmaker.imovie.maker.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import mobi.alriro.lib.sysutillib.ScreenInfoUtil;

public class SaveProgressWidget extends View {
    private int strokeWidth;
    private int progress;
    private Paint paint;
    /**
     * new Handler() binds to the looper of the thread that constructs the view, so the posted
     * steps run there and may call invalidate directly.
     */
    private Handler handler = new Handler();
    private boolean isRun;
    private float canvasAngle;

    public SaveProgressWidget(Context context) {
        super(context);
        iniView();
    }

    public SaveProgressWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        iniView();
    }

    private void iniView() {
        paint = new Paint();
        strokeWidth = ScreenInfoUtil.dip2px(getContext(), 3);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.parseColor("#FF00CA"));
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.rotate(canvasAngle, getWidth() / 2, getHeight() / 2);
        // Progress is in thousandths of a turn: 250 gives 90 degrees, and 1000 gives a full
        // circle.
        int angle = Math.round(360 * ((float) progress / 1000));
        // Insetting the oval by the stroke width keeps the stroke, which is centred on the path,
        // inside the view bounds.
        canvas.drawArc(new RectF(strokeWidth, strokeWidth, getWidth() - strokeWidth, getHeight() - strokeWidth), 0, angle, false, paint);
    }

    /**
     * Each call starts a new thread; stop ends it after its current sleep.
     */
    public void start() {
        isRun = true;
        new Thread() {
            @Override
            public void run() {
                while (isRun) {
                    try {
                        sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 2 degrees per 20 ms tick is about 100 degrees per second, roughly
                            // one turn every 3.6 s; the angle wraps to 0 after passing 360.
                            canvasAngle = canvasAngle + 2;
                            if (canvasAngle > 360) {
                                canvasAngle = 0;
                            }
                            invalidate();
                        }
                    });
                }
            }
        }.start();
    }

    public void stop() {
        isRun = false;
    }

    /**
     * Only stores the value; it appears on the next redraw, which the running spinner triggers
     * every tick.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }
}
