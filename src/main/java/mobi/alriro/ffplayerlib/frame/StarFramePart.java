/*
 * Plays a looping frame animation from the bitmaps in the asset folder "frame/star" over the whole
 * canvas while time is between startTime and endTime. The bitmap list is static and shared.
 * createSum counts live instances: the first constructor loads the list, and the release that
 * brings the count back to zero recycles and clears it. Each drawn frame is centre-cropped to
 * frameWidth by frameHeight and stretched to fill the canvas.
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
 * 星星
 */

public class StarFramePart extends FramePart {
    private static List<Bitmap> bitmapList = new ArrayList<>();
    /**
     * Counts live instances. It goes up in every constructor, copies included, and down in every
     * release.
     */
    private static int createSum = 0;

    public StarFramePart(int phoneWidth, long startTime, long endTime, float frameWidth, float frameHeight) {
        super(phoneWidth, startTime, endTime, frameWidth, frameHeight);
        if (createSum == 0) {
            loadBitmapList();
        }
        createSum++;
    }

    @Override
    public void draw(Canvas canvas, long time) {
        if (bitmapList == null || startTime > time || time > endTime) {
            return;
        }
        long useTime = time - startTime;
        // Each frame shows for 150 ms and the cycle is six frames long. For example, useTime 1000
        // gives index 6 and bmpIndex 0. If fewer than six bitmaps were loaded, the larger indices
        // keep the previous frameBmp.
        long index = useTime / 150;
        int bmpIndex = (int) index % 6;
        if (bmpIndex < bitmapList.size()) {
            frameBmp = bitmapList.get(bmpIndex);
        }

        if (frameBmp == null || frameBmp.isRecycled()) {
            return;
        }

        Rect srcRect;
        int left, top, right, bottom;

        // Crops the middle of the bitmap when it is larger than the frame. For example, a bitmap
        // 800 wide with frameWidth 600 gives left 100 and right 700. Otherwise the full width is
        // used.
        if (frameBmp.getWidth() > frameWidth) {
            left = (int) (frameBmp.getWidth() - frameWidth) / 2;
            right = left + (int) frameWidth;
        } else {
            left = 0;
            right = frameBmp.getWidth();
        }
        if (frameBmp.getHeight() > frameHeight) {
            top = (int) (frameBmp.getHeight() - frameHeight) / 2;
            bottom = top + (int) frameHeight;
        } else {
            top = 0;
            bottom = frameBmp.getHeight();
        }

        srcRect = new Rect(left, top, right, bottom);

        // The source crop is stretched to the whole canvas, with no aspect correction.
        RectF dstRect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.drawBitmap(frameBmp, srcRect, dstRect, mPaint);
    }

    private void loadBitmapList() {
        bitmapList = new ArrayList<>();
        String[] list_image;
        try {
            list_image = AppContext.context.getAssets().list("frame/star");
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        for (String file_name : list_image) {
            bitmapList.add(BitmapUtil.getImageFromAssetsFile(
                    AppContext.context.getResources(), "frame/star/" + file_name));
        }
    }

    @Override
    public void release() {
        super.release();
        createSum--;
        if (createSum == 0) {
            if (bitmapList != null) {
                for (Bitmap bitmap : bitmapList) {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
                // Clearing the list means a later constructor, starting again from createSum 0,
                // reloads it.
                bitmapList.clear();
            }
        }

    }

    /**
     * Goes through the constructor, so each copy also raises createSum and needs its own release.
     */
    @Override
    public FramePart copy(long start, long end) {
        return new StarFramePart(phoneWidth, start, end, frameWidth, frameHeight);
    }

    @Override
    public FramePart copy() {
        return new StarFramePart(phoneWidth, startTime, endTime, frameWidth, frameHeight);
    }

    @Override
    public int hashCode() {
        return "start".hashCode();
    }
}
