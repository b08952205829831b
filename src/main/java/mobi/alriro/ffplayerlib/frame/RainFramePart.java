/*
 * Plays an animated rain overlay across the canvas from startTime to endTime, inclusive. It steps
 * through the first four bitmaps in the frame/rain asset folder, one step per 80 time units. The
 * bitmaps sit in a static list that every instance shares and counts through createSum. The first
 * instance loads them, each release lowers the count, and the last release recycles them. Each
 * frame is centre-cropped to the frame's aspect ratio and stretched to the canvas, the same way
 * RabbitFramePart draws.
 */
package mobi.alriro.ffplayerlib.frame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.alriro.ffplayerlib.player.AppContext;
import mobi.alriro.lib.bitmap.BitmapUtil;

public class RainFramePart extends FramePart {
    /**
     * Counts every live instance, copies included, because the constructor always increments it.
     */
    private static int createSum;
    private static List<Bitmap> rainBitmapList = new ArrayList();

    public RainFramePart(int phoneWidth, long startTime, long endTime, float frameWidth, float frameHeight) {
        super(phoneWidth, startTime, endTime, frameWidth, frameHeight);
        if (createSum == 0) {
            loadRainBitmapList();
        }
        createSum++;
    }

    public void draw(Canvas canvas, long time) {
        if (rainBitmapList != null && (this.startTime <= time && time <= this.endTime)) {
            // Example: 250 units after startTime gives 250/80 = 3, so index 3; at 330 it gives 4 %
            // 4 = 0, so the cycle restarts. Only indices 0 to 3 are ever used.
            int index = ((int) ((time - this.startTime) / 80)) % 4;
            // If the folder holds fewer files than the index, frameBmp keeps whatever an earlier
            // call set, and that may be null.
            if (index < rainBitmapList.size()) {
                this.frameBmp = rainBitmapList.get(index);
            }
            if (this.frameBmp != null && !this.frameBmp.isRecycled()) {
                int left;
                int right;
                int top;
                int btm;
                Rect src;
                RectF dst;
                // fw and fh are the frame size in bitmap pixels; each dimension larger than the
                // bitmap falls back to the full bitmap in that direction.
                float r = ((float) this.frameBmp.getWidth()) / ((float) this.phoneWidth);
                float fw = this.frameWidth * r;
                float fh = this.frameHeight * r;
                if (((float) this.frameBmp.getWidth()) > fw) {
                    left = (this.frameBmp.getWidth() - ((int) fw)) / 2;
                    right = ((int) fw) + left;
                } else {
                    left = 0;
                    right = this.frameBmp.getWidth();
                }
                if (((float) this.frameBmp.getHeight()) > fh) {
                    top = (this.frameBmp.getHeight() - ((int) fh)) / 2;
                    btm = ((int) fh) + top;
                } else {
                    top = 0;
                    btm = this.frameBmp.getHeight();
                }
                src = new Rect(left, top, right, btm);
                dst = new RectF(0.0f, 0.0f, (float) canvas.getWidth(), (float) canvas.getHeight());
                canvas.drawBitmap(this.frameBmp, src, dst, this.mPaint);
            }
        }
    }

    private void loadRainBitmapList() {
        rainBitmapList = new ArrayList();
        try {
            // The order list() returns is the order the rain frames animate in.
            for (String tmp : AppContext.context.getAssets().list("frame/rain")) {
                rainBitmapList.add(BitmapUtil.getImageFromAssetsFile(AppContext.context.getResources(), "frame/rain/" + tmp));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void release() {
        super.release();
        createSum--;
        // Clearing lets the next constructor, seeing createSum 0, load the list again.
        if (createSum == 0 && rainBitmapList != null) {
            for (Bitmap tmpb : rainBitmapList) {
                if (!(tmpb == null || tmpb.isRecycled())) {
                    tmpb.recycle();
                }
            }
            rainBitmapList.clear();
        }
    }

    /**
     * Copies pass through the constructor, so each one adds to createSum and needs its own
     * release.
     */
    public FramePart copy(long startTime, long endTime) {
        return new RainFramePart(this.phoneWidth, startTime, endTime, this.frameWidth, this.frameHeight);
    }

    public FramePart copy() {
        return new RainFramePart(this.phoneWidth, this.startTime, this.endTime, this.frameWidth, this.frameHeight);
    }

    public int hashCode() {
        return "RainFramePart".hashCode();
    }
}
