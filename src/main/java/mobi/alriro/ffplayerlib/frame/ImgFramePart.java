/*
 * Draws a fixed bitmap over the canvas while the current time lies between startTime and endTime
 * inclusive. The bitmap is cropped around its center to frameWidth × frameHeight and stretched to
 * fill the whole canvas.
 */
package mobi.alriro.ffplayerlib.frame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * 图片片段
 */
public class ImgFramePart extends FramePart {

    public ImgFramePart(int phoneWidth,Bitmap frameBmp, long startTime, long endTime, float frameWidth, float frameHeight) {
        super(phoneWidth,startTime, endTime,frameWidth,frameHeight);
        this.frameBmp = frameBmp;
    }

    @Override
    public void draw(Canvas canvas, long currentTime) {
        int left, right, top, bottom;
        if (startTime <= currentTime && currentTime <= endTime) {
            if (frameBmp != null && !frameBmp.isRecycled()) {
                // frameWidth and frameHeight are compared directly with bitmap pixels, with no
                // phoneWidth scaling; e.g. a 1000 px bitmap and frameWidth 800 give a crop from
                // 100 to 900.
                if (frameBmp.getWidth() > frameWidth) {
                    left = (int) (frameBmp.getWidth() - frameWidth) / 2;
                    right = left + (int) frameWidth;
                } else {
                    left = 0;
                    right = frameBmp.getWidth();
                }
                if (frameBmp.getHeight() > frameHeight) {
                    top = (int) (frameBmp.getHeight() - frameHeight) / 2;
                    bottom = top +  (int) frameHeight;
                } else {
                    top = 0;
                    bottom = frameBmp.getHeight();
                }

                Rect src = new Rect(left, top, right, bottom);
                // The whole canvas is the destination, so the crop is stretched to fill it
                // whatever its aspect ratio.
                RectF dst = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());

                canvas.drawBitmap(frameBmp, src, dst,mPaint);
            }
        }
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public FramePart copy(long startTime, long endTime) {
        // The copy gets the same bitmap reference, so recycling it affects both parts.
        return new ImgFramePart(phoneWidth,frameBmp, startTime, endTime, frameWidth, frameHeight);
    }

    @Override
    public FramePart copy() {
        return new ImgFramePart(phoneWidth,frameBmp, startTime, endTime, frameWidth, frameHeight);
    }
}
