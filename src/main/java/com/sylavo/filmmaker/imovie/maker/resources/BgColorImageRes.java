package com.sylavo.filmmaker.imovie.maker.resources;

import android.graphics.Bitmap;

/**
 * Background whose image is a plain fill of its color. The icon still comes from assets.
 */
public class BgColorImageRes extends BgImageRes {
    private int color;

    /**
     * Each call returns a new bitmap, since the views that take it recycle the previous one.
     */
    @Override
    public Bitmap getLocalImageBitmap() {
        Bitmap bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        return bmp;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
