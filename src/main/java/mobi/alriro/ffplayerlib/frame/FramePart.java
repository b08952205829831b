/*
 * Base for frame overlays that cover the canvas during an inclusive time window. Subclasses supply
 * frameBmp and the copy methods. draw centre-crops the bitmap to frameWidth by frameHeight and
 * stretches that crop over the whole canvas, and release recycles the bitmap so later draws do
 * nothing.
 */
package mobi.alriro.ffplayerlib.frame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import mobi.alriro.ffplayerlib.core.PartInterface;

/**画框片段
 */
public abstract class FramePart implements PartInterface {
    protected Bitmap frameBmp;  //帧图片
    protected long startTime;   //开始时间
    protected long endTime;     //结束时间
    protected int phoneWidth;
    /**
     * Crop size that draw cuts from the centre of frameBmp.
     */
    protected float frameWidth;
    protected float frameHeight;
    protected Paint mPaint;     //画笔

    public FramePart(int phoneWidth, long startTime, long endTime, float frameWidth,float frameHeight){
        this.phoneWidth = phoneWidth;
        this.startTime = startTime;
        this.endTime = endTime;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        initPaint();
    }

    private void initPaint(){
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public boolean contains(long presentationTimeUs) {
        // Both ends are inclusive, matching the test in draw.
        return startTime <= presentationTimeUs && presentationTimeUs <= endTime;
    }

    //绘制帧图片
    public void draw(Canvas canvas, long currentTime){
        if(startTime<=currentTime && currentTime<=endTime) {
            if(frameBmp != null && !frameBmp.isRecycled()) {
                Rect srcRect;
                int left,right,top,bottom;
                // A larger bitmap is cropped from its centre; otherwise its full extent is used. A
                // 1200×800 bitmap with a 1080×720 frame gives left 60, right 1140, top 40, bottom
                // 760.
                if (frameBmp.getWidth() > frameWidth) {
                    left = (int) (frameBmp.getWidth() - frameWidth) / 2;
                    right = left + (int) frameWidth;
                }else{
                    left = 0;
                    right = frameBmp.getWidth();
                }

                if (frameBmp.getHeight() > frameHeight) {
                    top = (int) (frameBmp.getHeight() - frameHeight) / 2;
                    bottom = top + (int) frameHeight;
                }else{
                    top = 0;
                    bottom = frameBmp.getHeight();
                }
                srcRect = new Rect(left, top, right, bottom);
                // The crop is stretched to the canvas size, so differing aspect ratios distort it.
                RectF dst = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
                canvas.drawBitmap(frameBmp, srcRect, dst, mPaint);
            }
        }
    }

    public void release(){
        if (frameBmp != null && !frameBmp.isRecycled()) {
            frameBmp.recycle();
        }
        // Nulling the field makes draw skip, and a second release does nothing.
        frameBmp = null;
    }

    public Bitmap getFrameBmp() {
        return frameBmp;
    }

    /**
     * The part owns the bitmap once it is set here, since release recycles it; it must not be used
     * elsewhere afterwards.
     */
    public void setFrameBmp(Bitmap frameBmp) {
        this.frameBmp = frameBmp;
    }

    public abstract FramePart copy(long startTime, long endTime);
    public abstract FramePart copy();


    @Override
    public String toString() {
        return "FramePart{" +
                "startTime=" + startTime +
                ", endTime=" + endTime +
                '}';
    }
}
