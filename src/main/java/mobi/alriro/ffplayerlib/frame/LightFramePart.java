/*
 * Draws a looping four-step light animation whose frames are the images found under the assets
 * folder frame/light, switching image every 300 ms while the time lies within [startTime,
 * endTime]. The image list is static and shared by every instance; createSum counts live
 * instances, so the first constructor loads the images and the last release recycles them. Each
 * drawn image is cropped to the frame's size, scaled by the image-to-phone width ratio, and
 * stretched over the whole canvas.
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

/**
 * Frame that cycles through the light bitmaps loaded from the assets.
 */
public class LightFramePart extends FramePart {
    /**
     * Count of instances created and not yet released; copies made by copy() are counted too, so
     * each one needs its own release().
     */
    private static int createSum = 0;
    private static List<Bitmap> bitmapList = new ArrayList<Bitmap>();

    public LightFramePart(int phoneWidth, long startTime, long endTime, float width, float height) {
        super(phoneWidth, startTime, endTime, width, height);
        // Only the first live instance loads the shared images; later instances reuse the list
        // already in memory.
        if (createSum == 0) {
            loadBitmapList();
        }
        createSum++;
    }

    @Override
    public void draw(Canvas canvas, long time) {
        if (bitmapList == null) return;
        if (startTime > time || time > endTime) return;
        // four frames, 300 ms each
        long step = (time - startTime) / 300;
        // Elapsed time picks the image: 1000 ms after start gives step 3 and index 3, 1300 ms
        // gives step 4 and wraps to index 0.
        int cur_step = (int) step % 4;
        // With fewer than four images loaded, indexes past the end keep the previously shown
        // bitmap.
        if (cur_step < bitmapList.size()) frameBmp = bitmapList.get(cur_step);
        if (frameBmp == null || frameBmp.isRecycled()) return;

        // Ratio of the bitmap width to the phone width, used to map the frame's size into bitmap
        // pixels; for example, a 720 px image on a 1080 px phone gives 0.667, so a 1080 px frame
        // maps to 720 px.
        float scale = ((float) frameBmp.getWidth()) / phoneWidth;
        int left, right;
        int top, bottom;
        float showWidth = frameWidth * scale;
        float showHeight = frameHeight * scale;
        // Wider bitmaps are cropped around their horizontal centre; narrower ones use their full
        // width.
        if (frameBmp.getWidth() > showWidth) {
            left = (frameBmp.getWidth() - (int) showWidth) / 2;
            right = left + (int) showWidth;
        } else {
            left = 0;
            right = frameBmp.getWidth();
        }
        // The vertical crop always starts at the top edge, so any extra height is cut from the
        // bottom.
        if (frameBmp.getHeight() > showHeight) {
            top = 0;
            bottom = (int) showHeight;
        } else {
            top = 0;
            bottom = frameBmp.getHeight();
        }

        Rect bmpRect = new Rect(left, top, right, bottom);
        RectF canvasRect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.drawBitmap(frameBmp, bmpRect, canvasRect, mPaint);
    }

    private void loadBitmapList() {
        bitmapList = new ArrayList<Bitmap>();
        try {
            String[] list_image = AppContext.context.getAssets().list("frame/light");
            for (String file: list_image) {
                bitmapList.add(BitmapUtil.getImageFromAssetsFile(AppContext.context.getResources(), "frame/light/" + file));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void release() {
        super.release();
        createSum--;
        // Only the last released instance recycles the shared bitmaps and empties the list, so a
        // later constructor with createSum back at 0 reloads them.
        if (createSum == 0 && bitmapList != null) {
            for (Bitmap bmp: bitmapList) {
                if (bmp != null && !bmp.isRecycled()) {
                    bmp.recycle();
                }
            }
            bitmapList.clear();
        }
    }

    @Override
    public FramePart copy(long startTime, long endTime) {
        return new LightFramePart(phoneWidth, startTime, endTime, frameWidth, frameHeight);
    }

    @Override
    public FramePart copy() {
        return new LightFramePart(phoneWidth, startTime, endTime, frameWidth, frameHeight);
    }

    @Override
    public int hashCode() {
        // Every light frame hashes the same, whatever its times or size.
        return "light".hashCode();
    }

}
