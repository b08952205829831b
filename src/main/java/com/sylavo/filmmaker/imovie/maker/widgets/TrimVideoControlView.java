/*
 * Draws a trim range over a timeline strip as a stroked frame between two bitmap handles, and lets
 * the user drag either handle sideways. Times map to x as a fraction of totalTime times viewWidth,
 * so setTotalTime, setStartTime, setEndTime and setViewWidth must all be called before the first
 * draw. A drag turns finger movement back into a time delta, and each accepted step updates
 * startTime or endTime. Each accepted step is also reported to the listener and triggers a redraw.
 */
package com.sylavo.filmmaker.imovie.maker.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sylavo.filmmaker.imovie.maker.R;

import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.lib.sysutillib.ScreenInfoUtil;

public class TrimVideoControlView extends View {
    private int lifeColor = Color.parseColor("#FF00CA");

    /**
     * These sizes are in dp and are converted to pixels once in iniView, which overwrites the
     * fields with the pixel values.
     */
    private int thumbWidth = 14;
    private int thumbHeight = 60;
    private int strokeWidth = 2;
    /**
     * This is the pixel width that totalTime spans; it is set from outside and is not taken from
     * the measured size.
     */
    private int viewWidth;
    private Bitmap sThumbBitmap;
    private Bitmap eThumbBitmap;
    private Paint framePaint;
    private RectF sThumbRect;
    private RectF eThumbRect;
    private RectF frameRect;

    private long totalTime;
    private long startTime;
    private long endTime;
    private TrimControlListener listener;
    private long playTime;
    private Paint playPaint;

    public TrimVideoControlView(Context context) {
        super(context);
        iniView();
    }

    public TrimVideoControlView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        iniView();
    }

    /**
     * Paints, reusable rects and both handle bitmaps are created once here, so onDraw only refills
     * the rects.
     */
    private void iniView(){
        thumbWidth = ScreenInfoUtil.dip2px(getContext(), thumbWidth);
        thumbHeight = ScreenInfoUtil.dip2px(getContext(), thumbHeight);
        strokeWidth = ScreenInfoUtil.dip2px(getContext(), strokeWidth);
        framePaint = new Paint();
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(lifeColor);
        framePaint.setStrokeWidth(strokeWidth);
        playPaint = new Paint();
        playPaint.setStyle(Paint.Style.FILL);
        playPaint.setColor(lifeColor);
        playPaint.setStrokeWidth(strokeWidth);
        sThumbRect = new RectF();
        eThumbRect = new RectF();
        frameRect = new RectF();
        sThumbBitmap = BitmapUtil.getImageFromResourceFile(getResources(), R.mipmap.img_trimvideo_left);
        eThumbBitmap = BitmapUtil.getImageFromResourceFile(getResources(), R.mipmap.img_trimvideo_right);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The double cast keeps long division from truncating the fraction. Example: startTime
        // 2000, totalTime 10000 and viewWidth 500 give startx 100.
        float startx = (float) ((double) startTime / totalTime) * viewWidth;
        float endx = (float) ((double) endTime / totalTime) * viewWidth;
        // The start handle extends right of startx and the end handle extends left of endx, so
        // both stay inside the selected span.
        sThumbRect.set(startx, 0, startx + thumbWidth, thumbHeight);
        eThumbRect.set(endx - thumbWidth, 0, endx, thumbHeight);
        // The frame runs from handle centre to handle centre. It is inset by half the stroke at
        // top and bottom so the stroke lies inside the handle height.
        frameRect.set(thumbWidth /2 + startx, strokeWidth/ 2, endx - thumbWidth / 2,thumbHeight - strokeWidth / 2);
        canvas.drawRect(frameRect, framePaint);

        // The source rect covers the whole bitmap, so the image is scaled to fit the handle rect.
        canvas.drawBitmap(sThumbBitmap, new Rect(0,0, sThumbBitmap.getWidth(), sThumbBitmap.getHeight()) , sThumbRect, null);
        canvas.drawBitmap(eThumbBitmap, new Rect(0,0, eThumbBitmap.getWidth(), eThumbBitmap.getHeight()), eThumbRect, null);


    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchFlag = false;
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            // Hit areas are widened by 3 dp on each side, horizontally only, around each handle.
            int offset = ScreenInfoUtil.dip2px(getContext(), 3);
            RectF sTouchRect = new RectF(sThumbRect);
            sTouchRect.left -= offset;
            sTouchRect.right += offset;
            RectF eTouchRect = new RectF(eThumbRect);
            eTouchRect.left -= offset;
            eTouchRect.right += offset;
            // The end handle is tested first, so when the handles overlap, a touch grabs the end
            // handle.
            if(eTouchRect.contains(event.getX(), event.getY())){
                touchFlag = true;
                touchX = event.getX();
                // moveThumb is 2 for the end handle and 1 for the start handle, and it selects
                // which branch the MOVE events take.
                moveThumb = 2;
            }else if(sTouchRect.contains(event.getX(), event.getY())){
                touchFlag = true;
                touchX = event.getX();
                moveThumb = 1;
            }else{
                touchFlag = false;
            }
        }else if(event.getAction() == MotionEvent.ACTION_MOVE){
            touchFlag = true;
            // This converts the pixel delta since the last accepted point into time. Example: 10
            // px on a 500 px view with totalTime 10000 gives 200.
            double offsetTime = ((event.getX() - touchX) / viewWidth) * totalTime;
            if(moveThumb == 1){
                // A step that would put the start below 0, or at or past the end, is dropped
                // whole. touchX is then not advanced, so the next delta is measured from the last
                // accepted point.
                if(0 <= startTime + offsetTime && startTime + offsetTime < endTime) {
                    startTime = (long) (startTime + offsetTime);
                    touchX = event.getX();
                    if (listener != null) {
                        listener.onChangeStart(startTime);
                    }
                }
            }else if(moveThumb == 2){
                // The end may reach totalTime but must stay strictly after startTime.
                if(totalTime >= endTime + offsetTime && endTime + offsetTime > startTime) {
                    endTime = (long) (endTime + offsetTime);
                    touchX = event.getX();
                    if (listener != null) {
                        listener.onChangeEnd(endTime);
                    }
                }
            }
            invalidate();
        }else if(event.getAction() == MotionEvent.ACTION_UP){
            touchFlag = false;
        }
        // Returning false for a DOWN that misses both handles means the view gets no further
        // events for that gesture.
        return touchFlag;
    }
    /**
     * These hold the drag state shared between the DOWN and MOVE events of one gesture.
     */
    private boolean touchFlag;
    private float touchX;
    private int moveThumb;

    public void setListener(TrimControlListener listener) {
        this.listener = listener;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

    public void setPlayTime(long playTime) {
        this.playTime = playTime;
        invalidate();
    }

    /**
     * The listener receives the new start or end value after each accepted drag step.
     */
    public interface TrimControlListener{
        void onChangeStart(long time);
        void onChangeEnd(long time);
    }
}
