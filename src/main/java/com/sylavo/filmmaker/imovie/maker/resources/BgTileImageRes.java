/*
 * Turns an asset image into a fixed-size square bitmap filled by repeating that image in both
 * directions.
 */
package com.sylavo.filmmaker.imovie.maker.resources;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.sylavo.filmmaker.imovie.maker.application.RightVideoApplication;

import mobi.alriro.lib.bitmap.BitmapUtil;

public class BgTileImageRes extends BgImageRes {
    @Override
    public Bitmap getLocalImageBitmap() {
        // The output is 800 by 800, or 600 by 600 on low-end devices, while the source asset is
        // always read with the two-argument loader.
        int bmpWidth = 800;
        int bmpHeight = 800;
        if (RightVideoApplication.isLowPhone) {
            bmpWidth = 600;
            bmpHeight = 600;
        }
        Bitmap bmp = BitmapUtil.getImageFromAssetsFile(getResources(), imageFileName);

        Bitmap newbmp = Bitmap.createBitmap(bmpWidth,
                bmpHeight, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // If the source failed to load, the paint has no shader and drawPaint fills the canvas
        // with Paint's default opaque black.
        if (bmp != null && !bmp.isRecycled()) {
            BitmapShader bitmapShader = new BitmapShader(bmp,
                    Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            paint.setShader(bitmapShader);
        }

        paint.setAntiAlias(true);
        Canvas canvas = new Canvas(newbmp);
        canvas.drawPaint(paint);
        // The shader is cleared and the source recycled only after drawPaint has written its
        // pixels into newbmp.
        paint.setShader(null);
        if (bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
        }
        return newbmp;

    }


}
