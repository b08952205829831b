/*
 * Draws one animated GIF frame over the whole canvas while the current time lies inside the part's
 * window. draw maps elapsed time to a frame index and decodes that frame into frameBmp only when
 * the index changes. It then crops a region sized by frameWidth and frameHeight, scaled to the
 * bitmap's resolution, and stretches it over the canvas. The copy methods rebuild the part from
 * its path and sizes.
 */
package mobi.alriro.ffplayerlib.frame;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

public class DropGifFramePart extends GifFramePart{
    public DropGifFramePart(int phoneWidth, Context context, String gifPath, long startTime, long endTime, float frameWidth, float frameHeight) {
        super(phoneWidth, context, gifPath, startTime, endTime, frameWidth, frameHeight);
    }

    @Override
    public void draw(Canvas canvas, long currentTime) {
        if(startTime<=currentTime && currentTime<=endTime) {
            // Elapsed time is divided by the rounded per-frame wait and wrapped by gifNumber. With
            // a wait of 40, 1000 elapsed and 10 frames, frame 25 gives index 5.
            long currentFrame = (currentTime - startTime) / Math.round(waitGifFrameTime);
            int needDrawFrameAtIndex = (int) currentFrame % gifNumber;
            if(frameSequenceHolder != null) {
                if (needDrawFrameAtIndex != gifCurrentIndex) {
                    gifCurrentIndex = needDrawFrameAtIndex;
                    frameSequenceHolder.getFrame(frameBmp, gifCurrentIndex);
                }

                if(frameBmp != null && !frameBmp.isRecycled()) {
                    // Converts the frame sizes from phone pixels to bitmap pixels. A 540-wide
                    // bitmap on a 1080-wide phone gives 0.5, so a frameWidth of 720 becomes a
                    // 360-wide crop centred at left 90, right 450.
                    float bitmapScale = (float) frameBmp.getWidth() / phoneWidth;
                    float scaleGifWidth = frameWidth * bitmapScale;
                    float scaleGifHeight = frameHeight * bitmapScale;
                    Rect srcRect;
                    int left;
                    int right;
                    int top;
                    int bottom;

                    if(frameBmp.getWidth()>scaleGifWidth) {
                        left = (frameBmp.getWidth() - (int) scaleGifWidth) / 2;
                        right = left + (int)scaleGifWidth;
                    }
                    else{
                        left = 0;
                        right = frameBmp.getWidth();
                    }

                    // vertically the frame is cut from the top edge
                    if(frameBmp.getHeight()>scaleGifHeight) {
                        top = 0;
                        bottom = (int)scaleGifHeight;
                    }
                    else{
                        top = 0;
                        bottom = frameBmp.getHeight();
                    }

                    srcRect = new Rect(left, top, right, bottom);
                    RectF dst = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
                    canvas.drawBitmap(frameBmp, srcRect, dst, mPaint);
                }
            }
        }
    }

    @Override
    public FramePart copy(long start, long end) {
        // new String gives the copy a distinct String object holding the same path.
        return new DropGifFramePart(phoneWidth, context, new String(gifPath), start, end, frameWidth, frameHeight);
    }

    @Override
    public FramePart copy() {
        return new DropGifFramePart(phoneWidth, context, new String(gifPath), startTime, endTime, frameWidth, frameHeight);
    }

    @Override
    public int hashCode() {
        // Depends only on the path, so parts of the same GIF with different times hash alike.
        return gifPath.hashCode();
    }
}
