/*
 * Overlay that switches between two bitmaps every 400 ms. The bitmaps come from every asset file
 * under frame/hat and are held in a static list shared by all instances. A static instance count
 * makes the first constructor load the list and the last release recycle and clear it. draw
 * center-crops the current bitmap to the scaled frame size and stretches it over the canvas.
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
 * 图片片段
 */
public class HatFramePart extends FramePart {
    /**
     * Number of live instances; the constructor and release must stay paired, or the shared
     * bitmaps are loaded again or recycled while still in use.
     */
    private static int createSum = 0;
    private static List<Bitmap> bitmapList = new ArrayList<>();

    public HatFramePart(int phoneWidth,long startTime, long endTime, float frameWidth, float frameHeight) {
        super(phoneWidth,startTime, endTime,frameWidth,frameHeight);
        if(createSum == 0){
            loadBitmapList();
        }
        createSum ++;
    }

    @Override
    public void draw(Canvas canvas, long currentTime) {
        int left, right, top, bottom;
        if (bitmapList == null){
            return;
        }
        if (startTime <= currentTime && currentTime <= endTime) {
            //每400ms变一张
            long frameIndex = (currentTime - startTime) / 400;
            // Alternates between bitmaps 0 and 1; e.g. 900 ms elapsed gives frameIndex 2 and
            // picIndex 0.
            int picIndex = (int) frameIndex % 2;
            // If the list holds fewer bitmaps than the index, frameBmp keeps whatever it held
            // before.
            if (picIndex<bitmapList.size()) {
                frameBmp = bitmapList.get(picIndex);
            }
            if (frameBmp != null && !frameBmp.isRecycled()) {
                // The ratio converts frameWidth and frameHeight from screen units relative to
                // phoneWidth into bitmap pixels before the crop is centered.
                float ratio = frameBmp.getWidth() / (float)phoneWidth;
                float bmpFrameWidth = frameWidth * ratio;
                float bmpFrameHeight = frameHeight * ratio;

                if (frameBmp.getWidth() > bmpFrameWidth) {
                    left = (frameBmp.getWidth() - (int) (bmpFrameWidth)) / 2;
                    right = left + (int) (bmpFrameWidth);
                } else {
                    left = 0;
                    right = frameBmp.getWidth();
                }
                if (frameBmp.getHeight() > bmpFrameHeight) {
                    top = (frameBmp.getHeight() - (int) (bmpFrameHeight)) / 2;
                    bottom = top +  (int) (bmpFrameHeight);
                } else {
                    top = 0;
                    bottom = frameBmp.getHeight();
                }

                Rect src = new Rect(left, top, right, bottom);
                RectF dst = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());

                canvas.drawBitmap(frameBmp, src, dst,mPaint);
            }
        }
    }

    private void loadBitmapList(){
        // A fresh list is built, so bitmaps already recycled in the old cleared list are not
        // reused.
        bitmapList = new ArrayList<>();
        try {
            // Loads every file in the asset folder, in the order the asset list returns them; only
            // the first two are ever drawn.
            String[] list_image = AppContext.context.getAssets().list("frame/hat");

            for (String imageName : list_image) {
                Bitmap bmp = BitmapUtil.getImageFromAssetsFile(AppContext.context.getResources(), "frame/hat/" + imageName);
                bitmapList.add(bmp);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void release() {
        super.release();
        createSum --;
        if (createSum == 0 && bitmapList != null){
            for (Bitmap bitmap : bitmapList) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            bitmapList.clear();
        }
    }

    @Override
    public FramePart copy(long startTime, long endTime) {
        return new HatFramePart(phoneWidth,startTime, endTime, frameWidth, frameHeight);
    }

    @Override
    public FramePart copy() {
        return new HatFramePart(phoneWidth,startTime, endTime, frameWidth, frameHeight);
    }

    @Override
    public int hashCode() {
        return "HatFramePart".hashCode();
    }
}
