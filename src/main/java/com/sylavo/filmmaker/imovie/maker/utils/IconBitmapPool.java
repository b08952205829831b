/*
 * Loads a downscaled bitmap for a content Uri on a new background thread and hands it to an
 * OnBitmapCropListener through a Handler, optionally caching results by Uri string in a lazily
 * created singleton. The no-size overload uses a screen-derived size and cache map; the sized
 * overload uses the caller's size and map2. The screen width, read once in the constructor,
 * decides whether caching is on and how many entries a map may hold before every cached bitmap in
 * both maps is recycled and dropped. The Handler is built with the singleton, so callbacks run on
 * the looper of the thread that first called getSingleton, and that thread must have a looper.
 */
package com.sylavo.filmmaker.imovie.maker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import com.sylavo.filmmaker.imovie.maker.application.RightVideoApplication;

import java.util.LinkedHashMap;

import mobi.alriro.lib.bitmap.OnBitmapCropListener;
import mobi.alriro.lib.sysutillib.ScreenInfoUtil;

public class IconBitmapPool {
    private static IconBitmapPool pool;
    /**
     * Entry limit checked per map before each cached load; raised to 256 on screens at least 1080
     * pixels wide.
     */
    private int poolSize = 128;
    /**
     * False on screens 540 pixels wide or narrower, where every request decodes afresh and nothing
     * is stored.
     */
    private boolean isCache = true;
    private final LinkedHashMap<String, Bitmap> map = new LinkedHashMap<String, Bitmap>();
    private final LinkedHashMap<String, Bitmap> map2 = new LinkedHashMap<String, Bitmap>();

    private Handler handler = new Handler();
    /**
     * Size passed to CropItemImage by the no-size overload, one sixth of the screen width (720
     * gives 120).
     */
    private int bitmapSize;

    /**
     * Width thresholds: 1080 and up gives caching with 256 entries, 541 to 1079 keeps caching with
     * 128, and 540 or less turns caching off.
     */
    private IconBitmapPool() {
        bitmapSize = galleryMaxSize();
        int ss = ScreenInfoUtil.screenWidth(RightVideoApplication.context);
        if (ss >= 1080) {
            poolSize = 256;
        } else if (ss <= 540) {
            isCache = false;
        }
    }

    public static IconBitmapPool getSingleton() {
        if (pool == null) {
            pool = new IconBitmapPool();
        }

        return pool;
    }

    /**
     * Returns true only when the cache had overflowed and was cleared, in which case nothing is
     * loaded and the listener is never called; otherwise it returns false and the listener is
     * called later on the Handler's thread.
     */
    public synchronized boolean getBitmap(final Context context, final Uri uri, final OnBitmapCropListener listener) {
        if (isCache) {
            // With the default limit this fires once a call finds 129 entries; clear() empties
            // map2 as well.
            if (map.size() > poolSize) {
                clear();
                return true;
            }
            final Bitmap bitmap;
            synchronized (map) {
                bitmap = map.get(uri.toString());
            }
            // A recycled entry counts as a miss, so the bitmap is decoded again and the put
            // replaces the stale entry.
            if (bitmap == null || bitmap.isRecycled()) {
                new Thread() {
                    @Override
                    public void run() {
                        final Bitmap bm = SampleBitmapCrop.CropItemImage(context, uri, bitmapSize);
                        synchronized (map) {
                            map.put(uri.toString(), bm);
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onBitmapCropFinish(bm);
                            }
                        });
                    }
                }.start();
            } else {
                // Cache hits are also delivered by posting, so the listener never runs inside this
                // call.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onBitmapCropFinish(bitmap);
                    }
                });
            }
            return false;
        } else {
            new Thread() {
                @Override
                public void run() {
                    final Bitmap bm = SampleBitmapCrop.CropItemImage(context, uri, bitmapSize);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onBitmapCropFinish(bm);
                        }
                    });
                }
            }.start();

            return false;
        }
    }

    /**
     * map2 is keyed by Uri alone, so a later request for the same Uri with a different size gets
     * the bitmap cached at the earlier size.
     */
    public synchronized boolean getBitmap(final Context context, final Uri uri, final OnBitmapCropListener listener, final int size) {
        if (isCache) {
            if (map2.size() > poolSize) {
                clear();
                return true;
            }
            final Bitmap bitmap;
            synchronized (map2) {
                bitmap = map2.get(uri.toString());
            }
            if (bitmap == null || bitmap.isRecycled()) {
                new Thread() {
                    @Override
                    public void run() {
                        final Bitmap bm = SampleBitmapCrop.CropItemImage(context, uri, size);
                        synchronized (map2) {
                            map2.put(uri.toString(), bm);
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onBitmapCropFinish(bm);
                            }
                        });
                    }
                }.start();
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onBitmapCropFinish(bitmap);
                    }
                });
            }
            return false;
        } else {
            new Thread() {
                @Override
                public void run() {
                    final Bitmap bm = SampleBitmapCrop.CropItemImage(context, uri, size);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onBitmapCropFinish(bm);
                        }
                    });
                }
            }.start();
            return false;
        }
    }

    /**
     * Recycles and empties only map; map2 is left as it is.
     */
    public void clearMap() {
        synchronized (map) {
            for (Bitmap bitmap : map.values()) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            map.clear();
        }
    }

    /**
     * Each map is recycled and emptied under its own lock, one after the other.
     */
    public void clear() {
        synchronized (map) {
            for (Bitmap bitmap : map.values()) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }

            map.clear();
        }
        synchronized (map2) {
            for (Bitmap bitmap : map2.values()) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }

            map2.clear();
        }
    }

    public boolean isCache() {
        return isCache;
    }

    private int galleryMaxSize() {
        return ScreenInfoUtil.screenWidth(RightVideoApplication.context) / 6;
    }

}
