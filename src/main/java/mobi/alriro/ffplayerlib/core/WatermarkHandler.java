/*
 * Loads one watermark image from assets and exposes its width-to-height ratio together with fixed
 * placement ratios for drawing it on a frame.
 */
package mobi.alriro.ffplayerlib.core;

import android.content.res.Resources;
import android.graphics.Bitmap;

import mobi.alriro.lib.bitmap.BitmapUtil;

public class WatermarkHandler {
    /**
     * Ratios are given against an 1800 reference: widthScale is about 0.206 and rightScale about
     * 0.042, while bottomScale is 45/3600 = 0.0125.
     */
    private final float widthScale = 370/1800f;
    private final float rightScale = 75/1800f;
    private final float bottomScale = 45/3600f;
    private Bitmap watermarkBitmap;
    private float whScale= 1;

    public void loadImage(Resources resources, String path){
        // Any earlier bitmap is recycled before the new one replaces it; whScale is then width
        // over height, so a 200x100 image gives 2.
        if(watermarkBitmap != null && !watermarkBitmap.isRecycled()){
            watermarkBitmap.recycle();
        }
        watermarkBitmap = BitmapUtil.getImageFromAssetsFile(resources, path);
        whScale = (float)watermarkBitmap.getWidth()/watermarkBitmap.getHeight();
    }

    public void release(){
        if(watermarkBitmap != null && !watermarkBitmap.isRecycled()){
            watermarkBitmap.recycle();
        }
        watermarkBitmap = null;
    }

    public Bitmap getWatermarkBitmap() {
        return watermarkBitmap;
    }

    public float getWidthScale() {
        return widthScale;
    }

    public float getRightScale() {
        return rightScale;
    }

    public float getBottomScale() {
        return bottomScale;
    }

    public float getWhScale() {
        return whScale;
    }
}
