/*
 * Draws an animated GIF as a video sticker at a given timestamp, and only while that timestamp
 * lies inside the sticker's [startTime, endTime] window. The GIF frame is chosen from the time
 * elapsed since startTime and decoded through GifDrawable.seekToFrameAndGet into the inherited
 * stickerBmp. That bitmap and gifCurrentIndex act as a one-frame cache shared by draw and
 * drawInBitmapCanvas, so a frame is decoded again only when the computed index moves. release
 * recycles the GifDrawable and clears it, and after that both draw methods skip their drawing
 * block.
 */
package mobi.alriro.ffplayerlib.resource;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;

import pl.droidsonroids.gif.GifDrawable;

public class GifVideoSticker extends VideoSticker {
    private int gifNumber;
    private int gifCurrentIndex=0;
    private long gifDuration;

    private GifDrawable gifDrawable;
    private double waitGifFrameTime;
    private double waitVideoFrameTime;

    public GifVideoSticker(Context context) {
        super(context);
    }

    public GifVideoSticker(Context context, GifDrawable gifDrawable) {
        super(context);
        this.gifDrawable = gifDrawable;
        // GifDrawable reports its duration in milliseconds, so all frame timing here is in
        // milliseconds.
        gifDuration = gifDrawable.getDuration();
        gifNumber = gifDrawable.getNumberOfFrames();
        //每一帧显示的时长
        waitGifFrameTime = gifDuration/gifNumber;
    }

    /**
     * Both ends of the window are inclusive; outside it nothing is drawn and the cached frame is
     * kept.
     */
    @Override
    public void draw(Canvas canvas, long timestamp) {
        if (startTime>timestamp || timestamp>endTime){
            return;
        }
        //处理透明度变换
        fadingAlpha(timestamp);
        mPaint.setAlpha(mShowAlpha);

        Matrix newMatrix = null;

        // With isChangeLocation the matrix of the previous stored location is used as is, with no
        // interpolation; when there is no previous location newMatrix stays null and nothing is
        // drawn.
        if (isChangeLocation){
            StickerShowState preSL = getPreviousStickerLocation(timestamp);
            if (preSL != null){
                newMatrix = preSL.matrix;
            }
        }else {
            newMatrix = getShowMatrix(timestamp);
        }

        // Example: a 1000 ms GIF with 10 frames gives a 100 ms frame time; 1250 ms after startTime
        // this is frame 12, and the modulo below wraps it to index 2, so the GIF loops.
        long frame = (timestamp - startTime)/Math.round(waitGifFrameTime);
        int index = (int) frame % gifNumber;
        if (gifDrawable != null){
            if (index != gifCurrentIndex || stickerBmp == null){
                // The outgoing frame is recycled before seeking, so only the current frame's
                // bitmap stays allocated. A frame is decoded when the index changes or none exists yet.
                if (stickerBmp != null && ! stickerBmp.isRecycled()){
                    stickerBmp.recycle();
                }
                gifCurrentIndex = index;
                stickerBmp = gifDrawable.seekToFrameAndGet(gifCurrentIndex);
            }

            if (stickerBmp != null && ! stickerBmp.isRecycled() && newMatrix != null){
                canvas.drawBitmap(stickerBmp, newMatrix, mPaint);

                if (isShowBorder){
                    drawBorder(canvas,newMatrix,stickerBmp.getWidth(),stickerBmp.getHeight());
                }
            }
        }
    }

    /**
     * Used for rendering into an output bitmap, where the on-screen matrix is rescaled to the
     * target canvas.
     */
    @Override
    public void drawInBitmapCanvas(Canvas canvas, long timestamp) {
        if (startTime>timestamp || timestamp>endTime){
            return;
        }
        //处理透明度变换
        fadingAlpha(timestamp);
        mPaint.setAlpha(mShowAlpha);

        // Unlike draw, this always takes the interpolated show matrix and never the
        // previous-location shortcut.
        Matrix newMatrix = getShowMatrix(timestamp);

        long frame = (timestamp - startTime)/Math.round(waitGifFrameTime);
        int index = (int) frame % gifNumber;
        if (gifDrawable != null){
            if (index != gifCurrentIndex || stickerBmp == null){
                if (stickerBmp != null && ! stickerBmp.isRecycled()){
                    stickerBmp.recycle();
                }
                gifCurrentIndex = index;
                stickerBmp = gifDrawable.seekToFrameAndGet(gifCurrentIndex);
            }

            if (stickerBmp != null && ! stickerBmp.isRecycled()){
                // The matrix is copied so that postScale does not change the one getShowMatrix
                // returned; for example, a 1080 px target with canvasWidth 540 scales it by 2.
                Matrix newMat = new Matrix(newMatrix);
                float scale = (float) canvas.getWidth()/canvasWidth;
                newMat.postScale(scale,scale);
                canvas.drawBitmap(stickerBmp, newMat, mPaint);
            }
        }
    }


    /**
     * After this call gifDrawable is null, so later draw calls skip the frame update and drawing.
     */
    @Override
    public void release() {
        super.release();
        if (gifDrawable != null && ! gifDrawable.isRecycled()){
            gifDrawable.recycle();
        }
        gifDrawable = null;
    }

    public void setWaitVideoFrameTime(double waitVideoFrameTime) {
        this.waitVideoFrameTime = waitVideoFrameTime;
    }

    public long getGifDuration() {
        return gifDuration;
    }
}
