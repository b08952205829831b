/*
 * Process-wide helper that makes square video thumbnails on a five-thread pool and hands them back
 * through a Handler, optionally caching them by file path. getBitmap answers from the cache when
 * it can; otherwise a worker decodes a frame, crops it, stores it and posts the result. The
 * Handler binds to the thread that first calls getSingleton, which must have a Looper, and
 * callbacks run there. clear recycles every cached bitmap.
 */
package mobi.alriro.ffplayerlib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mobi.alriro.ffplayerlib.player.AppContext;
import mobi.alriro.lib.bitmap.BitmapCrop;
import mobi.alriro.lib.bitmap.OnBitmapCropListener;
import mobi.alriro.lib.sysutillib.ScreenInfoUtil;

/**
 * 视频截图集合 For Gallery
 */
public class VideoIconPool {

    /**
     * Created lazily on first getSingleton call, without locking.
     */
    private static VideoIconPool pool;

    /**
     * Overwritten to 256 in the constructor.
     */
    private int poolSize = 128;
    private boolean isCache = true;
    private int bitmapSize;
    /**
     * Written by worker threads and read by callers, so every access synchronizes on the map
     * itself.
     */
    private final LinkedHashMap<String, Bitmap> map = new LinkedHashMap<>();

    private Handler handler;
    private ExecutorService executorService;

    private VideoIconPool() {
        handler = new Handler();

        // One sixth of the screen width, read through AppContext.context, which must be set before
        // the singleton is created.
        bitmapSize = galleryMaxSize();

        poolSize = 256;

        executorService = Executors.newFixedThreadPool(5);

    }

    public static VideoIconPool getSingleton() {
        if (pool == null) {
            pool = new VideoIconPool();
        }
        return pool;
    }

    /**
     * Returns true only when the cache was over its limit and was just cleared. In that case no
     * callback is made for this call and the caller must ask again. Otherwise it returns false,
     * with the callback posted or pending.
     */
    public synchronized boolean getBitmap(final Context context, final String path, final OnBitmapCropListener listener) {

        if (isCache) {
            Bitmap bitmap;
            synchronized (map) {
                // The check is strictly greater than, so clearing happens on the first request
                // after the map holds 257 entries.
                if (map.size() > poolSize) {
                    clear();
                    return true;
                }

                bitmap = map.get(path);
            }

            // A missing or recycled entry counts as a miss and is loaded again.
            if (bitmap != null && !bitmap.isRecycled()) {
                final Bitmap rBitmap = bitmap;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onBitmapCropFinish(rBitmap);
                    }
                });
                return false;
            } else {
                if (executorService == null) {
                    return false;
                }
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {

                        // Decode size is 150, or 240 when the screen is wider than 540.
                        int bitmapSize2 = 150;

                        if (ScreenInfoUtil.screenWidth(context) > 540) {
                            bitmapSize2 = 240;
                        }

                        Bitmap rBitmap = Util.getVideoThumbnail(path, bitmapSize2, bitmapSize2);
                        if (rBitmap != null && !rBitmap.isRecycled()) {
                            // Final square side is round(screenWidth / 3 × 0.7). For example, 1080
                            // → 360 → 252.
                            int newWidth = (int) (ScreenInfoUtil.screenWidth(context) / 3.0f);

                            float newWidthF = newWidth*0.7f;
                            newWidth = Math.round(newWidthF);

                            final Bitmap rNewBitmap = BitmapCrop.cropCenterScaleBitmap(rBitmap, newWidth, newWidth);
                            // The decoded frame is recycled after cropping; only the cropped
                            // result is stored and delivered.
                            rBitmap.recycle();
                            synchronized (map) {
                                map.put(path, rNewBitmap);
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onBitmapCropFinish(rNewBitmap);
                                }
                            });
                        } else {
                            // When decoding fails, the null or recycled result is still stored
                            // under the path and passed to the listener. Later lookups treat it as
                            // a miss.
                            synchronized (map) {
                                map.put(path, rBitmap);
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onBitmapCropFinish(rBitmap);
                                }
                            });
                        }
                    }
                });
            }
        } else {
            // Without caching, smaller decode sizes of 100 or 180 are used with the same crop, and
            // nothing is stored.
            if (executorService == null) {
                return false;
            }
            executorService.execute(new Runnable() {
                @Override
                public void run() {

                    int bitmapSize2 = 100;

                    if (ScreenInfoUtil.screenWidth(context) > 540) {
                        bitmapSize2 = 180;
                    }

                    Bitmap rBitmap = Util.getVideoThumbnail(path, bitmapSize2, bitmapSize2);

                    if (rBitmap != null && !rBitmap.isRecycled()) {
                        int newWidth = (int) (ScreenInfoUtil.screenWidth(context) / 3.0f);


                        float newWidthF = newWidth*0.7f;
                        newWidth = Math.round(newWidthF);


                        final Bitmap rNewBitmap = BitmapCrop.cropCenterScaleBitmap(rBitmap, newWidth, newWidth);
                        rBitmap.recycle();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onBitmapCropFinish(rNewBitmap);
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onBitmapCropFinish(rBitmap);
                            }
                        });
                    }
                }
            });

        }
        return false;
    }

    /**
     * Bitmaps already handed to listeners from the cache are recycled here too.
     */
    public void clear() {
        synchronized (map) {
            for(Bitmap bitmap:map.values()){
                if(bitmap!=null&&!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            map.clear();
        }
    }

    public boolean isCache() {
        return isCache;
    }

    private int galleryMaxSize() {
        int maxMemory = ScreenInfoUtil.screenWidth(AppContext.context) / 6;
        return maxMemory;
    }
}
