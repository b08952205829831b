/*
 * Holds at most one bitmap in a lazily created singleton: setBitmap replaces the held bitmap,
 * getBitmap returns it, and clear recycles and drops it.
 */
package com.sylavo.filmmaker.imovie.maker.utils;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class PicBitmapPool {
    private static PicBitmapPool pool;
    private int poolSize = 1;
    private final List<Bitmap> list = new ArrayList<Bitmap>();

    private PicBitmapPool() {
    }

    public static PicBitmapPool getSingleton() {
        if (pool == null) {
            pool = new PicBitmapPool();
        }

        return pool;
    }

    public synchronized void setBitmap(Bitmap bitmap) {
        // With poolSize 1, the held bitmap is removed without being recycled before the new one is
        // added.
        if (list.size() == poolSize) {
            list.remove(0);
        }

        synchronized (list) {
            list.add(bitmap);
        }
    }


    /**
     * Throws IndexOutOfBoundsException when nothing has been set or after clear.
     */
    public synchronized Bitmap getBitmap() {
        return list.get(0);
    }

    public void clear() {
        synchronized (list) {
            for (Bitmap bitmap : list) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            list.clear();
        }

    }

}
