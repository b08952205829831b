/*
 * Touch-driven variant of the GIF sticker: it picks and caches GIF frames from elapsed time like
 * GifVideoSticker, but inherits the touch-path positioning of TouchVideoSticker. The constructor
 * decodes frame 0 straight away to fill stickerBmp and imageWidth/imageHeight. The base
 * getShowMatrix uses those sizes to centre the sticker on the recorded touch point. The alpha fade
 * in draw runs only when isShowAlphaAnim is set.
 */
package mobi.alriro.ffplayerlib.resource;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;

import pl.droidsonroids.gif.GifDrawable;

public class TouchGifVideoSticker extends TouchVideoSticker {
    private int gifNumber;
    private int gifCurrentIndex=0;
    private long gifDuration;

    private GifDrawable gifDrawable;
    private double waitGifFrameTime;
    private double waitVideoFrameTime;


    public TouchGifVideoSticker(Context context) {
        super(context);
    }

    public TouchGifVideoSticker(Context context, GifDrawable gifDrawable) {
        super(context);
        this.gifDrawable = gifDrawable;
        gifDuration = gifDrawable.getDuration();
        gifNumber = gifDrawable.getNumberOfFrames();
        //每一帧显示的时长
        waitGifFrameTime = gifDuration/gifNumber;
        // stickerBmp holds frame 0 from here on, which is why the draw methods test only for an
        // index change and not for a missing bitmap.
        stickerBmp = gifDrawable.seekToFrameAndGet(gifCurrentIndex);
        imageWidth = stickerBmp.getWidth();
        imageHeight = stickerBmp.getHeight();
    }

    /**
     * Renders the on-screen preview, using the previous stored location's matrix when
     * isChangeLocation is set and the touch-following show matrix otherwise.
     */
    @Override
    public void draw(Canvas canvas, long timestamp) {
        if (startTime>timestamp || timestamp>endTime){
            return;
        }
        //处理透明度变换
        if (isShowAlphaAnim){
            // With the fade disabled the sticker is drawn fully opaque at alpha 255.
            fadingAlpha(timestamp);
        }else {
            mShowAlpha = 255;
        }
        mPaint.setAlpha(mShowAlpha);

        Matrix newMatrix = null;

        if (isChangeLocation){
            StickerShowState preSL = getPreviousStickerLocation(timestamp);
            if (preSL != null){
                newMatrix = preSL.matrix;
            }
        }else {
            newMatrix = getShowMatrix(timestamp);
        }

        // Example: 1000 ms over 10 frames is a 100 ms frame time, so 350 ms after startTime gives
        // index 3.
        long frame = (timestamp - startTime)/Math.round(waitGifFrameTime);
        int index = (int) frame % gifNumber;
        if (gifDrawable != null){
            if (index != gifCurrentIndex){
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
     * Here the fade always runs, whatever isShowAlphaAnim holds, and the show matrix follows the
     * touch path.
     */
    @Override
    public void drawInBitmapCanvas(Canvas canvas, long timestamp) {
        if (startTime>timestamp || timestamp>endTime){
            return;
        }
        //处理透明度变换
        fadingAlpha(timestamp);
        mPaint.setAlpha(mShowAlpha);

        Matrix newMatrix = getShowMatrix(timestamp);

        long frame = (timestamp - startTime)/Math.round(waitGifFrameTime);
        int index = (int) frame % gifNumber;
        if (gifDrawable != null){
            if (index != gifCurrentIndex){
                if (stickerBmp != null && ! stickerBmp.isRecycled()){
                    stickerBmp.recycle();
                }
                gifCurrentIndex = index;
                stickerBmp = gifDrawable.seekToFrameAndGet(gifCurrentIndex);
            }

            if (stickerBmp != null && ! stickerBmp.isRecycled()){
                // The copy keeps the scale-to-output step from changing the computed matrix; the
                // scale is the target canvas width divided by canvasWidth.
                Matrix newMat = new Matrix(newMatrix);
                float scale = (float) canvas.getWidth()/canvasWidth;
                newMat.postScale(scale,scale);
                canvas.drawBitmap(stickerBmp, newMat, mPaint);
            }
        }
    }


    /**
     * Recycles and drops the GifDrawable after the base release; the draw methods then skip
     * drawing.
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
