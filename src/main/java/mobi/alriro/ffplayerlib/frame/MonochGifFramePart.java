/*
 * Plays a GIF, inherited from GifFramePart, as a full-canvas frame and then darkens it with a
 * translucent black layer. The GIF frame index comes from the elapsed time and the per-frame wait,
 * and a frame is decoded only when that index changes. The decoded bitmap is cropped around its
 * centre to the frame's size, which is scaled by the bitmap-to-phone width ratio, and then
 * stretched across the canvas.
 */
package mobi.alriro.ffplayerlib.frame;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class MonochGifFramePart extends GifFramePart {

    public MonochGifFramePart(int phoneWidth, Context context, String gifPath, long startTime, long endTime, float width, float height) {
        super(phoneWidth, context, gifPath, startTime, endTime, width, height);
    }

    @Override
    public void draw(Canvas canvas, long timestamp) {
        if (startTime > timestamp || timestamp > endTime) return;

        long waitTime = Math.round(waitGifFrameTime);
        long step = (timestamp - startTime) / waitTime;

       // Elapsed time divided by the whole-millisecond frame wait, wrapped around the frame count,
       // loops the GIF.
       int currentIndex = (int) step % gifNumber;

        if (frameSequenceHolder == null) return;

        // Here the frame is decoded straight into frameBmp, without clearing it first.
        if (currentIndex != gifCurrentIndex) {
            gifCurrentIndex = currentIndex;
            frameSequenceHolder.getFrame(frameBmp, gifCurrentIndex);
        }

        if (frameBmp == null || frameBmp.isRecycled()) return;
        // Maps the frame's size into bitmap pixels; a 480 px bitmap on a 1080 px phone gives about
        // 0.444, so a 1080×1920 frame becomes about 480×853.
        float scale = ((float) frameBmp.getWidth()) / phoneWidth;
        int left, right;
        int top, bottom;
        float showWidth = frameWidth * scale;
        float showHeight = frameHeight * scale;
        // Each axis is cropped around its centre only when the bitmap is larger than the scaled
        // size; in the 480×480 example neither axis is, so the whole bitmap is used.
        if (frameBmp.getWidth() > showWidth) {
            left = (frameBmp.getWidth() - (int) showWidth) / 2;
            right = left + (int) showWidth;
        } else {
            left = 0;
            right = frameBmp.getWidth();
        }
        if (frameBmp.getHeight() > showHeight) {
            top = (frameBmp.getHeight() - (int) showHeight) / 2;
            bottom = top + (int) showHeight;
        } else {
            top = 0;
            bottom = frameBmp.getHeight();
        }

        Rect bmpRect = new Rect(left, top, right, bottom);
        RectF canvasRect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.drawBitmap(frameBmp, bmpRect, canvasRect, mPaint);

       // darken the whole frame with a translucent black layer
       Rect rect = canvas.getClipBounds();
       Paint paint = new Paint();
       paint.setColor(Color.BLACK);
       paint.setStyle(Paint.Style.FILL);
       // An alpha of 50 out of 255 lets most of the frame show through while dimming it evenly.
       paint.setAlpha(50);
       canvas.drawRect(rect, paint);
    }

    @Override
    public FramePart copy(long startTime, long endTime) {
        return new MonochGifFramePart(phoneWidth, context, new String(gifPath), startTime, endTime, frameWidth, frameHeight);
    }

    @Override
    public FramePart copy() {
        return new MonochGifFramePart(phoneWidth, context, new String(gifPath) , startTime, endTime, frameWidth, frameHeight);
    }

    @Override
    public int hashCode() {
        return gifPath.hashCode();
    }
}
