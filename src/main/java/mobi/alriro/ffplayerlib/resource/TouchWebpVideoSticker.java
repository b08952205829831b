/*
 * Draws an animated sticker whose frames come from a FrameSequenceHolder opened on a file path,
 * picking the frame from the time elapsed since startTime. createFrameSequence reads the per-frame
 * delay, with 100 used when it is not positive, and the frame size. It then allocates a single
 * ARGB_8888 bitmap that every frame is written into, and resets the cached frame index. Both draw
 * paths recreate the holder lazily if release has nulled it, compute index = (elapsed / delay) %
 * frameCount, and call getFrame only when that index differs from the cached one.
 */
package mobi.alriro.ffplayerlib.resource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.support.rastermill.FrameSequenceHolder;

public class TouchWebpVideoSticker extends TouchVideoSticker {
    private FrameSequenceHolder frameSequenceHolder; // use to decode the animated sticker file.
    private int gifCurrentIndex = 0;  //the bmp frame to draw.
    private String path;
    private int gifNumber;//the total number
    private long gifDuration; //gif动画时间
    private double waitGifFrameTime;//this is to read a frame of gif need to delay to fit with gif normal fps.
    private double waitVideoFrameTime;


    public TouchWebpVideoSticker(Context context) {
        super(context);

    }

    /**
     * Opens the frame sequence at once and derives the total animation length from it, e.g. a 100
     * ms delay and 12 frames give gifDuration 1200; the one-argument constructor leaves the holder
     * null and gifNumber 0.
     */
    public TouchWebpVideoSticker(Context context, String path) {
        super(context);
        this.path = path;
        createFrameSequence();
        this.gifNumber = frameSequenceHolder.getFrameCount();
        this.gifDuration = Math.round(this.waitGifFrameTime * this.gifNumber);


    }


    private void createFrameSequence() {
        frameSequenceHolder = new FrameSequenceHolder(context, path);
        frameSequenceHolder.createFrameSequence();
        waitGifFrameTime = frameSequenceHolder.getWaitGifFrameTime();
        // A missing or non-positive delay from the holder falls back to 100 so the frame
        // arithmetic has a usable divisor.
        if (waitGifFrameTime <= 0.0) {
            waitGifFrameTime = 100.0;
        }
        imageWidth = frameSequenceHolder.getWidth();
        imageHeight = frameSequenceHolder.getHeight();
        stickerBmp = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        // -1 never equals a computed index, so the first draw after (re)creation always fetches a
        // frame into the new bitmap.
        gifCurrentIndex = -1;

    }


    @Override
    public void draw(Canvas canvas, long timestamp) {
        if (startTime <= timestamp && timestamp <= endTime) {
            if (frameSequenceHolder == null) {
                createFrameSequence();
            }

            if (isShowAlphaAnim) {
                fadingAlpha(timestamp);
            } else {
                mShowAlpha = 255;
            }

            mPaint.setAlpha(mShowAlpha);

            Matrix newMatrix = null;
            if (isChangeLocation) {
                StickerShowState preSL = getPreviousStickerLocation(timestamp);
                if (preSL != null) {
                    newMatrix = preSL.matrix;
                }
            } else {
                newMatrix = getShowMatrix(timestamp);
            }
            long elapsed = timestamp - startTime;
            long wft = Math.round(waitGifFrameTime);
            // A delay below 0.5 rounds to 0, which would make the division below throw, so it is
            // forced to 100.
            if (wft == 0) {
                wft = 100;
            }
            // Example: elapsed 1250 with wft 100 gives frame 12, and with gifNumber 10 the
            // cast-then-modulo gives index 2, so the animation loops for as long as the sticker is
            // visible.
            long frame = (elapsed) / wft;
            int index = (int) frame % gifNumber;

            if (frameSequenceHolder != null && stickerBmp != null) {
                // Holds the bitmap's monitor while it is refilled and drawn, so other code locking
                // the same bitmap cannot interleave with the frame update.
                synchronized (stickerBmp) {
                    if (stickerBmp != null && !stickerBmp.isRecycled() && newMatrix != null) {
                        // Decoding is skipped while the same frame is still current; the bitmap
                        // keeps the last fetched frame between calls.
                        if (index != gifCurrentIndex) {
                            gifCurrentIndex = index;
                            frameSequenceHolder.getFrame(stickerBmp, gifCurrentIndex);
                        }

                        canvas.drawBitmap(stickerBmp, newMatrix, mPaint);
                        if (isShowBorder) {
                            drawBorder(canvas, newMatrix, stickerBmp.getWidth(), stickerBmp.getHeight());
                        }
                    }
                }
            }
        }


    }

    @Override
    public void drawInBitmapCanvas(Canvas canvas, long timestamp) {
        if (startTime <= timestamp && timestamp <= endTime) {
            if (frameSequenceHolder == null) {
                createFrameSequence();
            }
            fadingAlpha(timestamp);
            mPaint.setAlpha(mShowAlpha);
            Matrix newMatrix = getShowMatrix(timestamp);

            long frame = (timestamp - startTime) / Math.round(waitGifFrameTime);
            int index = (int) frame % gifNumber;

            if (frameSequenceHolder != null && stickerBmp != null && !stickerBmp.isRecycled()) {
                if (index != gifCurrentIndex) {
                    gifCurrentIndex = index;
                    frameSequenceHolder.getFrame(stickerBmp, gifCurrentIndex);
                }

                // Scales the preview-space matrix to the output canvas, e.g. an output canvas 1080
                // wide over canvasWidth 540 gives scale 2; the border is not drawn on this path.
                Matrix newMat = new Matrix(newMatrix);
                float scale1 = (float) canvas.getWidth() / canvasWidth;
                newMat.postScale(scale1, scale1);
                canvas.drawBitmap(stickerBmp, newMat, mPaint);
            }
        }
    }


    @Override
    public void release() {
        super.release();
        if (frameSequenceHolder != null)
            frameSequenceHolder.release();
        // Nulling the holder makes the next draw in range call createFrameSequence again.
        frameSequenceHolder = null;
    }

    public void setWaitVideoFrameTime(double waitVideoFrameTime) {
        this.waitVideoFrameTime = waitVideoFrameTime;
    }

    public long getGifDuration() {
        return gifDuration;
    }

    public FrameSequenceHolder getFrameSequenceHolder() {
        return frameSequenceHolder;
    }

}
