package com.sylavo.filmmaker.imovie.maker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import mobi.alriro.lib.bitmap.multi.AsyncMultiBitmapsCrop;

/**
 * Decodes several pictures on a worker thread, each with its longer side at most maxSize.
 */
public class SampleAsyncMultiBitmapCrop {

    /**
     * The listener is called on the main thread. Success hands over the bitmaps in the order of
     * uris; if any picture cannot be read, the ones already decoded are recycled and the call
     * fails.
     */
    public static void AsyncMutiBitmapCropExecute(final Context context, List<Uri> uris, final int maxSize,
                                                  final AsyncMultiBitmapsCrop.OnMultiBitmapCropListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final List<Uri> list = new ArrayList<>(uris);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onMultiBitmapCropStart();
            }
        });
        new Thread() {
            @Override
            public void run() {
                final List<Bitmap> bitmaps = new ArrayList<>();
                boolean isFail = false;
                for (Uri uri : list) {
                    Bitmap bmp = SampleBitmapCrop.decode(context, uri, maxSize, true);
                    if (bmp == null) {
                        isFail = true;
                        break;
                    }
                    bitmaps.add(bmp);
                }
                if (isFail) {
                    for (Bitmap bmp : bitmaps) {
                        bmp.recycle();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onMultiBitmapCropFail();
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onMultiBitmapCropSuccess(bitmaps);
                        }
                    });
                }
            }
        }.start();
    }
}
