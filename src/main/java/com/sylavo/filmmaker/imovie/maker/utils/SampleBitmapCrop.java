package com.sylavo.filmmaker.imovie.maker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import mobi.alriro.lib.bitmap.BitmapCrop;

/**
 * Decodes pictures from a Uri (content:// or file://) on the caller's thread.
 */
public class SampleBitmapCrop {

    /**
     * A centre-cropped square thumbnail of size x size px, or null when the picture cannot be
     * read.
     */
    public static Bitmap CropItemImage(Context context, Uri uri, int size) {
        Bitmap bmp = decode(context, uri, size, false);
        if (bmp == null) {
            return null;
        }
        Bitmap result = BitmapCrop.cropCenterScaleBitmap(bmp, size, size);
        if (result != bmp) {
            bmp.recycle();
        }
        return result;
    }

    /**
     * Decodes the picture down-sampled by a power of two, keeping its aspect. With fit true the
     * longer side ends at most maxSize (scaled down exactly when sampling is not enough);
     * otherwise the shorter side stays at least maxSize, so a crop of that size keeps its detail.
     */
    static Bitmap decode(Context context, Uri uri, int maxSize, boolean fit) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeStream(context, uri, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int side = fit ? Math.max(options.outWidth, options.outHeight) : Math.min(options.outWidth, options.outHeight);
        int sample = 1;
        while (side / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bmp = decodeStream(context, uri, options);
        if (bmp == null || !fit) {
            return bmp;
        }
        int longer = Math.max(bmp.getWidth(), bmp.getHeight());
        if (longer <= maxSize) {
            return bmp;
        }
        float scale = (float) maxSize / longer;
        Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale)),
                Math.max(1, Math.round(bmp.getHeight() * scale)), true);
        if (scaled != bmp) {
            bmp.recycle();
        }
        return scaled;
    }

    private static Bitmap decodeStream(Context context, Uri uri, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
